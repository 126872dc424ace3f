package de.jalvivan.capi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quabedex.base.misc.FileUtils;
import quabedex.html.server.TestServer;

/**
 * A tablet and a data server, both this program on 127.0.0.1: the tablet's CAPI actions log in, download the survey from the
 * data server and upload its cases back. The tablet's CAPI settings point at the data server before any other CAPI request.
 */
class CapiSyncTest {

	/**
	 * Both servers start once for the whole class, so every test shares their folders and state.
	 */
	static TestServer tablet, data;

	@BeforeAll
	static void start() throws Exception {
		data = new TestServer();
		// the survey on the data server has an api key, so the tablet can sync it without a password
		Path config = data.folder.resolve("sample/data/demo/config.json");
		// String.replace changes every "name" key, so {"name": "demo"} becomes {"apiKey":
		// "demoapikey", "name": "demo"}. The config must contain a "name" key or nothing is added.
		Files.writeString(config, Files.readString(config).replace("\"name\"", "\"apiKey\": \"demoapikey\", \"name\""));
		tablet = new TestServer();
		// The tablet reaches the data server on its own port over loopback.
		String url = "http://127.0.0.1:" + data.port + "/SurveyServlet";
		// The settings have to be saved before this or any other CAPI request, because those
		// requests use them.
		assertTrue(tablet.get("action", "capisaveserversettings", "url", url, "company", "demo", "name", "admin").body.contains("\"success\":true"));
		// The login echoes the saved url, which shows the settings were stored.
		assertTrue(tablet.get("action", "capiserverlogin").body.contains("\"url\":\"" + url + "\""));
	}

	@AfterAll
	static void stop() throws Exception {
		tablet.close();
		data.close();
	}

	@Test
	void loginPageAndSurveyDownload() throws Exception {
		Path script = tablet.folder.resolve("sample/data/demo/text/skript.q");
		// The tablet's copy of the survey is removed so the download below has to recreate the
		// script.
		FileUtils.deleteFolder(tablet.folder.resolve("sample/data/demo").toFile());
		String list = tablet.get("action", "capigetserversurveylist", "company", "demo", "name", "admin", "password", "admin").body;
		assertTrue(list.contains("\"surveys\":[\"demo\"]"), list);
		// A wrong password gives an empty survey list, not an error.
		String wrong = tablet.get("action", "capigetserversurveylist", "company", "demo", "name", "admin", "password", "wrong").body;
		assertTrue(wrong.contains("\"surveys\":[]"), wrong);
		assertTrue(tablet.get("action", "capidownloadsurvey", "company", "demo", "name", "admin", "password", "admin", "survey", "demo").body
				.contains("\"success\":true"));
		assertTrue(Files.exists(script), "survey downloaded into the data folder");
		assertTrue(tablet.get("action", "capidownloadsurvey", "company", "demo", "name", "admin", "password", "wrong", "survey", "demo").body
				.contains("\"success\":false"), "a failed download says so");
		// no interviewer yet: the bare login page; then the interviewer logs in and the tablet syncs with the data server
		assertTrue(tablet.get("action", "capilogin").body.contains("\"page\":\"capilogin\""));
		// Saving an interviewer also syncs with the data server. connectable and sync_error report
		// how that went.
		String login = tablet.get("action", "capisaveinterviewer", "interviewer", "int1").body;
		assertTrue(login.contains("\"connectable\":true") && login.contains("\"interviewer\":\"int1\"")
				&& login.contains("\"sync_error\":false"), login);
		// An empty url is refused.
		assertTrue(tablet.get("action", "capisaveserversettings", "url", "", "company", "demo", "name", "admin").body
				.contains("\"success\":false"), "no url, nothing saved");
	}

	@Test
	void caseUploadAndDelete() throws Exception {
		// two completed cases on the tablet, both marked for upload as a CAPI build does when an interview ends
		Path dir = tablet.folder.resolve("sample/data/demo");
		// The file name is survey#respID#lfd#timestamp#cmpl.dat, so lfd "1" gives
		// demo#r1#1#20261210100000#cmpl.dat. The respID and id lines inside match the name.
		for (String lfd : new String[] { "1", "2" })
			Files.writeString(dir.resolve("demo#r" + lfd + "#" + lfd + "#20261210100000#cmpl.dat"), "info\nstartDate 2026-12-10 10:00:00\n"
					+ "endDate 2026-12-10 10:05:00\nsurveyname demo\nrespID r" + lfd + "\nid " + lfd + "\ncurrent q4\ncompleted true\nvariables\n"
					+ "_finished 1\nq1 1\nq4 33\n");
		// Only lfd 1 is listed as pending, so both cases count as completed but only case 1 is
		// uploaded.
		Files.writeString(tablet.folder.resolve("sample/license/capi/uploads.json"), "[{\"survey\":\"demo\",\"lfd\":\"1\",\"tsPrepared\":0}]");
		assertTrue(tablet.get("action", "capisurveymainmenu", "survey", "demo").body.contains("\"numCompleted\":2"));
		String upload = tablet.get("action", "capiuploaddata", "survey", "demo").body;
		// The message names the case as respID-lfd.
		assertTrue(upload.contains("Case uploaded [r1-1]"), upload);
		assertTrue(Files.exists(data.folder.resolve("sample/data/demo/demo#r1#1#20261210100000#cmpl.dat")), "case on the data server");
		assertFalse(Files.exists(data.folder.resolve("sample/data/demo/demo#r2#2#20261210100000#cmpl.dat")), "only pending cases go");
		// A second upload finds no pending case, because the first upload cleared the entry.
		assertTrue(tablet.get("action", "capiuploaddata", "survey", "demo").body.contains("Sync no cases"), "uploaded once");
		// Deleting a case takes both lfd and respid.
		String menu = tablet.get("action", "capidelete", "survey", "demo", "lfd", "2", "respid", "r2").body;
		assertFalse(Files.exists(dir.resolve("demo#r2#2#20261210100000#cmpl.dat")), menu);
	}

	@Test
	void loginPageWithSurveyWithoutVersion() throws Exception {
		Path config = tablet.folder.resolve("sample/data/demo/config.json");
		String old = Files.readString(config);
		Files.writeString(config, old.replace("\"name\"", "\"version\": null, \"name\""));
		String login = tablet.get("action", "capisaveinterviewer", "interviewer", "int1").body;
		// The config is restored before the assertion, so a failing check does not leave the null
		// version for other tests.
		Files.writeString(config, old);
		assertTrue(login.contains("\"interviewer\":\"int1\""), login);
	}
}
