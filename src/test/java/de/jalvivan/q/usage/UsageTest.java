package de.jalvivan.q.usage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import de.jalvivan.q.usage.model.Company;
import de.jalvivan.q.usage.model.QServer;
import de.jalvivan.q.usage.model.Survey;
import de.jalvivan.q.usage.sender.UsageSender;
import quabedex.base.RequestParams;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.TestServer;

/** Usage data go to the usage server named by the setting usageurl (a stand-in on 127.0.0.1); kept offline while it fails. */
class UsageTest {

	@Test
	@SuppressWarnings("unchecked")
	void usageIsPostedToTheUsageUrlAndKeptOfflineWhileItFails() throws Exception {
		List<String> received = new CopyOnWriteArrayList<>();
		List<Boolean> completed = new CopyOnWriteArrayList<>();
		// A one-element array lets the handler lambda read a flag the test flips later, since a
		// captured local boolean must be effectively final.
		boolean[] down = { true };
		// Port 0 lets the system pick a free port; the port is read back below to build the
		// usageurl.
		HttpServer usage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		usage.createContext("/usage/UsageStats", ex -> {
			String answer;
			try (ObjectInputStream in = new ObjectInputStream(ex.getRequestBody())) {
				Object company = in.readObject();
				// Every request is recorded, even one answered with 500, so received counts send
				// attempts and not only successful ones.
				received.add(ex.getRequestURI().getQuery() + " " + company.getClass().getSimpleName());
				Field servers = Company.class.getDeclaredField("server");
				servers.setAccessible(true);
				for (QServer s : (List<QServer>) servers.get(company))
					for (Survey survey : s.getSurveys())
						survey.getCases().forEach(c -> completed.add(c.isCompleted()));
				answer = "true";
			}
			catch (Exception e) {
				answer = "false";
			}
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// The status depends only on down: while it is set, a fully read Company is still
			// answered with 500.
			ex.sendResponseHeaders(down[0] ? 500 : 200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		usage.start();
		Path root = Files.createTempDirectory("qusage");
		TestServer.copy(Path.of("sample/data/demo"), root.resolve("data/demo"));
		Files.writeString(root.resolve("server.properties"),
				"usageurl=http://127.0.0.1:" + usage.getAddress().getPort() + "/usage/UsageStats\n");
		SurveyServer server = new SurveyServer(root.resolve("server.properties").toString());
		try {
			server.startUsageTracking();
			UsageSender sender = null;
			// The sender thread is looked up among the live threads, and sendUsage is invoked
			// directly, so each send happens at a point the test chooses.
			for (Thread t : Thread.getAllStackTraces().keySet())
				if (t instanceof UsageSender)
					sender = (UsageSender) t;
			Method send = UsageSender.class.getDeclaredMethod("sendUsage");
			send.setAccessible(true);
			File offline = root.resolve("license/usage").toFile();

			// the usage server fails: the cases are stored in the licence folder
			server.addUsage2("page", "demo", "1", 12, false);
			send.invoke(sender);
			assertEquals(1, received.size());
			// The failed post leaves exactly one stored file.
			assertEquals(1, offline.listFiles().length);

			// it answers again: the new cases and the stored ones are sent, the stored file is removed
			down[0] = false;
			server.addUsage2("page", "demo", "2", 7, true);
			send.invoke(sender);
			// The second send makes two posts, the stored file and the new case, so there are
			// three entries in all.
			assertEquals(List.of("action=sendusage Company", "action=sendusage Company", "action=sendusage Company"), received);
			assertEquals(0, offline.listFiles().length);

			// nothing new: nothing is sent
			send.invoke(sender);
			assertEquals(3, received.size());

			// an interview requested from a server name, broken off as the Cancel button does, is counted as not completed: it is sent
			RequestParams req = new RequestParams((HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
					(p, m, a) -> m.getName().equals("getServerName") ? "survey.test" : m.getName().equals("getParameterMap") ? Map.of() : null));
			QuestionnaireView v = server.createCase(req.getRequest(), "demo", null, "5", null, null, null, false, false);
			v.render(new PrintWriter(new StringWriter()), null, server.getDatabaseAccess(), req, true);
			// This call differs from the run-to-end call below in its first and fourth arguments.
			v.render(false, null, true, true, true, false, new PrintWriter(new StringWriter()));
			send.invoke(sender);
			assertEquals(4, received.size());
			// completed collects the cases of every post in order, so its last entry belongs to
			// the latest post.
			assertEquals(false, completed.get(completed.size() - 1));
			// one run to its end, as the main block's last screen does, is counted as completed
			v = server.createCase(req.getRequest(), "demo", null, "6", null, null, null, false, false);
			v.render(new PrintWriter(new StringWriter()), null, server.getDatabaseAccess(), req, true);
			v.render(true, null, true, false, true, false, new PrintWriter(new StringWriter()));
			send.invoke(sender);
			assertEquals(5, received.size());
			assertEquals(true, completed.get(completed.size() - 1));
		}
		finally {
			// Both servers are stopped even when an assertion fails.
			server.shutdown();
			usage.stop(0);
		}
	}
}
