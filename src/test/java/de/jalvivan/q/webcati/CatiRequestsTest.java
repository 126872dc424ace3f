package de.jalvivan.q.webcati;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import de.jalvivan.q.exceptions.CatiRequestFailedException;
import quabedex.base.RequestParams;
import quabedex.base.SurveyScriptCompiler;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.TestServer;
import webcatiapi.model.CATIAPIStudyPreQuotaCell;
import webcatiapi.standin.CatiServer;

/** CatiRequests against the CATI server stand-in, with the account taken from the server settings. */
class CatiRequestsTest {

	static TestServer web;
	static SurveyServer server;
	static CatiServer cati;
	static SurveyScriptCompiler interview;

	@BeforeAll
	static void start() throws Exception {
		cati = new CatiServer(0, "cust", "qdot", "secret");
		cati.start();
		web = new TestServer("caticustomer=cust", "catiuser=qdot", "catipassword=secret");
		// the server's objects, to run interviews of the sample survey in the test
		server = new SurveyServer(web.folder.resolve("sample/server.properties").toString());
		interview = withCatiVars(server, "{\"qFixedCatiSettings\":{\"url\":\"" + cati.getBaseUrl() + "\",\"isPapi\":false},"
				+ "\"addressInfo\":{\"aqm\":{\"_id\":\"aqm1\",\"cid\":\"cust\",\"sid\":\"s1\",\"qid\":\"q1\",\"gop\":7},"
				+ "\"currentSession\":{\"_id\":\"ps1\",\"userLogin\":\"int1\",\"gop\":42}}}");
		cati.addPhoneSession("ps1", 42, "int1", "aqm1");
		cati.addAddress("aqm1", "cust", "s1", "q1", Map.of("city", "Berlin"));
		String pq = cati.addPrequota("cust", "s1", "region");
		cati.setCell(pq, "north", 10, 10);
		cati.setCell(pq, "south", 3, 10);
	}

	/** an interview of the sample survey with the CATI system variables the CATI server passes as _catisysvars */
	static SurveyScriptCompiler withCatiVars(SurveyServer server, String json) {
		SurveyScriptCompiler script = server.createView(null, "demo", null, null, false).getScript();
		Map<String, String[]> params = Map.of("_catisysvars", new String[] { json });
		script.applyRequestParams(new RequestParams((HttpServletRequest) Proxy.newProxyInstance(CatiRequestsTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> m.getName().equals("getParameterMap") ? params : null)));
		return script;
	}

	@AfterAll
	static void stop() throws Exception {
		server.shutdown();
		web.close();
		cati.stop();
	}

	@Test
	void dialerCallRetriesOnceAfterExpiredSession() throws Exception {
		cati.failNext("DialerPlaybackOn", 14);
		int sessions = cati.getCallCount("CreateSession");
		CatiRequests.playbackOn(interview, "hello.wav");
		assertEquals("hello.wav", cati.getPhoneSession("ps1").playback);
		assertEquals(2, cati.getCallCount("DialerPlaybackOn"));
		assertTrue(cati.getCallCount("CreateSession") > sessions, "a new session after code 14");
		CatiRequests.recordOn(interview, "rec1");
		assertEquals("rec1", cati.getPhoneSession("ps1").recording);
		CatiRequests.playbackOff(interview);
		assertNull(cati.getPhoneSession("ps1").playback);
		// an error that is not retryable fails after 3 tries without a new session
		cati.failNext("DialerRecordOff", 3, 3, 3);
		assertThrows(CatiRequestFailedException.class, () -> CatiRequests.recordOff(interview));
		assertEquals("rec1", cati.getPhoneSession("ps1").recording);
		assertThrows(CatiRequestFailedException.class, () -> CatiRequests.playbackOn(interview, ""));
		// the script's actions dialerplaybackon and dialerrecordon of an interview under CATI pass their file names
		Path dir = web.folder.resolve("sample/data/dial");
		TestServer.copy(web.folder.resolve("sample/data/demo"), dir);
		Files.writeString(dir.resolve("text/skript.q"), "cati = yes;\nstartactionblock = { dialerplaybackon (\"hi.wav\"); dialerrecordon (\"call7\"); };\n"
				+ Files.readString(dir.resolve("text/skript.q")));
		web.get("action", "startsurvey", "survey", "dial", "_catisysvars", "{\"qFixedCatiSettings\":{\"url\":\"" + cati.getBaseUrl()
				+ "\"},\"addressInfo\":{\"aqm\":{\"_id\":\"aqm1\",\"cid\":\"cust\",\"sid\":\"s1\",\"qid\":\"q1\",\"gop\":7},\"currentSession\":{\"_id\":\"ps1\",\"userLogin\":\"int1\",\"gop\":42}}}");
		assertEquals("hi.wav", cati.getPhoneSession("ps1").playback);
		assertEquals("call7", cati.getPhoneSession("ps1").recording);
	}

	@Test
	void prequotaCellFullOrNot() {
		CATIAPIStudyPreQuotaCell north = CatiRequests.getPreQuotaCell(interview, "region", "north");
		assertTrue(north.currentWithSuccess >= north.totalWanted, "north is full");
		cati.failNext("studyPrequotaCellListRead", 215);
		CATIAPIStudyPreQuotaCell south = CatiRequests.getPreQuotaCell(interview, "region", "south");
		assertEquals(3, south.currentWithSuccess);
		assertFalse(south.currentWithSuccess >= south.totalWanted, "south is open");
		assertThrows(CatiRequestFailedException.class, () -> CatiRequests.getPreQuotaCell(interview, "region", "east"));
		assertThrows(CatiRequestFailedException.class, () -> CatiRequests.getPreQuotaCells(interview, "nosuchquota"));
	}

	@Test
	void addressFieldUpdate() {
		cati.failNext("AddressSingleRecordUpdate", 239);
		CatiRequests.setAddressField(interview, "city", "Hamburg");
		assertEquals("Hamburg", cati.getAddressField("aqm1", "city"));
		assertThrows(CatiRequestFailedException.class, () -> CatiRequests.setAddressField(interview, "street", "x"));
		// a PAPI survey sends nothing
		SurveyScriptCompiler papi = withCatiVars(server, "{\"qFixedCatiSettings\":{\"url\":\"" + cati.getBaseUrl() + "\",\"isPapi\":true}}");
		int calls = cati.getCallCount("AddressSingleRecordRead");
		CatiRequests.setAddressField(papi, "city", "Köln");
		assertEquals(calls, cati.getCallCount("AddressSingleRecordRead"));
		assertEquals("Hamburg", cati.getAddressField("aqm1", "city"));
	}
}
