/*
 * Drives the demo survey over HTTP on one shared TestServer, with its script and respondent list
 * changed once in start. The params helper builds RequestParams from a dynamic proxy request whose
 * only answer is the parameter map. storeCase runs an interview in a second SurveyServer on the
 * same folder and posts answers plus the hidden fields read from each page. It then writes the
 * case's SurveyInfo. All tests share the same demo folder, so a case stored by one test stays for
 * the others.
 */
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
import quabedex.html.server.InterviewTest.Interview;

/**
 * The interview paths beside the main flow, through HTTP: the password form, revive from the finish page,
 * post edit of a stored case and the language change. The demo survey gets the option backbuttononfinish, so its finish
 * page carries the revive form. Demo mode stores no case data: the stored cases are written the way the licensed
 * server writes them, SurveyInfo of a run interview through CaseStore (applyRecordUpdate).
 */
class InterviewPathsTest {

	static TestServer server;
	static Path demo;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		demo = server.folder.resolve("sample/data/demo");
		// The option line is put before the existing script, keeping the rest of the demo script
		// as it was.
		Files.writeString(demo.resolve("text/skript.q"), "backbuttononfinish = yes;\n" + Files.readString(demo.resolve("text/skript.q")));
		// Each line holds id, state and an optional password hash: R1 gets the hash of secret, R2
		// none.
		Files.writeString(demo.resolve("respo.lst"), "R1 fresh " + AesCipher.hashPassword("secret") + " \nR2 fresh\n");
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** request parameters (name, value, ...) as the servlet hands them to the interview */
	static RequestParams params(String... nv) {
		Map<String, String[]> map = new HashMap<>();
		// Pairs are read two at a time; a trailing name without a value is dropped.
		for (int i = 0; i + 1 < nv.length; i += 2)
			map.put(nv[i], new String[] { nv[i + 1] });
		// Only getParameterMap returns the map; every other request method returns null.
		return new RequestParams((HttpServletRequest) Proxy.newProxyInstance(InterviewPathsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameterMap") ? map : null));
	}

	/** stores case lfd as the licensed server does: an interview of the server's own code answered up to q3, at screen q4 */
	static void storeCase(String lfd) {
		// A separate server instance on the same folder; it is shut down once the case is written.
		SurveyServer local = new SurveyServer(server.folder.resolve("sample/server.properties").toString());
		QuestionnaireView v = local.createCase(null, "demo", null, lfd, null, null, null, false, false);
		StringWriter page = new StringWriter();
		// Renders the first screen, whose hidden fields the first answer post needs.
		v.render(new PrintWriter(page), null, local.getDatabaseAccess(), params(), true);
		for (String[] answers : new String[][] { { "q1s", "3" }, { "q2_2m", "2" }, { "q3o", "Better coffee" } }) {
			// The hidden qname and _rpass fields of the previous page are sent back with each
			// answer, as the browser form would.
			Matcher m = Pattern.compile("name=\"(qname|_rpass)\" value=\"([^\"]*)\"").matcher(page.toString());
			List<String> nv = new ArrayList<>(List.of(answers[0], answers[1], "qcontinue", "Next"));
			while (m.find())
				nv.addAll(List.of(m.group(1), m.group(2)));
			RequestParams p = params(nv.toArray(new String[0]));
			// page is replaced before rendering, so the next loop pass reads the hidden fields of
			// the newly rendered screen.
			v.renderPage(new PrintWriter(page = new StringWriter()), new DataEntityMap(p), local.getDatabaseAccess(), p);
		}
		// The case is recorded at screen q4 with the current time as both time values.
		local.getFileRessources().applyRecordUpdate(new SurveyInfo(v.getScript(), "q4", new DateTime().toString(), new DateTime().toString(), null, true), false);
		local.shutdown();
	}

	static JsonObject json(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	@Test
	void respondentWithPasswordGetsThePasswordFormFirst() throws Exception {
		// A request without a password returns the JSON password form instead of the first screen.
		JsonObject form = json(server.get("action", "startsurvey", "survey", "demo", "respid", "R1").body);
		assertNull(form.get("error"));
		assertEquals("Bitte geben Sie Ihr Passwort ein.", form.get("message").getAsString());
		assertTrue(form.get("isStartSurvey").getAsBoolean());
		assertEquals("R1", form.getAsJsonObject("urlParams").get("respid").getAsString());
		form = json(server.get("action", "startsurvey", "survey", "demo", "respid", "R1", "password", "wrong").body);
		assertEquals("Ungültige Eingabe.", form.get("error").getAsString());
		// With the right password the HTML page of q1 comes back and keeps respid in a hidden
		// field.
		String page = server.get("action", "startsurvey", "survey", "demo", "respid", "R1", "password", "secret").body;
		assertTrue(page.contains("name=\"qname\" value=\"q1\"") && page.contains("name=\"respid\" value=\"R1\""), page);
		// an id without password starts at once
		assertTrue(server.get("action", "startsurvey", "survey", "demo", "respid", "R2").body.contains("name=\"respid\" value=\"R2\""));
	}

	@Test
	void reviveReopensTheStoredCaseAtTheFinishedScreen() throws Exception {
		// Answers all four screens, so the interview ends on the finish page.
		Interview i = new Interview(server).post("q1s", "3", "qcontinue", "Next").post("q2_2m", "2", "qcontinue", "Next")
				.post("q3o", "Better coffee", "qcontinue", "Next").post("q4_1n", "42", "qcontinue", "Next");
		assertEquals("finished", i.screen());
		assertTrue(i.page.contains("name=\"action\" value=\"revive\"><input type=\"hidden\" name=\"atscreen\" value=\"q4\">"), i.page);
		String formLfd = i.lfd();
		// without stored data there is nothing to reopen
		assertTrue(server.get("action", "revive", "survey", "demo", "atscreen", "q4", "lfd", formLfd).body.contains("\"page\":\"error\""));
		// The case is stored under the number transformLfd derives from the form's lfd, which is
		// where revive looks it up.
		storeCase(SurveyServer.transformLfd(formLfd, "demo"));
		// Once the case is stored, the next post reopens it at q4. Back then shows q3 with its
		// stored answer, and the interview can finish again with a new q4 answer.
		assertEquals("q4", i.post().screen());
		assertEquals("q3", i.post("qback", "Back").screen());
		assertTrue(i.page.contains(">Better coffee</textarea>"), i.page);
		assertEquals("q4", i.post("qcontinue", "Next").screen());
		assertEquals("finished", i.post("q4_1n", "30", "qcontinue", "Next").screen());
	}

	@Test
	void postEditShowsTheStoredCaseAtTheScreen() throws Exception {
		storeCase("90");
		Interview i = new Interview(server);
		assertTrue(server.get("action", "postedit", "survey", "demo", "lfd", "90", "qname", "q3").body.contains("\"page\":\"error\""), "only a login with the right edits a stored case");
		// This admin login is what lets the later postedit requests open the stored case.
		server.get("action", "showserverstatus", "company", "demo", "name", "admin", "password", "admin");
		i.page = server.get("action", "postedit", "survey", "demo", "lfd", "90", "qname", "q3").body;
		assertEquals("q3", i.screen());
		assertTrue(i.page.contains(">Better coffee</textarea>") && i.page.contains("name=\"lfd\" value=\"90\""), i.page);
		assertEquals("q4", i.post("q3o", "Tea", "qcontinue", "Next").screen());
		// After q3 is edited, opening q2 still shows the stored q2 answer 2 as checked.
		assertTrue(server.get("action", "postedit", "survey", "demo", "lfd", "90", "qname", "q2").body.contains("name=\"q2_2m\" value=\"2\" id='b_id_q22' onClick=\"__check3_q2('b_id_q22')\" checked>"));
		// the same case opened again: the new view answers its requests
		i.page = server.get("action", "postedit", "survey", "demo", "lfd", "90", "qname", "q1").body;
		assertTrue(i.page.contains("name=\"q1s\" value=\"3\" id='b_id_q13' checked >"), i.page);
		assertEquals("q2", i.post("q1s", "3", "qcontinue", "Next").screen());
		// Case 91 was never stored, so postedit answers with the error page.
		assertTrue(server.get("action", "postedit", "survey", "demo", "lfd", "91", "qname", "q1").body.contains("\"page\":\"error\""));
	}

	@Test
	void languageChangeOnNextRendersTheScreenInTheLanguage() throws Exception {
		// the translation made in the admin pages: native texts, language de, its texts imported, exported as de.lrs
		server.get("action", "createtranslationfile", "survey", "demo", "language", "en", "company", "demo", "name", "admin", "password", "admin");
		server.get("action", "addlanguage", "survey", "demo", "language", "de");
		// A translation file starting with a byte order mark translates only q1's text, its first
		// label and its continue button.
		Path lrs = Files.writeString(server.folder.resolve("import.lrs"), "\uFEFFq1_qqtext Wie zufrieden sind Sie?\nq1_vl_1 sehr zufrieden\nq1_qscr_cont Weiter\n");
		server.postMultipart("action", "importtranslation", "survey", "demo", "language", "de", "file", lrs.toFile());
		server.get("action", "exporttranslation", "survey", "demo", "language", "de");
		Interview i = new Interview(server).post("language", "de");
		assertEquals("q1", i.screen());
		assertTrue(i.page.contains("Wie zufrieden sind Sie?") && i.page.contains("sehr zufrieden") && i.page.contains("value=\"Weiter\""), i.page);
		assertFalse(i.page.contains("How satisfied"));
		// texts without translation stay in the script's language
		assertTrue(i.post("q1s", "1", "qcontinue", "Weiter").page.contains("Which of our products do you use?"));
		// a language without text file keeps the texts
		assertTrue(new Interview(server).post("language", "fr").page.contains("How satisfied are you with our service?"));
	}

	@Test
	void languageChangeBackBringsTheScriptsTexts() throws Exception {
		// q4's text inserts the q3 answer, so both languages show the answer given earlier.
		Path dir = InterviewTest.survey(server, "lang", "openq q3;\ntext = \"Your name?\";\nsingleq q4;\ntext = \"Hello @insert(q3)!\";\nlabels (1 \"yes\");\nblock main = q3 q4;\n");
		// Only q4 is translated; the insert call stays in the translated text.
		Files.writeString(dir.resolve("text/de.lrs"), "q4_qqtext Hallo @insert(q3)!\n");
		Interview i = new Interview(server, "survey", "lang").post("q3o", "Anna", "qcontinue", "Next");
		assertTrue(i.post("language", "de").page.contains("Hallo Anna!"), i.page);
		// Switching back to en renders q4 from the script's own text again, still with the
		// inserted answer.
		assertTrue(i.post("language", "en").page.contains("Hello Anna!"), i.page);
	}
}
