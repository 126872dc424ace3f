// Stand-in for the CATI server (the telephone interviewing system that drives the dialers), which can't be had here.
// A plain HTTP server on 127.0.0.1 that answers the calls of webcatiapi.ApiClient (POST /<method>, JSON, header
// X-Session-ID) from in-memory state: API sessions, phone sessions with their dialer state, prequotas with cells,
// address records per queue membership, log notices. Tests fill the state and can make the next calls of a method
// fail with a given error code (e.g. 14 = session expired) to exercise the client's retry path; started by main, it
// takes its initial study state from a JSON file (see cati-study.json beside this file) and prints each call it takes.
package webcatiapi.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import webcatiapi.ApiClient;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordData;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataParameterList;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataResultList;
import webcatiapi.model.CATIAPIError;
import webcatiapi.model.CATIAPIGeneralResult;
import webcatiapi.model.CATIAPIIntegerResult;
import webcatiapi.model.CATIAPILogNotice;
import webcatiapi.model.CATIAPILogNoticeParameterList;
import webcatiapi.model.CATIAPILogNoticeResultList;
import webcatiapi.model.CATIAPIPRAddressQueueMembershipRecordDataList;
import webcatiapi.model.CATIAPIPRStudyPrequotaList;
import webcatiapi.model.CATIAPIPagedRequestStudyOrientedList;
import webcatiapi.model.CATIAPIParameterDialerSoundOff;
import webcatiapi.model.CATIAPIParameterDialerSoundOn;
import webcatiapi.model.CATIAPISession;
import webcatiapi.model.CATIAPISessionCreationInfo;
import webcatiapi.model.CATIAPISessionResultList;
import webcatiapi.model.CATIAPIStudyPreQuota;
import webcatiapi.model.CATIAPIStudyPreQuotaCell;
import webcatiapi.model.CATIAPIStudyPreQuotaCellResultList;
import webcatiapi.model.CATIAPIStudyPreQuotaResultList;

public class CatiServer {
	/** error codes of the stand-in; 14 is one of the codes the client retries on */
	public static final long ERR_UNKNOWN_METHOD = 1, ERR_BAD_REQUEST = 2, ERR_NOT_FOUND = 3, ERR_LOGIN = 4, ERR_SESSION = 14;

	private static final Gson GSON = new Gson();

	/** a phone session of an interviewer: the address it calls and the dialer state */
	public static final class PhoneSession {
		public final String id;
		public final long gop;
		public final String userLogin;
		public final String aqmId;
		public String playback;
		public String recording;

		PhoneSession(String id, long gop, String userLogin, String aqmId) {
			this.id = id;
			this.gop = gop;
			this.userLogin = userLogin;
			this.aqmId = aqmId;
		}
	}

	private static final class Address {
		final String cid, sid, qid;
		final Map<String, String> record = new LinkedHashMap<>();

		Address(String cid, String sid, String qid) {
			this.cid = cid;
			this.sid = sid;
			this.qid = qid;
		}
	}

	private static final class Prequota {
		final String id, name;
		final Map<String, long[]> cells = new LinkedHashMap<>(); // value -> {currentWithSuccess, totalWanted}

		Prequota(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	/** the initial study state of a file: phone sessions, address records by aqm id, prequotas by "cid/sid" */
	private static final class State {
		List<PhoneSession> phoneSessions = new ArrayList<>();
		Map<String, Address> addresses = new HashMap<>();
		Map<String, List<Prequota>> prequotas = new HashMap<>();
	}

	private final String customer, login, password;
	private final HttpServer http;

	private final Map<String, Long> apiSessions = new HashMap<>(); // id -> timeout (0 = none)
	private final Map<String, PhoneSession> phoneSessions = new HashMap<>();
	private final Map<String, Address> addresses = new HashMap<>();
	private final Map<String, List<Prequota>> prequotas = new HashMap<>(); // cid/sid -> prequotas
	private final List<CATIAPILogNotice> logNotices = new ArrayList<>();
	private final Map<String, Deque<Long>> failures = new HashMap<>();
	private final Map<String, Integer> callCounts = new HashMap<>();
	private int nextId = 1;
	private boolean printCalls;

	/**
	 * binds to 127.0.0.1:port (0 = a free port) and accepts only the given account
	 */
	public CatiServer(int port, String customer, String login, String password) throws IOException {
		this.customer = customer;
		this.login = login;
		this.password = password;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	/** the URL to put into ApiClient.BaseURL (CatiSettings url) */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	/* ---- state for tests ---- */

	/** adds the study state of a JSON file (see cati-study.json) */
	public synchronized void load(Path file) throws IOException {
		State state = GSON.fromJson(Files.readString(file), State.class);
		for (PhoneSession s : state.phoneSessions)
			phoneSessions.put(s.id, s);
		addresses.putAll(state.addresses);
		prequotas.putAll(state.prequotas);
	}

	public synchronized void addAddress(String aqmId, String cid, String sid, String qid, Map<String, String> record) {
		Address a = new Address(cid, sid, qid);
		a.record.putAll(record);
		addresses.put(aqmId, a);
	}

	public synchronized String getAddressField(String aqmId, String column) {
		Address a = addresses.get(aqmId);
		return a == null ? null : a.record.get(column);
	}

	public synchronized PhoneSession addPhoneSession(String id, long gop, String userLogin, String aqmId) {
		PhoneSession s = new PhoneSession(id, gop, userLogin, aqmId);
		phoneSessions.put(id, s);
		return s;
	}

	public synchronized PhoneSession getPhoneSession(String id) {
		return phoneSessions.get(id);
	}

	/** adds a prequota to a study and returns its id */
	public synchronized String addPrequota(String cid, String sid, String name) {
		Prequota p = new Prequota("pq" + (nextId++), name);
		prequotas.computeIfAbsent(cid + "/" + sid, k -> new ArrayList<>()).add(p);
		return p.id;
	}

	public synchronized void setCell(String prequotaId, String value, long currentWithSuccess, long totalWanted) {
		for (List<Prequota> list : prequotas.values())
			for (Prequota p : list)
				if (p.id.equals(prequotaId))
					p.cells.put(value, new long[] { currentWithSuccess, totalWanted });
	}

	public synchronized List<CATIAPILogNotice> getLogNotices() {
		return new ArrayList<>(logNotices);
	}

	/** the next calls of the method fail with these error codes, one code per call */
	public synchronized void failNext(String method, long... codes) {
		Deque<Long> q = failures.computeIfAbsent(method, k -> new ArrayDeque<>());
		for (long c : codes)
			q.add(c);
	}

	public synchronized int getCallCount(String method) {
		return callCounts.getOrDefault(method, 0);
	}

	/** ends all API sessions (calls then fail with code 14 until a new session is created) */
	public synchronized void expireSessions() {
		apiSessions.clear();
	}

	/* ---- HTTP ---- */

	private void handle(HttpExchange ex) throws IOException {
		Object result;
		int status = 200;
		String body = "";
		try (InputStream in = ex.getRequestBody()) {
			String method = ex.getRequestURI().getPath().replaceAll("^.*/", "");
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (!"POST".equals(ex.getRequestMethod())) {
				status = 405;
				result = error(new CATIAPIGeneralResult(), ERR_BAD_REQUEST, "POST expected");
			} else {
				result = dispatch(method, ex.getRequestHeaders().getFirst(ApiClient.SESSION_HEADER), body);
			}
		} catch (RuntimeException e) {
			status = 400;
			result = error(new CATIAPIGeneralResult(), ERR_BAD_REQUEST, "bad request: " + e.getMessage());
		}
		byte[] answer = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
		if (printCalls)
			System.out.println(ex.getRequestURI().getPath() + " " + body + "\n  -> " + new String(answer, StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(status, answer.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(answer);
		}
	}

	private synchronized Object dispatch(String method, String sessionId, String body) {
		callCounts.merge(method, 1, Integer::sum);
		Deque<Long> q = failures.get(method);
		if (q != null && !q.isEmpty())
			return error(new CATIAPIGeneralResult(), q.poll(), "injected failure of " + method);

		if (method.equals("CreateSession"))
			return createSession(GSON.fromJson(body, CATIAPISessionCreationInfo.class));
		if (sessionId == null || !apiSessions.containsKey(sessionId))
			return error(new CATIAPIGeneralResult(), ERR_SESSION, "session invalid or expired");

		switch (method) {
			case "ChangeSessionTimeout": {
				CATIAPIIntegerResult p = GSON.fromJson(body, CATIAPIIntegerResult.class);
				apiSessions.put(sessionId, p.value == null ? 0L : p.value);
				return ok(new CATIAPIGeneralResult());
			}
			case "DialerPlaybackOn":
			case "DialerRecordOn": {
				CATIAPIParameterDialerSoundOn p = GSON.fromJson(body, CATIAPIParameterDialerSoundOn.class);
				PhoneSession s = phoneSession(p.sessionID, p.aqmID);
				if (s == null || p.filename == null || p.filename.isEmpty())
					return error(new CATIAPIGeneralResult(), s == null ? ERR_NOT_FOUND : ERR_BAD_REQUEST, "no phone session " + p.sessionID + " on " + p.aqmID + " or no file");
				if (method.equals("DialerPlaybackOn"))
					s.playback = p.filename;
				else
					s.recording = p.filename;
				return ok(new CATIAPIGeneralResult());
			}
			case "DialerPlaybackOff":
			case "DialerRecordOff": {
				CATIAPIParameterDialerSoundOff p = GSON.fromJson(body, CATIAPIParameterDialerSoundOff.class);
				PhoneSession s = phoneSession(p.sessionID, p.aqmID);
				if (s == null)
					return error(new CATIAPIGeneralResult(), ERR_NOT_FOUND, "no phone session " + p.sessionID + " on " + p.aqmID);
				if (method.equals("DialerPlaybackOff"))
					s.playback = null;
				else
					s.recording = null;
				return ok(new CATIAPIGeneralResult());
			}
			case "studyPrequotaListRead": {
				CATIAPIPagedRequestStudyOrientedList p = GSON.fromJson(body, CATIAPIPagedRequestStudyOrientedList.class);
				List<CATIAPIStudyPreQuota> list = new ArrayList<>();
				for (Prequota pq : prequotas.getOrDefault(p.customerID + "/" + p.studyID, new ArrayList<>())) {
					CATIAPIStudyPreQuota q2 = new CATIAPIStudyPreQuota();
					q2._id = pq.id;
					q2.name = pq.name;
					list.add(q2);
				}
				CATIAPIStudyPreQuotaResultList r = new CATIAPIStudyPreQuotaResultList();
				r.prequotas = page(list, p.start, p.limit).toArray(new CATIAPIStudyPreQuota[0]);
				return ok(r);
			}
			case "studyPrequotaCellListRead": {
				CATIAPIPRStudyPrequotaList p = GSON.fromJson(body, CATIAPIPRStudyPrequotaList.class);
				Prequota found = null;
				for (Prequota pq : prequotas.getOrDefault(p.customerID + "/" + p.studyID, new ArrayList<>()))
					if (pq.id.equals(p.prequotaID))
						found = pq;
				if (found == null)
					return error(new CATIAPIStudyPreQuotaCellResultList(), ERR_NOT_FOUND, "no prequota " + p.prequotaID);
				List<CATIAPIStudyPreQuotaCell> cells = new ArrayList<>();
				for (Map.Entry<String, long[]> e : found.cells.entrySet()) {
					CATIAPIStudyPreQuotaCell c = new CATIAPIStudyPreQuotaCell();
					c.value = e.getKey();
					c.currentWithSuccess = e.getValue()[0];
					c.totalWanted = e.getValue()[1];
					cells.add(c);
				}
				CATIAPIStudyPreQuotaCellResultList r = new CATIAPIStudyPreQuotaCellResultList();
				r.prequotaCells = page(cells, p.start, p.limit).toArray(new CATIAPIStudyPreQuotaCell[0]);
				return ok(r);
			}
			case "AddressSingleRecordRead": {
				CATIAPIPRAddressQueueMembershipRecordDataList p = GSON.fromJson(body, CATIAPIPRAddressQueueMembershipRecordDataList.class);
				Address a = addresses.get(p.aqmID);
				if (a == null || !a.cid.equals(p.customerID) || !a.sid.equals(p.studyID) || !a.qid.equals(p.queueID))
					return error(new CATIAPIAddressQueueMembershipRecordDataResultList(), ERR_NOT_FOUND, "no address " + p.aqmID);
				return ok(records(a, p.start, p.limit));
			}
			case "AddressSingleRecordUpdate": {
				CATIAPIAddressQueueMembershipRecordDataParameterList p = GSON.fromJson(body, CATIAPIAddressQueueMembershipRecordDataParameterList.class);
				PhoneSession s = null;
				for (PhoneSession ps : phoneSessions.values())
					if (p.sessionGop != null && ps.gop == p.sessionGop)
						s = ps;
				Address a = s == null ? null : addresses.get(s.aqmId);
				if (a == null)
					return error(new CATIAPIAddressQueueMembershipRecordDataResultList(), ERR_NOT_FOUND, "no address for phone session gop " + p.sessionGop);
				if (p.recordDatas == null)
					return error(new CATIAPIAddressQueueMembershipRecordDataResultList(), ERR_BAD_REQUEST, "no recordDatas");
				for (CATIAPIAddressQueueMembershipRecordData d : p.recordDatas)
					if (!a.record.containsKey(d.columnName))
						return error(new CATIAPIAddressQueueMembershipRecordDataResultList(), ERR_BAD_REQUEST, "unknown column " + d.columnName);
				for (CATIAPIAddressQueueMembershipRecordData d : p.recordDatas)
					a.record.put(d.columnName, d.recordValue);
				return ok(records(a, 0, -1));
			}
			case "LogNoticeListCreate": {
				CATIAPILogNoticeParameterList p = GSON.fromJson(body, CATIAPILogNoticeParameterList.class);
				if (p.logNotices == null)
					return error(new CATIAPILogNoticeResultList(), ERR_BAD_REQUEST, "no logNotices");
				for (CATIAPILogNotice n : p.logNotices)
					logNotices.add(n);
				return ok(new CATIAPILogNoticeResultList());
			}
			default:
				return error(new CATIAPIGeneralResult(), ERR_UNKNOWN_METHOD, "unknown method " + method);
		}
	}

	private CATIAPISessionResultList createSession(CATIAPISessionCreationInfo info) {
		CATIAPISessionResultList r = new CATIAPISessionResultList();
		if (info == null || !customer.equals(info.customerName) || !login.equals(info.login) || !password.equals(info.password))
			return error(r, ERR_LOGIN, "login failed");
		CATIAPISession s = new CATIAPISession();
		s._id = UUID.randomUUID().toString();
		apiSessions.put(s._id, 0L);
		r.sessions = new CATIAPISession[] { s };
		return ok(r);
	}

	private PhoneSession phoneSession(String id, String aqmId) {
		PhoneSession s = id == null ? null : phoneSessions.get(id);
		return s != null && s.aqmId.equals(aqmId) ? s : null;
	}

	private static CATIAPIAddressQueueMembershipRecordDataResultList records(Address a, int start, int limit) {
		List<CATIAPIAddressQueueMembershipRecordData> list = new ArrayList<>();
		for (Map.Entry<String, String> e : a.record.entrySet()) {
			CATIAPIAddressQueueMembershipRecordData d = new CATIAPIAddressQueueMembershipRecordData();
			d.columnName = e.getKey();
			d.recordValue = e.getValue();
			list.add(d);
		}
		CATIAPIAddressQueueMembershipRecordDataResultList r = new CATIAPIAddressQueueMembershipRecordDataResultList();
		r.recordDatas = page(list, start, limit).toArray(new CATIAPIAddressQueueMembershipRecordData[0]);
		return r;
	}

	/** the entries from start on, at most limit of them (limit -1 = all) */
	private static <T> List<T> page(List<T> list, int start, int limit) {
		int from = Math.min(Math.max(start, 0), list.size());
		int to = limit < 0 ? list.size() : Math.min(list.size(), from + limit);
		return list.subList(from, to);
	}

	private static <T extends CATIAPIGeneralResult> T ok(T r) {
		r.success = true;
		return r;
	}

	private static <T extends CATIAPIGeneralResult> T error(T r, long code, String text) {
		r.success = false;
		r.error = new CATIAPIError(code, text);
		return r;
	}

	/**
	 * java webcatiapi.standin.CatiServer PORT CUSTOMER LOGIN PASSWORD [STATEFILE]: runs with the study state of the file
	 * (else empty) until stopped and prints each call with its answer
	 */
	public static void main(String[] args) throws IOException {
		if (args.length < 4) {
			System.err.println("usage: CatiServer PORT CUSTOMER LOGIN PASSWORD [STATEFILE]");
			System.exit(2);
		}
		CatiServer server = new CatiServer(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		if (args.length > 4)
			server.load(Path.of(args[4]));
		server.printCalls = true;
		server.start();
		System.out.println("CATI server stand-in on " + server.getBaseUrl());
	}
}
