package de.jalvivan.capi;

import de.jalvivan.q.capi.model.AdminMenuPage;
import de.jalvivan.q.capi.model.CapiSettings;
import de.jalvivan.q.capi.model.DownloadSurveyPage;
import de.jalvivan.q.capi.model.LoginPage;
import de.jalvivan.q.capi.model.ServerSurveyListPage;
import de.jalvivan.q.capi.model.SurveyListPage;
import de.jalvivan.q.capi.model.SurveyMainMenuPage;
import de.jalvivan.q.capi.model.UploadEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quabedex.base.AesDecryptAction;
import quabedex.base.AbstractQuestion;
import quabedex.base.DataIdentifier;
import quabedex.base.DateTime;
import quabedex.base.LineBuffer;
import quabedex.base.LoginID;
import quabedex.base.MarkerType;
import quabedex.base.Reference;
import quabedex.base.RessourceAccess;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.ScriptCommand2;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.datatransfer.requests.ClientRequest;
import quabedex.base.datatransfer.requests.FileTransferType;
import quabedex.base.datatransfer.requests.FileUploadRequest;
import quabedex.base.datatransfer.requests.ZipDownloadRequest;
import quabedex.base.datatransfer.requests.survey.SurveyListRequest;
import quabedex.base.datatransfer.requests.survey.SurveyVersionRequest;
import quabedex.base.enums.CAPI_SYNC_MODE;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.USERROLE;
import quabedex.base.json.model.DatafileDescriptor;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.csvconverter.CaseContent;
import quabedex.base.misc.csvconverter.CsvInputFilter;
import quabedex.base.misc.csvconverter.MediaConverter.RESULT_TYPE;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.InterviewRegistry;
import quabedex.html.server.SurveyAdminHandler;
import quabedex.html.server.SurveyServer;

public class CapiRequestHandler
{
  /** Link back to the parent class. */
  private SurveyServer server;

  /** Link back to the root access object. */
  private RessourceAccess access;

  /**
   * Constructor.
   * @param theServer Link back to the parent class
   */
  public CapiRequestHandler(SurveyServer theServer)
  {
    server = theServer;
    // The resource access is fetched once. Later per-survey operations use the server's per-survey
    // access instead.
    access = server.getFileRessources();
  }

  /**
   * Map actions to the corresponding handler.
   * @param currentAction The current action
   * @param request HTTP request object
   * @param response HTTP response object
   * @return True if action was successfully dispatched
   */
  public final boolean dispatch(SERVLET_ACTION currentAction,
                          HttpServletRequest request,
                          HttpServletResponse response)
  {
    // =======================================================================
    switch (currentAction)
    {
      // =====================================================================
      case capidelete:
        requestCapiDelete(request, response);
        return true;

      // =====================================================================
      case capidownloadsurvey:
        requestCapiDownloadSurvey(request, response);
        return true;

      // =====================================================================
      case capigetserversurveylist:
        requestCapiGetServerSurveyList(request, response);
        return true;

      // =====================================================================
      case capiinterviewerlogin:
        requestCapiInterviewerLogin(request, response);
        return true;

      // =====================================================================
      case capilogin:
        requestCapiLogin(request, response);
        return true;

      // =====================================================================
      case capisaveinterviewer:
        requestCapiSaveInterviewer(request, response);
        return true;

      // =====================================================================
      case capisaveserversettings:
        requestCapiSaveServerSettings(request, response);
        return true;

      // =====================================================================
      case capiserverlogin:
        requestCapiServerLogin(response);
        return true;

      // =====================================================================
      case capisurveymainmenu:
        showSurveyMainMenu(request, response);
        return true;

      // =====================================================================
      case capiuploaddata:
        requestCapiUploadData(request, response);
        return true;

      // =====================================================================
      case dolicense:
        server.getDispatcher().handleLicense(request, response);
        return true;

      // =====================================================================
      case progress:
        server.getDispatcher().handleProgress(request, response);
        return true;

      // =====================================================================
      default:
        // =====================================================================
        // No action matched
        // =====================================================================

        return false;
    }
  }

  /**
   * Deletes a case of a survey.
   *
   * @param request The HTTP request object
   * @param response The HTTP response object
   */
  private void requestCapiDelete(HttpServletRequest request,
                                 HttpServletResponse response)
  {
    InterviewRegistry registry = server.getInterviewRegistry();
    QuestionnaireView qview;
    final String survey = request.getParameter("survey");
    final String lfd = request.getParameter("lfd");
    final String respid = request.getParameter("respid");

    // Check if interview is active
    if ((qview = registry.findInterview(survey, lfd, "")) != null)
    {
      server.removeCaseCookie(qview);
    }

    // Do the delete
    RessourceAccess sra = server.getAccessForSurvey(survey);
    sra.hasSurveyFile(survey, lfd, respid);

    // Go back to main menu
    writeSurveyMainMenu(request, response, null);
  }

  /**
   * Contacts the server and downloads a survey and all media files specified
   * for the survey.
   *
   * @param request The HTTP request object
   * @param response The HTTP response object
   */
  private void requestCapiDownloadSurvey(HttpServletRequest request,
                                         HttpServletResponse response)
  {
    // Get the server informations and sent the request
    String protocolHandlerVersion = access.loadCapiSettings().getUrl();
    final String company = request.getParameter("company");
    final String name = request.getParameter("name");
    final String password = request.getParameter("password");
    final String survey = request.getParameter("survey");
    // This path always downloads with the submitted credentials, never with an API key.
    final String apiKey = null;

    // Try to download
    boolean downloadSuccess = downloadAndApplySurvey(protocolHandlerVersion,
                                                     company, name, password,
                                                     apiKey, survey, null);

    // Report on result
    DownloadSurveyPage page = new DownloadSurveyPage(downloadSuccess);
    SurveyAdminHandler.writeJson(response, page);
  }

  /**
   * Retrieve the list of surveys from the data server.
   *
   * @param request The HTTP request object
   * @param response The HTTP response object
   */
  private void requestCapiGetServerSurveyList(HttpServletRequest request,
                                              HttpServletResponse response)
  {
    // Build result object
    LineBuffer lb;
    final ServerSurveyListPage page = new ServerSurveyListPage();
    String url = access.loadCapiSettings().getUrl();

    // Get admin data from request if possible
    final String company = request.getParameter("company");
    final String name = request.getParameter("name");
    final String password = request.getParameter("password");
    String[] surveys;

    // Check the connection parameters
    if (DataUtils.isAnyEmpty(url) || DataUtils.isAnyEmpty(company)
        || DataUtils.isAnyEmpty(name) || DataUtils.isAnyEmpty(password))
    {
      // Add error message to result object
      page.setMsg(Ressources.resourceMap.getText("ERR_MISSING_CONN_PARAMS"));
      page.setSuccess(false);
    }

    // Values are ok, save the settings
    else
    {
      // Holds the submitted values and is returned in the page. It is not stored here.
      CapiSettings settings = new CapiSettings(url, company, name);
      settings.setPassword(password);
      page.setSettings(settings);

      // Try to get the server surveys
      SurveyListRequest clientRequest = new SurveyListRequest(url, company,
                                                              name, password);

      if ((lb = requestSurveyList(clientRequest, server.getProxy())) != null)
      {
        // Survey list retrieved
        surveys = lb.toArray();

        // Insert survey names into result object
        for (String surveyName : surveys)
        {
          page.addSurvey(surveyName);
        }
      }

      else
      {
        // Could not reach server
        String srvErrorMsg = Ressources.resourceMap.getText("ERR_SERVER_CONNECT");

        // Plain HTTP URLs get a dedicated message instead of the generic connection error.
        if (url.toLowerCase().startsWith("http:"))
        {
          srvErrorMsg = Ressources.resourceMap.getText("ERR_SERVER_CONNECT_HTTP");
        }

        // Add error message to result object
        page.setMsg(srvErrorMsg);
      }
    }

    // Output JSON
    SurveyAdminHandler.writeJson(response, page);
  }

  /**
   * Lists the surveys available to the current interviewer.
   *
   * @param request The HTTP request object
   * @param response The HTTP response object
   */
  private void requestCapiInterviewerLogin(HttpServletRequest request,
                                           HttpServletResponse response)
  {
    // Create output object
    SurveyListPage page = new SurveyListPage();

    // Build list of available surveys
    CapiSettings settings = access.loadCapiSettings();
    LineBuffer lb = access.loadLoginFlagged(buildLoginId(settings.getInterviewer()), true);

    for (String survey: lb.toArray())
    {
      SurveySettings desc;

      // Skip surveys without settings
      if ((desc = access.loadSurveySettings(survey)) != null)
      {
        // Determine name to show in list (version number at the end)
        String surveyName = String.format("(%s)", desc.getTitle());
        Long surveyVersion = desc.getVersion();

        if (surveyVersion != null)
        {
          surveyName += " " + Ressources.resourceMap.getText("TXT_VERSION")
                        + " " + surveyVersion;
        }

        // Add the survey name to the output object
        page.putSurvey(survey, surveyName);
      }
    }

    // Produce output
    SurveyAdminHandler.writeJson(response, page);
  }

  /**
   * Shows the CAPI login page.
   *
   * @param request The HTTP request object
   * @param response The HTTP response object
   */
  private void requestCapiLogin(HttpServletRequest request,
                                HttpServletResponse response)
  {
    // Show login form
    writeLoginPage(request, response, false, false);
  }

  /**
   * Save the new name of the CAPI interviewer to the admin data file.
   *
   * @param request The HTTP request object
   * @param response The HTTP response object
   */
  private void requestCapiSaveInterviewer(HttpServletRequest request,
                                          HttpServletResponse response)
  {
    // Get new interviewer
    final String interviewer = request.getParameter("interviewer");

    // Read old settings, update interviewer and save again
    CapiSettings settings = access.loadCapiSettings();
    // An empty name is stored as null. The login page then skips the interviewer check and runs a
    // forced sync of all surveys.
    boolean skipIntCheck = DataUtils.isAnyEmpty(interviewer);
    settings.setInterviewer(skipIntCheck ? null : interviewer);
    access.saveCapiSettings(settings);

    // Update the page
    writeLoginPage(request, response, skipIntCheck, true);
  }

  /**
   * Setup the data server connection parameters using the parameters sent
   * with the request.
   *
   * @param request The HTTP request object
   * @param response The HTTP response object
   */
  private void requestCapiSaveServerSettings(HttpServletRequest request,
                                             HttpServletResponse response)
  {
    final AdminMenuPage page = new AdminMenuPage();

    // Retrieve old settings
    final CapiSettings settings = access.loadCapiSettings();
    page.setSettings(settings);

    // Get & check new settings
    final String url = request.getParameter("url");
    final String company = request.getParameter("company");
    final String name = request.getParameter("name");

    if (DataUtils.isAnyEmpty(url) || DataUtils.isAnyEmpty(company)
        || DataUtils.isAnyEmpty(name))
    {
      // Some parameter(s) are missing
      page.setMsg(Ressources.resourceMap.getText("ERR_MISSING_CONTENT"));
      page.setSuccess(false);
    }

    // Ok, update the settings
    else
    {
      settings.setCompany(company);
      settings.setName(name);
      settings.setUrl(url);

      if (!access.saveCapiSettings(settings))
      {
        // Report failed save
        String msg = Ressources.resourceMap.getText("ERR_UNKNOWN");
        page.setMsg(msg);
        page.setSuccess(false);
      }

      else
      {
        // Report successful save
        page.setSettings(settings);
        String msg = Ressources.resourceMap.getText("MSG_SAVE_SUCCESS");
        page.setMsg(msg);
      }
    }

    // Output JSON
    SurveyAdminHandler.writeJson(response, page);
  }

  /**
   * Invokes JSON of stored CAPI data server settings.
   *
   * @param response The HTTP response object
   */
  private void requestCapiServerLogin(HttpServletResponse response)
  {
    AdminMenuPage page = new AdminMenuPage();

    // Load settings
    CapiSettings settings = access.loadCapiSettings();
    page.setSettings(settings);

    // Output JSON
    SurveyAdminHandler.writeJson(response, page);
  }

  /**
   * Uploads the pending cases of a survey and shows the survey main menu
   * with the upload log.
   *
   * @param request The HTTP request object
   * @param response The HTTP response object
   */
  private void requestCapiUploadData(HttpServletRequest request,
                                     HttpServletResponse response)
  {
    final String survey = request.getParameter("survey");
    boolean addCancelled = request.getParameter("addcancelled") != null;

    if (DataUtils.isAnyEmpty(survey))
    {
      List<String> errors = new LinkedList<String>();
      errors.add(Ressources.resourceMap.getText("ERR_SURVEY_UNKNOWN"));
      writeSurveyMainMenu(request, response, errors);
    }

    else
    {
      // Uploads without progress reporting. The upload log becomes the menu's sync log.
      writeSurveyMainMenu(request, response, syncCases(survey, null));
    }
  }

  /**
   * Shows the login page. If requested, the surveys are synchronized with
   * the data server first.
   *
   * @param request The HTTP request object
   * @param response The HTTP response object
   * @param skipIntCheck True to show the page even without an interviewer
   * @param forceSync True to synchronize and update all surveys
   */
  private void writeLoginPage(HttpServletRequest request,
                              HttpServletResponse response,
                              boolean skipIntCheck,
                              boolean forceSync)
  {
    LoginPage page = new LoginPage();
    page.setSkipIntCheck(skipIntCheck);

    CapiSettings settings = access.loadCapiSettings();
    String interviewer = settings.getInterviewer();
    page.setInterviewer(interviewer);

    // No interviewer yet, show the bare login form
    if (DataUtils.isAnyEmpty(interviewer) && !skipIntCheck)
    {
      SurveyAdminHandler.writeJson(response, page);
      return;
    }

    // License info
    if (server.isLicensed())
    {
      page.setLicensed(true);
      page.setLicenseState(Ressources.resourceMap.getText("TXT_VERSION_FULL"));
      page.setLicensee(server.getLicenseOwner());
      // Integer division by one million: a value of 7000000 reports 7, and 7999999 also reports 7.
      page.setLfd(server.getLfd() / 1000000L);
      page.setLicenseEnd(server.getLicenseExpiry());
    }

    // Progress indicator for a synchronization
    Progress progress = null;
    // A sync runs if the request asks for one or the caller forces it.
    boolean sync = request.getParameter("sync") != null || forceSync;

    if (sync)
    {
      String title = Ressources.resourceMap.getText("TXT_SYNCHRONIZING");
      String uuid = request.getParameter("uuid");
      Progress syncProgress = new Progress(title);

      // The progress is registered only with a client-supplied ID. Without one it is still updated
      // but cannot be polled.
      if (!DataUtils.isAnyEmpty(uuid))
      {
        syncProgress.setId(uuid);
        server.addProgress(syncProgress);
      }

      progress = syncProgress;
    }

    // Check the server connection
    String url = settings.getUrl();
    // An empty or malformed URL makes the check fail, so the page then reports no connection.
    page.setConnectable(isServerReachable(url + "?action=ping", server.getProxy()));

    boolean manualSync = request.getParameter("manualsync") != null || forceSync;
    // A null interviewer yields the full-role login, so all local surveys are listed whatever
    // interviewer is set.
    String[] surveys = access.loadLoginFlagged(buildLoginId(null), true).toArray();

    if (sync)
    {
      for (String survey : surveys)
      {
        SurveySettings surveySettings = access.loadSurveySettings(survey);

        if (surveySettings != null
            && (surveySettings.getSyncMode() == CAPI_SYNC_MODE.auto || manualSync))
        {
          progress.setMessage(String.format("%s %s",
                                            Ressources.resourceMap.getText("CAPI_SYNC_UPLOADING"),
                                            survey));
          List<String> syncLog = new LinkedList<String>();

          if (DataUtils.isAnyEmpty(url))
          {
            page.setSyncError(true);
            syncLog.add(Ressources.resourceMap.getText("ERR_SYNC_URL_MISSING"));
          }

          else
          {
            // Upload pending cases
            syncLog.addAll(syncCases(survey, progress));
            // Resets the bar after the uploads so the update phase starts at 0.
            progress.setPercent(Integer.valueOf(0));
            progress.setMessage(String.format("%s %s",
                                              Ressources.resourceMap.getText("CAPI_SYNC_UPDATING"),
                                              survey));

            // Update the survey if the server has a newer version
            Long version = fetchSurveyVersion(new SurveyVersionRequest(url,
                                                                       surveySettings.getApiKey(),
                                                                       survey),
                                              server.getProxy());

            // forceSync downloads every selected survey regardless of version. Otherwise a newer
            // server version is required, and a missing version on either side skips the update.
            if ((version != null && surveySettings.getVersion() != null
                 && version > surveySettings.getVersion()) || forceSync)
            {
              if (downloadAndApplySurvey(url, null, null, null,
                                         surveySettings.getApiKey(), survey,
                                         interviewer))
              {
                // Inserted at position 0 so the update result heads the survey's log, above the
                // upload messages.
                syncLog.add(0, Ressources.resourceMap.getText("CAPI_SYNC_UPDATE_SUCCEED"));
              }

              else
              {
                page.setSyncError(true);
                syncLog.add(0, Ressources.resourceMap.getText("CAPI_SYNC_UPDATE_FAILED"));
              }
            }
          }

          page.addSyncLog(survey, syncLog);
        }
      }
    }

    else
    {
      // Report surveys that synchronize automatically
      for (String survey : surveys)
      {
        SurveySettings surveySettings = access.loadSurveySettings(survey);

        if (surveySettings != null
            && surveySettings.getSyncMode() == CAPI_SYNC_MODE.auto)
        {
          page.setAutosyncables(true);
        }
      }
    }

    if (progress != null)
    {
      progress.setPercent(Integer.valueOf(50));
      progress.setMessage(String.format("%s 1/2", Ressources.resourceMap.getText("FINISHING")));
    }

    page.setUploadable(hasUploadableCases());

    if (progress != null)
    {
      progress.setPercent(Integer.valueOf(50));
      progress.setMessage(String.format("%s 2/2", Ressources.resourceMap.getText("FINISHING")));
    }

    page.setUpdatable(hasSurveyUpdates());

    // Output JSON
    SurveyAdminHandler.writeJson(response, page);

    // Removal happens after the JSON is written, so a poller can still see the finishing state
    // until the response is out.
    if (progress != null)
    {
      server.removeProgress(progress);
    }
  }

  /**
   * Builds the login used to list the local surveys.
   *
   * @param interviewer Interviewer name, may be empty
   * @return Full access login if no interviewer is given, else an
   *         interviewer login
   */
  private static LoginID buildLoginId(String interviewer)
  {
    if (DataUtils.isAnyEmpty(interviewer))
    {
      // Full role, used to list every local survey regardless of interviewer.
      return new LoginID("not_used", "not_used", "not_used", "notUsed", "notUsed", USERROLE.full);
    }

    return new LoginID("not_used", "not_used", "not_used", interviewer, "not_used", USERROLE.interviewer);
  }

  /**
   * Checks whether any local survey has cases to upload.
   *
   * @return True if at least one case can be uploaded
   */
  private boolean hasUploadableCases()
  {
    String[] surveys = access.loadLoginFlagged(new LoginID("not_used", "not_used", "not_used",
                                                           "notUsed", "notUsed", USERROLE.full),
                                               true).toArray();

    for (String survey : surveys)
    {
      if (!getUploadableCases(survey).isEmpty())
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks whether the server offers a newer version of any local survey.
   *
   * @return True if at least one survey can be updated
   */
  private boolean hasSurveyUpdates()
  {
    String[] surveys = access.loadLoginFlagged(new LoginID("not_used", "not_used", "not_used",
                                                           "notUsed", "notUsed", USERROLE.full),
                                               true).toArray();
    String url = access.loadCapiSettings().getUrl();

    for (String survey : surveys)
    {
      SurveySettings surveySettings;
      Long version;

      // Stops at the first survey the server holds a newer version of, so requests are made only
      // until a match is found. A local survey without a version, or an unreachable server (-1),
      // never counts.
      if ((surveySettings = access.loadSurveySettings(survey)) != null
          && (version = fetchSurveyVersion(new SurveyVersionRequest(url,
                                                                    surveySettings.getApiKey(),
                                                                    survey),
                                           server.getProxy())) != null
          && version.longValue() != -1L
          && surveySettings.getVersion() != null
          && version > surveySettings.getVersion())
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Show JSON of the survey main menu for the selected survey.
   *
   * @param request The HTTP request object
   * @param response The HTTP response object
   */
  private void showSurveyMainMenu(HttpServletRequest request,
                                  HttpServletResponse response)
  {
    // Display the panel for the survey
    writeSurveyMainMenu(request, response, null);
  }

  /**
   * Show the survey main menu
   *
   * @param request HTTP request
   * @param response HTTP response
   * @param syncLog Optional sync log lines
   */
  private void writeSurveyMainMenu(HttpServletRequest request,
                                   HttpServletResponse response,
                                   List<String> syncLog)
  {
    // Build the response object
    final SurveyMainMenuPage page = new SurveyMainMenuPage(syncLog);

    // Check survey
    final String survey = request.getParameter("survey");

    if (DataUtils.isAnyEmpty(survey))
    {
      page.setSuccess(false);
      page.setMsg(Ressources.resourceMap.getText("ERR_SURVEY_UNKNOWN"));

      // Output JSON
      SurveyAdminHandler.writeJson(response, page);
      return;
    }

    // Read config
    SurveySettings config = access.loadSurveySettings(survey);

    if (config == null)
    {
      String msg = Ressources.resourceMap.getText("ERR_READ_FILE");

      page.setSuccess(false);
      page.setMsg(String.format("%s [%s]", msg, "config.json"));

      // Output JSON
      SurveyAdminHandler.writeJson(response, page);
      return;
    }

    page.setSurvey(survey);
    page.setCapiMode(config.getInterviewMode());
    page.setTitle(config.getTitle());
    page.setNextCase(nextVersionNumber(survey));
    page.setLicensed(server.isLicensed());

    // Testmode ?
    page.setOfferTestmode(config.getOfferTestmode().booleanValue());

    // Survey version
    Long version = config.getVersion();
    page.setVersion(version);

    // Return the number of completed interviews for this survey
    LinkedList<DataIdentifier> listIdentifiers = access.listIdentifiers(survey);
    // The completed count is the number of case identifiers stored for the survey.
    page.setNumCompleted(listIdentifiers.size());

    int numAudio = 0;
    int numPhoto = 0;
    int numVideo = 0;

    for (DataIdentifier dataId : listIdentifiers)
    {
      // Media files are counted per case, summed over all cases of the survey.
      numAudio += access.listMediaFilesByName(survey, MEDIA_TYPE.audio,
                                              dataId.lfd).size();

      numVideo += access.listMediaFilesByName(survey, MEDIA_TYPE.video,
                                              dataId.lfd).size();


      numPhoto += access.listMediaFilesByName(survey, MEDIA_TYPE.photo,
                                              dataId.lfd).size();
    }

    page.setNumAudio(numAudio);
    page.setNumPhoto(numPhoto);
    page.setNumVideo(numVideo);

    // Check for cancelled interviews
    try
    {
      // Errors while listing records are swallowed. The page is then sent without cancelled
      // entries.
      for (Reference ref : access.listRecords(survey))
      {
        String text = String.format("[%s] %s %s", ref.text, ref.value, ref.label);
        page.addCancelled(text);
      }
    }

    catch (Exception e)
    {
      // ignore
    }

    // Output JSON
    SurveyAdminHandler.writeJson(response, page);
  }

  /**
   * Determines the next case number for the given survey.
   *
   * @param survey The survey we are dealing with.
   * @return The next case number.
   */
  private long nextVersionNumber(String survey)
  {
    long nextVersionNumber = server.getLfd();
    long highest;

    try
    {
      highest = access.getDataSize(survey);

      if (highest >= nextVersionNumber
          && highest < nextVersionNumber + 999999L)
      {
        nextVersionNumber = highest;
      }
    }

    catch (Exception e)
    {
      nextVersionNumber = 0L;
    }

    // The case number comes from a range of 999999 numbers starting at the server's base. With a
    // base of 5000000, a stored highest of 5000042 gives 5000043. A highest outside the range,
    // such as 4999999 or 5999999, gives 5000001. Any exception gives 1.
    return ++nextVersionNumber;
  }

  /**
   * Uploads all pending cases of the given survey.
   *
   * @param survey The survey requested.
   * @param progress Progress indicator, may be null
   * @return Upload status messages
   */
  private List<String> syncCases(String survey, Progress progress)
  {
    // Init result
    List<String> uploadStatus = new LinkedList<String>();

    // Check which cases can be uploaded
    List<DataIdentifier> uploadable = getUploadableCases(survey);

    // No cases ?
    if (uploadable.isEmpty())
    {
      uploadStatus.add(Ressources.resourceMap.getText("CAPI_SYNC_NO_CASES"));
      return uploadStatus;
    }

    // Shutdown active interviews
    DataIdentifier caseId;
    InterviewRegistry registry = server.getInterviewRegistry();
    QuestionnaireView qview;

    // Initialize counters
    int current = 0;
    int failed = 0;
    int succceeded = 0;

    for (DataIdentifier ident : uploadable)
    {
      // Update progress
      if (progress != null)
      {
        // Computed before the counter moves on, so 4 cases report 0, 25, 50 and 75. This loop
        // never reports 100.
        int percent = (int)((current / (double)uploadable.size()) * 100);
        progress.setPercent(Integer.valueOf(percent));
      }

      current++;

      // Use this case
      caseId = ident;
      String lfd = caseId.lfd;
      String caseNo = caseId.respid;

      // Check if interview is active
      if ((qview = registry.findInterview(survey, lfd, "")) != null)
      {
        // Finish and cleanup interview
        try
        {
          qview.completePage();
        }

        catch (Exception e)
        {
          uploadStatus.add(String.format("%s [%s-%s]",
                                         Ressources.resourceMap.getText("ERR_STOP_CASE"),
                                         caseNo, lfd));

          e.printStackTrace();
        }

        // Removes case cookie
        server.removeCaseCookie(qview);
      }

      // Try to upload the case
      if (uploadCase(survey, caseNo, lfd, uploadStatus))
      {
        // Success
        succceeded++;
      }

      else
      {
        // Failure
        failed++;
      }
    }

    // If all(!) cases failed to upload assume we cannot connect to the server
    if (failed > 0 && succceeded == 0)
    {
      String msg = Ressources.resourceMap.getText("ERR_SERVER_CONNECT_HTTP");
      uploadStatus.add(0, msg);
    }

    return uploadStatus;
  }

  /**
   * Prepare the given case & survey for upload and finally try to do the
   * transfer.
   *
   * @param survey The survey to examine.
   * @param caseNo The case to export.
   * @param lfd Sequence number of the case.
   * @param uploadStatus Reference to a string list for status messages
   * @return True on success
   */
  public final boolean uploadCase(String survey, String caseNo, String lfd,
                                  List<String> uploadStatus)
  {
    boolean success = false;

    // Try to get a packed version of the survey and all related data
    File uploadFile = null;
    List<File> srcFiles = new LinkedList<File>();

    // packFiles also fills srcFiles with the files that went into the archive. They are used below
    // to refresh the caches.
    if ((uploadFile = access.packFiles(survey, lfd, srcFiles)) == null)
    {
      // Invalid data or INTERNAL ERROR
      String errMsg = Ressources.resourceMap.getText("ERR_PACK_CASE");
      uploadStatus.add(String.format("%s [%s-%s]", errMsg, caseNo, lfd));
      return false;
    }

    // Valid file to upload, do upload
    else if (uploadDataFile(survey, caseNo, lfd, uploadFile,
                            access.loadCapiSettings().getUrl()))
    {
      String msg = Ressources.resourceMap.getText("TXT_CASE_UPLOADED");
      uploadStatus.add(String.format("%s [%s-%s]", msg, caseNo, lfd));

      // Finish
      success = true;

      // Register this upload
      access.removeUpload(new UploadEntry(survey, lfd));

      // Set the mixed mode of the case
      access.setMixedMode(survey, caseNo, MIXEDMODE.CAWI);

      // Update the file cache, log files are handled separately
      for (File file : srcFiles)
      {
        String parentName = file.getParentFile().getName();

        // Files in a folder named "log" go to the log cache. All others are rewritten as data
        // files.
        if (parentName.equals("log"))
        {
          access.updateLogFileCache(survey, lfd, file.getName());
        }

        else
        {
          DatafileDescriptor descriptor = new DatafileDescriptor(file);
          access.writeDatafile(survey, lfd, descriptor, true);
        }
      }
    }

    // Upload failed
    else
    {
      // Failed. Maybe we cannot connect?
      String errMsg = Ressources.resourceMap.getText("ERR_UPLOAD_CASE");
      uploadStatus.add(String.format("%s [%s-%s]", errMsg, caseNo, lfd));
    }

    // Ensure the intermediate is delete here as well
    uploadFile.delete();

    return success;
  }

  /**
   * Fetch list of cases, which can be uploaded.
   * @param survey The survey to check
   * @return List of cases, may be empty
   */
  private List<DataIdentifier> getUploadableCases(String survey)
  {
    List<DataIdentifier> result = new LinkedList<DataIdentifier>();

    // See, which cases are pending for upload
    List<UploadEntry> pending = access.listUploads(survey);

    // Skips listing the survey's cases when nothing is pending.
    if (pending.isEmpty())
    {
      // Nothing pending
      return result;
    }

    // Check all cases
    for (DataIdentifier ident : access.listIdentifiers(survey))
    {
      // Matched against an UploadEntry built the same way as the one removed after a successful
      // upload.
      if (pending.contains(new UploadEntry(survey, ident.lfd)))
      {
        // Candidate for upload ...
        result.add(ident);
      }
    }

    return result;
  }

  /**
   * Retrieves the survey from the data server. Unpack it, update the case
   * states and clean up the temp directory.
   *
   * @param serverUrl URL to the server
   * @param company User specified company for accessing server
   * @param name User specified name for accessing server
   * @param password User specified password for accessing server
   * @param apiKey API access key
   * @param survey The name of the QUABEDEX survey.
   * @param interviewer The current interviewer
   * @return True if survey has been successfully fetched.
   */
  private boolean downloadAndApplySurvey(final String serverUrl,
                                         final String company,
                                         final String name,
                                         final String password,
                                         final String apiKey,
                                         final String survey,
                                         final String interviewer)
  {
    // Validate parameters
    if (DataUtils.isAnyEmpty(serverUrl, survey))
    {
      return false;
    }

    // Parameters OK?
    if (!DataUtils.isAnyEmpty(company, name, password) ||
        !DataUtils.isAnyEmpty(apiKey))
    {
      String targetPath = null;
      boolean result = true;
      String tmpDir = server.getDataRoot();

      // Setup variables
      File surveyFile = access.getLocalFile(survey + ".zip");

      try
      {
        // Spawn the request
        targetPath = surveyFile.getAbsolutePath();

        // Use apiKey if set
        ZipDownloadRequest request;

        // When both are present, the API key takes precedence over the credentials.
        if (!DataUtils.isAnyEmpty(apiKey))
        {
          request = new ZipDownloadRequest(serverUrl, apiKey, survey, targetPath);
        }

        else
        {
          request = new ZipDownloadRequest(serverUrl, company, name, password,
                                           survey, targetPath);
        }

        request.setInterviewer(interviewer);
        request.sendRequest(server.getProxy());

        // Fetch survey IDs from downloaded archive
        List<String> filenames = extractSurveyIds(targetPath);

        // Create temporary overrides directories for fetched surveys
        for (String currentID: filenames)
        {
          // The millisecond timestamp in the folder name keeps repeated downloads of the same ID
          // from sharing an override folder.
          File overrideDir = RessourceAccessImpl.joinPath(new String[] {
                                    tmpDir,
                                    survey,
                                    "cawi_overrides",
                                    "download_"
                                    + currentID + "_" + new Date().getTime() });

          access.addOverrideDir(survey, currentID, overrideDir);
        }

        // Extraction dir
        File tempDir = new File(tmpDir);

        // Extract downloaded zip file
        result &= unzipFile(targetPath, tempDir.getAbsolutePath(), null);

        // Fetch media files
        File mediaDir = new File(tempDir.getAbsolutePath() + "/media/" + survey);

        if (mediaDir.exists())
        {
          File mediaTargetDir = new File(access.getDisplayName(survey));

          if (mediaTargetDir.exists())
          {
            // The old media folder is removed first, so files dropped on the server do not linger
            // locally.
            FileUtils.deleteFolder(mediaTargetDir);
          }

          FileUtils.copyFolder(mediaDir, mediaTargetDir, new LineBuffer());

          // Delete media copy from temp dir
          mediaDir = new File(tempDir.getAbsolutePath() + "/media");
          FileUtils.deleteFolder(mediaDir);
        }

        // Continue to (re)load cases
        updateCaseStates(survey);
      }

      catch (FileNotFoundException fe)
      {
        result = false;
      }

      catch (IOException e)
      {
        result = false;
      }

      // Cleanup
      if (surveyFile.exists())
      {
        surveyFile.delete();
      }

      return result;
    }

    // No password/API key
    return false;
  }

  /**
   * Find available surveys by parsing a zip file.
   * @param filename Name of the zip file
   * @return list of survey IDs. May be empty but not `null`.
   */
  private static List<String> extractSurveyIds(String filename)
  {
    // Init result
    List<String> result = new LinkedList<String>();

    // Get list of files in downloaded zip
    List<String> filenames = listZipEntries(filename);

    for (String currentFile: filenames)
    {
      if (DataUtils.isAnyEmpty(currentFile))
      {
        // Ignore
        continue;
      }

      else if (!currentFile.endsWith(".dat"))
      {
        // Ignore
        continue;
      }

      // Only entries exactly one folder deep
      if (DataUtils.countSlashes(currentFile, '/') == 1)
      {
        // Decompose into parts
        String entryId;

        try
        {
          // "surveyA/a#b#c#d.dat" splits into "surveyA" and "a#b#c#d.dat". The second part splits
          // on '#' into four pieces, and the third, "c", is the ID.
          String[] surveyParts = currentFile.split("/");
          entryId = surveyParts[1];

          if (entryId == null || entryId.length() == 0)
          {
            entryId = null;
          }

          else
          {
            surveyParts = entryId.split("#");
            // With fewer than four '#'-pieces, entryId stays null and null is still added below.
            if (surveyParts.length < 4)
            {
              // Not enough name parts
              entryId = null;
            }

            else
            {
              entryId = surveyParts[2];
            }
          }

          // Add to result set
          result.add(entryId);
        }

        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }

    return result;
  }

  /**
   * Updates the states of all cases of the survey.
   *
   * @param survey The survey ID.
   */
  private void updateCaseStates(String survey)
  {
    RessourceAccess raccess = server.getAccessForSurvey(survey);

    // Registry of the active interviews
    InterviewRegistry registry = server.getInterviewRegistry();

    /**
     * Get list of all identifiers.
     */
    LinkedList<DataIdentifier> caseNumbers = raccess.listIdentifiers(survey);

    /**
     * Walk through the list of cases and set their states.
     */
    IDSTATE state;

    for (DataIdentifier ident : caseNumbers)
    {
      // Precedence: a running interview marks the case active even if it is cancelled, and
      // cancelled overrides finished.
      state = IDSTATE.finished;

      if (ident.isBrkDat)
      {
        state = IDSTATE.cancelled;
      }

      // Cases with a running interview are active
      if (registry.findInterview(survey, ident.lfd, null) != null)
      {
        state = IDSTATE.active;
      }

      raccess.setIdState(survey, ident.respid, state);
    }
  }

  /**
   * If successful the line buffer contains different survey names.
   *
   * @param request Survey request
   * @param proxy Proxy to use, may be `null`
   * @return Line buffer holding the result strings or null on error.
   */
  private static LineBuffer requestSurveyList(ClientRequest request,
                                              Proxy proxy)
  {
    // Try to connect to server
    boolean success;

    try
    {
      success = request.sendRequest(proxy);
    }

    catch (IOException e)
    {
      // Failed to contact server
      return null;
    }

    // Server returned some error
    if (!success)
    {
      return null;
    }

    // Extract survey names
    LineBuffer lb = request.getResult();

    // An empty buffer rather than null, so callers can tell "no surveys" apart from a failed
    // request.
    if (lb != null)
    {
      // Return the resulting list buffer
      return lb;
    }

    else
    {
      return new LineBuffer();
    }
  }

  /**
   * Get the current version of a survey from an update server.
   *
   * @param request Server request
   * @param proxy Proxy to use, may be `null`
   * @return Version or -1 on off-line
   */
  private static Long fetchSurveyVersion(SurveyVersionRequest request,
                                         Proxy proxy)
  {
    // Try to connect
    try
    {
      // The success flag is ignored. An answer without a version yields null, while an I/O failure
      // yields -1.
      request.sendRequest(proxy);
    }

    catch (IOException e)
    {
      // Failed to contact the server
      return Long.valueOf(-1);
    }

    // Fetch version
    Long version = request.getVersion();
    return version;
  }

  /**
   * Start the upload of the given file to the data server.
   *
   * @param survey Survey to upload.
   * @param caseNo Case the file belongs to
   * @param lfd The number of the session/case.
   * @param srcFile File to transmit to the server.
   * @param url URL of the server to contact
   * @return Calling upload services success flag
   */
  private boolean uploadDataFile(String survey, String caseNo,
                                 String lfd, File srcFile, String url)
  {
    // Check parameters
    if ((srcFile == null) || !srcFile.exists())
    {
      return false;
    }

    // Spawn request
    FileUploadRequest request;

    try
    {
      final String user = "not_used";
      final String company = user;
      final String password = user;
      final File dummy = srcFile;

      request = new FileUploadRequest(FileTransferType.CAPI_DATAFILE, url,
                                      company, user, password, survey,
                                      dummy);

      // Add additional parameters
      request.setSequenceNumber(lfd);
      request.setRespondentId(caseNo);

      return request.sendRequest(server.getProxy());
    }

    catch (Exception e)
    {
      e.printStackTrace();
    }

    return false;
  }

  /**
   * Look for the name of the first folder in the zip-file other than the
   * media folder. This folder contains the new survey.
   *
   * @param zipfile The zip-file.
   * @return The name of the survey in the zip-file.
   */
  public static String getZipSurveyName(File zipfile)
  {
    try
    {
      final ZipFile zip = new ZipFile(zipfile);
      final Enumeration<? extends ZipEntry> entries = zip.entries();
      String entry = "";
      int slash = 0;
      String retval = null;

      while (entries.hasMoreElements())
      {
        entry = entries.nextElement().getName();

        // "> 0" keeps a name without a slash, or one starting with a slash, whole. Otherwise only
        // the top folder is kept.
        if ((slash = entry.indexOf("/")) > 0)
        {
          entry = entry.substring(0, slash);
        }

        // The first non-"media" top-level name in archive order wins. Returns null for an archive
        // holding only media, an empty archive, or a read error.
        if (!entry.equalsIgnoreCase("media"))
        {
          retval = entry;
          break;
        }
      }

      zip.close();

      return retval;
    }

    catch (final IOException houston)
    {
      // We had a problem ...
    }

    return null;
  }

  /**
   * <p>
   * Unzips a file from the file path given into a destination directory
   * given by <code>target</code>.
   * </p>
   *
   * @param filename The file to be unzipped.
   * @param target The destination of the unzipped file.
   * @param progress Progress indicator, may be `null`
   * @return true if the file was successfully unzipped, false otherwise
   */
  public static boolean unzipFile(final String filename,
                                  final String target,
                                  Progress progress)
  {
    boolean result = true;

    // Prepare directory
    final File destinationDir = new File(target);

    if (!destinationDir.exists())
    {
      destinationDir.mkdirs();
    }

    try
    {
      /**
       * Open the zip file.
       */
      final ZipFile zip = new ZipFile(filename);
      final Enumeration<? extends ZipEntry> entries = zip.entries();
      // Copies the enumeration into a list because the entries are walked twice, once to sum sizes
      // and once to extract.
      final List<? extends ZipEntry> entryList = Collections.list(entries);
      long extracted = 0;
      long totalSize = 0;

      // Pre-count
      if (progress != null)
      {
        // Sizes are summed only when progress is reported. Otherwise totalSize stays 0 and is
        // never used as a divisor.
        for (ZipEntry entry: entryList)
        {
          totalSize += entry.getSize();
        }
      }

      // Extract zip payload
      for (ZipEntry zipentry: entryList)
      {
        // The running total is passed in so that each entry's progress continues from the bytes
        // already written by earlier entries instead of restarting at zero.
        extracted += extractZipEntry(zip, zipentry, target, progress,
                                     extracted, totalSize);
      }

      /**
       * Release resources.
       */
      zip.close();
    }

    catch (final IOException ioerror)
    {
      ioerror.printStackTrace();
      result = false;
    }

    // All done
    return result;
  }

  /**
   * Return list of contained zip entries.
   * @param filename Name of the zip file
   * @return List of entries (names as strings) in the zip file. Directory
   *  entries are included using slashes to separate path components.
   */
  private static List<String> listZipEntries(final String filename)
  {
    // Init result
    List<String> result = new LinkedList<String>();

    // Process zip file
    try
    {
      // Open zip for reading
      final ZipFile zip = new ZipFile(filename);

      // Fetch entry list
      final Enumeration<? extends ZipEntry> entries = zip.entries();
      final List<? extends ZipEntry> entryList = Collections.list(entries);

      // Collect entries ...
      for (ZipEntry zipentry: entryList)
      {
        result.add(zipentry.getName());
      }

      // Release resources
      zip.close();
    }

    catch (final IOException ioerror)
    {
      ioerror.printStackTrace();
    }

    // Return result
    return result;
  }

  /**
   * Extract the given entry from a zip archive.
   *
   * @param zip Zip file to extract
   * @param zipEntry Entry to process
   * @param target Directory to copy to
   * @param progress Progress indicator, may be `null`
   * @param done Total number of bytes extracted so far
   * @param totalSize Total size of the zip file to process
   * @return Number of bytes written to the file system
   * @throws IOException On read/write errors
   */
  private static long extractZipEntry(ZipFile zip, ZipEntry zipEntry,
                                      String target, Progress progress,
                                      long done, long totalSize)
    throws IOException
  {
    // Init copy-loop
    int n;
    long extracted = 0;
    final byte[] buf = new byte[65535];
    InputStream in = null;
    OutputStream out = null;

    // Create entry descriptor
    final File ze = new File(target, zipEntry.getName());
    final String basePath = new File(target).getCanonicalPath();
    final String entryPath = ze.getCanonicalPath();

    // Canonical paths resolve ".." and symbolic links, so an entry such as "../x" cannot land
    // outside the target. The separator is appended so that a sibling such as "/data/tmp2" does
    // not pass the prefix test for a base of "/data/tmp". An entry that resolves to the target
    // itself is accepted.
    if (!entryPath.equals(basePath)
        && !entryPath.startsWith(basePath + File.separator))
    {
      throw new IOException("Invalid zip entry: " + zipEntry.getName());
    }

    if (zipEntry.isDirectory())
    {
      // Entry is a directory, create it first
      ze.mkdirs();
    }

    else
    {
      // Create parent directories
      (new File(ze.getParent())).mkdirs();

      try
      {
        /**
         * Open both streams, input and output.
         */
        in = zip.getInputStream(zipEntry);
        out = new FileOutputStream(ze);

        /**
         * Now copy the entry in blocks of 'buf.length' bytes.
         */
        while ((n = in.read(buf)) != -1)
        {
          // Count bytes read for progress reporting
          extracted = extracted + n;

          out.write(buf, 0, n);

          // Report progress
          if (progress != null)
          {
            // Total progress in bytes. Approximation.
            final long done2 = done + extracted;

            // Percentage with rounding
            double fraction = ((done2 * 100.0) / totalSize);
            // Rounds half up: 150 of 400 bytes gives 37.5, reported as 38. The total comes from
            // the entries' declared sizes. An entry of unknown size adds -1 to it, so the
            // percentage is only an approximation.
            int percent = (int)(fraction + 0.5);

            // Update progress indicator
            progress.setPercent(Integer.valueOf(percent));
          }
        }
      }

      finally
      {
        out.close();
        in.close();
      }
    }

    // Byte count of this entry's data. A directory entry yields 0.
    return extracted;
  }

  /**
   * <p>
   * Makes sure if the server to be contacted is up and running.
   * </p>
   *
   * @param serverURL The URL of the server with admin to be checked.
   * @param proxy Optional proxy to use
   * @return true if the server is up and running and false otherwise
   */
  private static boolean isServerReachable(final String serverURL,
                                           Proxy proxy)
  {
    try
    {
      URL realServerURL;
      HttpURLConnection connection;

      // Parse URL
      realServerURL = new URL(serverURL);

      // Try to open
      if (proxy != null)
      {
        connection = (HttpURLConnection)realServerURL.openConnection(proxy);
      }
      else
      {
        connection = (HttpURLConnection)realServerURL.openConnection();
      }

      // Only the connect phase is limited, to 5000 ms. getContent forces a real request, and any
      // exception, including an HTTP error status, counts as unreachable.
      connection.setConnectTimeout(5000);
      connection.setUseCaches(false);
      connection.getContent();
    }

    catch (Exception ioe)
    {
      ioe.printStackTrace();
      return false;
    }

    return true; // the server is really available
  }

  /**
   * Write the list of case contents into a CSV or HTML file. The columns
   * are the found variable names in alphabetical order, should no value
   * have been found for a certain column the resulting cell will be empty.
   *
   * @param resultPath The destination path of the converted file.
   * @param resultList The list of case contents to store in the file.
   * @param column_sep The column separator string.
   * @param encoding The file encoding select by the user
   * @param result_type The media conversion type
   * @param ssc the script objects to use for question description lookup
   * @throws IOException On I/O errors
   */
  private static void writeConvertedCases(File resultPath,
                                          LinkedList<CaseContent> resultList,
                                          String column_sep,
                                          String encoding,
                                          RESULT_TYPE result_type,
                                          SurveyScriptCompiler ssc)
    throws IOException
  {
    // Sort the list of variable names
    LinkedList<String> headerList = new LinkedList<String>();

    // Establish all valid variable names from existing entries
    for (CaseContent cc: resultList)
    {
      for (String varname: cc.keySet())
      {
        if (!headerList.contains(varname))
        {
          headerList.add(varname);
        }
      }
    }

    // Variables are sorted alphabetically
    Collections.sort(headerList);

    // Write sorted results into the output file
    String row = "";
    OutputStreamWriter out;

    // false truncates an existing result file instead of appending to it.
    out = new OutputStreamWriter(new FileOutputStream(resultPath, false), encoding);

    // Only the exact string "UTF-8" gets a byte order mark. Other spellings of the same charset
    // get none.
    if (encoding.equals("UTF-8"))
    {
      // put unicode BOM, some applications like Excel respect this and
      // will read the file correctly as UTF-8 text
      out.write('\uFEFF');
    }

    if (result_type == RESULT_TYPE.HTML)
    {
      // Write HTML headers
      out.write("<html>\n");
      out.write("  <head>\n");
      out.write("    <style type='text/css'>\n");
      out.write("      th{ font-weight:bold; }\n");
      out.write("      .coding{ background-color:#eeeeee; }\n");
      out.write("      .qtext{ font-style:italic; color:grey; }\n");
      out.write("    </style>\n");
      out.write("  </head>\n");
      out.write("  <body>\n");
      out.write("    <table>\n");
    }

    // Write header line
    if (result_type == RESULT_TYPE.HTML)
    {
      out.write("      <tr>");
      out.write("        <th>casenumber</th>");
    }

    else
    {
      row = "casenumber" + column_sep;
      out.write(row);
    }

    // Write variable names into the header line
    for (String varname: headerList)
    {
      if (result_type == RESULT_TYPE.HTML)
      {
        row = "        <th>" + varname + "</th>";
        // Every variable takes two columns, its value and a ".CODE" column. Data rows leave the
        // code column empty, and the question-text row spans or pads both columns to keep
        // alignment.
        row += "<th class='coding'>" + varname + ".CODE</th>";
      }

      else
      {
        row = varname + column_sep;
        out.write(row);
        row = varname + ".CODE" + column_sep;
      }

      out.write(row);
    }

    if (result_type == RESULT_TYPE.HTML)
    {
      out.write("      </tr>\n");
    }

    else
    {
      // End header line
      row = "\n";
      out.write(row);
    }

    // Write line with question texts and notes
    if (result_type == RESULT_TYPE.HTML)
    {
      out.write("      <tr>");
      out.write("        <th></th>");
    }

    else
    {
      row = column_sep;
      out.write(row);
    }

    // Write question texts into the second line
    for (String varname: headerList)
    {
      AbstractQuestion qobj;

      int dotpos = varname.indexOf(".");

      if (dotpos > -1)
      {
        // Only the part before the first dot names the question, so "q5.2" looks up "q5".
        varname = varname.split("\\.")[0];
      }

      qobj = ssc.getQuestion(varname);
      String content = "";

      if (qobj != null)
      {
        if (qobj.getPrimaryDisplay() != null)
        {
          content = AesDecryptAction.stripHtml(qobj.getPrimaryDisplay().toString()).trim();
        }

        if (qobj.getSecondaryDisplay() != null)
        {
          content += " " + AesDecryptAction.stripHtml(qobj.getSecondaryDisplay().toString()).trim();
        }

        // Replace forbidden characters
        content = content.replaceAll("\n", " ");
        content = content.replaceAll("\r", " ");
        content = content.trim();
      }

      if (result_type == RESULT_TYPE.HTML)
      {
        row = "        <td class='qtext' colspan='2'>";
        row += content + "</td>";
        out.write(row);
      }

      else
      {
        // Same CSV quoting as for cell values. It applies even to empty content, which is written
        // as "".
        content = "\"" + content.replaceAll("\"", "\"\"") + "\"";
        // Two separators keep the text aligned with the value and ".CODE" columns of the header.
        row = content + column_sep + column_sep;
        out.write(row);
      }
    }

    if (result_type == RESULT_TYPE.HTML)
    {
      out.write("      </tr>\n");
    }

    else
    {
      // End header line
      row = "\n";
      out.write(row);
    }

    // Fill the output file
    for (CaseContent cc: resultList)
    {
      // Write content lines
      if (result_type == RESULT_TYPE.HTML)
      {
        out.write("      <tr>");
        out.write("        <th>" + cc.getCaseNumber() + "</th>");
      }

      else
      {
        row = cc.getCaseNumber() + column_sep;
        out.write(row);
      }

      for (String varname: headerList)
      {
        String var_value = cc.get(varname);

        if (var_value == null)
        {
          var_value = "";
        }

        if (result_type == RESULT_TYPE.HTML)
        {
          row = "        <td>" + var_value + "</td>";
          row += "<td class='coding'></td>";
        }

        else
        {
          row = var_value + column_sep + column_sep;
        }

        out.write(row);
      }

      if (result_type == RESULT_TYPE.HTML)
      {
        out.write("      </tr>\n");
      }

      else
      {
        // End line
        row = "\n";
        out.write(row);
      }
    }

    if (result_type == RESULT_TYPE.HTML)
    {
      // Write HTML footer
      out.write("    </table>\n");
      out.write("  </body>\n");
      out.write("</html>\n");
    }

    // Close output file
    out.close();
  }

  /**
   * Entry point of the media conversion.
   *
   * @param files List of media files
   * @param resultFile File for result
   * @param encoding File encoding to use for output
   * @param result_type Required output type
   * @param ssc The script compiler object to use
   */
  public static void convertCaseFiles(List<File> files,
                                      File resultFile,
                                      String encoding,
                                      RESULT_TYPE result_type,
                                      SurveyScriptCompiler ssc)
  {
    // Column separator
    String column_sep = ";";

    try
    {
      // Load media files into an internal structure
      LinkedList<CaseContent> content_list = new LinkedList<CaseContent>();

      if (files != null)
      {
        // Scan media files
        for (File mf: files)
        {
          // Name is something like caseno-lfd-varname
          String fname = mf.getName();
          // The limit of 3 keeps any further dashes in the variable part. "12-3-q1-a.jpg" splits
          // into "12", "3" and "q1-a.jpg". Names with fewer than two dashes are skipped.
          String[] nparts = fname.split("-", 3);

          if (nparts.length != 3)
          {
            continue;
          }

          // Holds info for which variable the file was uploaded,
          // the casenumber and the link to the file
          CaseContent cc;
          String var_name = nparts[2];

          // Remove file suffix from variable name
          if (var_name.contains("."))
          {
            // Cuts at the first dot, so "q1-a.jpg" becomes "q1-a" and "q1.x.jpg" becomes "q1".
            var_name = var_name.substring(0, var_name.indexOf("."));
          }

          // Another content line for the same case ?
          cc = new CaseContent(nparts[0]);

          if (!content_list.contains(cc))
          {
            // Create new line
            content_list.add(cc);
          }

          // Create a spread sheet compatible link
          StringBuilder hlink = new StringBuilder();

          if (result_type == RESULT_TYPE.HTML)
          {
            hlink.append("<a href=\"");
            hlink.append(fname);
            hlink.append("\">FILE</a>");
          }

          else
          {
            // Spreadsheet formula that links to the file by its bare name, so the link resolves
            // relative to wherever the result file is opened.
            hlink.append("=HYPERLINK(\"");
            hlink.append(fname);
            hlink.append("\")");
          }

          // Store the link under the right name
          content_list.get(content_list.indexOf(cc)).put(var_name, hlink.toString());
        }
      }

      // Write the media names and casenumbers into the result file
      writeConvertedCases(resultFile, content_list, column_sep, encoding, result_type, ssc);
    }

    catch (UnsupportedEncodingException ue)
    {
      System.out.println("MediaConverter Error: Unknown encoding.");
    }

    catch (FileNotFoundException fe)
    {
      System.out.println("MediaConverter Error: File not found.");
    }

    catch (IOException ioe)
    {
      System.out.println("MediaConverter I/O Error.");
    }
  }

  /**
   * Read the free text answers stored within an OPN.txt file.
   *
   * @param sourcePath Source file to convert
   * @return list of available case values
   * @throws IOException On I/O errors
   */
  @SuppressWarnings("resource")
  private static LinkedList<CaseContent> readCaseContents(File sourcePath)
    throws IOException
  {
    // Create output container
    LinkedList<CaseContent> opencode_values = new LinkedList<CaseContent>();

    // Open input file
    FileInputStream fis = new FileInputStream(sourcePath);
    CsvInputFilter filter = new CsvInputFilter(fis);
    InputStreamReader inStream = new InputStreamReader(filter, "UTF-8");
    BufferedReader in = new BufferedReader(inStream);

    // Skip potential UTF-8 Byte Order Mark
    filter.skipBom();

    String strLine = null;

    // Read line-by-line spliting on tabulator chars
    while ((strLine = in.readLine()) != null)
    {
      // "\\t+" treats a run of tabs as one separator. The limit of 4 keeps tabs inside the
      // free-text answer in the last field.
      String[] col_vals = strLine.split("\\t+", 4);

      // Read out information from the opencode file
      String varname = col_vals[0];
      String case_nr = col_vals[1];
      // CSV quoting: inner quotes are doubled, so He said "hi" becomes "He said ""hi""".
      String answer = "\"" + col_vals[3].replaceAll("\"", "\"\"") + "\"";

      // The only relevant fields in this file are:
      // col_vals[ 0 ]: Fieldname
      // col_vals[ 1 ]: Casenumber
      // col_vals[ 3 ]: Freetext answer

      // Add content map
      CaseContent cc = new CaseContent(case_nr);

      if (!opencode_values.contains(cc))
      {
        opencode_values.add(cc);
      }

      // Save the content in the CaseContent object
      opencode_values.get(opencode_values.indexOf(cc)).put(varname, answer);
    }

    // Close file resources
    in.close();

    return opencode_values;
  }

  /**
   * Write the values found in the varname_OPN.txt file to a CSV file
   * so the data is readable as original text.
   *
   * @param resultPath The destination path of the converted file.
   * @param resultList List of free text answers, may be empty
   * @param column_sep The column separator string
   * @param encoding The file encoding select by the user
   * @param ssc the script object with the question text info
   * @throws IOException On I/O errors
   */
  private static void writeOpnCsv(File resultPath,
                                  LinkedList<CaseContent> resultList,
                                  String column_sep,
                                  String encoding,
                                  SurveyScriptCompiler ssc)
    throws IOException
  {
    // Sort the list of variable names
    LinkedList<String> headerList = new LinkedList<String>();

    // Establish all valid variable names from existing entries
    for (CaseContent cc: resultList)
    {
      for (String varname: cc.keySet())
      {
        if (!headerList.contains(varname))
        {
          headerList.add(varname);
        }
      }
    }

    // Variables are sorted alphabetically
    Collections.sort(headerList);

    // Open output file
    OutputStreamWriter out;
    out = new OutputStreamWriter(new FileOutputStream(resultPath, false), encoding);

    if (encoding.equals("UTF-8"))
    {
      // put unicode BOM, some applications like Excel respect this and
      // will read the file correctly as UTF-8 text
      out.write('\uFEFF');
    }

    // Write header line
    String row = "casenumber" + column_sep;
    out.write(row);

    // Write variable names into the header line
    for (String varname: headerList)
    {
      row = varname + column_sep;
      out.write(row);
    }

    // End header line
    row = "\n";
    out.write(row);

    // Write the row with the question texts
    row = column_sep;
    out.write(row);

    // Scan all variable names, load the question object and add the
    // original text the column
    for (String varname: headerList)
    {
      AbstractQuestion qobj;

      int dotpos = varname.indexOf(".");

      if (dotpos > -1)
      {
        varname = varname.split("\\.")[0];
      }

      qobj = ssc.getQuestion(varname);
      String content = "";

      if (qobj != null)
      {
        if (qobj.getPrimaryDisplay() != null)
        {
          content = AesDecryptAction.stripHtml(qobj.getPrimaryDisplay().toString()).trim();
        }

        if (qobj.getSecondaryDisplay() != null)
        {
          content += " " + AesDecryptAction.stripHtml(qobj.getSecondaryDisplay().toString()).trim();
        }

        // Quote content
        content = "\"" + content.replaceAll("\"", "\"\"") + "\"";

        // Replace newline characters so the content fits
        // into the designated line (row)
        content = content.replaceAll("\n", " ");
        content = content.replaceAll("\r", " ");
        content = content.trim();
      }

      row = content + column_sep;
      out.write(row);
    }

    // End header line
    row = "\n";
    out.write(row);

    // Write content lines
    for (CaseContent cc: resultList)
    {
      row = cc.getCaseNumber() + column_sep;
      out.write(row);

      for (String varname: headerList)
      {
        String var_value = cc.get(varname);

        if (var_value == null)
        {
          var_value = "";
        }

        row = var_value + column_sep;
        out.write(row);
      }

      // End line
      row = "\n";
      out.write(row);
    }

    // Close output file
    out.close();
  }

  /**
   * Entry point of the OPN conversion.
   *
   * @param globalInputFile Source OPN file
   * @param globalOutputFile File for result
   * @param globalEncoding File encoding to use for output
   * @param ssc The script compiler object for question text lookup
   */
  public static void convertOpnFile(File globalInputFile,
                                    File globalOutputFile,
                                    String globalEncoding,
                                    SurveyScriptCompiler ssc)
  {
    // Column separator
    String column_sep = ";";

    // Does the source file exists ?
    if (!globalInputFile.exists())
    {
      // A missing source file only prints a message. No output file is created.
      System.out.println("Can't find source file: " + globalInputFile.getAbsolutePath());
      return;
    }

    try
    {
      // Load the free text answers into an internal structure
      LinkedList<CaseContent> open_feedback = readCaseContents(globalInputFile);

      // Write the values found in the varname_OPN.txt file into
      // CSV format
      writeOpnCsv(globalOutputFile, open_feedback, column_sep, globalEncoding, ssc);
    }

    catch (UnsupportedEncodingException ue)
    {
      System.out.println("OPNConvert Error: Unknown encoding.");
    }

    catch (FileNotFoundException fe)
    {
      System.out.println("OPNConvert Error: File not found.");
    }

    catch (IOException ioe)
    {
      System.out.println("OPNConvert I/O Error.");
    }
  }

  /**
   * Instantiates the named class as a marker object.
   *
   * @param clsident Name of the class to instantiate.
   * @return Instantiated object or null on error.
   */
  public static MarkerType createInstance(String clsident)
  {
    MarkerType obj = null;

    // Create object
    try
    {
      // Returns null unless the class is found, has an accessible no-argument constructor and
      // implements MarkerType.
      Class<?> cls = Class.forName(clsident);
      obj = (MarkerType)cls.newInstance();
    }

    catch (Exception e)
    {
      // ignored
    }

    return obj;
  }

  /**
   * Writes the overview panel for live statistics.
   *
   * @param lb Output buffer
   * @param commands Logged commands to evaluate
   * @param button_name Panel caption.
   */
  public static void writeStatsOverview(LineBuffer lb,
                                        LinkedList<ScriptCommand2> commands,
                                        String button_name)
  {
    // Default chart of 12 steps of 6 hours, covering the last 72 hours.
    writeStatsOverviewSeries(lb, commands, 6, 12, button_name);
  }

  /**
   * Live-generation of an overview chart.
   *
   * @param lb Output buffer
   * @param commands Logged commands to evaluate
   * @param param_module Hours per step
   * @param num_series Number of steps
   * @param button_name Panel caption
   */
  public static void writeStatsOverviewSeries(LineBuffer lb,
                                              LinkedList<ScriptCommand2> commands,
                                              int param_module,
                                              int num_series,
                                              String button_name)
  {
    if ((button_name == null) || (lb == null) || (commands == null))
    {
      return;
    }

    int num_entries = num_series;
    int calc_step = param_module;

    // Ok, prepare the data
    ScriptCommand2 sc;
    DateTime date_start;
    int[] start_cases = new int[ num_entries ];
    int[] complete_cases = new int[ num_entries ];
    int[] cancelled_cases = new int[ num_entries ];
    Map<Integer, int[]> pdata = new HashMap<Integer, int[]>();

    // Count the commands per time step
    for (ScriptCommand2 aCommands : commands)
    {
      sc = aCommands;

      if (sc.isCommented())
      {
        continue;
      }

      date_start = sc.getTime();

      // Skip commands older than the whole time range
      Calendar series = Calendar.getInstance();
      // Commands at or before now minus (step × count) hours fall outside every bucket and are
      // skipped before the per-bucket walk.
      series.add(Calendar.HOUR, -(calc_step * num_entries));

      if (date_start.compareWith(new DateTime(series)) <= 0)
      {
        continue;
      }

      series = Calendar.getInstance();

      // Walks back from now one step at a time. The first boundary the command is newer than picks
      // its bucket: within the last 6 hours gives index 11, the newest. Assigning i = num_entries
      // ends the walk once the command has been counted. Types other than 1, 4 and 2 are never
      // counted.
      for (int i = 0; i < num_entries; i++)
      {
        int cur_entry = (num_entries - i - 1);
        series.add(Calendar.HOUR, -calc_step);

        if (date_start.compareWith(new DateTime(series)) <= 0)
        {
          continue;
        }

        switch (sc.getType())
        {
          // The case started
          case 1:
            start_cases[ cur_entry ]++;
            i = num_entries;
            break;

          // Case was finished successfully
          case 4:
            complete_cases[ cur_entry ]++;
            i = num_entries;
            break;

          // Case was aborted/cancelled
          case 2:
            cancelled_cases[ cur_entry ]++;
            i = num_entries;
            break;

          default:
            break;
        }
      }
    }

    // Initialize the result map
    pdata.put(Integer.valueOf(1), start_cases);
    pdata.put(Integer.valueOf(4), complete_cases);
    pdata.put(Integer.valueOf(2), cancelled_cases);

    // Format the series as JS arrays
    int[] vals_start = pdata.get(1);
    int[] vals_complete = pdata.get(4);
    int[] vals_cancelled = pdata.get(2);

    String flot_series = "[" + formatSeries(vals_start, param_module);
    flot_series += ", " + formatSeries(vals_complete, param_module);
    flot_series += ", " + formatSeries(vals_cancelled, param_module) + "]";

    // The plot data is prepared, next step: Paint the panel
    lb.addLine("<table class=\"" + Ressources.cssClassNames(CSS_CLASS.DEFAULT_TABLE, CSS_CLASS.OVERVIEW_TABLE) + "\">");
    lb.addLine("  <tr>");
    lb.addLine("    <th>" + button_name + "</th>");
    lb.addLine("  </tr>");
    lb.addLine("  <tr>");
    lb.addLine("    <td>");
    lb.addLine("      <div class=\"overviewcharts\" id=\"" + button_name + "_chart\"></div>");
    lb.addLine("    </td>");
    lb.addLine("  </tr>");
    lb.addLine("</table>");
    lb.addLine("<script type=\"text/javascript\">");
    // The caption is used both in the element id and inside the script call, so the chart div and
    // the plot call refer to the same id.
    lb.addLine("  wi_printStatsPlot(\"" + button_name + "_chart\", " + flot_series + ", \""
                + Ressources.resourceMap.getText("TXT_HOURS") + "\", \""
                + Ressources.resourceMap.getText("TXT_NUM_INTERVIEWS") + "\", \""
                + Ressources.resourceMap.getText("OV_STARTED") + "\", \""
                + Ressources.resourceMap.getText("OV_FINISHED") + "\", \""
                + Ressources.resourceMap.getText("OV_CANCELLED") + "\");");
    lb.addLine("</script>");
  }

  /**
   * Turn series samples into a JS array.
   * @param samples Samples to draw
   * @param step Time interval between two samples
   * @return Format series string
   */
  private static String formatSeries(int[] samples, int step)
  {
    // The series ends at time 0 and counts back. With 12 samples and a step of 6 the first point
    // is at -66, giving [[-66,a],[-60,b],...,[0,l]].
    int time = -((samples.length - 1) * step);

    String result = "[";

    for (int value: samples)
    {
      result += "[" + time + "," + value + "],";
      time += step;
    }

    // Drops the trailing comma of the last pair. An empty sample array yields "[]".
    if (result.endsWith(","))
    {
      result = result.substring(0, result.length() - 1);
    }

    result += "]";
    return result;
  }
}
