/*
 * Starts one TestServer for all tests and sends each admin job as an HTTP request to its
 * SurveyServlet. Requests go either through TestServer.get and postMultipart, or through the
 * remote client request classes aimed at the servlet URL. start adds a version to the demo
 * survey's config and logs in as admin once; most later TestServer requests send no credentials.
 * All tests share the demo survey's folder, so assertions on respo.lst count only lines of a given
 * form, which keeps them true whatever the test order.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.datatransfer.requests.FileUploadRequest;
import quabedex.base.datatransfer.requests.survey.SurveyListRequest;
import quabedex.base.datatransfer.requests.survey.SurveyVersionRequest;

/** The admin API and the remote clients: each job as a request to the running server, answered from the request. */
class AdminJobsTest {

	/**
	 * Column map content, written as gtc/colmap.lst for the export and also uploaded as a COLMAP
	 * file.
	 */
	static final String COLMAP = "q1 1 1 1 0\n__maxcol 2 2 1 0\n";
	static TestServer server;
	static Path data;
	static String url;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		data = server.folder.resolve("sample/data");
		// The remote client request classes take this full servlet URL.
		url = "http://127.0.0.1:" + server.port + "/SurveyServlet";
		// new surveys are made from the models in the storage folder, kept as <model>/<model>
		Files.writeString(data.resolve("demo/config.json"),
				Files.readString(data.resolve("demo/config.json")).replaceFirst("\\{", "{\"version\": 7,"));
		// The version 7 inserted just above is what surveyVersionForRemoteClients expects. This
		// request logs in, and the admin flag of the status page confirms it.
		assertTrue(json(server.get("action", "showserverstatus", "company", "demo", "name", "admin", "password", "admin")).get("admin")
				.getAsBoolean());
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/**
	 * Parses a body that must be a JSON object; any other body makes getAsJsonObject throw.
	 */
	static JsonObject json(TestServer.Response r) {
		return JsonParser.parseString(r.body).getAsJsonObject();
	}

	static File file(String name, String content) throws IOException {
		// Writes the content into the server folder and returns it as a File ready for upload.
		return Files.writeString(server.folder.resolve(name), content).toFile();
	}

	/**
	 * Entries come as name and content pairs. The bound i + 1 < length skips a trailing name that
	 * has no content, so ("a", "x", "b") writes only a.
	 */
	static File zip(String name, String... entries) throws IOException {
		File f = server.folder.resolve(name).toFile();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
			for (int i = 0; i + 1 < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry(entries[i]));
				out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return f;
	}

	static boolean upload(FileTransferType type, String user, String survey, File f, String respid, String lfd) throws IOException {
		// The user name is also passed as the password, matching the test accounts; the last test
		// shows that a wrong fifth argument makes the upload fail.
		FileUploadRequest request = new FileUploadRequest(type, url, "demo", user, user, survey, f);
		// Respondent id and sequence number are null for the upload types that carry none.
		request.setRespondentId(respid);
		request.setSequenceNumber(lfd);
		return request.sendRequest(Proxy.NO_PROXY);
	}

	@Test
	void newSurveyIsCopiedFromTheModel() throws Exception {
		// Creates copy1 from the demo model, and the given title ends up as the note in the new
		// config.
		JsonObject page = json(server.get("action", "newsurvey", "upload", "1", "name", "copy1", "title", "Copy", "model", "demo"));
		assertTrue(page.get("success").getAsBoolean(), page.toString());
		assertTrue(Files.exists(data.resolve("copy1/text/skript.q")));
		assertTrue(Files.readString(data.resolve("copy1/config.json")).contains("\"note\": \"Copy\""));
		// Each bad request pairs a name and a model with a word its error must contain: a name
		// with a space, a name that now exists, and an unknown model.
		for (String[] bad : new String[][] { { "a b", "demo", "Char restriction" }, { "copy1", "demo", "exists" }, { "copy2", "nomodel", "model" } }) {
			page = json(server.get("action", "newsurvey", "upload", "1", "name", bad[0], "model", bad[1]));
			assertFalse(page.get("success").getAsBoolean());
			assertTrue(page.get("msg").getAsString().contains(bad[2]), page.get("msg").getAsString());
		}
		// The failed request with the unknown model leaves no folder behind.
		assertFalse(Files.exists(data.resolve("copy2")));
	}

	@Test
	void surveyListForRemoteClients() throws Exception {
		SurveyListRequest list = new SurveyListRequest(url, "demo", "admin", "admin");
		assertTrue(list.sendRequest(Proxy.NO_PROXY));
		assertTrue(list.getResult().contains("demo"));
		// Asks for the same list by API access key; for an accepted key the body ends with the
		// word valid.
		String byKey = server.get("action", "clientrequest", "action2", "getsurveylist", "apiAccessKey", "demoapikey").body;
		assertTrue(byKey.contains("demo") && byKey.trim().endsWith("valid"), byKey);
		String refused = server.get("action", "clientrequest", "action2", "getsurveylist", "apiAccessKey", "wrongkey").body;
		assertFalse(refused.contains("demo"), refused);
	}

	@Test
	void editSurveyShowsItsSettings() throws Exception {
		JsonObject page = json(server.get("action", "editsurvey", "survey", "demo"));
		assertEquals("editsurvey", page.get("page").getAsString());
		assertEquals("Demo survey", page.getAsJsonObject("settings").get("title").getAsString());
	}

	@Test
	void uploadIdsAndPreloads() throws Exception {
		// The ids go as a JSON POST body, with the login in the query string.
		HttpURLConnection con = (HttpURLConnection) new URL(url + "?action=uploadids&survey=demo&company=demo&name=admin&password=admin")
				.openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type", "application/json");
		try (OutputStream out = con.getOutputStream()) {
			out.write("{\"ids\":[\"U1\",\"U2\",\"bad/id\"]}".getBytes(StandardCharsets.UTF_8));
		}
		String body = new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Two of the three ids are added; the one containing a slash is not counted.
		assertTrue(body.contains("Added: 2"), body);
		File csv = file("ids.csv", "ID;T;PW\nP1;s;pw1\nP2;s;pw2\nP3;x;pw3\n");
		JsonObject page = json(server.postMultipart("action", "uploadpreloads", "survey", "demo", "file", csv));
		assertEquals("[\"P1\",\"P2\"]", page.getAsJsonObject("uploadResult").get("idsAdded").toString());
		assertEquals("[\"P3\"]", page.getAsJsonObject("uploadResult").get("idsIgnored").toString());
		// Ids from the JSON upload and from the CSV upload both end up in respo.lst, one line
		// each, starting with the id.
		List<String> ids = Files.readAllLines(data.resolve("demo/respo.lst"));
		assertTrue(ids.stream().anyMatch(l -> l.startsWith("U1")) && ids.stream().anyMatch(l -> l.startsWith("P2")), ids.toString());
	}

	@Test
	void generateIdsKeepsTheOldOnes() throws Exception {
		// Three generated ids come first. The next call asks for two numeric ids between 100 and
		// 199, and the third passes a non-number amount, which must add nothing.
		assertTrue(json(server.get("action", "generateids", "survey", "demo", "amount", "3")).get("msg").getAsString().contains("Added: 3"));
		server.get("action", "generateids", "survey", "demo", "amount", "2", "numeric", "1", "from", "100", "to", "199");
		server.get("action", "generateids", "survey", "demo", "amount", "x");
		List<String> ids = Files.readAllLines(data.resolve("demo/respo.lst"));
		// Counting only lines of each form keeps ids added by other tests out of the result.
		assertEquals(2, ids.stream().filter(l -> l.matches("1\\d\\d .*")).count(), ids.toString());
		assertEquals(3, ids.stream().filter(l -> l.matches("\\w{32} .*")).count(), ids.toString());
	}

	@Test
	void exportDataGivesAFile() throws Exception {
		// Gives the export a column map to work from.
		Files.createDirectories(data.resolve("demo/gtc"));
		Files.writeString(data.resolve("demo/gtc/colmap.lst"), COLMAP);
		JsonObject page = json(server.get("action", "exportdata", "survey", "demo", "collapse", "1", "type", "csv", "cmpl", "1"));
		assertTrue(page.getAsJsonArray("logfiles").size() > 0, page.toString());
		assertTrue(page.get("triggerDownload").getAsBoolean(), page.toString());
		assertTrue(page.get("downloadTmpFile").getAsString().endsWith("cmpl_base.csv"));
		// fetched from the served root folder
		String name = "temp/tmp_download/" + page.get("downloadTmpFile").getAsString();
		// The temp file is requested over plain HTTP, outside the servlet.
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/" + name).openConnection();
		assertEquals(200, con.getResponseCode());
		// The bytes served must equal the file stored under root.
		assertArrayEquals(Files.readAllBytes(server.folder.resolve("root/" + name)), con.getInputStream().readAllBytes());
	}

	@Test
	void serverStatusAndLog() throws Exception {
		assertEquals(3600, json(server.get("action", "showserverstatus")).get("idleLimit").getAsInt());
		assertTrue(server.get("action", "showserverlog").body.contains("Survey server started"));
	}

	@Test
	void surveyVersionForRemoteClients() throws Exception {
		// Asked by API key, the version is the one written into the demo config in start; an
		// unknown survey fails and leaves -1.
		SurveyVersionRequest version = new SurveyVersionRequest(url, "demoapikey", "demo");
		assertTrue(version.sendRequest(Proxy.NO_PROXY));
		assertEquals(7L, version.getVersion());
		version = new SurveyVersionRequest(url, "demoapikey", "nosuchsurvey");
		assertFalse(version.sendRequest(Proxy.NO_PROXY));
		assertEquals(-1L, version.getVersion());
	}

	@Test
	void uploadsOfEachTypeAnswerValid() throws Exception {
		// A CAPI case is uploaded as a zip holding one cmpl.dat, which lands in the survey folder
		// under its own name.
		File dat = zip("case.zip", "demo#R1#5#20261210#cmpl.dat", "info\nrespID R1\nid 5\ncompleted true\nvariables\n_finished 1\n");
		assertTrue(upload(FileTransferType.CAPI_DATAFILE, "not_used", "demo", dat, "R1", "5"));
		assertTrue(Files.exists(data.resolve("demo/demo#R1#5#20261210#cmpl.dat")));
		assertTrue(upload(FileTransferType.COLMAP, "admin", "demo", file("colmap.lst", COLMAP), null, null));
		assertTrue(upload(FileTransferType.DATAFILE, "admin", "demo", file("a.tab", "table\n"), null, null));
		// A media file is stored under captured_media/misc/<respid>.
		assertTrue(upload(FileTransferType.MEDIAFILE, "admin", "demo", file("R1-5-1.jpg", "jpg"), "R1", "5"));
		assertTrue(Files.exists(data.resolve("demo/gtc/a.tab")) && Files.exists(data.resolve("demo/captured_media/misc/R1/R1-5-1.jpg")));
		// A survey zip whose entries start with zipped/ creates the survey folder zipped in the
		// data folder.
		assertTrue(upload(FileTransferType.SURVEYZIP, "admin", "zipped", zip("s.zip", "zipped/text/skript.q", "x", "zipped/config.json", "{}"), null, null));
		assertTrue(Files.exists(data.resolve("zipped/text/skript.q")));
		// A wrong password makes sendRequest return false.
		assertFalse(new FileUploadRequest(FileTransferType.COLMAP, url, "demo", "admin", "wrong", "demo", file("c2.lst", "x")).sendRequest(Proxy.NO_PROXY));
	}

	@Test
	void capiLoginPage() throws Exception {
		JsonObject page = json(server.get("action", "capilogin"));
		assertEquals("capilogin", page.get("page").getAsString());
		assertFalse(page.get("licensed").getAsBoolean());
	}
}
