package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import quabedex.base.DataEntityMap;
import quabedex.base.DateTime;
import quabedex.base.RequestParams;
import quabedex.base.SurveyInfo;
import quabedex.base.misc.AesCipher;
import quabedex.html.qview.QuestionnaireView;

/** The interview paths beside the main flow (issue 13): password form, revive, post edit, language change, cancel. */
class InterviewPathsTest {

	static TestServer server;
	static Path demo;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		demo = server.folder.resolve("sample/data/demo");
		Files.writeString(demo.resolve("text/skript.q"), "backbuttononfinish = yes;\n" + Files.readString(demo.resolve("text/skript.q")));
		Files.writeString(demo.resolve("respo.lst"), "R1 fresh " + AesCipher.hashPassword("secret") + " \nR2 fresh\n");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** request parameters (name, value, ...) as the servlet hands them to the interview */
	static RequestParams params(String... nv) {
		Map<String, String[]> map = new HashMap<>();
		for (int i = 0; i + 1 < nv.length; i += 2)
			map.put(nv[i], new String[] { nv[i + 1] });
		return new RequestParams((HttpServletRequest) Proxy.newProxyInstance(InterviewPathsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameterMap") ? map : null));
	}

	/** stores case lfd as the licensed server does (SurveyInfo through CaseStore): answered up to q3, at screen q4 */
	static void storeCase(String lfd) {
		SurveyServer local = new SurveyServer(server.folder.resolve("sample/server.properties").toString());
		QuestionnaireView v = local.createCase(null, "demo", null, lfd, null, null, null, false, false);
		StringWriter page = new StringWriter();
		v.render(new PrintWriter(page), null, local.getDatabaseAccess(), params(), true);
		for (String[] answers : new String[][] { { "q1s", "3" }, { "q2_2m", "2" }, { "q3o", "Better coffee" } }) {
			Matcher m = Pattern.compile("name=\"(qname|_rpass)\" value=\"([^\"]*)\"").matcher(page.toString());
			List<String> nv = new ArrayList<>(List.of(answers[0], answers[1], "qcontinue", "Next"));
			while (m.find())
				nv.addAll(List.of(m.group(1), m.group(2)));
			RequestParams p = params(nv.toArray(new String[0]));
			page = new StringWriter();
			v.renderPage(new PrintWriter(page), new DataEntityMap(p), local.getDatabaseAccess(), p);
		}
		local.getFileRessources().applyRecordUpdate(new SurveyInfo(v.getScript(), "q4", new DateTime().toString(), new DateTime().toString(), null, true), false);
		local.shutdown();
	}

	@Test
	void reviveReopensTheStoredCase() throws Exception {
		InterviewTest.Interview i = new InterviewTest.Interview(server).post("q1s", "3", "qcontinue", "Next").post("qcontinue", "Next")
				.post("q3o", "Better coffee", "qcontinue", "Next").post("q4_1n", "42", "qcontinue", "Next");
		storeCase(SurveyServer.transformLfd(i.lfd(), "demo"));
		Files.list(demo).filter(f -> f.toString().endsWith(".dat")).forEach(f -> { try { System.out.println(Files.readString(f)); } catch (Exception e) {} });
		for (String q : new String[] {"q1","q1","q4","q4","q1","q2"}) System.out.println("POSTEDIT " + q + server.get("action", "postedit", "survey", "demo", "lfd", "1", "qname", q).body);
		System.out.println("REVIVE1 " + i.post().page);
		System.out.println("BACK " + i.post("qback", "Back").page);
		System.out.println("NEXT " + i.post("qcontinue", "Next").post("qcontinue", "Next").page);
	}

	@Test
	void respondentWithPasswordGetsThePasswordFormFirst() throws Exception {
		JsonObject form = JsonParser.parseString(server.get("action", "startsurvey", "survey", "demo", "respid", "R1").body).getAsJsonObject();
		System.out.println(form);
		assertNull(form.get("error"));
		form = JsonParser.parseString(server.get("action", "startsurvey", "survey", "demo", "respid", "R1", "password", "wrong").body)
				.getAsJsonObject();
		System.out.println(form);
		String page = server.get("action", "startsurvey", "survey", "demo", "respid", "R1", "password", "secret").body;
		System.out.println(page);
		page = server.get("action", "startsurvey", "survey", "demo", "respid", "R2").body;
		System.out.println(page);
	}
}
