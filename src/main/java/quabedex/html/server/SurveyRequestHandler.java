/*
 * Answers survey requests selected by the action2 parameter, writing plain line-based replies.
 * Most text replies end with a "valid" or "invalid" line. List replies first print their line
 * count. Apart from the upload check, every action needs a login, and survey-specific ones also
 * need the survey in the login's list from RessourceAccess. The handler also builds and streams a
 * survey zip for an android client and forwards a compressed survey to an external server in two
 * requests, a survey upload followed by a file upload.
 */
package quabedex.html.server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.SneakyThrows;
import quabedex.base.HitCounter;
import quabedex.base.LineBuffer;
import quabedex.base.LoginID;
import quabedex.base.QuotaEntity;
import quabedex.base.RessourceAccess;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.Ressources;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.Ressources.SU_RETURN_CODE;
import quabedex.base.SurveyStats;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.datatransfer.requests.FileUploadRequest;
import quabedex.base.datatransfer.requests.survey.SurveyUploadRequest;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.filter.CancelledCaseFilter;
import quabedex.base.filter.TransferFileFilter;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.DataUtils;

public final class SurveyRequestHandler
{
	private SurveyServer owner;
	private RessourceAccess access;

	public SurveyRequestHandler(SurveyServer owner)
	{
		super();
		this.owner = owner;
		// The resource access is taken once here and reused for every request this handler serves.
		access =  this.owner.getFileRessources();
	}

	/**
	 * SneakyThrows lets checked exceptions from the servlet writer and stream escape without a
	 * throws clause.
	 */
	@SneakyThrows
	public final void handleRequest(HttpServletRequest req, HttpServletResponse resp, LoginID loginID)
	{
		String action2=null;
		// With no action2 parameter nothing is written at all.
		if ((action2=req.getParameter("action2"))!=null)
		{
			String surveyName = req.getParameter("survey");
			if (action2.equals("requestsurveyupload"))
			{
				// request survey upload
				PrintWriter out = resp.getWriter();
	            // Without a login or the editsurvey right, the reply is NO_ACCESS. Otherwise a
	            // survey folder that does not yet exist answers ACK, and an existing one answers
	            // NO_ACCESS, SURVEY_ACTIVE or SURVEY_EXISTS.
	            if (loginID!=null && loginID.hasRight(USERRIGHT.editsurvey))
	            {
	            	String surveyFixed = surveyName;
					// The folder path is the server version string, a slash and the raw survey
					// name.
					File surveyDir = new File(access.getServerVersion()+"/" +surveyFixed);
	            	if (!surveyDir.exists())
	            	{
			            out.println(SU_RETURN_CODE.ACK);
			            out.println("valid");
	            	}
	            	else
	            	{
						SurveySettings ss = access.loadSurveySettings(surveyFixed);
						LineBuffer logins = access.loadLogin(loginID);
		            	// Settings that fail to load count the same as a survey missing from the
		            	// login's list.
		            	if (ss==null || !logins.contains(surveyFixed))
		            	{
				            out.println(SU_RETURN_CODE.NO_ACCESS);
				            out.println("valid");
		            	}
		            	else
		            	{
		            		// survey has been written to before, check settings
		            		if (ss.isActive())
		            		{
		            			// survey active, no upload
					            out.println(SU_RETURN_CODE.SURVEY_ACTIVE);
					            out.println("valid");
		            		}
		            		else
		            		{
		            			// survey exists but is not active
						        out.println(SU_RETURN_CODE.SURVEY_EXISTS);
						        out.println("valid");
		            		}
		            	}
	            	}
	            }
	            else
	            {
	            	out.println(SU_RETURN_CODE.NO_ACCESS);
	            	out.println("valid");
	            }
			}

			// The upload check above does not return, so control reaches this check and the chain
			// below, where no action matches "requestsurveyupload".
			if (loginID==null)
			{
                owner.printMessage(Ressources.resourceMap.getText("MSG_INVALID_LOGIN"), resp.getWriter(), PAGE.ADMINTEMPL, MSG_TYPE.ERROR);
                return;
			}

			if (action2.equals("getandroidsurveyzip"))
			{
				if (!hasSurveyAccess(loginID, surveyName))
				{
					// A single zero byte is the failure reply for zip requests, since that client
					// reads a binary stream.
					resp.getOutputStream().write(0);
					return;
				}
				String interviewer = req.getParameter("interviewer");
				sendSurveyZip(surveyName, interviewer, resp);
			}
			// a request for a list of surveys
        	else if (action2.equals("getsurveylist"))
            {
        		String aactiveOnly = req.getParameter("activeOnly");
        		// Only the presence of activeOnly matters; any value, even an empty one, turns the
        		// filter on.
        		boolean activeOnly = aactiveOnly!=null;
        		// return the list of surveys for this login
				PrintWriter out = resp.getWriter();
				LineBuffer logins = access.loadLoginFlagged(loginID,activeOnly);
				out.println(""+logins.count());
                logins.printTo(out);
			    out.println("valid");
			    return;
            }
        	else if (action2.equals("getsurveyversion"))
        	{
				PrintWriter out = resp.getWriter();
				LoginID id = loginID;
				String surveyFixed = surveyName;
				// get settings for survey
				SurveySettings ss = access.loadSurveySettings(surveyFixed);
				// check if access is granted
				LineBuffer logins = access.loadLogin(id);
            	if (ss==null || !logins.contains(surveyFixed))
            	{
					// -1 with "invalid" marks a missing survey or denied access, so a client can
					// tell it from a real version number.
					out.println("-1");
					out.println("invalid");
            	}
				else
				{
            		// get survey version from settings
					out.println(String.valueOf(ss.getVersion()));
					out.println("valid");
				}
			    return;
        	}
            else if(action2.equals("getprojectstats"))
            {
            	if (!hasSurveyAccess(loginID, surveyName))
            	{
            		resp.getWriter().println("invalid");
            		return;
            	}
            	writeProjectStats(surveyName, resp.getWriter());
            }
            else if(action2.equals("getquotalist"))
            {
            	if (!hasSurveyAccess(loginID, surveyName))
            	{
            		PrintWriter out = resp.getWriter();
            		out.println(0);
            		out.println("invalid");
            		return;
            	}
            	writeQuotaList(surveyName, resp.getWriter());
            }
		}
	}

	private boolean hasSurveyAccess(LoginID loginID, String surveyName)
	{
		// A null survey name is refused before any login data is loaded, and a login list that
		// fails to load also denies access.
		if (surveyName == null)
		{
			return false;
		}
		LineBuffer logins = access.loadLogin(loginID);
		return logins != null && logins.contains(surveyName);
	}
	
	private void writeProjectStats(String surveyName, PrintWriter out)
	{
		LineBuffer buffer = new LineBuffer();
		LineBuffer records = access.loadLoginByKey(surveyName);
		ReportingConfig config=null;
		// Both the reporting config and the login records for the survey must load; if either is
		// null only "invalid" is printed.
		if ((config  = access.loadReportingConfig(surveyName))!=null && records!=null){
			SurveyStats stats = new SurveyStats(config);
			stats.loadRecords(records);
			buffer.addLine("total " + stats.getTotalCount());
			buffer.addLine("stats:");
			// iterate every line
			Iterator statLines = stats.iterateLines();
			while (statLines.hasNext()){
				HitCounter counter = (HitCounter) statLines.next();
				buffer.addLine(counter.getName() + " " +
						 counter.getLabel() + " " +
						 counter.getCount());
			}
			buffer.addLine("complete:");
			// iterate every line
			Iterator completeLines = stats.iterateCompletedCounters();
			while (completeLines.hasNext()){
				HitCounter counter = (HitCounter) completeLines.next();
				buffer.addLine(counter.getName() + " " +
						 counter.getLabel() + " " +
						 counter.getCount());
			}
			buffer.addLine("cancel:");
			// iterate every line
			Iterator cancelLines = stats.iterateCancelCounters();
			while (cancelLines.hasNext())
			{
				HitCounter counter = (HitCounter) cancelLines.next();
				buffer.addLine(counter.getName() + " " +
						 counter.getLabel() + " " +
						 counter.getCount());
			}
			// The count covers header lines too. Example: two stat counters, one completed and no
			// cancel counters give total, stats:, two lines, complete:, one line and cancel:, so 7
			// is printed first.
			out.println(buffer.count());
			buffer.printTo(out);
			out.println("valid");
		}
		else
		{
			out.println("invalid");
		}		
	}

	private void writeQuotaList(String surveyName, PrintWriter out)
	{
    	LineBuffer buffer = new LineBuffer();
    	LinkedList<QuotaEntity> quotas = access.listAllQuotas(surveyName);
    	for (QuotaEntity current_quota : quotas){
    		// Each quota writes two lines, name current target and then its description, so the
    		// printed count is twice the number of quotas.
    		buffer.addLine(current_quota.name + " " + current_quota.current + " " + current_quota.target);
    		buffer.addLine(current_quota.desc);
    	}
    	out.println(buffer.count());
        buffer.printTo(out);
	    out.println("valid");
	}

	/**
	 * send a zip file to android client with selected files
	 */
	@SneakyThrows
	private void sendSurveyZip(String surveyName, String interviewer, HttpServletResponse resp)
	{
		File out=null;
		ServletOutputStream sos = resp.getOutputStream();
		SurveySettings ss = access.loadSurveySettings(surveyName);
		String archiveName = "";
		if (ss==null)
		{
			sos.write(0);
			return;
		}
		// The archive name has one-second resolution, so the loop keeps building names until it
		// finds a file that does not exist yet in the temp folder.
		do
		{
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
			archiveName = df.format(new Date());
			out = RessourceAccessImpl.joinPath(new String[]{owner.getBaseDir(), "temp", surveyName+"_"+archiveName+".zip"});
		}
		while(out.exists());

		// in sample mode the transfer may be limited to the interviewer's cases
		boolean insamplemode = ss.getInterviewMode() == CAPI_INTERVIEW_MODE.sample;

		// This default filter is used unless the survey is in sample mode and an interviewer is
		// named. In that case a CancelledCaseFilter for that interviewer replaces it.
		TransferFileFilter filter = new TransferFileFilter(surveyName, true, false, false, true, insamplemode, true, true);
		if (insamplemode && !DataUtils.isAnyEmpty(new String[]{interviewer}))
		{
			filter = new CancelledCaseFilter(owner.getAccessForSurvey(surveyName), surveyName, interviewer);
		}

		access.copyFiles(out, surveyName,	filter, true);
		// If copyFiles left no archive, the reply is the single zero byte.
		if (out!=null && out.exists())
		{
			// then send it
			BufferedInputStream bis = null;
			try
			{
				bis = new BufferedInputStream(new FileInputStream(out));
				byte buffer[]=new byte[1024];
				int read=0;
				while( (read=bis.read(buffer))!=-1)
				{
					sos.write(buffer, 0, read);
				}
				sos.flush();
				
				// after a successful transfer, record the collected response ids
				if (filter instanceof CancelledCaseFilter)
				{
					CancelledCaseFilter ccf = (CancelledCaseFilter)filter;
					Set<String> respids = ccf.getCollectedRespIds();
					access.addEntries(surveyName, interviewer, respids.toArray(new String[respids.size()]));
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The temp archive is deleted whether or not streaming succeeded.
				if (bis!=null)
				{
					bis.close();
				}
				if (out.exists())
				{
					out.delete();
				}
			}
		}
		else
		{
			sos.write(0);
		}
	}
	
	/**
	 * transfer a compressed survey to the external server
	 * @param progress - progress of the file upload
	 * @param survey - target survey name
	 * @param loginID - user login for external server
	 * @param encryptionkey - encryption key for external server
	 * @param surveydir - survey archive to upload
	 * @param surveyExistsCheck - backup flag of the file upload
	 * @return
	 */
	public final SU_RETURN_CODE transferSurveyUpload(Progress progress, String survey, LoginID loginID, String encryptionkey, File surveydir, boolean surveyExistsCheck)
    {
        // NACK is kept when the survey request throws, so no file upload is tried in that case.
        SU_RETURN_CODE uploadstat = SU_RETURN_CODE.NACK;
        // upload survey
        SurveyUploadRequest sur = new SurveyUploadRequest(encryptionkey, loginID.getCompany(), loginID.getName(), loginID.getPasswd(), survey);
        try {
        	sur.sendRequest(owner.getProxy());
			uploadstat = sur.getUploadCode();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		// then upload the data
		switch(uploadstat)
		{
		// SURVEY_EXISTS falls through to ACK, so the archive is sent for a new survey and for an
		// existing one alike.
		case SURVEY_EXISTS:
			// an existing survey is uploaded as well
		case ACK:
			// upload files
		    FileUploadRequest fur = new FileUploadRequest(FileTransferType.SURVEYZIP, encryptionkey, loginID.getCompany(), loginID.getName(), loginID.getPasswd(), survey, surveydir);
		    fur.setProgress(progress);
		    fur.setBackup(surveyExistsCheck);
			try {
				// The result becomes ACK or NACK from sendRequest, or TRANSFER_ERROR when it
				// throws IOException.
				uploadstat = fur.sendRequest(owner.getProxy()) ? SU_RETURN_CODE.ACK: SU_RETURN_CODE.NACK;
			} catch (IOException e) {
				uploadstat = SU_RETURN_CODE.TRANSFER_ERROR;
			}
			break;
		// Any other survey-request code, such as NO_ACCESS, is returned unchanged with no file
		// upload.
		default:
			break;
		}
		return uploadstat;
    }
}
