/*
 * Checks the CATI calls the survey server makes, against a CatiServer object that counts calls,
 * holds session, address and prequota state, and can fail chosen calls with given codes. A
 * SurveyScriptCompiler built from the demo survey carries the CATI system variables and is handed
 * straight to CatiRequests. A second survey, catisurvey, gets a config.json pointing at the same
 * server and is run over HTTP the way the CATI server starts it. start sets up the phone session,
 * the address and two prequotas that both paths read. The tests share all of this, so they compare
 * call counts before and after each step instead of using absolute values.
 */
package de.jalvivan.q.webcati;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * CatiRequests against the CATI server stand-in, with the account taken from the server settings; directly and
 * through the interviews of a survey connected to the CATI study (its CatiSettings in config.json).
 */
class CatiRequestsTest {

	/** the address and phone session the CATI server passes in _catisysvars */
	static final String ADDRESS = "\"addressInfo\":{\"aqm\":{\"_id\":\"aqm1\",\"cid\":\"cust\",\"sid\":\"s1\",\"qid\":\"q1\",\"gop\":7},"
			+ "\"currentSession\":{\"_id\":\"ps1\",\"userLogin\":\"int1\",\"gop\":42}}";

	/**
	 * The HTTP side; its settings carry the same CATI account that CatiServer is given.
	 */
	static TestServer web;
	/**
	 * A second SurveyServer over the same folder, used here only to build interviews in process.
	 */
	static SurveyServer server;
	static CatiServer cati;
	/**
	 * The demo interview with the full CATI variables, shared by the tests that call CatiRequests
	 * directly.
	 */
	static SurveyScriptCompiler interview;

	@BeforeAll
	static void start() throws Exception {
		// Customer, user and password are the same three values passed to TestServer below as
		// caticustomer, catiuser and catipassword.
		cati = new CatiServer(0, "cust", "qdot", "secret");
		cati.start();
		web = new TestServer("caticustomer=cust", "catiuser=qdot", "catipassword=secret");
		// the server's objects, to run interviews of the sample survey in the test
		server = new SurveyServer(web.folder.resolve("sample/server.properties").toString());
		// With isPapi false, CatiRequests really sends its calls for this interview, unlike the
		// PAPI interview in addressFieldUpdate.
		interview = withCatiVars(server, "{\"qFixedCatiSettings\":{\"url\":\"" + cati.getBaseUrl() + "\",\"isPapi\":false}," + ADDRESS + "}");
		// ps1 with gop 42, user int1 and address aqm1 match the currentSession and aqm entries in
		// ADDRESS, so requests built from the system variables find them.
		cati.addPhoneSession("ps1", 42, "int1", "aqm1");
		cati.addAddress("aqm1", "cust", "s1", "q1", Map.of("city", "Berlin"));
		// north gets 10 of 10 and south 3 of 10. By the assertions in prequotaCellFullOrNot, these
		// are current with success and total wanted.
		String pq = cati.addPrequota("cust", "s1", "region");
		cati.setCell(pq, "north", 10, 10);
		cati.setCell(pq, "south", 3, 10);
		// a survey connected to the study: it sets an address field at the start and asks q2 only while its size cell is open
		Path survey = web.folder.resolve("sample/data/catisurvey");
		// Only the text folder is copied from demo; config.json and skript.q are then written
		// fresh.
		TestServer.copy(web.folder.resolve("sample/data/demo/text"), survey.resolve("text"));
		// These catiSettings are what interviewTakesTheSurveysCatiSettings depends on.
		// startCatiInterview passes no qFixedCatiSettings, so the URL and study must come from
		// this file.
		Files.writeString(survey.resolve("config.json"), "{\"surveyId\":\"catisurvey\",\"name\":\"catisurvey\",\"active\":true,"
				+ "\"catiSettings\":{\"url\":\"" + cati.getBaseUrl() + "\",\"customerId\":\"cust\",\"studyId\":\"s1\",\"isPapi\":false}}");
		// The start block sets cati.address.city to Bremen, and that is sent as an address update
		// when the interview starts. q2 is tied to the quota sizeopen over the cells size.1 and
		// size.2.
		Files.writeString(survey.resolve("text/skript.q"), "cati = yes;\nstring cati.address.city;\nsingle cati.address.size = 1;\n"
				+ "startactionblock = { settext (cati.address.city, \"Bremen\"); };\nquota sizeopen = size.1 size.2;\n"
				+ "singleq q1;\ntext = \"First\";\nlabels (1 \"a\" 2 \"b\");\nsingleq q2;\ntext = \"Second\";\nlabels (1 \"a\" 2 \"b\");\n"
				+ "flt sizeopen;\nsingleq q3;\ntext = \"Third\";\nlabels (1 \"a\" 2 \"b\");\nblock main = q1 q2 q3;\n");
		// size.1 stands at 5 of 5 and is full, while size.2 stands at 0 of 5. cati.address.size is
		// 1 in the script, so the check on q2 reads the full cell.
		String size = cati.addPrequota("cust", "s1", "size");
		cati.setCell(size, "1", 5, 5);
		cati.setCell(size, "2", 0, 5);
	}

	/** starts an interview of catisurvey as the CATI server does: _catisysvars with the address, without settings */
	static TestServer.Response startCatiInterview() throws Exception {
		// Only user and addressInfo are passed, so the CATI URL and study have to come from
		// catisurvey's config.json.
		return web.get("action", "startsurvey", "survey", "catisurvey", "_catisysvars", "{\"user\":\"int1\"," + ADDRESS + "}");
	}

	/** an interview of the sample survey with the CATI system variables the CATI server passes as _catisysvars */
	static SurveyScriptCompiler withCatiVars(SurveyServer server, String json) {
		// Each call builds a fresh view of demo, so the PAPI and non-PAPI interviews hold separate
		// variables.
		SurveyScriptCompiler script = server.createView(null, "demo", null, null, false).getScript();
		Map<String, String[]> params = Map.of("_catisysvars", new String[] { json });
		// The proxy answers only getParameterMap, with _catisysvars as a one-element array; every
		// other request method returns null.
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
		// The next DialerPlaybackOn is answered with code 14. The call counts then show one retry,
		// and the CreateSession count shows a new session.
		cati.failNext("DialerPlaybackOn", 14);
		int sessions = cati.getCallCount("CreateSession");
		CatiRequests.playbackOn(interview, "hello.wav");
		assertEquals("hello.wav", cati.getPhoneSession("ps1").playback);
		// Two calls: the failed one and its retry.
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
		// The two actions are put in front of demo's own script, so the rest of the survey stays
		// as it was.
		Files.writeString(dir.resolve("text/skript.q"), "cati = yes;\nstartactionblock = { dialerplaybackon (\"hi.wav\"); dialerrecordon (\"call7\"); };\n"
				+ Files.readString(dir.resolve("text/skript.q")));
		// Unlike startCatiInterview, this passes the CATI URL in qFixedCatiSettings, so the URL
		// comes from the system variables here.
		web.get("action", "startsurvey", "survey", "dial", "_catisysvars", "{\"qFixedCatiSettings\":{\"url\":\"" + cati.getBaseUrl()
				+ "\"},\"addressInfo\":{\"aqm\":{\"_id\":\"aqm1\",\"cid\":\"cust\",\"sid\":\"s1\",\"qid\":\"q1\",\"gop\":7},\"currentSession\":{\"_id\":\"ps1\",\"userLogin\":\"int1\",\"gop\":42}}}");
		assertEquals("hi.wav", cati.getPhoneSession("ps1").playback);
		assertEquals("call7", cati.getPhoneSession("ps1").recording);
	}

	@Test
	void prequotaCellFullOrNot() {
		CATIAPIStudyPreQuotaCell north = CatiRequests.getPreQuotaCell(interview, "region", "north");
		// north was set with current equal to total, so it counts as full.
		assertTrue(north.currentWithSuccess >= north.totalWanted, "north is full");
		// The list read fails once with code 215, yet the south cell is still returned below, so
		// that read is retried.
		cati.failNext("studyPrequotaCellListRead", 215);
		CATIAPIStudyPreQuotaCell south = CatiRequests.getPreQuotaCell(interview, "region", "south");
		assertEquals(3, south.currentWithSuccess);
		assertFalse(south.currentWithSuccess >= south.totalWanted, "south is open");
		// east is not a cell of region and nosuchquota is not a prequota; both cases throw rather
		// than return a value.
		assertThrows(CatiRequestFailedException.class, () -> CatiRequests.getPreQuotaCell(interview, "region", "east"));
		assertThrows(CatiRequestFailedException.class, () -> CatiRequests.getPreQuotaCells(interview, "nosuchquota"));
	}

	@Test
	void addressFieldUpdate() {
		// One failed update with code 239 is retried, and the city still ends up as Hamburg.
		cati.failNext("AddressSingleRecordUpdate", 239);
		CatiRequests.setAddressField(interview, "city", "Hamburg");
		assertEquals("Hamburg", cati.getAddressField("aqm1", "city"));
		// aqm1 was given only a city field, and an update of street throws.
		assertThrows(CatiRequestFailedException.class, () -> CatiRequests.setAddressField(interview, "street", "x"));
		// a PAPI survey sends nothing
		SurveyScriptCompiler papi = withCatiVars(server, "{\"qFixedCatiSettings\":{\"url\":\"" + cati.getBaseUrl() + "\",\"isPapi\":true}}");
		int calls = cati.getCallCount("AddressSingleRecordRead");
		CatiRequests.setAddressField(papi, "city", "Köln");
		// The read count is unchanged, so setAddressField returned before sending any request, and
		// the city keeps the Hamburg set above.
		assertEquals(calls, cati.getCallCount("AddressSingleRecordRead"));
		assertEquals("Hamburg", cati.getAddressField("aqm1", "city"));
	}

	@Test
	void interviewTakesTheSurveysCatiSettings() throws Exception {
		TestServer.Response start = startCatiInterview();
		assertEquals(200, start.status);
		// The first page shows q1 as the current question, so the start block ran without an error
		// page.
		assertTrue(start.body.contains("name=\"qname\" value=\"q1\""), start.body);
		// Bremen comes from the settext in the start block and replaces any city an earlier test
		// wrote.
		assertEquals("Bremen", cati.getAddressField("aqm1", "city"));
	}

	@Test
	void failedCatiCallIsLoggedToCatiAndAnswersTheErrorPage() throws Exception {
		// All three tries of the start block's address update fail.
		cati.failNext("AddressSingleRecordUpdate", 3, 3, 3);
		// Notices logged by earlier tests are skipped by reading from this index.
		int notices = cati.getLogNotices().size();
		TestServer.Response start = startCatiInterview();
		assertEquals(200, start.status);
		// The error page still comes with status 200, and its body names the failed request.
		assertEquals("<h1>Acme Cati communication error</h1>SetAddressField request failed.", start.body);
		// The same message, prefixed with :Q.:, goes into the CATI server's log.
		assertEquals(":Q.: SetAddressField request failed.", cati.getLogNotices().get(notices).text);
	}

	@Test
	void fullPrequotaCellSkipsTheQuotaGroupsQuestion() throws Exception {
		String page = startCatiInterview().body;
		// The form answers q1 with 1 and presses Next. The first page's hidden fields are then
		// copied in as name and value pairs, so the same interview goes on.
		List<String> form = new ArrayList<>(List.of("q1s", "1", "qcontinue", "Next"));
		// The pattern expects type, name and value in that order and in double quotes, as the page
		// writes them.
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\"").matcher(page);
		while (m.find())
			form.addAll(List.of(m.group(1), m.group(2)));
		int reads = cati.getCallCount("studyPrequotaCellListRead");
		// The list holds alternating names and values, the same argument form web.get takes in
		// startCatiInterview.
		page = web.get(form.toArray(new String[0])).body;
		assertTrue(page.contains("name=\"qname\" value=\"q3\""), "q2 skipped: the cell size.1 is full");
		// A higher read count shows that the quota check on this page asked the CATI server for
		// the prequota cell.
		assertTrue(cati.getCallCount("studyPrequotaCellListRead") > reads);
	}
}
