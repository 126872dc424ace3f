/*
 * Exercises the admin pages for the demo survey through a shared TestServer, parsing JSON bodies
 * with the helpers parse, json and msg. start writes five stored cases, with lfd 5 to 9 and
 * respids R1 to R5, along with quota files, a gtc column map and tab file, a feedback list, a CAPI
 * assignment and a config version, then logs in as admin. The tests change these shared files, so
 * each test works on cases the others leave alone: 5 and 6 for editing and deleting, 7 for the
 * error cases, and 8 for the CAPI assignment.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The SurveyAdminHandler pages for cases, quotas, reporting, the questionnaire and imports, each as a request to the running server. */
class AdminPagesTest {

	static TestServer server;
	static Path demo;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		demo = server.folder.resolve("sample/data/demo");
		// stored cases as CaseStore writes them: <survey>#<respid>#<lfd>#<date>#cmpl.dat
		for (String[] c : new String[][] { { "R1", "5" }, { "R2", "6" }, { "R3", "7" }, { "R4", "8" }, { "R5", "9" } })
			Files.writeString(demo.resolve("demo#" + c[0] + "#" + c[1] + "#20261210#cmpl.dat"), "info\nsurveyname demo\nrespID " + c[0]
					+ "\nid " + c[1] + "\ncompleted true\nvariables\nq1 2\n_finished 1\n");
		// The last field of each line comes back as the quota target, 10 for qa, and the export
		// lists qa 10 and qb 5.
		Files.writeString(demo.resolve("quotavars.lst"), "qa 2 10\nqb 0 5\n");
		// Only qa gets a description, so only its export line carries one.
		Files.writeString(demo.resolve("qdesc.lst"), "qa \"Quota A\"\n");
		Files.createDirectories(demo.resolve("gtc"));
		Files.writeString(demo.resolve("gtc/colmap.lst"), "q1 1 1 1 0\n__maxcol 2 2 1 0\n");
		Files.writeString(demo.resolve("gtc/a.tab"), "html = out.html;\n");
		Files.createDirectories(demo.resolve("feedback"));
		// The millis value 1000 is the id that savefeedback addresses as fid.
		Files.writeString(demo.resolve("feedback/feedback.json"), "[{\"millis\":1000,\"survey\":\"demo\",\"msg\":\"typo\"}]");
		Files.createDirectories(demo.resolve("capi"));
		// Cases 8 and 9 start out assigned to admin; questionnairePages expects 8 to be taken out,
		// leaving 9.
		Files.writeString(demo.resolve("capi/admin.json"), "[\"8\",\"9\"]");
		// Version 3 is what showsurveyversion returns.
		Files.writeString(demo.resolve("config.json"), Files.readString(demo.resolve("config.json")).replaceFirst("\\{", "{\"version\": 3,"));
		// Logs in as admin; later requests in this class send no credentials.
		assertTrue(json("showserverstatus", "company", "demo", "name", "admin", "password", "admin").get("admin").getAsBoolean());
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	static JsonElement parse(String action, String... params) throws Exception {
		// Puts action and its name in front of the parameter pairs for TestServer.get, so callers
		// pass only the pairs that follow.
		String[] all = new String[params.length + 2];
		all[0] = "action";
		all[1] = action;
		System.arraycopy(params, 0, all, 2, params.length);
		return JsonParser.parseString(server.get(all).body);
	}

	static JsonObject json(String action, String... params) throws Exception {
		return parse(action, params).getAsJsonObject();
	}

	static String msg(JsonObject page) {
		// Pages put their text under either msg or message; if neither exists, get returns null
		// and getAsString throws.
		return page.has("msg") ? page.get("msg").getAsString() : page.get("message").getAsString();
	}

	@Test
	void casesAreEditedDeletedAndRecovered() throws Exception {
		// Case lfd 5 is R1, whose q1 starts at 2.
		assertEquals("2", json("editcase", "survey", "demo", "lfd", "5").getAsJsonObject("variables").get("q1").getAsString());
		assertTrue(json("savevariable", "survey", "demo", "lfd", "5", "variable", "q1", "newval", "3").get("success").getAsBoolean());
		assertEquals("3", json("editcase", "survey", "demo", "lfd", "5").getAsJsonObject("variables").get("q1").getAsString());
		// The saved value is written back into the case file.
		assertTrue(Files.readString(demo.resolve("demo#R1#5#20261210#cmpl.dat")).contains("q1 3"));
		JsonObject data = json("editdata", "survey", "demo").getAsJsonObject("datasets");
		assertEquals("R2", data.getAsJsonObject("6").get("respid").getAsString());

		// Deleting moves the file into the deleted folder, and recovercase moves it back.
		assertTrue(json("deletecase", "survey", "demo", "lfd", "5").get("success").getAsBoolean());
		assertTrue(Files.exists(demo.resolve("deleted/demo#R1#5#20261210#cmpl.dat")));
		assertTrue(json("editdeleteddata", "survey", "demo").getAsJsonObject("datasets").has("5"));
		assertTrue(json("recovercase", "survey", "demo", "lfd", "5").get("success").getAsBoolean());
		assertTrue(Files.exists(demo.resolve("demo#R1#5#20261210#cmpl.dat")));
		// Bulk delete takes space-separated numbers. Case 99 does not exist and is reported
		// separately, while 5 and 6 are deleted.
		JsonObject bulk = json("deletecases", "survey", "demo", "cases", "5 6 99");
		assertEquals("[\"5\",\"6\"]", bulk.get("deleted").toString());
		assertEquals("[\"99\"]", bulk.get("unknown").toString());
		assertTrue(json("recovercase", "survey", "demo", "lfd", "6").get("success").getAsBoolean());
		// With reset set, the case file is removed from both places.
		assertTrue(json("deletecase", "survey", "demo", "lfd", "6", "reset", "1").get("success").getAsBoolean());
		assertFalse(Files.exists(demo.resolve("demo#R2#6#20261210#cmpl.dat")) || Files.exists(demo.resolve("deleted/demo#R2#6#20261210#cmpl.dat")));
	}

	@Test
	void caseErrors() throws Exception {
		assertEquals("Invalid case", msg(json("editcase", "survey", "nosuch", "lfd", "7")));
		// A missing lfd gives the same error as an unknown survey.
		assertEquals("Invalid case", msg(json("editcase", "survey", "demo")));
		assertEquals("Invalid case", msg(json("deletecase", "survey", "demo", "lfd", "77")));
		// The deleted folder may not exist yet under another test order, so it is created here;
		// recovery of 77 then fails only for lack of the case.
		Files.createDirectories(demo.resolve("deleted"));
		assertFalse(json("recovercase", "survey", "demo", "lfd", "77").get("success").getAsBoolean(), "nothing to recover");
		assertFalse(json("recovercase", "survey", "nosuch", "lfd", "7").get("success").getAsBoolean());
		assertEquals("Error: missing content", msg(json("savevariable", "survey", "demo", "lfd", "7", "variable", "q1")));
		// Changing _respid is refused.
		assertFalse(json("savevariable", "survey", "demo", "lfd", "7", "variable", "_respid", "newval", "X").get("success").getAsBoolean());
		// Only x is reported unknown, since 7 is a valid case.
		assertEquals("[\"x\"]", json("deletecases", "survey", "demo", "cases", "7 x").get("unknown").toString());
		assertTrue(Files.exists(demo.resolve("demo#R3#7#20261210#cmpl.dat")), "nothing is deleted when one number is bad");
		// Starts an interview to read the lfd of a live case from its hidden form field.
		Matcher lfd = Pattern.compile("name=\"lfd\" value=\"([^\"]+)\"").matcher(server.get("action", "startsurvey", "survey", "demo").body);
		assertTrue(lfd.find());
		// A case that is still in an interview cannot be deleted.
		assertEquals("Error: delete active case", msg(json("deletecase", "survey", "demo", "lfd", lfd.group(1))));
	}

	@Test
	void quotasAreShownAndExported() throws Exception {
		// With a summary parameter the page reports fromSummary, and it lists both quotas from
		// quotavars.lst.
		JsonObject page = json("changequota", "survey", "demo", "num", "2", "var1", "qa", "var2", "qb", "summary", "qsum");
		assertTrue(page.get("fromSummary").getAsBoolean());
		JsonObject qa = page.getAsJsonArray("quotas").get(0).getAsJsonObject();
		assertEquals("Quota A", qa.get("desc").getAsString());
		assertEquals(10, qa.get("target").getAsInt());
		assertEquals(2, page.getAsJsonArray("quotas").size());
		TestServer.Response file = server.get("action", "exportquota", "survey", "demo");
		// The export may start with a byte order mark and use CRLF line ends, so both are stripped
		// before comparing.
		assertEquals("qa 10 \"Quota A\"\nqb 5", file.body.replace("\uFEFF", "").replace("\r", "").trim());
	}

	@Test
	void reportingSetupIsSaved() throws Exception {
		assertTrue(json("showreporting", "survey", "demo").get("tabFiles").toString().contains("a.tab"));
		assertEquals("reportingsetup", json("showreportingsetup", "survey", "demo").get("page").getAsString());
		// The finish codes are given as the range 1:3, and the ignored ids as a space-separated
		// list.
		JsonObject saved = json("savereportingconfig", "survey", "demo", "ignoreids", "T1 T2", "total", "All", "current", "Now", "cancelled",
				"Stopped", "finished1", "Done", "finishcodes1", "1:3");
		assertFalse(saved.get("failed").getAsBoolean(), saved.toString());
		String stored = Files.readString(demo.resolve("reporting.json"));
		assertTrue(stored.contains("T2") && stored.contains("1:3"), stored);
		// This request leaves out current and gives a non-numeric finish code; the message joins
		// the problems with <br>.
		JsonObject bad = json("savereportingconfig", "survey", "demo", "total", "All", "cancelled", "S", "finished1", "Done", "finishcodes1", "a");
		assertTrue(bad.get("failed").getAsBoolean());
		assertTrue(msg(bad).contains("current") && msg(bad).contains("<br>"), msg(bad));

		// The filter names the tab file and two quota variables that exist in quotavars.lst.
		JsonObject filter = json("savereportinguserfilter", "survey", "demo", "user", "1", "stats", "1", "tabfile", "a.tab", "quota", "qa qb");
		assertFalse(filter.get("failed").getAsBoolean(), filter.toString());
		assertTrue(Files.readString(demo.resolve("reporting.json")).contains("\"qb\""));
		// With no tabfile and the unknown quota nope, the message names both.
		filter = json("savereportinguserfilter", "survey", "demo", "user", "1", "quota", "qa nope");
		assertTrue(msg(filter).contains("tabfile") && msg(filter).contains("nope"), msg(filter));

		// The fid matches the feedback's millis of 1000, and marking it done shows up in the
		// returned list.
		JsonObject feedback = json("savefeedback", "survey", "demo", "fid", "1000", "done", "1", "comment", "fixed");
		assertTrue(feedback.get("success").getAsBoolean(), feedback.toString());
		assertTrue(feedback.getAsJsonArray("list").get(0).getAsJsonObject().get("done").getAsBoolean());
		// No feedback has the id 999.
		assertFalse(json("savefeedback", "survey", "demo", "fid", "999").get("success").getAsBoolean());
	}

	@Test
	void questionnairePages() throws Exception {
		// The printed questionnaire must hold question and label texts from the demo script.
		String printed = parse("printquestionnaire", "survey", "demo").toString();
		assertTrue(printed.contains("How satisfied are you") && printed.contains("\"labeltext\":\"very satisfied\"")
				&& printed.contains("\"labeltext\":\"internet\"") && printed.contains("\"labeltext\":\"age in years\""), printed);
		assertTrue(parse("showhtmlframe", "survey", "demo").getAsJsonArray().toString().contains("\"q1_qqtext\""));
		// This is the version written into config.json in start.
		assertEquals(3, parse("showsurveyversion", "survey", "demo").getAsInt());
		assertEquals("Survey unknown 'nosuch'", msg(json("showsurveyversion", "survey", "nosuch")));
		// R4 is the case with lfd 8.
		assertEquals("8", json("getrespidframe", "survey", "demo", "respid", "R4").get("data").getAsString());
		assertEquals("No such case.", msg(json("getrespidframe", "survey", "demo", "respid", "R77")));
		assertEquals("Error: bad request", msg(json("getrespidframe", "survey", "demo")));
		assertEquals("demo", json("showstartinterview", "survey", "demo").get("survey").getAsString());

		// After assigninterviewer for case 8, admin's CAPI list holds only 9, and the survey log
		// records the removal.
		assertTrue(json("assigninterviewer", "survey", "demo", "interviewer", "admin", "lfd", "8").get("success").getAsBoolean());
		assertEquals("[\"9\"]", Files.readString(demo.resolve("capi/admin.json")).replaceAll("\\s", ""));
		assertEquals("Missing parameter 'lfd'", msg(json("assigninterviewer", "survey", "demo", "interviewer", "admin")));
		assertTrue(json("showsurveylog", "survey", "demo").get("logs").toString().contains("1 removed 8 from clients cache admin"));
		assertEquals("admin", json("showuserassign", "survey", "demo").getAsJsonArray("assignedUsers").get(0).getAsJsonObject().get("name")
				.getAsString());
		assertEquals("full", json("edituser").get("role").getAsString());
	}

	@Test
	void importsAndGtcTables() throws Exception {
		// The .qp package is a zip with the survey folder imported at its top.
		File qp = server.folder.resolve("imp.qp").toFile();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(qp.toPath()))) {
			out.putNextEntry(new ZipEntry("imported/text/skript.q"));
			out.write(Files.readAllBytes(demo.resolve("text/skript.q")));
			out.putNextEntry(new ZipEntry("imported/config.json"));
			out.write("{\"title\":\"Imported\"}".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(server.postMultipart("action", "importsurvey", "filename", "imp.qp", "file", qp).body.contains("Survey imported"));
		Path imported = demo.resolveSibling("imported");
		assertTrue(Files.exists(imported.resolve("text/skript.q")));
		// The import gives the new survey an access list that begins with "1".
		assertTrue(Files.readString(imported.resolve("config.json")).matches("(?s).*\"accessList\":\\s*\\[\\s*\"1\".*"));
		// A second import of the same package is refused because the survey now exists.
		assertEquals("Error: survey exists", msg(JsonParser.parseString(server.postMultipart("action", "importsurvey", "filename", "imp.qp",
				"file", qp).body).getAsJsonObject()));
		// The same file under a .zip name is not imported as a survey; its body holds @Request 0
		// instead.
		assertTrue(server.postMultipart("action", "importsurvey", "filename", "imp.zip", "file", qp).body.contains("@Request 0"));

		File tab = Files.writeString(server.folder.resolve("b.tab"), "printfile pdf = b.pdf;\n").toFile();
		JsonObject up = JsonParser.parseString(server.postMultipart("action", "uploadtabfiles", "survey", "demo", "file", tab).body).getAsJsonObject();
		assertEquals("File uploaded", msg(up));
		assertTrue(Files.exists(demo.resolve("gtc/b.tab")));
		// results holds only html, the output a.tab declares; the pdf output of b.tab is not
		// listed.
		JsonObject tables = json("exportgtctables", "survey", "demo");
		assertEquals("[\"html\"]", tables.get("results").toString(), tables.toString());
		// The imported survey has no column map, so its export reports an error.
		assertTrue(json("exportgtctables", "survey", "imported").get("err").toString().contains("no colmap"));
	}

	@Test
	void savingAVariableTheCaseLacksIsRefused() throws Exception {
		// Case 7 has no variable q9.
		assertEquals("Error: unknown variable", msg(json("savevariable", "survey", "demo", "lfd", "7", "variable", "q9", "newval", "1")));
	}
}
