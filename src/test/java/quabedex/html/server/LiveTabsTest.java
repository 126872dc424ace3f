/*
 * Drives the live-tabs export over HTTP against a fresh in-process server. An admin session first
 * calls startlivetabs, which needs the column map rebuilt, and gets a uuid back. That uuid then
 * goes into JSON POSTs to downloadlivetabs. Each answer is a zip, and download flattens it into
 * entry names so one assertEquals checks both the files and any message text. The refused calls
 * come before the good one, because after a successful download the same uuid is expected to
 * answer "Data not available".
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** LiveTabs: an admin prepares a survey's data, the LiveTabs tool downloads it once as a zip with an admin's API key. */
class LiveTabsTest {

	/** POSTs the JSON request of the LiveTabs tool; returns the zip's entry names, a message entry with its text */
	static List<String> download(TestServer server, String json) throws Exception {
		// The URL is opened directly instead of through TestServer.get, so no session cookie is
		// set and the request can authenticate only by the apikey in the JSON body.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/SurveyServlet?action=downloadlivetabs").openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		con.getOutputStream().write(json.getBytes(StandardCharsets.UTF_8));
		// Refused requests are expected to answer 200 as well, with a message.txt inside the zip,
		// so the status alone does not tell success from refusal.
		assertEquals(200, con.getResponseCode());
		List<String> entries = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(con.getInputStream().readAllBytes()))) {
			// Only .txt entries have their contents appended after a colon; data files keep just
			// their name, e.g. a refusal gives ["message.txt:Bad authentication."] and a success
			// gives the three data file names in zip order.
			for (ZipEntry e; (e = zip.getNextEntry()) != null;)
				entries.add(e.getName() + (e.getName().endsWith(".txt") ? ":" + new String(zip.readAllBytes(), StandardCharsets.UTF_8) : ""));
		}
		return entries;
	}

	/**
	 * Plain concatenation with no escaping, so apikey and uuid must not contain quotes or
	 * backslashes; callers pass simple keys and the 36-character uuid.
	 */
	static String request(String apikey, String uuid) {
		return "{\"apikey\":\"" + apikey + "\",\"uuid\":\"" + uuid + "\"}";
	}

	@Test
	void startThenDownloadWithAdminApiKey() throws Exception {
		try (TestServer server = new TestServer()) {
			// Adds a translator login with its own API key, so the test can show that a valid key
			// of a non-admin is refused like a wrong key.
			Files.writeString(server.folder.resolve("sample/license/users.lst"),
					"id=2;company=demo;name=trans;password=trans;access=translator;apikey=transkey\n", StandardOpenOption.APPEND);
			String login = server.get("action", "startlivetabs", "survey", "demo", "company", "demo", "name", "admin", "password", "admin").body;
			assertTrue(login.contains("no colmap"), "the data need the column map first: " + login);
			// Runs in the session logged in by the previous call, since TestServer resends the
			// cookie it received.
			server.get("action", "rebuildcolmap", "survey", "demo");
			String started = server.get("action", "startlivetabs", "survey", "demo").body;
			// (?s) lets .* cross line breaks; if the pattern does not match, replaceAll returns
			// the whole body, which the length check then reports.
			String uuid = started.replaceAll("(?s).*\"uuid\":\"([^\"]+)\".*", "$1");
			assertTrue(uuid.length() == 36, started);

			assertEquals(List.of("message.txt:Bad authentication."), download(server, request("wrongkey", uuid)));
			assertEquals(List.of("message.txt:Bad authentication."), download(server, request("transkey", uuid)), "not an admin");
			// A body without a uuid is expected to be a bad request rather than a failed
			// authentication.
			assertEquals(List.of("message.txt:Bad request."), download(server, "{\"apikey\":\"demoapikey\"}"));
			assertEquals(List.of("brk_tabs.csv", "cmpl_tabs.csv", "var_tabs.inc"), download(server, request("demoapikey", uuid)));
			assertEquals(List.of("message.txt:Data not available."), download(server, request("demoapikey", uuid)), "fetched only once");
		}
	}
}
