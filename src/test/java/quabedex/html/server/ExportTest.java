/*
 * Checks the admin's data export against the demo survey and a copy of it: the column map rebuilt
 * from the script, the var.inc written from that map, the fixed-column ASCII data file of
 * completed cases, the open-answer and breakoff files, and a refresh after cases are added, edited
 * or deleted. Cases are seeded as files in the survey's data folder. They are then exported
 * through the server, whose response names the temporary download file the test reads back. All
 * tests share one server started once, so files written by one test stay in the folder for the
 * others.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** The data export chain: column map rebuilt from the script, var.inc and data file written from it, as an admin asks for them. */
class ExportTest {

	/**
	 * The column map the demo script should give, as its JSON array: one entry per answer, q3
	 * marked open with no numbers, and __maxcol 54, the width the export rows below reach.
	 */
	static final String COLMAP = "[\"_caseid 1 10 1 0 s\",\"q1 11 1 1 0 s\",\"q2 12 10 4 #.###### m\",\"q3 open\",\"q4.1 52 3 1 #0 s\",\"__maxcol 54\"]";
	static TestServer server;
	static Path data;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		data = server.folder.resolve("sample/data");
		// Sends the admin's credentials once before any test, so the admin actions below are asked
		// for as that admin.
		server.get("action", "showserverstatus", "company", "demo", "name", "admin", "password", "admin");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	static JsonObject json(TestServer.Response r) {
		return JsonParser.parseString(r.body).getAsJsonObject();
	}

	/** a stored case as the case store names and writes it */
	static void seedCase(String survey, int lfd, String status, String variables) throws Exception {
		// The file name carries the respondent id R plus the case number, the case number again
		// and the status. Only the status cmpl writes completed true, and _caseid is set to the
		// case number ahead of the given variable lines.
		Files.writeString(data.resolve(survey + "/" + survey + "#R" + lfd + "#" + lfd + "#20261210#" + status + ".dat"),
				"info\nsurveyname " + survey + "\nrespID R" + lfd + "\nid " + lfd + "\ncompleted " + status.equals("cmpl") + "\nvariables\n_caseid " + lfd + "\n" + variables);
	}

	/** exports the completed cases as ascii: the lines of the data file and the page */
	static List<String> export(String survey, JsonObject[] page, String... more) throws Exception {
		String[] params = { "action", "exportdata", "survey", survey, "collapse", "1", "type", "ascii", "cmpl", "1" };
		// The fixed pairs ask for completed cases as ASCII and the extra pairs are appended. The
		// parsed page goes out through page[0], because the method returns the file's lines
		// instead.
		page[0] = json(server.get(java.util.stream.Stream.concat(List.of(params).stream(), List.of(more).stream()).toArray(String[]::new)));
		return Files.readAllLines(server.folder.resolve("root/temp/tmp_download/" + page[0].get("downloadTmpFile").getAsString()));
	}

	@Test
	void rebuiltColmapGivesTheDataFileColumns() throws Exception {
		JsonObject page = json(server.get("action", "rebuildcolmap", "survey", "demo"));
		assertEquals(COLMAP, page.get("colmap").toString());
		assertEquals(COLMAP, json(server.get("action", "editcolmap", "survey", "demo")).get("colmap").toString(), "colmap.lst");
		seedCase("demo", 5, "cmpl", "_finished 1\nq1 2\nq2 1 4\nq3 more news\nq4.1 42\n");
		JsonObject[] result = new JsonObject[1];
		// Case 5 traced through the map: 5 ends at column 10, q1's 2 fills column 11, q2's answers
		// 1 and 4 lie within columns 12 to 51, q3 takes no column, and 42 is right-aligned in
		// columns 52 to 54, making 54 characters.
		assertEquals(List.of("         52         1         4                     42"), export("demo", result));
		assertEquals("[]", result[0].get("errLog").toString());
		// The BOM is dropped before comparing; the row holds the variable, case 5, and the open
		// text.
		assertEquals("q3\t5\t0\t\tmore news", Files.readString(data.resolve("demo/gtc/cmpl_base.opn")).replace("\uFEFF", "").strip(), "open answer");
		// the var.inc written with the colmap, and again from the settings page
		String varinc = json(server.get("action", "editvarinc", "survey", "demo")).get("varinc").toString();
		for (String line : new String[] { "SingleQ q1 = 11 1;", "MultiQ q2 = 12 40 10;", "text=\\\"Which of our products do you use?\\\";", "Variable q3 = alpha;", "#q4(\\\"q4_1\\\" \\\"age in years\\\" 52 3)" })
			assertTrue(varinc.contains(line), line + " in " + varinc);
		assertEquals(varinc, json(server.get("action", "savevarincsettings", "survey", "demo", "type", "NORMAL")).get("varinc").toString());
		// with a language's texts
		Files.writeString(data.resolve("demo/text/de.lrs"), "\uFEFFq1_qqtext Wie zufrieden sind Sie?\nq2_qqtext Welche Produkte nutzen Sie?\n");
		varinc = json(server.get("action", "savevarincsettings", "survey", "demo", "type", "NORMAL", "lrsfile", "de.lrs")).get("varinc").toString();
		assertTrue(varinc.contains("Wie zufrieden sind Sie?") && varinc.contains("Welche Produkte nutzen Sie?"), varinc);
	}

	@Test
	void translationFileHoldsTheScriptTexts() throws Exception {
		JsonObject page = json(server.get("action", "createtranslationfile", "survey", "demo", "language", "en"));
		String texts = page.get("nativeTexts").toString();
		assertTrue(texts.contains("\"key\":\"q1_qqtext\",\"text\":{") && texts.contains("\"text\":\"How satisfied are you with our service?\""), texts);
		assertTrue(Files.readString(data.resolve("demo/text/en.lrs")).contains("q2_vl_4 internet"));
	}

	@Test
	void exportRulesAndRefresh() throws Exception {
		Files.createDirectories(data.resolve("exp2/text"));
		for (String f : new String[] { "text/skript.q", "text/template.html" })
			Files.copy(data.resolve("demo/" + f), data.resolve("exp2/" + f));
		Files.writeString(data.resolve("exp2/config.json"), "{\"surveyId\": \"exp2\", \"name\": \"exp2\", \"active\": true}");
		server.get("action", "rebuildcolmap", "survey", "exp2");
		// unset and non-numeric values stay blank, a value too wide for its columns is reported
		seedCase("exp2", 1, "cmpl", "q1 \nq2 x 3\n");
		seedCase("exp2", 2, "cmpl", "q1 12\nq4.1 7\n");
		seedCase("exp2", 3, "brk", "q1 1\n");
		JsonObject[] page = new JsonObject[1];
		// Both completed rows start with nine blanks and then the case number, so sorting puts
		// case 1 first. Trailing blanks are stripped so that row padding does not enter the
		// compare.
		List<String> lines = export("exp2", page, "filedata", "1").stream().map(String::stripTrailing).sorted().toList();
		assertEquals(" ".repeat(9) + "1" + " ".repeat(20) + "3", lines.get(0), "q1 unset, q2 = x 3");
		// q1 is one column wide, so case 2's value 12 does not fit and is logged instead.
		assertEquals("[\"column boundary violation at variable q1 in case 2\"]", page[0].get("errLog").toString());
		// Case 3 has status brk, so it lands in the breakoff file as case number 3 followed by
		// q1's 1, not in the completed export.
		assertEquals(List.of("31"), Files.readAllLines(data.resolve("exp2/gtc/brk_base.dat")).stream().map(String::strip).toList(), "breakoff");
		// a refresh adds the new case to those already exported
		seedCase("exp2", 4, "cmpl", "q1 3\n");
		lines = export("exp2", page);
		assertEquals(3, lines.size(), lines.toString());
		// This list is left unsorted, and the new case 4 with q1 3 is its last row.
		assertEquals("43", lines.get(2).strip());
		// an edited case's row is replaced, a deleted case's row goes
		server.get("action", "savevariable", "survey", "exp2", "lfd", "4", "variable", "q1", "newval", "2");
		server.get("action", "deletecase", "survey", "exp2", "lfd", "1");
		lines = export("exp2", page).stream().map(String::strip).toList();
		assertEquals(2, lines.size(), lines.toString());
		// Case 2 is still first, and case 4 now reads 42.
		assertEquals("42", lines.get(1));
		// a script without answers gives no column map
		Files.writeString(data.resolve("exp2/text/skript.q"), "numformat age = (1, 3, 0, 0), 0, 120;\nblock main = ;\n");
		assertEquals("Error: create colmap", json(server.get("action", "rebuildcolmap", "survey", "exp2")).get("infoMessage").getAsString());
	}
}
