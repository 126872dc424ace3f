package de.jalvivan.q.webcati;

import de.jalvivan.q.exceptions.CatiRequestFailedException;
import de.jalvivan.q.webcati.model.CatiSysVariables;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pumruntime.ApiException;

import quabedex.base.SurveyScriptCompiler;
import quabedex.base.misc.DataUtils;
import quabedex.html.server.SurveyServer;

import webcatiapi.ApiClient;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordData;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataParameterList;
import webcatiapi.model.CATIAPIAddressQueueMembershipRecordDataResultList;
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
import webcatiapi.model.CATIAPISessionCreationInfo;
import webcatiapi.model.CATIAPISessionResultList;
import webcatiapi.model.CATIAPIStudyPreQuota;
import webcatiapi.model.CATIAPIStudyPreQuotaCell;
import webcatiapi.model.CATIAPIStudyPreQuotaCellResultList;
import webcatiapi.model.CATIAPIStudyPreQuotaResultList;

/**
 * static methods for requests to the CATI web service
 */
public final class CatiRequests
{
	/**** SESSION MANAGEMENT VARS ****/
	/**
	 * session storage
	 */
	private static Map<ApiClient, Boolean> sessionBusy = new ConcurrentHashMap<>();
	
	/**
	 * Retryable error codes
	 */
	private static final int[] retryErrorCodes = new int[] {14, 15, 215, 239};	
	
	/**
	 * create or reactivate a session that is no longer busy
	 * 
	 * @param interview question script compiler
	 * 
	 * @return active api client for connection to remote server
	 */
	private static synchronized ApiClient acquireClient( SurveyScriptCompiler interview )
	{
		CatiSysVariables cSys = interview.getCatiSysVariables();
		
		// With invalid CATI sysvariables no client is handed out. Callers treat null as "NO CLIENT
		// SESSION" and go through their retry path.
		if ( !CatiSysVariables.isValid(cSys, false, false) ) {
			
			return null;
		}
	
		String baseUrl = cSys.getQFixedCatiSettings().getUrl();
		
		if (DataUtils.isAnyEmpty(baseUrl)) {
			
			return null;
		}

		
		ApiClient client = null;
		
		// Reuses the first pooled client whose busy flag is false and marks it busy before
		// returning it. The method is synchronized, so the check and the put cannot interleave
		// between two callers. Entries are only ever put, never removed, so every client created
		// stays in the pool.
		for (ApiClient key : sessionBusy.keySet()) {
			
			if (!sessionBusy.get(key)) {
				
				client = key;	
				
				sessionBusy.put(client, true);
				
				return client;
			}
		}

		/**** Create Client and Session if necessary ****/
		client = new ApiClient();
		
		// A new client is built only when no pooled client is free. It takes the URL from the
		// fixed CATI settings.
		client.BaseURL = baseUrl;

		CATIAPIIntegerResult oAPIIntegerResult = new CATIAPIIntegerResult();
		oAPIIntegerResult.value = 0L;
		
		// The client is non-null here, so ensureSession only opens the session and does not call
		// back into acquireClient.
		client = ensureSession(interview, client);
		
		if (client == null) {
			
			return null;
		}
		
		try {
		
			// Runs after ensureSession, so the client already carries its RequestSessionID when
			// the timeout is changed.
			client.ChangeSessionTimeout(oAPIIntegerResult);
		} catch (ApiException e) {

			// If the timeout change fails, the new client is dropped and never enters the pool.
			interview.logError("CATI ApiException: " + e.getMessage());
			
			return null;
		}
		
		if (client != null) {
			
			// A new client joins the pool only after session creation and the timeout change both
			// succeed. It joins already marked busy for this caller.
			sessionBusy.put(client, true);
		}

		return client;
	}
	
	/**
	 * Checks if the current session is still valid or creates a new if necessary
	 * 
	 * @param interview question script compiler
	 * @param client current client to be used 
	 * 
	 * @return session active client for connection to remote server
	 */
	private static ApiClient ensureSession( SurveyScriptCompiler interview, ApiClient client ) 
	{    
		// A null client is first taken from the pool via acquireClient. acquireClient calls back
		// here only with a non-null client, so the two calls do not loop.
		if (client == null) {
			
			client = acquireClient(interview);
		}
		
		if (client == null) {
			
			return null;
		}		
		
		// A new session is created on every call, even for a pooled client. Its id replaces any
		// previous RequestSessionID.
		CATIAPISessionCreationInfo csi = new CATIAPISessionCreationInfo();
		
		csi.customerName = SurveyServer.getCatiCustomer();
		csi.login        = SurveyServer.getCatiUser();
		csi.password     = SurveyServer.getCatiPassword();
		csi.application  = ApiClient.CATIENUMAPPLICATION_QDOT;
		
	    try {
	        CATIAPISessionResultList sessionResult = client.CreateSession(csi);
	    
			if (sessionResult.success) {
			
		        // Only the first returned session is used.
		        String sessionId = sessionResult.sessions[0]._id;
		        
		        client.RequestSessionID = sessionId;
		        
		        return client;
			}
	        
			interview.logError("CreateSession: " + sessionResult.error.errorText);

	    } catch (Exception e) {
	    	
	    	e.printStackTrace();
	    }
	    
	    return null;
	}
	
	/**
	 * checks if the current state allows for retry of the previous request
	 * 
	 * @param errorCode error code from the failed request
	 * 
	 * @return false / true (= may retry request)
	 */
	private static boolean isRetryableError( long errorCode ) 
	{
		// Only these codes make the retry loops reopen the session. Other failures are retried
		// with the same client and session.
		boolean isRetry = false;
	    
		for (int test : retryErrorCodes) {
	    
			if (errorCode == test) {
			
				isRetry = true;
	        
				break;
			}
	    }
		
		return isRetry;
	}
	
	/**** DIALER CONTROLS ****/
	/**
	 * SUB MODULE METHOD: TURNS PLAYBACK ON ON THIS PARTICULAR PHONE SESSION
	 * 
	 * @param interview question script compiler
	 * @param songName  name of the file to be played
	 */
	public static void playbackOn( SurveyScriptCompiler interview, String songName )
	{
		CatiSysVariables cSys = interview.getCatiSysVariables();
		
		// With the fixed flag set, the dialer call is skipped silently and nothing is sent.
		if (cSys.isFixedFlag()) {
			
			return;
		}
		
		sendDialerPlayback(interview, songName, true);
	}
	
	/**
	 * SUB MODULE METHOD: TURNS PLAYBACK OFF ON THIS PARTICULAR PHONE SESSION
	 * 
	 * @param interview question script compiler
	 */
	public static void playbackOff( SurveyScriptCompiler interview )
	{
		CatiSysVariables cSys = interview.getCatiSysVariables();
		
		if (cSys.isFixedFlag()) {
			
			return;
		}
		
		
		sendDialerPlayback(interview, null, false);
	}
	
	/**
	 * send Dialer Playback request
	 * 
	 * @param interview question script compiler
	 * @param songName file to be played
	 * @param doPlay true = on; false = off
	 */
	private static void sendDialerPlayback( SurveyScriptCompiler interview,
			                                String songName, boolean doPlay ) 
	{	
		// A filename is required only when switching on. Off requests carry none.
		if (doPlay && DataUtils.isAnyEmpty(songName)) {
			
			throw new CatiRequestFailedException(interview,
					                             "DialerPlayback" + (doPlay ? "On" : "Off") + " request failed because the missing parameter 'filename'.");			
		}
		
		CatiSysVariables cSys = interview.getCatiSysVariables();
		
		if (!CatiSysVariables.isValid(cSys, true, true)) {
			
			throw new CatiRequestFailedException(interview,
					                             "DialerPlayback" + (doPlay ? "On" : "Off") + " request failed due to missing CATI sysvariables.");
		}
		
		String cid = cSys.getCid();
		String sid = cSys.getSid();
		String aqmid = cSys.getAddressId();
		String sessionId = cSys.getSessionId();
		
		if (DataUtils.isAnyEmpty(sid, cid, aqmid, sessionId)) {
			
			throw new CatiRequestFailedException(interview,
						                         "DialerPlayback" + (doPlay ? "On" : "Off") + " request failed due to missing values from CATI header.");
		}

		CATIAPIGeneralResult requestResult = null;
		
		// One client is held for the whole loop and released after it in every outcome. An early
		// return between here and the release would leave it marked busy.
		ApiClient client = acquireClient(interview);
	
		int iterations = 0;
	
		boolean ok = false;
	
		// At most three attempts. iterations counts attempts, RETRY is logged from the second
		// attempt on, and the sleep below happens only if another attempt follows. Example: after
		// the third failure iterations is 3, so no sleep and the loop ends.
		do { if (iterations++ > 0) interview.logError("DialerPlayback RETRY");
		
			if (client != null) { 
			
				if (doPlay) {
				
					CATIAPIParameterDialerSoundOn dso = new CATIAPIParameterDialerSoundOn();
			
					dso.aqmID = aqmid;
					dso.customerID = cid;
					dso.filename = songName;
					dso.sessionID = sessionId;
					dso.studyID = sid;

					requestResult = client.DialerPlaybackOn(dso);
				} else {
				
					CATIAPIParameterDialerSoundOff dso = new CATIAPIParameterDialerSoundOff();
			
					dso.aqmID = aqmid;
					dso.customerID = cid;
					dso.sessionID = sessionId;
					dso.studyID = sid;

					requestResult = client.DialerPlaybackOff(dso);
				}
			
				ok = requestResult.success;
			}
			
	        if (!ok) {
	        
	        	// A null client means neither acquireClient nor ensureSession supplied one, so
	        	// requestResult is not read.
	        	String errorText =  (client == null ? 
	        						"NO CLIENT SESSION" : requestResult.error.errorText);
		
				interview.logError("Playback: " + errorText);
		
				if (iterations < 3) {
				
			    	// client == null ? Assume session expired
			    	if (client == null || isRetryableError(requestResult.error.code)) {
					
						// With a null client this pulls a pooled or new client. With an existing
						// one it opens a fresh session on that client.
						client = ensureSession(interview, client);
			    	}
				
					try {
						
						// 100 ms pause before the next attempt. An interrupt only prints the stack
						// trace, and the loop goes on.
						Thread.sleep(100L);
					} catch (InterruptedException e) { e.printStackTrace();
					}
				}
			}
			
		} while (iterations < 3 &&
			     !ok);
	
		if (client != null) {
			
			// Frees the client for reuse by acquireClient. Skipped when no client is held.
			sessionBusy.put(client, false);
		}

	    // Failure after all attempts is reported by throwing, not by a return value.
	    if (!ok) {
	    
	    	throw new CatiRequestFailedException(interview,
	    			                             "DialerPlayback" + (doPlay ? "On" : "Off") + " request failed.");
	    }	
	}

	
	/**
	 * SUB MODULE METHOD: TURNS FULL RECORDING ON ON THIS PARTICULAR PHONE SESSION
	 * 
	 * @param interview question script compiler
	 * @param fileName defines the name of the recording file to be saved
	 */
	public static void recordOn( SurveyScriptCompiler interview, String fileName )
	{
		CatiSysVariables cSys = interview.getCatiSysVariables();
		
		if (cSys.isFixedFlag()) {
			
			return;
		}
		
		sendDialerRecord(interview, fileName, true);		
	}
	
	/**
	 * SUB MODULE METHOD: TURNS FULL RECORDING OFF ON THIS PARTICULAR PHONE SESSION
	 * 
	 * @param interview question script compiler
	 */
	public static void recordOff( SurveyScriptCompiler interview )
	{
		CatiSysVariables cSys = interview.getCatiSysVariables();
		
		if (cSys.isFixedFlag()) {
			
			return;
		}
		
		sendDialerRecord(interview, null, false);	
	}
	
	/**
	 * send Dialer record request
	 * 
	 * @param interview question script compiler
	 * @param fileName defines the name of the recording file to be saved
	 * @param doPlay true = on; false = off
	 */
	private static void sendDialerRecord( SurveyScriptCompiler interview, 
										  String fileName, boolean doPlay ) 
	{	
		if (doPlay && DataUtils.isAnyEmpty(fileName)) {
			
			throw new CatiRequestFailedException(interview,
						                         "DialerRecord" + (doPlay ? "On" : "Off") + " request failed because the missing parameter 'filename'.");			
		}
		
		CatiSysVariables cSys = interview.getCatiSysVariables();
		
		if (!CatiSysVariables.isValid(cSys, true, true)) {
			
			throw new CatiRequestFailedException(interview,
	                                             "DialerRecord" + (doPlay ? "On" : "Off") + " request failed due to missing CATI sysvariables.");
		}

		String cid = cSys.getCid();
		String sid = cSys.getSid();
		String aqmid = cSys.getAddressId();
		String sessionId = cSys.getSessionId();

		if (DataUtils.isAnyEmpty(sid, cid, aqmid, sessionId)) {
			
			throw new CatiRequestFailedException(interview,
	                                             "DialerRecord" + (doPlay ? "On" : "Off") + " request failed due to missing values in CATI sysvariables.");
		}
	
		CATIAPIGeneralResult requestResult = null;
		
		ApiClient client = acquireClient(interview);
	
		int iterations = 0;
	
		boolean ok = false;
	
		// Same three-attempt loop and release rule as sendDialerPlayback. The record endpoints
		// reuse the sound on/off parameter types.
		do { if (iterations++ > 0) interview.logError("DialerRecord RETRY");
			
			if (client != null) {
			
				if (doPlay) {
				
					CATIAPIParameterDialerSoundOn dso = new CATIAPIParameterDialerSoundOn();
			
					dso.aqmID      = aqmid;
					dso.customerID = cid;
					dso.filename   = fileName;
					dso.sessionID  = sessionId;
					dso.studyID    = sid;

					requestResult = client.DialerRecordOn(dso);
				} else {
				
					CATIAPIParameterDialerSoundOff dso = new CATIAPIParameterDialerSoundOff();
			
					dso.aqmID      = aqmid;
					dso.customerID = cid;
					dso.sessionID  = sessionId;
					dso.studyID    = sid;

					requestResult = client.DialerRecordOff(dso);
				}
			
				ok = requestResult.success;
			}
			
	        if (!ok) {
	        	
	        	String errorText =  (client == null ? 
	        			             "NO CLIENT SESSION" : requestResult.error.errorText);
		
				interview.logError("Record: " + errorText);
		
				if (iterations < 3) {
				
			    	// client == null ? Assume session expired
			    	if (client == null || isRetryableError(requestResult.error.code)) {
					
						client = ensureSession(interview, client);
			    	}
					
					try {

						Thread.sleep(100L);
					} catch (InterruptedException e) { e.printStackTrace();
					}
				}
			}
			
		} while (iterations < 3 &&
			     !ok);
	
		if (client != null) {
			
			sessionBusy.put(client, false);
		}

	    if (!ok) {
	    
	    	throw new CatiRequestFailedException(interview,
	    			                             "DialerRecord" + (doPlay ? "On" : "Off") + " request failed.");
	    }	
	}
	
	
	/**
	 * SUB MODULE METHOD: GET ALL AVAILABLE PRE QUOTA CELLS
	 * AS DEFINED IN THE PQ DESIGN OF SILCONTROL STUDIO
	 * 
	 * @param interview question script compiler
	 * @param prequotaName defined in the pq design of silcontrol studio
	 * 
	 * @return all available pre quota cells for the specified quota
	 */
	public static CATIAPIStudyPreQuotaCell[] getPreQuotaCells( SurveyScriptCompiler interview,
			                                                   String prequotaName )
	{
		CatiSysVariables cSys = interview.getCatiSysVariables();
		
	    // Returns null under the fixed flag, while every other failure throws. Callers must handle
	    // both.
	    if (cSys.isFixedFlag()) {
			
			return null;
		}
	    
	    if (DataUtils.isAnyEmpty(prequotaName)) {
	    	
			throw new CatiRequestFailedException(interview, "GetPreQuota request failed due to missing parameter 'pqName'.");			
	    }
	    
	    if (!CatiSysVariables.isValid(cSys, false, false)) {
			
	    	throw new CatiRequestFailedException(interview, "GetPreQuota request failed due to missing CATI sysvariables.");
		}

		String cid = cSys.getCid();
		String sid = cSys.getSid();

		if (DataUtils.isAnyEmpty(sid, cid)) {
			
			throw new CatiRequestFailedException(interview, "GetPreQuota request failed due to missing values in CATI sysvariables.");
		}

	    // The name is resolved to an id first. getPreQuotaId acquires and releases its own client
	    // before this method acquires one.
	    String prequotaId = getPreQuotaId(interview, prequotaName);
	    
	    if (prequotaId == null) {
	    
	    	throw new CatiRequestFailedException(interview, "GetPreQuota request failed because the prequota id couldn't be retrieved.");
	    }
	    
	    ApiClient client = acquireClient(interview);

	    
		// request is iterated until it succeeded or the max retries are reached
		CATIAPIStudyPreQuotaCellResultList requestResult = null;
		
		CATIAPIStudyPreQuotaCell[] prequotaCells = null;
		
	    int iterations = 0;

	    boolean ok = false;

	    do { if (iterations++ > 0) interview.logError("GetPreQuota RETRY");
	    
			if (client != null) {
			
				CATIAPIPRStudyPrequotaList param = new CATIAPIPRStudyPrequotaList();

				param.customerID   = cid;
				param.studyID      = sid;
				param.prequotaID   = prequotaId;
				param.limit        = -1;
				param.start        = 0;

				requestResult = client.studyPrequotaCellListRead(param);
			
				ok = requestResult.success;
			}
			
			if (ok) {
				
				prequotaCells = requestResult.prequotaCells;
				
				// Leaves the loop at once on success. The null check after the loop then decides
				// the outcome.
				break;
			}
	        	
	    	String errorText =  (client == null ? 
	    			             "NO CLIENT SESSION" : requestResult.error.errorText);
		
			interview.logError("StudyPrequotaCellListRead: " + errorText);
		
	        if (iterations < 3) {
			
		    	// client == null ? Assume session expired
		    	if (client == null || isRetryableError(requestResult.error.code)) {
				
					client = ensureSession(interview, client);
		    	}
			
				try {

					Thread.sleep(100L);
				} catch (InterruptedException e) { e.printStackTrace();
				}
			}			
				
		} while (iterations < 3 &&
				 !ok);

		if (client != null) {
			
			sessionBusy.put(client, false);
		}
		
	    // Success is judged by the cells array, so a successful response without cells still
	    // throws.
	    if (prequotaCells == null) {
	    	
	    	throw new CatiRequestFailedException(interview, "GetPreQuota request failed.");
	    }
		
		return prequotaCells;
	}
	
	 
	/**
	 * SUB MODULE METHOD: GET SPECIFIC PQ CELL (WITH ALL FEATURES)
	 * 
	 * @param interview question script compiler
	 * @param prequotaName defined in the pq design of silcontrol studio
	 * @param cellName defined in the pq design of silcontrol studio
	 * 
	 * @return a prequota cell including all features
	 */
	public static CATIAPIStudyPreQuotaCell getPreQuotaCell( SurveyScriptCompiler interview,
			                                                String prequotaName, String cellName )
	{
		CatiSysVariables cSys = interview.getCatiSysVariables();
		
		if (cSys.isFixedFlag()) {
			
			return null;
		}
		
		CATIAPIStudyPreQuotaCell[] prequotaCells = getPreQuotaCells(interview, prequotaName);
		
		if (prequotaCells == null || DataUtils.isAnyEmpty(cellName)) {
			
			throw new CatiRequestFailedException(interview, "GetPreQuotaCell request failed.");
		} 

		// Matches the cell's value exactly, case-sensitive, and the first match wins.
		for (CATIAPIStudyPreQuotaCell cell : prequotaCells) {
			
			if (cell.value.equals(cellName)) {
				
				return cell;
			}
		}
		
		throw new CatiRequestFailedException(interview, "GetPreQuotaCell cell not found [" + prequotaName + "." + cellName + "].");
	}
	
	
	
	/**
	 * SUB MODULE METHOD: GET THE ID OF THE PQ FIELD WITH SILCONTROL STUDIO
	 * 
	 * @param interview question script compiler
	 * @param pqName defined in the pq design of silcontrol studio
	 * 
	 * @return id of the specified pq or null if it is not available
	 */
	private static String getPreQuotaId( SurveyScriptCompiler interview, String pqName )
	{
		// Every failure here returns null instead of throwing. getPreQuotaCells turns null into an
		// exception.
		CatiSysVariables cSys = interview.getCatiSysVariables();
		
		if (!CatiSysVariables.isValid(cSys, false, false)) {
			
			return null;
		}
		
		if (DataUtils.isAnyEmpty(pqName)) {
			
			return null;	
		}
		
		String cid = cSys.getCid();
		String sid = cSys.getSid();
		
		if (DataUtils.isAnyEmpty(cid, sid)) {
			
			return null;
		}
	
		ApiClient client = acquireClient(interview);
		
		
		CATIAPIStudyPreQuotaResultList requestResult = null;
	
		String prequotaId = null;

		int iterations = 0;
	
		boolean ok = false;
	
		do { if (iterations++ > 0) interview.logError("GetPreQuotaId RETRY");
		
			if (client != null) {
			
				CATIAPIPagedRequestStudyOrientedList param = new CATIAPIPagedRequestStudyOrientedList();

				param.customerID   = cid;
				param.studyID      = sid;
				param.limit        = -1;
				param.start        = 0;

				requestResult = client.studyPrequotaListRead(param);
			
				ok = requestResult.success;
			}
			
			if (ok) {
			
				// The first prequota whose name equals pqName exactly wins.
				for (CATIAPIStudyPreQuota prequota : requestResult.prequotas) {
				
					if (prequota.name.equals(pqName)) {
					
						prequotaId = prequota._id;
					
						break;
					}
				}
				
				if (prequotaId == null) {
					
					interview.logError("StudyPrequotaListRead: Prequota not found [" + pqName + "]");
				}
				
				// In a do-while, continue jumps to the loop condition. ok is true, so the loop
				// ends even when the name was not found, and null is returned.
				continue;
			}
			
	    	String errorText =  (client == null ? 
						         "NO CLIENT SESSION" : requestResult.error.errorText);
		
			interview.logError("StudyPrequotaListRead: " + errorText);
		
			if (iterations < 3) {
			
		    	// client == null ? Assume session expired
		    	if (client == null || isRetryableError(requestResult.error.code)) {
					
					client = ensureSession(interview, client);
		    	}
									
				try {

					Thread.sleep(100L);
				} catch (InterruptedException e) { e.printStackTrace();
				}
			}
			
		} while (iterations < 3 &&
			     !ok);
	
		if (client != null) {
			
			sessionBusy.put(client, false);
		}

		return prequotaId;
	}
	
	

	/**
	 * SUB MODULE METHOD: UPDATE SPECIFIC ADDRESS FIELD WITH SILCONTROL STUDIO
	 * 
	 * @param interview question script compiler current interview
	 * @param columnName name of the field (as defined in SilcontrolStudio) to be set
	 * @param fieldValue the value used to set the addressField
	 */
	public static void setAddressField( SurveyScriptCompiler interview, 
			                            String columnName, String fieldValue ) 
	{
		CatiSysVariables cSys = interview.getCatiSysVariables();
		
		if (cSys.isFixedFlag()) {
			
			return;
		}
		
		// An empty fieldValue is allowed. Only null is rejected.
		if (DataUtils.isAnyEmpty(columnName) ||
			fieldValue == null) {
			
			throw new CatiRequestFailedException(interview,
												 "SetAddressField request impossible due to missing parameters (field / value).");
		}
		
	    // The full record set is read, one column is changed in place, and the whole array is
	    // written back.
	    CATIAPIAddressQueueMembershipRecordData[] recordDatas = getAddressRecords(interview);
	 
	    if (recordDatas == null) {
	
	    	throw new CatiRequestFailedException(interview,
	    			                             "SetAddressField request failed because the address couldn't be retrieved.");
	    }

	    boolean fieldFound = false;
	    
	    for (CATIAPIAddressQueueMembershipRecordData recordData : recordDatas) {
			
	        // Only the first record with that column name is changed.
	        if (recordData.columnName.equals(columnName)) {
	            
	        	recordData.recordValue = fieldValue;
	        	
	            fieldFound = true;
	            
	            break;
	        }
	    }
	    
	    if (!fieldFound) {
	    	
	    	throw new CatiRequestFailedException(interview,
	    			                             "SetAddressField unknown column [" + columnName + "].");
	    }

	    if (!updateAddressRecords(interview, recordDatas)) {
	    	
	    	throw new CatiRequestFailedException(interview,
	    			                             "SetAddressField request failed.");	
	    }
	}
		
	/**
	 * SUB MODULE METHOD: GET ADDRESS DATA RECORDS FROM CATI SERVICE
	 * 
	 * @param interview current interview
	 * 
	 * @return data records of the current address from SilcontrolStudio
	 */	
	public static CATIAPIAddressQueueMembershipRecordData[] getAddressRecords( SurveyScriptCompiler interview )
	{	
		CatiSysVariables cSys = interview.getCatiSysVariables();

		if (cSys.isFixedFlag()) {
			
			return null;
		}
		
	    if (!CatiSysVariables.isValid(cSys, true, false)) {
	    
	    	throw new CatiRequestFailedException(interview,
	    			                             "AddressSingleRecordRead request failed due to missing CATI sysvariables.");
	    }
	    
	    String cid   = cSys.getCid();
	    String sid   = cSys.getSid();
	    String qid   = cSys.getQid();
	    String aqmid = cSys.getAddressId();
	    
	    if (DataUtils.isAnyEmpty(cid, sid, qid, aqmid)) {

	    	throw new CatiRequestFailedException(interview,
                                                 "AddressSingleRecordRead request failed due to missing values in CATI sysvariables.");
	    }
	 
	    // Parameters are built once and reused for every attempt.
	    CATIAPIPRAddressQueueMembershipRecordDataList param = new CATIAPIPRAddressQueueMembershipRecordDataList();
	    param.customerID = cid;
	    param.studyID = sid;
	    param.queueID = qid;
	    param.aqmID = aqmid;
	    param.limit = -1;
	    param.start = 0;
	 
	    ApiClient client = acquireClient(interview);    
	 
	    // request is iterated until it succeeded or the max retries are reached
	    CATIAPIAddressQueueMembershipRecordDataResultList requestResult = null;
	 
	    CATIAPIAddressQueueMembershipRecordData[] recordDatas = null;
	 
	    int iterations = 0;
	 
	    boolean ok = false;
	 
	    do { if (iterations++ > 0) interview.logError("AddressSingleRecordRead RETRY");
	    
	    	if (client != null) {
			
	    		requestResult = client.AddressSingleRecordRead(param);
			
	    		ok = requestResult.success;
	    	}
			
	    	if (ok) {
				
	    		recordDatas = requestResult.recordDatas;
				
	    		// In a do-while, continue jumps to the condition. ok is true, so the loop ends
	    		// here.
	    		continue;
	    	}
			
	        String errorText =  (client == null ? 
	        		             "NO CLIENT SESSION" : requestResult.error.errorText);
	 
	        interview.logError("AddressSingleRecordRead: " + errorText);
	 
	        if (iterations < 3) {
			
	        	// client == null ? Assume session expired
	        	if (client == null || isRetryableError(requestResult.error.code)) {
	        	
	        		client = ensureSession(interview, client);
	        	}
			
	        	try {

					Thread.sleep(100L);
				} catch (InterruptedException e) { e.printStackTrace();
				}
	        }			
				
	    } while (iterations < 3 &&
			 !ok);
	 
	    if (client != null) {
		
	    	sessionBusy.put(client, false);
	    }
	 
	    // A successful response is returned as is, even if its recordDatas is null.
	    // setAddressField then reports that the address couldn't be retrieved.
	    if (ok) {
	    
	    	return recordDatas;
	    } else {
	    
	    	throw new CatiRequestFailedException(interview,
                                                 "AddressSingleRecordRead request failed.");
	    }
	}
	

	/**
	 * SUB MODULE METHOD: UPDATE ADDRESS DATA RECORDS IN CATI SERVICE
	 * 
	 * @param interview current interview
	 * @param recordData array of updated data records
	 * 
	 * @return successful = true; else false
	 */	
	private static boolean updateAddressRecords( SurveyScriptCompiler interview,
			                                     CATIAPIAddressQueueMembershipRecordData[] recordData ) 
	{
	    CatiSysVariables cSys = interview.getCatiSysVariables();

	    // Returns false instead of throwing. setAddressField turns false into an exception.
	    if (!CatiSysVariables.isValid(cSys, true, true) ||
	        recordData == null                          ||
	        recordData.length == 0) {

			interview.logError("AddressSingleRecordUpdate: Missing CATI sysvariables or new dataset.");
			
			return false;
	    }
		 
	    Long gop = cSys.getSessionGop();
		
	    CATIAPIAddressQueueMembershipRecordDataParameterList param = new CATIAPIAddressQueueMembershipRecordDataParameterList();
	    
	    param.recordDatas = recordData;
	    
	    // sessionGop is set only when the sysvariables carry one. Otherwise the parameter object
	    // keeps its default.
	    if (gop != null) {
	    	
	        param.sessionGop = gop;
	    }

	    ApiClient client = acquireClient(interview);    
	    
		// request is iterated until it succeeded or the max retries are reached
		CATIAPIAddressQueueMembershipRecordDataResultList requestResult = null;
		
		int iterations = 0;
		
		boolean ok = false;
	    
		// The RETRY line is labelled SetAddressField, while the error lines use
		// AddressSingleRecordUpdate. Search logs for both.
		do { if (iterations++ > 0) interview.logError("SetAddressField RETRY");
		
			if (client != null) {
			
				requestResult = client.AddressSingleRecordUpdate(param);
			
				ok = requestResult.success;
			}
			
	        if (!ok) {
	        	
	        	String errorText =  (client == null ?
			        	             "NO CLIENT SESSION" : requestResult.error.errorText);
		
				interview.logError("AddressSingleRecordUpdate: " + errorText);
		
				if (iterations < 3) {
			
					// client == null ? Assume session expired
					if (client == null || isRetryableError(requestResult.error.code)) {
					
						client = ensureSession(interview, client);
					}
				
					try {

						Thread.sleep(100L);
					} catch (InterruptedException e) { e.printStackTrace();
					}
				}
			}
			
		} while (iterations < 3 &&
			     !ok);
	
		if (client != null) {
	
			sessionBusy.put(client, false);
		}
	
		return ok;
	}

	/**
	 * SUB MODULE METHOD, LOG ERROR MESSAGES IN SILCONTROL
	 * 
	 * @param e failed request whose message is logged
	 * 
	 * @return successful = true; else false
	 */
	public static boolean logFailure( CatiRequestFailedException e )
	{
		// Reports failure only through the return value and throws no CatiRequestFailedException
		// itself. This lets it be called while handling one.
		if (e.getInterview() == null) {
			
			return false;
		}
	
	    SurveyScriptCompiler interview = e.getInterview();

	    CatiSysVariables cSys = interview.getCatiSysVariables();
	    
	    if (!CatiSysVariables.isValid(cSys, true, false)) {
	    	
	        // No CATI environment, bypassing the call to service
	        return false;
	    }

	    Long gop = cSys.getAddressGop();
	    
	    if (gop == null) {
	    	
	        // Unknown address, bypassing the call to service
	        return false;
	    }

	    String user = cSys.getUserLogin();
	    
	    ApiClient client = acquireClient(interview);    
	    
		// request is iterated until it succeeded or the max retries are reached
		CATIAPILogNoticeResultList requestResult = null;
		
		int iterations = 0;
		
		boolean ok = false;
	    
		do { if (iterations++ > 0) interview.logError("LogNoticeListCreate RETRY");			
			
			if (client != null) {
			
				// The notice is rebuilt on each attempt from the exception message and attached to
				// the address GOP.
				CATIAPILogNotice oLog = new CATIAPILogNotice();
				
				oLog._rev = 1;
				
				oLog.domainGop = gop;
				
				oLog.domObjectType = "addressQueueMembership";
				
				oLog.noticeType = "info";
				
				oLog.userLogin = user;
				
				// Bei Fehlern sollte der Prefix ":Q.:" gesetzt werden!
				oLog.text = ":Q.: " + e.getMessage();

				CATIAPILogNoticeParameterList param = new CATIAPILogNoticeParameterList();
				param.logNotices = new CATIAPILogNotice[]{oLog};
					
				requestResult = client.LogNoticeListCreate(param);
			
				ok = requestResult.success;
			}
			
	        if (!ok) {
	        	
	        	String errorText =  (client == null ? 
	        					    "NO CLIENT SESSION" : requestResult.error.errorText);
		
				interview.logError("LogNoticeListCreate: " + errorText);
		
				if (iterations < 3) {
			
					// client == null ? Assume session expired
					if (client == null || isRetryableError(requestResult.error.code)) {
					
						client = ensureSession(interview, client);
					}
				
					try {

						Thread.sleep(100L);
					} catch (InterruptedException e1) { e1.printStackTrace();
					}
				}
			}
			
		} while (iterations < 3 &&
			     !ok);
	
		if (client != null) {
	
			sessionBusy.put(client, false);
		}
	
		return ok;	    
	}
}
