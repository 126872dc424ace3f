/*
 * Drives the translation actions of one shared TestServer over HTTP. The server is started once,
 * and the demo survey's English texts are put into the translation database before any test runs.
 * The first test goes through adding a language, saving a text, exporting to an .lrs file,
 * exporting definitions, importing and showing, and checks both the response bodies and the files
 * written under the server folder. The second test checks that bad requests are answered with
 * error texts. Both tests use the same server and database, so a language added by one stays for
 * the other.
 */
package de.jalvivan.q.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quabedex.html.server.TestServer;

/** The translation pages against the translation database, an HSQLDB file database under the app folder. */
class TranslationTest {

	/**
	 * Created in start and closed in stop, so the translation database and the languages added to
	 * it persist across both tests.
	 */
	static TestServer server;
	/**
	 * The folder where exporttranslation writes the language files; the test reads ru.lrs from it.
	 */
	static Path texts;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		texts = server.folder.resolve("sample/data/demo/text");
		// the survey's texts in its native language go into the database
		String created = server.get("action", "createtranslationfile", "survey", "demo", "language", "en", "company", "demo", "name", "admin",
				"password", "admin").body;
		// The answer is JSON and must list q1_qqtext, the key that the tests later save, export
		// and show.
		assertTrue(created.contains("\"key\":\"q1_qqtext\""), created);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** POSTs a JSON body (the list of text keys the translation page sends) */
	static String post(String query, String body) throws Exception {
		// This goes straight to /SurveyServlet on the server's port rather than through
		// server.get, because the key list travels as the request body. The other parameters stay
		// in the query, which the caller must already have URL-encoded.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/SurveyServlet?" + query).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		// getInputStream sends the request and reads the answer. It throws an IOException on an
		// error status, so a refused request sent this way must still get a success status with
		// the error text in the body.
		con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	void translationSavedExportedAndImported() throws Exception {
		// ru has to be added before translations for it can be saved or exported.
		assertTrue(server.get("action", "addlanguage", "survey", "demo", "language", "ru").body.contains("Language added [ru]"));
		// The translated text goes URL-encoded in the query, and the JSON body names the key it
		// belongs to.
		String saved = post("action=savetranslations&survey=demo&language=ru&text=" + URLEncoder.encode("Довольны ли вы?", StandardCharsets.UTF_8)
				+ "&company=demo&name=admin&password=admin", "[\"q1_qqtext\"]");
		assertTrue(saved.contains("q1_qqtext"), saved);
		server.get("action", "exporttranslation", "survey", "demo", "language", "ru");
		assertEquals("q1_qqtext Довольны ли вы?", Files.readString(texts.resolve("ru.lrs")).replace("\uFEFF", "").trim(), "UTF-8 with BOM");
		// the definitions give each text its screen and question
		assertTrue(server.get("action", "exportdefinitions", "survey", "demo", "language", "ru").body
				.contains("\"q1_qqtext\";\"q1\";\"1\";\"q1\";\"1\";\"How satisfied are you with our service?\";\"Довольны ли вы?\";\"TRANSLATE\""));

		// A plain file in the server folder; the same file is rewritten for both import attempts.
		File lrs = server.folder.resolve("import.lrs").toFile();
		Files.writeString(lrs.toPath(), "q1_vl_1 tres satisfait\n");
		// Files.writeString writes UTF-8 without a BOM, so this first import is refused.
		assertTrue(server.postMultipart("action", "importtranslation", "survey", "demo", "language", "ru", "file", lrs).body
				.contains("Error: utf8bom"), "an import file must be UTF-8 with BOM");
		// With a leading U+FEFF the same content is accepted. Its key q1_vl_1 then shows beside
		// the text saved for q1_qqtext.
		Files.writeString(lrs.toPath(), "\uFEFFq1_vl_1 tres satisfait\n");
		server.postMultipart("action", "importtranslation", "survey", "demo", "language", "ru", "file", lrs);
		String shown = server.get("action", "showtranslation", "survey", "demo", "language", "ru").body;
		assertTrue(shown.contains("tres satisfait") && shown.contains("Довольны ли вы?"), shown);
		assertTrue(Files.exists(server.folder.resolve("work/app/hsqldb/translation/translation.script")), "file database under the app folder");
	}

	@Test
	void badLanguageRequestsAreRefused() throws Exception {
		// de is added without checking the answer, so the identical request on the next line has
		// to hit the already-assigned case.
		server.get("action", "addlanguage", "survey", "demo", "language", "de");
		assertTrue(server.get("action", "addlanguage", "survey", "demo", "language", "de").body.contains("Error: lang assigned"));
		// en is the native language loaded in start, and it counts as assigned too.
		assertTrue(server.get("action", "addlanguage", "survey", "demo", "language", "en").body.contains("Error: lang assigned"), "native");
		assertTrue(server.get("action", "addlanguage", "survey", "demo", "language", "xx").body.contains("Error: unknown language"));
		// An empty key list together with a text is answered as a bad request.
		assertTrue(post("action=savetranslations&survey=demo&language=de&text=x&company=demo&name=admin&password=admin", "[]")
				.contains("Error: bad request"));
		assertTrue(server.get("action", "exporttranslation", "survey", "nosurvey", "language", "de").body.contains("Error: survey missing"));
	}
}
