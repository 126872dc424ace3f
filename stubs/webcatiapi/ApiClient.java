// Stand-in for webcatiapi.ApiClient, the generated client of the CATI server's web API (not to be had here).
// It has only the members de.jalvivan.q.webcati.CatiRequests calls. Wire format (the real one is unknown):
// each call is POST {BaseURL}/{method name} with the parameter object as JSON (gson) and the session id in the
// header X-Session-ID; the answer is the result object as JSON. webcatiapi.standin.CatiServer speaks the same.
package webcatiapi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;

import pumruntime.ApiException;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataParameterList;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataResultList;
import webcatiapi.model.CATIAPIError;
import webcatiapi.model.CATIAPIGeneralResult;
import webcatiapi.model.CATIAPIIntegerResult;
import webcatiapi.model.CATIAPILogNoticeParameterList;
import webcatiapi.model.CATIAPILogNoticeResultList;
import webcatiapi.model.CATIAPIPRAddressQueueMembershipRecordDataList;
import webcatiapi.model.CATIAPIPRStudyPrequotaList;
import webcatiapi.model.CATIAPIPagedRequestStudyOrientedList;
import webcatiapi.model.CATIAPIParameterDialerSoundOff;
import webcatiapi.model.CATIAPIParameterDialerSoundOn;
import webcatiapi.model.CATIAPISessionCreationInfo;
import webcatiapi.model.CATIAPISessionResultList;
import webcatiapi.model.CATIAPIStudyPreQuotaCellResultList;
import webcatiapi.model.CATIAPIStudyPreQuotaResultList;

/**
 * Client of the CATI server's web API. A call that cannot reach the server, or gets no readable answer (IOException, bad JSON),
 * returns a result with success=false and error code -1.
 */
public class ApiClient {
	/** application id sent with CreateSession */
	public static final String CATIENUMAPPLICATION_QDOT = "QDOT";

	/** header that carries the session id */
	public static final String SESSION_HEADER = "X-Session-ID";

	private static final int CONNECT_TIMEOUT_MS = 5000;
	private static final int READ_TIMEOUT_MS = 30000;

	private static final Gson GSON = new Gson();

	/** base URL of the API, e.g. http://127.0.0.1:8090/api */
	public String BaseURL;

	/** id of the session from CreateSession, sent with every call */
	public String RequestSessionID;

	public CATIAPISessionResultList CreateSession(CATIAPISessionCreationInfo info) {
		return call("CreateSession", info, CATIAPISessionResultList.class);
	}

	public CATIAPIGeneralResult ChangeSessionTimeout(CATIAPIIntegerResult timeout) throws ApiException {
		CATIAPIGeneralResult result = call("ChangeSessionTimeout", timeout, CATIAPIGeneralResult.class);
		if (!result.success)
			throw new ApiException(result.error == null ? -1 : result.error.code, result.error == null ? "ChangeSessionTimeout failed" : result.error.errorText);
		return result;
	}

	public CATIAPIGeneralResult DialerPlaybackOn(CATIAPIParameterDialerSoundOn param) {
		return call("DialerPlaybackOn", param, CATIAPIGeneralResult.class);
	}

	public CATIAPIGeneralResult DialerPlaybackOff(CATIAPIParameterDialerSoundOff param) {
		return call("DialerPlaybackOff", param, CATIAPIGeneralResult.class);
	}

	public CATIAPIGeneralResult DialerRecordOn(CATIAPIParameterDialerSoundOn param) {
		return call("DialerRecordOn", param, CATIAPIGeneralResult.class);
	}

	public CATIAPIGeneralResult DialerRecordOff(CATIAPIParameterDialerSoundOff param) {
		return call("DialerRecordOff", param, CATIAPIGeneralResult.class);
	}

	public CATIAPIStudyPreQuotaResultList studyPrequotaListRead(CATIAPIPagedRequestStudyOrientedList param) {
		return call("studyPrequotaListRead", param, CATIAPIStudyPreQuotaResultList.class);
	}

	public CATIAPIStudyPreQuotaCellResultList studyPrequotaCellListRead(CATIAPIPRStudyPrequotaList param) {
		return call("studyPrequotaCellListRead", param, CATIAPIStudyPreQuotaCellResultList.class);
	}

	public CATIAPIAddressQueueMembershipRecordDataResultList AddressSingleRecordRead(CATIAPIPRAddressQueueMembershipRecordDataList param) {
		return call("AddressSingleRecordRead", param, CATIAPIAddressQueueMembershipRecordDataResultList.class);
	}

	public CATIAPIAddressQueueMembershipRecordDataResultList AddressSingleRecordUpdate(CATIAPIAddressQueueMembershipRecordDataParameterList param) {
		return call("AddressSingleRecordUpdate", param, CATIAPIAddressQueueMembershipRecordDataResultList.class);
	}

	public CATIAPILogNoticeResultList LogNoticeListCreate(CATIAPILogNoticeParameterList param) {
		return call("LogNoticeListCreate", param, CATIAPILogNoticeResultList.class);
	}

	/**
	 * POSTs the parameter as JSON to BaseURL/method and decodes the answer
	 */
	private <T extends CATIAPIGeneralResult> T call(String method, Object param, Class<T> resultType) {
		HttpURLConnection con = null;
		try {
			String base = BaseURL.endsWith("/") ? BaseURL.substring(0, BaseURL.length() - 1) : BaseURL;
			con = (HttpURLConnection) new URL(base + "/" + method).openConnection();
			con.setConnectTimeout(CONNECT_TIMEOUT_MS);
			con.setReadTimeout(READ_TIMEOUT_MS);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			con.setRequestProperty("Accept", "application/json");
			if (RequestSessionID != null)
				con.setRequestProperty(SESSION_HEADER, RequestSessionID);

			byte[] body = GSON.toJson(param).getBytes(StandardCharsets.UTF_8);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body);
			}

			int status = con.getResponseCode();
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			String answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			T result = answer.isEmpty() ? null : GSON.fromJson(answer, resultType);
			if (result == null)
				return failure(resultType, method + ": HTTP " + status + " without result");
			if (!result.success && result.error == null)
				result.error = new CATIAPIError(-1, method + ": HTTP " + status);
			return result;
		} catch (IOException | RuntimeException e) {
			return failure(resultType, method + ": " + e);
		} finally {
			if (con != null)
				con.disconnect();
		}
	}

	private static <T extends CATIAPIGeneralResult> T failure(Class<T> resultType, String text) {
		try {
			T result = resultType.getDeclaredConstructor().newInstance();
			result.success = false;
			result.error = new CATIAPIError(-1, text);
			return result;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("result type without public no-arg constructor: " + resultType, e);
		}
	}
}
