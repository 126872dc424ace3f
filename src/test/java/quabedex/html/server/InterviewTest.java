package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Interviews of the demo survey (sample/data/demo) through HTTP: its screens come from the script's
 * questions q1 (single, required), q2 (multi), q3 (open, only if q1 = 3) and q4 (numeric), then the finish page.
 */
class InterviewTest {

	static TestServer server;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** one interview: its last page, and the next posts with the hidden fields of that page */
	static final class Interview {
		final TestServer server;
		String page;

		Interview(TestServer server) throws Exception {
			this.server = server;
			page = server.get("action", "startsurvey", "survey", "demo").body;
		}

		/** posts the form of the last page with the given fields (name, value, ...) */
		Interview post(String... fields) throws Exception {
			Map<String, String> form = new LinkedHashMap<>();
			Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
			while (m.find())
				form.put(m.group(1), m.group(2));
			for (int i = 0; i + 1 < fields.length; i += 2)
				form.put(fields[i], fields[i + 1]);
			List<Object> parts = new ArrayList<>();
			form.forEach((k, v) -> {
				parts.add(k);
				parts.add(v);
			});
			page = server.postMultipart(parts.toArray()).body;
			return this;
		}

		String screen() {
			Matcher m = Pattern.compile("name=\"qname\" value=\"([^\"]+)\"").matcher(page);
			return m.find() ? m.group(1) : page.contains("the survey is finished") ? "finished" : page;
		}

		String lfd() {
			Matcher m = Pattern.compile("name=\"lfd\" value=\"([^\"]+)\"").matcher(page);
			return m.find() ? m.group(1) : null;
		}
	}

	@Test
	void interviewRunsToTheFinishPage() throws Exception {
		Interview i = new Interview(server);
		assertTrue(i.page.startsWith("<html>"), i.page);
		assertTrue(i.page.contains("How satisfied are you with our service?"));
		assertTrue(i.page.contains("<input type=\"radio\" name=\"q1s\" value=\"3\""));
		assertEquals("q1", i.screen());
		i.post("q1s", "3", "qcontinue", "Next");
		assertEquals("q2", i.screen());
		assertTrue(i.page.contains("<input type=\"checkbox\" name=\"q2_4m\" value=\"4\""));
		assertEquals("q3", i.post("q2_2m", "2", "q2_4m", "4", "qcontinue", "Next").screen());
		assertTrue(i.page.contains("<textarea") && i.page.contains("name=\"q3o\""));
		assertEquals("q4", i.post("q3o", "Better coffee", "qcontinue", "Next").screen());
		assertTrue(i.page.contains("name=q4_1n"));
		String lfd = i.lfd();
		i.post("q4_1n", "42", "qcontinue", "Next");
		assertEquals("finished", i.screen());
		assertTrue(i.page.contains("<input type='hidden' name='qfinishcode'"));
		String log = server.get("action", "showsurveylog", "survey", "demo", "company", "demo", "name", "admin", "password", "admin").body;
		assertTrue(log.contains("Interview finished [" + lfd), log);
		// the finished case is no longer running
		assertTrue(i.post("action", "next", "qname", "q4", "survey", "demo", "lfd", lfd, "qcontinue", "Next").page.contains("\"page\":\"error\""));
	}

	@Test
	void cancelBreaksTheInterviewOffWithTheMenusReason() throws Exception {
		Interview i = new Interview(server).post("q1s", "1", "qcontinue", "Next");
		String lfd = i.lfd();
		i.post("qcancel", "Cancel", "cancelmenu", "2");
		assertEquals("finished", i.screen());
		assertTrue(i.page.contains("name='qfinishcode' value='2"), i.page);
		assertTrue(i.post("action", "next", "qname", "q2", "survey", "demo", "lfd", lfd, "qcontinue", "Next").page.contains("\"page\":\"error\""));
	}

	@Test
	void requiredAnswerKeepsTheScreenWithTheScriptsMessage() throws Exception {
		Interview i = new Interview(server).post("qcontinue", "Next");
		assertEquals("q1", i.screen());
		assertTrue(i.page.contains("<div class=\"qerror\">Please choose one answer.</div>"), i.page);
		assertEquals("q2", i.post("q1s", "1", "qcontinue", "Next").screen());
		assertFalse(i.page.contains("qerror\">Please"));
	}

	@Test
	void filterSkipsTheOpenQuestionBothWays() throws Exception {
		Interview i = new Interview(server).post("q1s", "1", "qcontinue", "Next");
		assertEquals("q4", i.post("q2_1m", "1", "qcontinue", "Next").screen());
		assertEquals("q2", i.post("qback", "Back").screen());
		assertEquals("q1", i.post("qback", "Back").screen());
		// changing the answer opens the filter
		assertEquals("q2", i.post("q1s", "3", "qcontinue", "Next").screen());
		assertEquals("q3", i.post("qcontinue", "Next").screen());
	}

	@Test
	void backShowsTheGivenAnswersAndForwardGoesOn() throws Exception {
		Interview i = new Interview(server).post("q1s", "3", "qcontinue", "Next").post("q2_2m", "2", "qcontinue", "Next")
				.post("q3o", "Better coffee", "qcontinue", "Next");
		assertEquals("q3", i.post("qback", "Back").screen());
		assertTrue(i.page.contains(">Better coffee</textarea>"));
		assertEquals("q2", i.post("qback", "Back").screen());
		assertTrue(i.page.contains("name=\"q2_2m\" value=\"2\" id='b_id_q22' onClick=\"__check3_q2('b_id_q22')\" checked>"), i.page);
		assertEquals("q3", i.post("qcontinue", "Next").screen());
		assertEquals("q4", i.post("qcontinue", "Next").screen());
		assertEquals("finished", i.post("q4_1n", "30", "qcontinue", "Next").screen());
	}

	@Test
	void startActionsReadTheSurveysFilesAndDatabaseAndPrintText() throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:acts", "SA", "")) {
			db.createStatement().execute("CREATE TABLE kv (k VARCHAR(9), v VARCHAR(9))");
			db.createStatement().execute("INSERT INTO kv VALUES ('a', 'db')");
		}
		Path dir = server.folder.resolve("sample/data/acts");
		TestServer.copy(server.folder.resolve("sample/data/demo"), dir);
		Files.writeString(dir.resolve("in.json"), "{\"j\": \"json\"}");
		Files.writeString(dir.resolve("people.csv"), "key;c\nR1;csv\n");
		Files.writeString(dir.resolve("text/skript.q"), "string j; string c; string d;\n"
				+ "simpledatabaseconnection db = (\"jdbc:hsqldb:mem:acts\", \"SA\", \"\", \"kv\", \"k\", \"v\");\n"
				+ "startactionblock = { readjsondatafile (\"in.json\"); readdatafile (\"people.csv\", \"R1\"); fromdb (db, \"a\", \"d\");"
				+ " printtext (\"read @insert(j) @insert(c) @insert(d)\"); };\n" + Files.readString(dir.resolve("text/skript.q")));
		assertEquals(200, server.get("action", "startsurvey", "survey", "acts").status);
		assertEquals("read json csv db", Files.readString(dir.resolve("text/actionlog.txt")).trim());
	}

	@Test
	void interviewsRunSideBySide() throws Exception {
		Interview first = new Interview(server);
		Interview second = new Interview(server);
		assertNotEquals(first.lfd(), second.lfd());
		assertEquals("q2", first.post("q1s", "2", "qcontinue", "Next").screen());
		assertEquals("q1", second.screen());
		assertEquals("q2", second.post("q1s", "3", "qcontinue", "Next").screen());
		assertEquals("q4", first.post("qcontinue", "Next").screen());
		assertEquals("q3", second.post("qcontinue", "Next").screen());
	}

	@Test
	void idleInterviewIsStoppedByTheTimeoutThread() throws Exception {
		try (TestServer quick = new TestServer("maxidleseconds=1", "timeoutinterval=1")) {
			Interview i = new Interview(quick);
			assertEquals("q1", i.screen());
			Thread.sleep(3500);
			assertTrue(i.post("q1s", "1", "qcontinue", "Next").page.contains("\"page\":\"error\""), i.page);
		}
	}
}
