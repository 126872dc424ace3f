package de.jalvivan.q.maildispatcher;

import de.jalvivan.q.webcati.model.Survey;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.DataIdentifier;
import quabedex.base.LineBuffer;
import quabedex.base.LoginID;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.model.http.RequestFrame;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.DataUtils;
import quabedex.html.server.SurveyAdminHandler;
import quabedex.html.server.SurveyServer;

/**
 * Handler class for mailer API calls.
 */
public final class MailDispatchHandler {
	private SurveyServer server;
	private RessourceAccess access;
	
	/**Creates a {@link MailDispatchHandler}
	 * with a {@link SurveyServer} instance which
	 * provides the survey and ID information.
	 *  
	 * @param server
	 */
	public MailDispatchHandler(SurveyServer server) {
		this.server = server;
		this.access = server.getFileRessources();
	}
	
	
	/**Parses the JSON character payload represented
	 * by the {@link HttpServletRequest} according to
	 * the {@link MAILDISPATCHER_ACTION} and the provided
	 * API method. Returns a {@link RequestFrame}.
	 * 
	 * @param request
	 * @param action
	 * @return frame
	 */
	private static RequestFrame parseFrame(HttpServletRequest request, MAILDISPATCHER_ACTION action) {
		// Stays null when the body cannot be parsed; handle turns null into a bad-request
		// response.
		RequestFrame frame = null;
		try {
			switch (action) {
				case getsurveylist:
					frame = DataUtils.fromJson(request.getReader(), RequestFrame.class);
					break;
				case getidstates:
					frame = DataUtils.fromJson(request.getReader(), GetIdStatesRequestFrame.class);
					break;
				default:
					break;
			}
		} catch (Exception error) {
			error.printStackTrace();
		}
		return frame;
	}
	
	
	/**Handles the {@link HttpServletRequest}
	 * according to the provided action flag and
	 * writes the response as
	 * JSON into the {@link HttpServletResponse} stream.
	 * The given {@link LoginID} is used as fallback
	 * if the login with the request credentials fails.
	 * 
	 * @param request
	 * @param response
	 */
	public final void handle(HttpServletRequest request, HttpServletResponse response, LoginID id) {
		MAILDISPATCHER_ACTION action = null;
		String param = request.getParameter("action");
		
		try {
			// A missing action parameter throws a NullPointerException here, and an unknown one
			// makes valueOf throw; both end in the bad-request reply. The parameter is matched
			// case-insensitively.
			action = MAILDISPATCHER_ACTION.valueOf(param.toLowerCase());
		} catch (Exception error) {
			SurveyAdminHandler.writeJson(response,
					new ResponseFrame(
							Ressources.resourceMap.getText("ERR_BAD_REQUEST")));
			return;
		}
		
		RequestFrame frame = parseFrame(request, action);
		if (frame == null) {
			SurveyAdminHandler.writeJson(response,
					new ResponseFrame(
							Ressources.resourceMap.getText("ERR_BAD_REQUEST")));
			return;
		}
		
		// By conception, this is an external login
		// call, authentication has to be passed with
		// the HTTP/JSON request.
		// In case it fails, "id" from argument is
		// evaluated as fallback if present.
		LoginID logonID = this.server.login(frame.getCompany(), frame.getName(), frame.getPassword(), this.access);
		if (logonID == null) {
			logonID = id;
		} else {
			this.access.logMessage(LOGLEVEL.INFO, String.format("%s/%s logged in through Q. Mailer", logonID.getCompany(), logonID.getName()));
		}
		
		boolean passed = logonID != null;
		// The && stops evaluating while logonID is null. Only admins and users with the reduced
		// role get through.
		passed = passed && (logonID.isAdmin() || logonID.isRole(USERROLE.reduced));
		
		if (!passed) {
			String reason = "";
			reason = logonID == null ?
					"missing" : "!rights";
			SurveyAdminHandler.writeJson(response,
					new ResponseFrame(String.format("%s (%s)",
							Ressources.resourceMap.getText("ERR_LOGIN_INCORRECT"),
							reason)));
			return;
		}
		
		switch (action) {
			case getsurveylist:
				this.sendSurveyList(response, logonID);
				break;
			case getidstates:
				GetIdStatesRequestFrame getIdstatesFrame = (GetIdStatesRequestFrame) frame;
				HttpServletResponse resp = response;
				MailDispatchHandler controller = this;
				
				String survey = getIdstatesFrame.getSurvey();
				// The credentials alone are not enough; the survey must also be listed for this
				// login.
				if (!this.isSurveyOfLogin(logonID, survey)) {
					SurveyAdminHandler.writeJson(response,
							new ResponseFrame(String.format("%s (%s)",
									Ressources.resourceMap.getText("ERR_LOGIN_INCORRECT"),
									"!rights")));
					return;
				}
				Map<String, Object> fs = new HashMap<>();
				
				Map<String, IDEntry> singleMap = new HashMap<>();
				
				// Both maps are keyed by respid, so a duplicate respid within one list keeps the
				// last entry.
				for (IDEntry ide : controller.server.getAccessForSurvey(survey).listIdsByFlag(survey, false))
					singleMap.put(ide.respid, ide);
				
				Map<String, IDEntry> multiMap = new HashMap<>();
				
				for (IDEntry ide : controller.server.getAccessForSurvey(survey).listIdsByFlag(survey, true))
					multiMap.put(ide.respid, ide);
				
				// Requested IDs found in neither list are left out of the result. If an ID is in
				// both lists, the multi entry replaces the single one, because it is put second. A
				// duplicate ID in the request yields one entry.
				for (String id_ : getIdstatesFrame.getIds()) {
					if (singleMap.containsKey(id_))
						fs.put(id_, new IdStateResponse(id_, singleMap.get(id_).state));
					
					if (multiMap.containsKey(id_)) {
						IdStateResponse isr = new IdStateResponse(id_, true);
						isr.setMulti(true);
						
						int nBrk = 0, nComplete = 0;
						
						List<DataIdentifier> lDI = controller.server.getAccessForSurvey(survey).listIdentifiersFor(survey, id_);
						
						// Every identifier counts as either broken or complete, so nBrk +
						// nComplete equals lDI.size().
						for (DataIdentifier di : lDI) {
							if (di.isBrkDat)
								nBrk++;
							else
								nComplete++;
						}
						
						isr.setNumBrk(nBrk);
						isr.setNumCmpl(nComplete);
						fs.put(id_, isr);
					}
				}
				
				SurveyAdminHandler.writeJson(resp, new ResponseFrame(fs));
				break;
			default:
				SurveyAdminHandler.writeJson(response,
						new ResponseFrame(
								Ressources.resourceMap.getText("ERR_BAD_REQUEST")));
				return;
		}
	}
	
	
	/**Returns whether the given survey belongs to
	 * the surveys listed for the given login.
	 * 
	 * @param loginID
	 * @param survey
	 * @return
	 */
	private boolean isSurveyOfLogin(LoginID loginID, String survey) {
		// A request without a survey name is refused instead of being looked up.
		if (survey == null)
			return false;
		LineBuffer surveys = this.access.loadLogin(loginID);
		if (surveys == null)
			return false;
		for (String name : surveys.toArray()) {
			if (survey.equals(name))
				return true;
		}
		return false;
	}
	
	
	/**Returns the list of available surveys
	 * for the logged-in user which have settings
	 * as a list of {@link Survey} objects.
	 * 
	 * @param response
	 * @param loginID
	 */
	private void sendSurveyList(HttpServletResponse response, LoginID loginID) {
		LineBuffer surveys = this.access.loadLogin(loginID);
		List<Object> buffer = new LinkedList<>();
		// Surveys without settings are skipped. The title is set only when it is non-empty; active
		// is always taken from the settings.
		for (String survey : surveys.toArray()) {
			SurveySettings config = this.access.loadSurveySettings(survey);
			if (config != null) {
				Survey survey_ = new Survey(survey);
				String title = config.getTitle();
				if (!DataUtils.isAnyEmpty(title))
					survey_.setTitle(title);
				survey_.setActive(config.isActive());
				buffer.add(survey_);
			}
		}
		SurveyAdminHandler.writeJson(response, new ResponseFrame(buffer));
	}
}
