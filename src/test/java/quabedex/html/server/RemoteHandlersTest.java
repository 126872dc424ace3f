/*
 * Exercises the JSON handlers that outside clients call, against one server shared by all tests
 * and a demo survey folder seeded in start. Requests go out as POSTs with a JSON body through
 * post, or as GET and multipart forms through TestServer, and answers are parsed with Gson. post
 * sends no cookie, so each of its calls must carry credentials in the query or the frame.
 * TestServer calls keep one session across tests. Several tests change the shared files (quota
 * counts, config.json, a deleted case, qsr.lst), so a new test must not assume the seeded contents
 * are still untouched.
 */
package quabedex.html.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The remote JSON handlers over HTTP: WebCATI (client=webcati), the mail dispatcher (client=maildispatcher),
 * action=buildreport and action=downloadlog; the request body is the JSON frame the handlers read.
 */
class RemoteHandlersTest {

	/**
	 * Appended to each query of webcati(): post sends no cookie, so every such request logs in
	 * again from these parameters.
	 */
	static final String ADMIN = "company=demo&name=admin&password=admin";
	/**
	 * Arguments are respid, case id and the q1 value; %2$s and %1$s reuse the case id and respid,
	 * e.g. format(CASE, "R1", "5", "2") yields respID R1, id 5, _caseid 5, _respid R1 and q1 2.
	 */
	static final String CASE = "info\nstartDate 10.12.2026/10:00:00\nendDate 10.12.2026/10:05:00\nsurveyname demo\nrespID %s\nid %s\n"
			+ "current q4\ncompleted true\nvariables\n_revision 2310\n_caseid %2$s\n_respid %1$s\nq1 %s\n";
	/**
	 * Started once for the class and shared by every test, together with its session cookie.
	 */
	static TestServer server;
	static Path data;

	@BeforeAll
	static void start() throws Exception {
		server = new TestServer();
		data = server.folder.resolve("sample/data/demo");
		// cases as CaseStore writes them: <survey>#<respid>#<lfd>#<date>#cmpl.dat; case 5 is for WebCATI, 6 and 7 for the reports
		Files.writeString(data.resolve("demo#R1#5#20261210#cmpl.dat"), String.format(CASE, "R1", "5", "2"));
		// Case 6 adds a multi-value q2 and a non-ASCII q3, which the rawdata and surveydata
		// reports must return unchanged.
		Files.writeString(data.resolve("demo#R2#6#20261210#cmpl.dat"), String.format(CASE, "R2", "6", "1") + "q2 1 2 m m\nq3 Лучше кофе, please\n");
		Files.writeString(data.resolve("demo#R3#7#20261210#cmpl.dat"), String.format(CASE, "R3", "7", "3"));
		// Case 9 of R4 exists only to be removed by deletecasesbyrespid.
		Files.writeString(data.resolve("demo#R4#9#20261210#cmpl.dat"), String.format(CASE, "R4", "9", "1"));
		// the survey log as SurveyLogStore keeps it (respid lfd time state code note); the last line of a case counts
		Files.writeString(data.resolve("surveylog.lst"), "R1 5 10.12.2026/10:00:00 start 0 noq\nR1 5 10.12.2026/10:05:00 finish 1 noq\n"
				+ "R2 6 10.12.2026/10:00:00 cancel 0 q2\nR2 6 10.12.2026/10:01:00 upload 0 q2\nR3 7 10.12.2026/10:00:00 start 0 noq\n");
		// respo.lst and respm.lst give the states getidstates reports for R1, R2 and M1; case 8 of
		// M1 is what makes its numCmpl 1.
		Files.writeString(data.resolve("respo.lst"), "R1 finished\nR2 fresh\n");
		Files.writeString(data.resolve("respm.lst"), "M1 active\n");
		Files.writeString(data.resolve("demo#M1#8#20261210#cmpl.dat"), String.format(CASE, "M1", "8", "1"));
		// Lines are name, current and target: men 3 of 10 and all 13 of 20 are open, while women
		// 10 of 10 is full.
		Files.writeString(data.resolve("quotavars.lst"), "men 3 10\nwomen 10 10\nall 13 20\n");
		// Only men has a description, and "male" matches it, not any quota name.
		Files.writeString(data.resolve("qdesc.lst"), "men \"Male respondents\"\n");
		// The translator and reduced logins are used by the refusal tests.
		Files.writeString(server.folder.resolve("sample/license/users.lst"),
				"id=2;company=demo;name=trans;password=trans;access=translator\nid=3;company=demo;name=mailer;password=mailer;access=reduced\n",
				StandardOpenOption.APPEND);
	}

	@AfterAll
	static void stop() throws Exception {
		server.close();
	}

	/** POSTs a JSON body to the servlet with the given query (each request is a fresh session) */
	static String post(String query, String body) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/SurveyServlet?" + query).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		// Refused and bad frames are expected with status 200 too, since the handlers report
		// errors in the JSON body.
		assertEquals(200, con.getResponseCode(), query);
		return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	static JsonObject json(String query, String body) throws Exception {
		return JsonParser.parseString(post(query, body)).getAsJsonObject();
	}

	static JsonObject webcati(String action, String body) throws Exception {
		return json("client=webcati&action=" + action + "&" + ADMIN, body);
	}

	@Test
	void webcatiSurveyListScreenListFinishCodesAndQuota() throws Exception {
		assertEquals("Demo survey", webcati("getsurveylist", "{}").getAsJsonArray("data").get(0).getAsJsonObject().get("title").getAsString());
		assertEquals("[1]", webcati("getfinishcodes", "{\"survey\":\"demo\"}").getAsJsonObject("data").get("Finished success").toString());
		// Case 5 is the seeded case of R1; its screen list must include the first and last
		// questions of the stored case.
		String screens = webcati("getscreenlist", "{\"survey\":\"demo\",\"caseid\":\"5\"}").get("data").toString();
		assertTrue(screens.contains("\"name\":\"q1\"") && screens.contains("\"name\":\"q4\""), screens);
		// open quotas only, filtered by name and description, sorted by target descending, second page of one
		JsonObject quota = webcati("getquota",
				"{\"survey\":\"demo\",\"state\":\"open\",\"limit\":1,\"page\":2,\"sort\":[{\"property\":\"target\",\"direction\":\"DESC\"}]}");
		assertEquals(2, quota.get("total").getAsInt());
		assertEquals("men", quota.getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
		assertEquals(1, webcati("getquota", "{\"survey\":\"demo\",\"query\":\"male\",\"limit\":5,\"page\":1}").get("total").getAsInt());
		// a change adds to current and sets target and description; a count below 0 is refused
		JsonObject changed = webcati("changequota", "{\"survey\":\"demo\",\"data\":[{\"name\":\"women\",\"current\":-2,\"target\":12,\"desc\":\"F\"}]}");
		assertTrue(changed.get("success").getAsBoolean(), changed.toString());
		assertTrue(Files.readString(data.resolve("quotavars.lst")).contains("women 8 12"));
		// men: 3 + (-9) = -6, below 0, so the change is refused and the file keeps "men 3 10".
		assertFalse(webcati("changequota", "{\"survey\":\"demo\",\"data\":[{\"name\":\"men\",\"current\":-9}]}").get("success").getAsBoolean());
		assertTrue(Files.readString(data.resolve("quotavars.lst")).contains("men 3 10"));
	}

	@Test
	void webcatiScreenAndPosteditOfStoredCase() throws Exception {
		// Case 5 stores q1 2, so the radio button with value 2 is expected to be checked in the
		// post-edit form.
		String screen = post("client=webcati&action=getscreen&" + ADMIN, "{\"survey\":\"demo\",\"caseid\":\"5\",\"screen\":\"q1\"}");
		assertTrue(screen.matches("(?s).*name=\"action\" value=\"postedit\".*value=\"2\" id='b_id_q12' checked.*"), screen);
		// the post-edit form: a valid answer is taken, a missing one gives the screen again with its error
		String ok = server.postMultipart("client", "webcati", "action", "postedit", "survey", "demo", "lfd", "5", "qname", "q1", "q1s", "3",
				"company", "demo", "name", "admin", "password", "admin").body;
		assertTrue(ok.contains("webcatiresponse = {\"success\":true}"), ok);
		// without a JSON body getscreen takes its parameters
		assertTrue(server.get("client", "webcati", "action", "getscreen", "survey", "demo", "caseid", "5", "screen", "q1", "company", "demo",
				"name", "admin", "password", "admin").body.contains("value=\"3\" id='b_id_q13' checked"), "the edit is in the open case");
		// Without a q1s part the answer is missing and the screen comes back with its validation
		// text.
		String missing = server.postMultipart("client", "webcati", "action", "postedit", "survey", "demo", "lfd", "5", "qname", "q1",
				"company", "demo", "name", "admin", "password", "admin").body;
		assertTrue(missing.contains("Please choose one answer."), missing);
		String interviews = webcati("getcurrentinterviews", "{}").get("data").toString();
		assertTrue(interviews.contains("\"casenumber\":5"), interviews);
	}

	@Test
	void webcatiConnectProjectsAndDeleteCases() throws Exception {
		// The trailing %s takes the optional overwrite field, so one template serves both calls.
		String connect = "{\"survey\":\"demo\",\"customerId\":\"cust\",\"studyId\":\"s1\",\"url\":\"http://127.0.0.1:1/cati\",\"qServ\":\"q\","
				+ "\"customerGop\":1,\"studyGop\":2,\"isPapi\":false%s}";
		assertTrue(webcati("connectprojects", String.format(connect, ",\"overwrite\":true")).get("success").getAsBoolean());
		assertTrue(Files.readString(data.resolve("config.json")).contains("\"studyId\": \"s1\""));
		// overwrite is optional: without it a survey that has CATI settings is not connected again
		assertTrue(webcati("connectprojects", String.format(connect, "")).get("msg").getAsString().endsWith("[demo]"), "already assigned");
		// R4 has a case file and R9 does not, so they land in deleted and unknown, and R4's file
		// is removed.
		JsonObject deleted = webcati("deletecasesbyrespid", "{\"survey\":\"demo\",\"respids\":[\"R4\",\"R9\"]}").getAsJsonObject("data");
		assertEquals("[\"R4\"]", deleted.get("deleted").toString());
		assertEquals("[\"R9\"]", deleted.get("unknown").toString());
		assertFalse(Files.exists(data.resolve("demo#R4#9#20261210#cmpl.dat")));
	}

	@Test
	void mailDispatcherSurveyListAndIdStates() throws Exception {
		// the mailer logs in with the frame's credentials, not with a session
		JsonObject list = json("client=maildispatcher&action=getsurveylist", "{\"company\":\"demo\",\"name\":\"admin\",\"password\":\"admin\"}");
		assertEquals("demo", list.getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString());
		// without credentials in the frame the login of the request's session is taken
		assertEquals(list, json("client=maildispatcher&action=getsurveylist&" + ADMIN, "{}"));
		// X9 has no state and no case, so it is expected to be left out of data rather than listed
		// as empty.
		JsonObject states = json("client=maildispatcher&action=getidstates",
				"{\"company\":\"demo\",\"name\":\"admin\",\"password\":\"admin\",\"survey\":\"demo\",\"ids\":[\"R1\",\"R2\",\"M1\",\"X9\"]}")
				.getAsJsonObject("data");
		assertEquals("finished", states.getAsJsonObject("R1").get("state").getAsString());
		assertEquals("fresh", states.getAsJsonObject("R2").get("state").getAsString());
		assertEquals(1, states.getAsJsonObject("M1").get("numCmpl").getAsInt());
		assertFalse(states.has("X9"));
	}

	@Test
	void buildReports() throws Exception {
		// This first call logs the session in; the later buildreport calls carry no credentials
		// and rely on the cookie TestServer keeps.
		TestServer.Response list = server.get("action", "buildreport", "ptype", "surveylist", "company", "demo", "name", "admin", "password", "admin");
		assertTrue(list.body.contains("\"surveys\": [ \"demo\" ]"), list.body);
		String datalist = server.get("action", "buildreport", "survey", "demo", "ptype", "datalist").body;
		assertTrue(datalist.contains("{ \"respid\": \"R2\", \"lfd\": \"6\", \"date\": \"20261210\" }"), datalist);
		// R3 stores q1 3 and R2 stores q1 1, so the filter must keep R3 and drop R2.
		String filtered = server.get("action", "buildreport", "survey", "demo", "ptype", "filtereddatalist", "filter", "q1 eq 3").body;
		assertTrue(filtered.contains("\"respid\": \"R3\"") && !filtered.contains("\"R2\""), filtered);
		// All whitespace is stripped so layout does not matter; that is why the finish-code label
		// reads "Finishedsuccess".
		String stats = server.get("action", "buildreport", "survey", "demo", "ptype", "surveystats").body.replaceAll("\\s", "");
		assertTrue(stats.contains("{\"key\":\"total\",\"label\":\"Total\",\"abs\":3,") && stats.contains("\"label\":\"q2\",\"abs\":1,\"prz\":100.0")
				&& stats.contains("{\"label\":\"Finishedsuccess\",\"abs\":1,\"prz\":100.0}"), stats);
		// qsr.lst gives a login with the reporting right only the quotas assigned to its id
		Files.writeString(data.resolve("qsr.lst"), "men 1\nwomen 2\n");
		String quota = server.get("action", "buildreport", "survey", "demo", "ptype", "quotasummary").body;
		assertTrue(quota.contains("{ \"label\": \"men\", \"description\": \"Male respondents\", \"current\": 3, \"target\": 10 }")
				&& !quota.contains("women"), quota);
		// surveydata/rawdata take the case number in "filename"
		String raw = server.get("action", "buildreport", "survey", "demo", "ptype", "rawdata", "filename", "6").body;
		assertTrue(raw.replaceAll("\\s", "").contains("{\"name\":\"q1\",\"value\":\"1\"}") && raw.contains("\"value\": \"1 2 m m\""), raw);
		// The variables list picks q1, q2 and q3 in that order, and the exact comparison also
		// checks that the non-ASCII q3 text survives as UTF-8.
		String report = server.get("action", "buildreport", "survey", "demo", "ptype", "surveydata", "filename", "6", "variables", "q1 q2 q3").body;
		assertEquals("[{\"name\":\"q1\",\"value\":\"1\"},{\"name\":\"q2\",\"value\":\"1 2 m m\"},{\"name\":\"q3\",\"value\":\"Лучше кофе, please\"}]",
				JsonParser.parseString(report).getAsJsonObject().get("vars").toString());
	}

	@Test
	void downloadLogHasEarlierRequests() throws Exception {
		// Makes sure the log holds at least one earlier request to look for.
		server.get("action", "ping");
		TestServer.Response log = server.get("action", "downloadlog", "company", "demo", "name", "admin", "password", "admin");
		assertTrue(log.body.startsWith("PENDING:") && log.body.contains("DONE:") && log.body.contains("action=ping"), log.body);
		assertTrue(log.body.contains("password=*****") && !log.body.contains("password=admin"), "passwords are masked");
	}

	@Test
	void refusedAndBadRequests() throws Exception {
		// The expected text comes from the same resource map the server uses, so the test follows
		// the configured wording.
		String refused = "\"msg\":\"" + quabedex.base.Ressources.resourceMap.getText("ERR_LOGIN_INCORRECT");
		// WebCATI: no login, a non-admin login
		assertTrue(post("client=webcati&action=getsurveylist", "{}").contains(refused));
		assertTrue(post("client=webcati&action=getsurveylist&company=demo&name=trans&password=trans", "{}").contains(refused));
		// bad frames: unknown action, no body, broken JSON, missing required fields, bad paging
		String badRequest = "{\"success\":false,\"msg\":\"" + quabedex.base.Ressources.resourceMap.getText("ERR_BAD_REQUEST") + "\"}";
		// Each pair is action and body: unknown action, empty body, cut-off JSON, missing required
		// fields, page 0 and an empty frame.
		for (String[] bad : new String[][] { { "nosuch", "{}" }, { "getquota", "" }, { "getscreenlist", "{\"survey\":" },
				{ "connectprojects", "{\"survey\":\"demo\",\"customerId\":\"c\"}" }, { "getquota", "{\"survey\":\"demo\",\"limit\":5,\"page\":0}" },
				{ "discardaddresslabels", "{}" } })
			assertEquals(badRequest, post("client=webcati&action=" + bad[0] + "&" + ADMIN, bad[1]), bad[0] + " " + bad[1]);
		assertTrue(webcati("getscreen", "{\"survey\":\"demo\",\"caseid\":\"99\",\"screen\":\"q1\"}").get("msg").getAsString().contains("doesn't exist"));
		// mail dispatcher: wrong password and no session, a reduced login without access to the survey
		assertTrue(post("client=maildispatcher&action=getsurveylist", "{\"company\":\"demo\",\"name\":\"admin\",\"password\":\"x\"}")
				.contains(refused + " (missing)"));
		String mailer = "{\"company\":\"demo\",\"name\":\"mailer\",\"password\":\"mailer\",\"survey\":\"demo\",\"ids\":[\"R1\"]}";
		// The reduced login is not refused for the list; it just sees no surveys.
		assertEquals("[]", json("client=maildispatcher&action=getsurveylist", mailer).get("data").toString());
		assertTrue(post("client=maildispatcher&action=getidstates", mailer).contains(refused + " (!rights)"));
		assertEquals(badRequest, post("client=maildispatcher&action=getidstates", ""));
	}

	@Test
	void quotaSummaryLeavesOutAGroupEntryWithoutQuota() throws Exception {
		// Group sex lists men, which has a quota, and nosuch, which has none, so only one entry
		// should remain.
		Files.writeString(data.resolve("text/quotagroups.lst"), "sex \"Sex\" men nosuch\n");
		try {
			String quota = server.get("action", "buildreport", "survey", "demo", "ptype", "quotasummary").body;
			JsonObject group = JsonParser.parseString(quota).getAsJsonObject().getAsJsonArray("quota").get(0).getAsJsonObject();
			assertEquals(1, group.getAsJsonArray("entries").size(), quota);
		} finally {
			// Removed in finally so other tests' quota summaries are not grouped.
			Files.delete(data.resolve("text/quotagroups.lst"));
		}
	}

	@Test
	void webcatiQuotaQueryIgnoresCase() throws Exception {
		// "Male" with a capital matches the lower-case-free description just as "male" does, so
		// total stays 1.
		assertEquals(1, webcati("getquota", "{\"survey\":\"demo\",\"query\":\"Male\",\"limit\":5,\"page\":1}").get("total").getAsInt());
	}
}
