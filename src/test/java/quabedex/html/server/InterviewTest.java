/*
 * Drives survey interviews over HTTP against a test server and checks the pages, logs and files
 * they produce. One server is started before all tests and closed after them; most tests share it,
 * and the timeout test starts its own. Each Interview keeps the body of its last response and
 * builds the next request from that page's hidden inputs plus the fields a test passes, so posts
 * must follow the screens in order. The survey helper copies the demo's texts and config into a
 * new folder under sample/data, optionally with another script, so tests can run their own scripts
 * on the same server.
 */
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
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quabedex.base.Ressources;

/**
 * Interviews of the demo survey (sample/data/demo) through HTTP: its screens come from the script's
 * questions q1 (single, required), q2 (multi), q3 (open, only if q1 = 3) and q4 (numeric), then the finish page;
 * and of small surveys written beside it.
 */
class InterviewTest {

	/**
	 * Shared by every test except the idle-timeout one; surveys written by survey() and files
	 * written by tests go into this server's folder.
	 */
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
		/**
		 * Body of the last response; post() takes its hidden fields from it, and screen() and
		 * lfd() parse it.
		 */
		String page;

		Interview(TestServer server) throws Exception {
			// With no parameters the request is action=startsurvey&survey=demo.
			this(server, "survey", "demo");
		}

		/** starts an interview with the given startsurvey parameters (name, value, ...) */
		Interview(TestServer server, String... start) throws Exception {
			this.server = server;
			// The action pair comes first, then the given pairs, so Interview(server, "survey",
			// "stats", "respid", "R1") sends action, startsurvey, survey, stats, respid, R1.
			List<String> params = new ArrayList<>(List.of("action", "startsurvey"));
			params.addAll(List.of(start));
			page = server.get(params.toArray(new String[0])).body;
		}

		/** posts the form of the last page with the given fields (name, value, ...) */
		Interview post(String... fields) throws Exception {
			Map<String, String> form = new LinkedHashMap<>();
			// Only hidden inputs written with double quotes, in type, name, value order, match;
			// single-quoted ones such as qfinishcode on the finish page are not carried over.
			Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
			while (m.find())
				form.put(m.group(1), m.group(2));
			// Given fields overwrite hidden ones of the same name, which is how tests replace
			// action or lfd; a lone trailing name with no value is dropped by the i + 1 bound.
			for (int i = 0; i + 1 < fields.length; i += 2)
				form.put(fields[i], fields[i + 1]);
			// Flattens the map in page order into name, value, ... as postMultipart takes it.
			List<Object> parts = new ArrayList<>();
			form.forEach((k, v) -> {
				parts.add(k);
				parts.add(v);
			});
			// The answer replaces page and this is returned, so posts can be chained.
			page = server.postMultipart(parts.toArray()).body;
			return this;
		}

		String screen() {
			Matcher m = Pattern.compile("name=\"qname\" value=\"([^\"]+)\"").matcher(page);
			// Without a qname field the result is "finished" on the finish page, else the whole
			// body, so a failing assertion shows what came back.
			return m.find() ? m.group(1) : page.contains("the survey is finished") ? "finished" : page;
		}

		String lfd() {
			Matcher m = Pattern.compile("name=\"lfd\" value=\"([^\"]+)\"").matcher(page);
			// Null when the page carries no lfd field.
			return m.find() ? m.group(1) : null;
		}
	}

	/** a survey of its own: the demo's settings and texts, with the given script (null keeps the demo's) */
	static Path survey(TestServer server, String name, String script) throws Exception {
		Path demo = server.folder.resolve("sample/data/demo"), dir = server.folder.resolve("sample/data").resolve(name);
		TestServer.copy(demo.resolve("text"), dir.resolve("text"));
		// Files.copy fails if config.json is already there, so each survey name can be written
		// once per server.
		Files.copy(demo.resolve("config.json"), dir.resolve("config.json"));
		// With null the copied demo skript.q stays.
		if (script != null)
			Files.writeString(dir.resolve("text/skript.q"), script);
		return dir;
	}

	@Test
	void interviewRunsToTheFinishPage() throws Exception {
		Interview i = new Interview(server);
		assertTrue(i.page.startsWith("<html>"), i.page);
		assertTrue(i.page.contains("How satisfied are you with our service?"));
		assertTrue(i.page.contains("<input type=\"radio\" name=\"q1s\" value=\"3\""));
		assertEquals("q1", i.screen());
		// Answer 3 to q1 opens the filter of q3.
		i.post("q1s", "3", "qcontinue", "Next");
		assertEquals("q2", i.screen());
		assertTrue(i.page.contains("<input type=\"checkbox\" name=\"q2_4m\" value=\"4\""));
		// Each checked box of q2 is a field of its own, q2_2m and q2_4m.
		assertEquals("q3", i.post("q2_2m", "2", "q2_4m", "4", "qcontinue", "Next").screen());
		assertTrue(i.page.contains("<textarea") && i.page.contains("name=\"q3o\""));
		assertEquals("q4", i.post("q3o", "Better coffee", "qcontinue", "Next").screen());
		assertTrue(i.page.contains("name=q4_1n"));
		// Kept from q4's page to find this case's line in the survey log.
		String lfd = i.lfd();
		i.post("q4_1n", "42", "qcontinue", "Next");
		assertEquals("finished", i.screen());
		assertTrue(i.page.contains("<input type='hidden' name='qfinishcode'"));
		// The log is read with the demo company's admin credentials.
		String log = server.get("action", "showsurveylog", "survey", "demo", "company", "demo", "name", "admin", "password", "admin").body;
		assertTrue(log.contains("Interview finished [" + lfd), log);
		// the finished case is no longer running
		assertTrue(i.post("action", "next", "qname", "q4", "survey", "demo", "lfd", lfd, "qcontinue", "Next").page.contains("\"page\":\"error\""));
	}

	@Test
	void cancelBreaksTheInterviewOffWithTheMenusReason() throws Exception {
		// Answer 1 to q1, so q3 will be skipped.
		Interview i = new Interview(server).post("q1s", "1", "qcontinue", "Next");
		String lfd = i.lfd();
		// Cancel with menu choice 2 ends the case; the finish page carries 2 as finish code.
		i.post("qcancel", "Cancel", "cancelmenu", "2");
		assertEquals("finished", i.screen());
		assertTrue(i.page.contains("name='qfinishcode' value='2"), i.page);
		assertTrue(i.post("action", "next", "qname", "q2", "survey", "demo", "lfd", lfd, "qcontinue", "Next").page.contains("\"page\":\"error\""));
	}

	@Test
	void requiredAnswerKeepsTheScreenWithTheScriptsMessage() throws Exception {
		// Next without choosing in the required q1.
		Interview i = new Interview(server).post("qcontinue", "Next");
		assertEquals("q1", i.screen());
		assertTrue(i.page.contains("<div class=\"qerror\">Please choose one answer.</div>"), i.page);
		assertEquals("q2", i.post("q1s", "1", "qcontinue", "Next").screen());
		assertFalse(i.page.contains("qerror\">Please"));
	}

	@Test
	void filterSkipsTheOpenQuestionBothWays() throws Exception {
		Interview i = new Interview(server).post("q1s", "1", "qcontinue", "Next");
		// With q1 = 1, Next on q2 goes straight to q4, and Back from q4 returns to q2, not q3.
		assertEquals("q4", i.post("q2_1m", "1", "qcontinue", "Next").screen());
		assertEquals("q2", i.post("qback", "Back").screen());
		assertEquals("q1", i.post("qback", "Back").screen());
		// changing the answer opens the filter
		assertEquals("q2", i.post("q1s", "3", "qcontinue", "Next").screen());
		assertEquals("q3", i.post("qcontinue", "Next").screen());
	}

	@Test
	void backShowsTheGivenAnswersAndForwardGoesOn() throws Exception {
		// q1 = 3, so q3 is shown and answered.
		Interview i = new Interview(server).post("q1s", "3", "qcontinue", "Next").post("q2_2m", "2", "qcontinue", "Next")
				.post("q3o", "Better coffee", "qcontinue", "Next");
		assertEquals("q3", i.post("qback", "Back").screen());
		assertTrue(i.page.contains(">Better coffee</textarea>"));
		assertEquals("q2", i.post("qback", "Back").screen());
		// The earlier answer comes back checked.
		assertTrue(i.page.contains("name=\"q2_2m\" value=\"2\" id='b_id_q22' onClick=\"__check3_q2('b_id_q22')\" checked>"), i.page);
		assertEquals("q3", i.post("qcontinue", "Next").screen());
		assertEquals("q4", i.post("qcontinue", "Next").screen());
		assertEquals("finished", i.post("q4_1n", "30", "qcontinue", "Next").screen());
	}

	@Test
	void nextRunsTheContinueBlocksAndBackTheBackBlocks() throws Exception {
		// g counts every Next through the global block, c counts Next from q1, and Back from q2
		// sets b to 4.
		survey(server, "blocks", "html { backbutton = yes; continuebuttontext = \"Next\"; backbuttontext = \"Back\"; };\n"
				+ "single b = 0; single c = 0; single g = 0;\nglobalcontinueactionblock = { set (g = g + 1); };\n"
				+ "singleq q1;\ntext = \"1\";\nlabels (1 \"a\");\ncontinueactionblock = { set (c = c + 1); };\n"
				+ "singleq q2;\ntext = \"2\";\nlabels (1 \"a\");\nflt c eq 1 and g eq 1;\nbackactionblock = { set (b = 4); };\n"
				+ "singleq q3;\ntext = \"3\";\nlabels (1 \"a\");\nflt b eq 4 and c eq 2;\n"
				+ "singleq q4;\ntext = \"4\";\nlabels (1 \"a\");\nblock main = q1 q2 q3 q4;\n");
		Interview i = new Interview(server, "survey", "blocks");
		assertEquals("q2", i.post("q1s", "1", "qcontinue", "Next").screen());
		assertEquals("q1", i.post("qback", "Back").screen());
		// First Next: c = 1, g = 1, so q2's filter holds; Back runs q2's block (b = 4); second
		// Next: c = 2, g = 2, so q2 is skipped and q3's filter b eq 4 and c eq 2 holds.
		assertEquals("q3", i.post("qcontinue", "Next").screen());
	}

	@Test
	void finishedAndCancelledInterviewsAreMarkedAndCounted() throws Exception {
		Path dir = survey(server, "stats", null);
		// One line per respondent id with its state; the test expects R1 to become cancelled and
		// R2 finished.
		Files.writeString(dir.resolve("respo.lst"), "R1 fresh\nR2 fresh\n");
		new Interview(server, "survey", "stats", "respid", "R1").post("q1s", "1", "qcontinue", "Next").post("qcancel", "Cancel", "cancelmenu", "2");
		// R2: q1 = 1, Next on q2 with no answer, then q4, then the finish page.
		assertEquals("finished", new Interview(server, "survey", "stats", "respid", "R2").post("q1s", "1", "qcontinue", "Next")
				.post("qcontinue", "Next").post("q4_1n", "42", "qcontinue", "Next").screen());
		assertEquals("R1 cancelled\nR2 finished\n", Files.readString(dir.resolve("respo.lst")));
		// Whitespace is removed so the JSON is matched compactly: total 2, one Paused, one
		// Completed and an entry labelled q2 with 1.
		String stats = server.get("action", "buildreport", "survey", "stats", "ptype", "surveystats", "company", "demo", "name", "admin",
				"password", "admin").body.replaceAll("\\s", "");
		assertTrue(stats.contains("{\"key\":\"total\",\"label\":\"Total\",\"abs\":2,") && stats.contains("\"label\":\"Paused\",\"abs\":1,")
				&& stats.contains("\"label\":\"Completed\",\"abs\":1,") && stats.contains("{\"label\":\"q2\",\"abs\":1,"), stats);
	}

	@Test
	void caseNumbersGoOnAfterARestart() throws Exception {
		// The case number of a fresh demo interview must equal the data size that a second server
		// on the same properties reports.
		String lfd = new Interview(server).lfd();
		SurveyServer restarted = new SurveyServer(server.folder.resolve("sample/server.properties").toString());
		assertEquals(Long.parseLong(lfd), restarted.getFileRessources().getDataSize("demo"));
		// Shuts the second server down so it does not outlive the test.
		restarted.shutdown();
	}

	@Test
	void unknownSurveyOrBrokenScriptAnswersTheErrorPage() throws Exception {
		// Unbalanced parenthesis in the script; the next survey, nomain, has no main block.
		survey(server, "broken", "single a = (1;\nsingleq q1;\ntext = \"Q\";\nlabels (1 \"a\");\nblock main = q1;\n");
		// Taken from the resource map, so the check follows the text the server uses.
		String readError = "\"log\":[\"" + Ressources.resourceMap.getText("ERR_READ_FILE") + "\"]";
		assertTrue(server.get("action", "startsurvey", "survey", "broken").body.contains(readError));
		survey(server, "nomain", "singleq q1;\ntext = \"Q\";\nlabels (1 \"a\");\n");
		assertTrue(server.get("action", "startsurvey", "survey", "nomain").body.contains(readError));
		// An unknown survey gives the error page, and no folder is created for it.
		assertTrue(server.get("action", "startsurvey", "survey", "nosuch").body.contains("\"page\":\"error\""));
		assertTrue(server.get("action", "showhtmlframe", "survey", "nosuch", "company", "demo", "name", "admin", "password", "admin").body
				.contains(readError));
		assertFalse(Files.exists(server.folder.resolve("sample/data/nosuch")));
	}

	@Test
	void textInsertsTheEarlierAnswer() throws Exception {
		// @insert(q3) puts q3's answer into q4's text.
		survey(server, "pipe", "openq q3;\ntext = \"Your name?\";\nsingleq q4;\ntext = \"Hello @insert(q3)!\";\nlabels (1 \"yes\");\nblock main = q3 q4;\n");
		Interview i = new Interview(server, "survey", "pipe").post("q3o", "Anna", "qcontinue", "Next");
		assertTrue(i.page.contains("Hello Anna!"), i.page);
	}

	@Test
	void graphicalGridCallsTheQuestionsHandlerOnClick() throws Exception {
		Path dir = survey(server, "ggrid", "html {\n  singlegridqclass = gsinglegridq;\n};\nsinglegridq g1;\ntext = \"Rate\";\nlabels (1 \"coffee\");\n"
				+ "row (1 \"good\" 2 \"bad\");\njshandler = \"onRate()\";\nhtmlpost = \"<p>after</p>\";\nblock main = g1;\n");
		// the page's scripts stand at @body
		Files.writeString(dir.resolve("text/template.html"), Files.readString(dir.resolve("text/template.html")).replace("@end_submit", "@end_submit\n@body"));
		String page = new Interview(server, "survey", "ggrid").page;
		// The handler is written as onRate(); while htmlpost is not followed by a semicolon.
		assertTrue(page.contains("onRate();") && !page.contains("<p>after</p>;"), page);
	}

	@Test
	void randomBlockShufflesItsScreens() throws Exception {
		survey(server, "rnd", "singleq r1;\ntext = \"R\";\nlabels (1 \"a\");\nsingleq r2;\ntext = \"R\";\nlabels (1 \"a\");\n"
				+ "singleq r3;\ntext = \"R\";\nlabels (1 \"a\");\nblock rnd = r1 r2 r3;\nrandom;\nblock main = rnd;\n");
		// First screens of 20 new interviews; if r1, r2 and r3 were equally likely first, all 20
		// alike would happen with chance 3·(1/3)^20.
		Set<String> first = new HashSet<>();
		for (int n = 0; n < 20; n++)
			first.add(new Interview(server, "survey", "rnd").screen());
		assertTrue(first.size() > 1, first.toString());
	}

	@Test
	void startActionsReadTheSurveysFilesAndDatabaseAndPrintText() throws Exception {
		// In-memory HSQLDB named acts, with a row a → db for the script's fromdb.
		try (Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:acts", "SA", "")) {
			db.createStatement().execute("CREATE TABLE kv (k VARCHAR(9), v VARCHAR(9))");
			db.createStatement().execute("INSERT INTO kv VALUES ('a', 'db')");
		}
		Path dir = survey(server, "acts", null);
		Files.writeString(dir.resolve("in.json"), "{\"j\": \"json\"}");
		Files.writeString(dir.resolve("people.csv"), "key;c\nR1;csv\n");
		// Declarations and a start block are put before the demo script: j from the JSON file, c
		// from row R1 of the CSV, d from key a in the table, then printed into actionlog.txt.
		Files.writeString(dir.resolve("text/skript.q"), "string j; string c; string d;\n"
				+ "simpledatabaseconnection db = (\"jdbc:hsqldb:mem:acts\", \"SA\", \"\", \"kv\", \"k\", \"v\");\n"
				+ "startactionblock = { readjsondatafile (\"in.json\"); readdatafile (\"people.csv\", \"R1\"); fromdb (db, \"a\", \"d\");"
				+ " printtext (); printtext (\"read @insert(j) @insert(c) @insert(d)\"); };\n" + Files.readString(dir.resolve("text/skript.q")));
		assertEquals(200, server.get("action", "startsurvey", "survey", "acts").status);
		assertEquals("read json csv db", Files.readString(dir.resolve("text/actionlog.txt")).trim());
	}

	@Test
	void interviewsRunSideBySide() throws Exception {
		// Two cases started one after the other get different case numbers.
		Interview first = new Interview(server);
		Interview second = new Interview(server);
		assertNotEquals(first.lfd(), second.lfd());
		// Answers are kept per case: first has q1 = 2 and reaches q4, second has q1 = 3 and
		// reaches q3.
		assertEquals("q2", first.post("q1s", "2", "qcontinue", "Next").screen());
		assertEquals("q1", second.screen());
		assertEquals("q2", second.post("q1s", "3", "qcontinue", "Next").screen());
		assertEquals("q4", first.post("qcontinue", "Next").screen());
		assertEquals("q3", second.post("qcontinue", "Next").screen());
	}

	@Test
	void idleInterviewIsStoppedByTheTimeoutThread() throws Exception {
		// A server of its own with an idle limit and a check interval of one second each.
		try (TestServer quick = new TestServer("maxidleseconds=1", "timeoutinterval=1")) {
			Path script = quick.folder.resolve("sample/data/demo/text/skript.q");
			// Goes into this server's copy of the demo script, so the shared server is left as it
			// was.
			Files.writeString(script, "timeoutactionblock = { exit (5); };\n" + Files.readString(script));
			Interview i = new Interview(quick);
			assertEquals("q1", i.screen());
			String lfd = i.lfd();
			// 3.5 s exceeds the idle limit plus more than one check interval.
			Thread.sleep(3500);
			assertTrue(i.post("q1s", "1", "qcontinue", "Next").page.contains("\"page\":\"error\""), i.page);
			// broken off as by the cancel button, after the timeout block (its exit code is the finish code)
			String log = quick.get("action", "showsurveylog", "survey", "demo", "company", "demo", "name", "admin", "password", "admin").body;
			assertTrue(log.contains("Interview cancelled [" + lfd + "/null] at q1 after 5 s"), log);
		}
	}
}
