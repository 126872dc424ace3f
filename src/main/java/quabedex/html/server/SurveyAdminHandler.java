/*
 * Serves the administrative actions of the survey server: each public method reads servlet request
 * parameters or a JSON or multipart body, checks them in a fixed order, and then calls the shared
 * file resource layer, the translation database, the interview registry or the device client.
 * Almost every path ends in one JSON reply built from a page model and sent through writeJson. A
 * few paths instead stream a file attachment or print a server page. Long-running actions register
 * a Progress under the request's uuid, so a client can poll showProgress while the work runs.
 * Translation and reporting actions share private render helpers, so their error and success paths
 * produce the same page shape.
 */
package quabedex.html.server;

import de.jalvivan.capi.CapiRequestHandler;
import de.jalvivan.q.livetabs.LiveTabsRequest;
import de.jalvivan.q.translation.controller.DatabaseAccess;
import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.ORIGIN;
import de.jalvivan.q.translation.model.Project;
import de.jalvivan.q.translation.model.TargetLanguage;
import de.jalvivan.q.translation.model.Text;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.persistence.PersistenceException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import lombok.SneakyThrows;
import quabedex.base.BaseText;
import quabedex.base.BuildConfig;
import quabedex.base.Colmap;
import quabedex.base.DataEntity;
import quabedex.base.DataIdentifier;
import quabedex.base.Dimensions;
import quabedex.base.IDUploadResult;
import quabedex.base.IdChangeSet;
import quabedex.base.InfomailResult;
import quabedex.base.LineBuffer;
import quabedex.base.LoginID;
import quabedex.base.OpenMediaExportTag;
import quabedex.base.QScreen;
import quabedex.base.QuotaEntity;
import quabedex.base.RequestParams;
import quabedex.base.RessourceAccess;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.Ressources;
import quabedex.base.Ressources.DATAFILEFORMAT;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.Ressources.PAGE;
import quabedex.base.Ressources.VARINC_TYPE;
import quabedex.base.SimpleVariable;
import quabedex.base.SurveyInfo;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.TemplateData;
import quabedex.base.TextFormat;
import quabedex.base.AesDecryptAction;
import quabedex.base.VarIncSettings;
import quabedex.base.datatransfer.adb.AdbClient;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.SERVLET_ACTION;
import quabedex.base.enums.SYSVARS;
import quabedex.base.enums.USERRIGHT;
import quabedex.base.enums.USERROLE;
import quabedex.base.exceptions.QException;
import quabedex.base.filter.ExcludedNamesFilter;
import quabedex.base.json.model.ChangeQuotaPage;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.DeleteCasePage;
import quabedex.base.json.model.DeleteCasesPage;
import quabedex.base.json.model.DocPage;
import quabedex.base.json.model.EditCasePage;
import quabedex.base.json.model.EditColmapPage;
import quabedex.base.json.model.EditDataPage;
import quabedex.base.json.model.EditDeletedDataPage;
import quabedex.base.json.model.EditNativeLangPage;
import quabedex.base.json.model.EditSurveyPage;
import quabedex.base.json.model.EditUserPage;
import quabedex.base.json.model.EditVarIncPage;
import quabedex.base.json.model.ErrorPage;
import quabedex.base.json.model.ExportDataPage;
import quabedex.base.json.model.FeedbackPage;
import quabedex.base.json.model.GtcTablesPage;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.IDUpload;
import quabedex.base.json.model.IdsPage;
import quabedex.base.json.model.InfomailPage;
import quabedex.base.json.model.Language;
import quabedex.base.json.model.LicenseResultPage;
import quabedex.base.json.model.NewSurveyPage;
import quabedex.base.json.model.PayloadLogin;
import quabedex.base.json.model.Progress;
import quabedex.base.json.model.RecoverCasePage;
import quabedex.base.json.model.ReportingConfig;
import quabedex.base.json.model.ReportingSetupPage;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.json.model.SaveVariablePage;
import quabedex.base.json.model.ServerInfo;
import quabedex.base.json.model.ServerLogPage;
import quabedex.base.json.model.ServerStatusData;
import quabedex.base.json.model.ServerStatusPage;
import quabedex.base.json.model.StartInterviewPage;
import quabedex.base.json.model.StartLiveTabsPage;
import quabedex.base.json.model.SurveyLogPage;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.json.model.TranslationMainPage;
import quabedex.base.json.model.TranslationPage;
import quabedex.base.json.model.TranslationSaved;
import quabedex.base.json.model.TranslationsSaved;
import quabedex.base.json.model.UserAssignPage;
import quabedex.base.json.model.http.ResponseFrame;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.html.qview.QuestionnaireView;

/**
 * Handle all admin actions.
 */
public final class SurveyAdminHandler
{
   /**
    * Server-wide context supplying every collaborator below, plus temp directories, progress
    * tracking, the interview registry and view creation.
    */
   private SurveyServer serverContext;

   /**
    * File-based resource layer taken from the context once in the constructor and used by most
    * actions for surveys, cases, IDs, quotas, logs and settings.
    */
   private RessourceAccess resourceAccess;

   /**
    * Translation database access, also captured once; its PersistenceException is turned into an
    * ERR_DB_ACCESS message by most translation actions.
    */
   private DatabaseAccess databaseAccess;

   /**
    * Both collaborators are read from the context here, so later calls on this handler keep using
    * the instances that existed at construction time.
    */
   public SurveyAdminHandler(SurveyServer initialContext)
   {
      serverContext = initialContext;

      resourceAccess = serverContext.getFileRessources();
      databaseAccess = serverContext.getDatabaseAccess();
   }

   /**
    * Adds a target language to a survey's translation project and always answers by rendering the
    * translation main page, with the outcome passed as the message and success flag.
    */
   public final void addLanguage(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId, LoginID currentLogin)
   {
      LANGUAGE lang;

      try
      {
         // A missing parameter makes Enum.valueOf throw NullPointerException and an unknown name
         // throws IllegalArgumentException; the broad catch maps both to ERR_UNKNOWN_LANGUAGE.
         String langString = requestData.getParameter("language");
         lang = LANGUAGE.valueOf(langString);
      }
      catch ( Exception err )
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_UNKNOWN_LANGUAGE"), false);
         return;
      }

      Project proj;

      try
      {
         proj = databaseAccess.findProject(surveyId);
      }
      catch (PersistenceException err)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_DB_ACCESS"), false);
         return;
      }

      // A project may be absent (null); in that case only the list of existing target languages is
      // checked. When a project exists, its native language may not also become a target, for
      // example adding DE to a project whose native language is DE is refused.
      if (proj != null && proj.getNativeLanguage() == lang)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_LANG_ASSIGNED"), false);
         return;
      }
      else
      {
         // Rejects duplicates, so a language appears at most once among the survey's target
         // languages.
         if (databaseAccess.findLanguages(surveyId).contains(lang))
         {
            renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_LANG_ASSIGNED"), false);
            return;
         }
      }

      try
      {
         // Saving happens only after both duplicate checks pass. The success message appends the
         // enum name in brackets, for example MSG_LANGUAGE_ADDED followed by " [EN]".
         databaseAccess.saveTargetLanguage(surveyId, lang);
      }
      catch (PersistenceException err)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_DB_ACCESS"), false);
         return;
      }

      renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("MSG_LANGUAGE_ADDED") + " [" + lang.name() + "]", true);
   }

   /**
    * Lombok's SneakyThrows lets checked exceptions from the device client and getWriter leave the
    * method without a throws clause.
    */
   @SneakyThrows
   public final void resetDevice(HttpServletResponse responseData)
   {
      // A fresh device client is built from the license file on every call; no client is kept
      // between requests.
      AdbClient client = AdbClient.create(serverContext.getLicenseFile());
      client.unsetDeviceOwner();

      // Always renders the device page with an empty info text once unsetDeviceOwner has returned.
      String infoStr = "";
      serverContext.writeAndroidDevice(responseData.getWriter(), infoStr);
   }

   /**
    * Asks the device client whether it is device owner. Only when it is not does the device page
    * carry the ERR_DEVICE_OWNER text; otherwise the info text stays empty.
    */
   @SneakyThrows
   public final void checkDeviceOwner(HttpServletResponse responseData)
   {
      String infoStr = "";
      if (!AdbClient.isDeviceOwner(serverContext.getLicenseFile()))
         infoStr = Ressources.resourceMap.getText("ERR_DEVICE_OWNER");

      serverContext.writeAndroidDevice(responseData.getWriter(), infoStr);
   }

   /**
    * Passes isOn straight to setAutostartAppBlock and then redraws the device page with no info
    * text.
    */
   @SneakyThrows
   public final void setDeviceOption(HttpServletResponse responseData, boolean isOn)
   {
      AdbClient client = AdbClient.create(serverContext.getLicenseFile());
      client.setAutostartAppBlock(isOn);

      serverContext.writeAndroidDevice(responseData.getWriter(), "");
   }

   /**
    * Passes isOn straight to setAutostartNetBlock and then redraws the device page with no info
    * text.
    */
   @SneakyThrows
   public final void clearDeviceOption(HttpServletResponse responseData, boolean isOn)
   {
      AdbClient client = AdbClient.create(serverContext.getLicenseFile());
      client.setAutostartNetBlock(isOn);

      serverContext.writeAndroidDevice(responseData.getWriter(), "");
   }

   /**
    * Calls startAppBlock on a new client and redraws the device page.
    */
   @SneakyThrows
   public final void resetDeviceState(HttpServletResponse responseData)
   {
      AdbClient client = AdbClient.create(serverContext.getLicenseFile());
      client.startAppBlock();

      serverContext.writeAndroidDevice(responseData.getWriter(), "");
   }

   /**
    * Calls startNetBlock on a new client and redraws the device page.
    */
   @SneakyThrows
   public final void pauseDevice(HttpServletResponse responseData)
   {
      AdbClient client = AdbClient.create(serverContext.getLicenseFile());
      client.startNetBlock();

      serverContext.writeAndroidDevice(responseData.getWriter(), "");
   }

   /**
    * Calls stopAppBlock on a new client and redraws the device page.
    */
   @SneakyThrows
   public final void startDevice(HttpServletResponse responseData)
   {
      AdbClient client = AdbClient.create(serverContext.getLicenseFile());
      client.stopAppBlock();

      serverContext.writeAndroidDevice(responseData.getWriter(), "");
   }

   /**
    * Calls stopNetBlock on a new client and redraws the device page.
    */
   @SneakyThrows
   public final void stopDevice(HttpServletResponse responseData)
   {
      AdbClient client = AdbClient.create(serverContext.getLicenseFile());
      client.stopNetBlock();

      serverContext.writeAndroidDevice(responseData.getWriter(), "");
   }

   /**
    * Builds a ChangeQuotaPage holding the quotas named by the numbered request parameters
    * var1..varN, chosen only from the quotas listed for the current user.
    */
   public final void changeQuota(HttpServletRequest requestData, HttpServletResponse responseData, LoginID currentUser, String surveyId)
   {
      final ChangeQuotaPage result = new ChangeQuotaPage();
      result.setSurvey(surveyId);

      // Only the exact value "qsum" sets the from-summary flag; any other value or a missing
      // parameter leaves it unset.
      String summaryParam = requestData.getParameter("summary");
      if (summaryParam != null && summaryParam.equals("qsum"))
         result.setFromSummary(true);

      // The count N of numbered quota parameters comes from parseIntOrDefault; with N of zero or
      // less the loop does nothing and the page lists no quotas.
      int numParam = AesDecryptAction.parseIntOrDefault(requestData.getParameter("num"));
      List<QuotaEntity> allQuotas = resourceAccess.listQuotas(surveyId, currentUser.getId());

      // Wraps the user's quotas so they can be looked up by name through get.
      TemplateData templateData = new TemplateData(allQuotas);
      for (int i = 0; i < numParam; i++)
      {
         // Parameters are 1-based: with num=2 the loop reads var1 and var2. A missing varK is
         // skipped, so the quota list can be shorter than num.
         String quotaParam = requestData.getParameter("var" + (i + 1));
         if (quotaParam != null)
         {
            QuotaEntity theQuota = (QuotaEntity) templateData.get(quotaParam);
            result.getQuotas().add(theQuota);
         }
      }

      writeJson(responseData, result);
   }

   /**
    * Handles one case identified by the lfd parameter. With a reset parameter present the result
    * comes from isValidLogin, otherwise from hasSurveyFile; every exit writes a DeleteCasePage.
    */
   public final void deleteCase(HttpServletRequest requestData, HttpServletResponse responseData, LoginID loginId, String surveyId)
   {
      DeleteCasePage result = new DeleteCasePage();
      result.setSuccess(false);

      String lfdStr = requestData.getParameter("lfd");

      // Checks run in this order: case number, survey id, running interview, case data. The first
      // failure ends the request with its own message.
      if (DataUtils.isAnyEmpty(lfdStr))
      {
         result.setMsg(Ressources.resourceMap.getText("MSG_INVALID_CASE"));
         writeJson(responseData, result);
         return;
      }

      if (DataUtils.isAnyEmpty(surveyId))
      {
         result.setMsg(Ressources.resourceMap.getText("ERR_SURVEY_UNKNOWN"));
         writeJson(responseData, result);
         return;
      }

      // A case with a running interview in the registry is refused, so the stored data of an open
      // interview is never touched here.
      if (serverContext.getInterviewRegistry().findInterview(surveyId, lfdStr, null) != null)
      {
         result.setMsg(Ressources.resourceMap.getText("ERR_DELETE_ACTIVE_CASE"));
         writeJson(responseData, result);
         return;
      }

      SurveyInfo survey = resourceAccess.getDataFile(surveyId, lfdStr);
      // Only the presence of reset counts, not its value, so reset=0 still selects the reset
      // branch.
      boolean reset = requestData.getParameter("reset") != null;

      if (survey == null)
      {
         result.setMsg(Ressources.resourceMap.getText("MSG_INVALID_CASE"));
         writeJson(responseData, result);
         return;
      }

      // The success flag is the boolean returned by the resource layer for this case and its
      // respondent id, taken from the loaded data file.
      if (reset)
         result.setSuccess(resourceAccess.isValidLogin(surveyId, lfdStr, survey.getRespId()));
      else
         result.setSuccess(resourceAccess.hasSurveyFile(surveyId, lfdStr, survey.getRespId()));

      result.setLfd(lfdStr);

      // A failure gets the generic ERR_UNKNOWN text. Only a success writes a survey log line
      // naming the case and the acting login.
      if (!result.getSuccess())
      {
         result.setMsg(Ressources.resourceMap.getText("ERR_UNKNOWN"));
      }
      else
      {
         if (reset)
            resourceAccess.logDetail(LOGLEVEL.INFO, surveyId, String.format("Case %s reset by %s", lfdStr, loginId.getId()));
         else
            resourceAccess.logDetail(LOGLEVEL.INFO, surveyId, String.format("Case %s deleted by %s", lfdStr, loginId.getId()));
      }

      writeJson(responseData, result);
   }

   /**
    * Handles a whitespace-separated list of case numbers from the cases parameter, filling the
    * deleted, failed and unknown lists of a DeleteCasesPage.
    */
   public final void deleteCases(HttpServletRequest requestData, HttpServletResponse responseData, LoginID loginId, String surveyId)
   {
      DeleteCasesPage result = new DeleteCasesPage();
      result.setSuccess(false);

      String lfdStr = requestData.getParameter("cases");
      if (DataUtils.isAnyEmpty(lfdStr, surveyId))
      {
         result.setMsg(Ressources.resourceMap.getText("ERR_BAD_REQUEST"));
         writeJson(responseData, result);
         return;
      }

      // Splitting on runs of whitespace lets "12  15\n20" yield 12, 15 and 20.
      String[] cases = lfdStr.split("\\s+");
      for (int i = 0; i < cases.length; i++)
      {
         String lfdInput = cases[i];
         // Each token must be all digits. For "12 x7 15" the token x7 is recorded as unknown, and
         // because of the next check nothing at all is processed.
         if (!lfdInput.matches("\\d+"))
         {
            result.addUnknown(lfdInput);
         }
      }

      // Format errors are checked before any case is touched, so a bad token rejects the whole
      // batch.
      if (!result.getUnknown().isEmpty())
      {
         result.setMsg(Ressources.resourceMap.getText("ERR_CASE_NOT_FOUND"));
         writeJson(responseData, result);
         return;
      }

      // From here on success stays true even when single cases fail; the failed and unknown lists
      // carry the details.
      result.setSuccess(true);

      // Progress is only polled by a client when the request has a uuid; startProgress registers
      // it only in that case.
      Progress prog = startProgress(requestData, "Deleting cases...");
      for (int i = 0; i < cases.length; i++)
      {
         String lfd = cases[i];
         // Percent is reported before the case is processed, so it goes 0, 25, 50, 75 for four
         // cases and never reaches 100 inside the loop.
         prog.setPercent((int) ((double) i / (double) cases.length * 100d));

         // A case with a running interview is marked failed and skipped, like the active-case
         // check in deleteCase.
         if (serverContext.getInterviewRegistry().findInterview(surveyId, lfd, null) != null)
         {
            result.addFailed(lfd);
            continue;
         }

         // Numeric tokens with no stored data file end up in the unknown list; the batch goes on.
         SurveyInfo survey = resourceAccess.getDataFile(surveyId, lfd);
         if (survey == null)
         {
            result.addUnknown(lfd);
            continue;
         }

         // A true result from hasSurveyFile counts as deleted and is logged per case with the
         // acting login; false counts as failed.
         boolean success = resourceAccess.hasSurveyFile(surveyId, lfd, survey.getRespId());
         if (success)
         {
            result.addDeleted(lfd);
            resourceAccess.logDetail(LOGLEVEL.INFO, surveyId, String.format("Case %s deleted by %s", lfd, loginId.getId()));
         }
         else
         {
            result.addFailed(lfd);
         }
      }

      // The message is set only when at least one case failed; unknown cases alone leave the
      // message empty.
      if (!result.getFailed().isEmpty())
         result.setMsg(Ressources.resourceMap.getText("ERR_DELETE_CASE"));

      // The progress entry is removed before the reply is written, so a later showProgress for
      // this uuid reports a finished progress.
      serverContext.removeProgress(prog);
      writeJson(responseData, result);
   }

   /**
    * The result of isAvailable for the survey and case number becomes the success flag of the
    * RecoverCasePage.
    */
   public final void recoverCase(HttpServletRequest requestData, HttpServletResponse responseData, LoginID loginId, String surveyId)
   {
      RecoverCasePage result = new RecoverCasePage();
      result.setSuccess(false);

      String lfdStr = requestData.getParameter("lfd");

      // Both ids must be non-empty before the resource layer is asked.
      if (DataUtils.isAnyEmpty(lfdStr))
      {
         result.setMsg(Ressources.resourceMap.getText("MSG_INVALID_CASE"));
         writeJson(responseData, result);
         return;
      }

      if (DataUtils.isAnyEmpty(surveyId))
      {
         result.setMsg(Ressources.resourceMap.getText("ERR_SURVEY_UNKNOWN"));
         writeJson(responseData, result);
         return;
      }

      result.setSuccess(resourceAccess.isAvailable(surveyId, lfdStr));
      result.setLfd(lfdStr);

      // ERR_UNKNOWN on failure; on success a survey log line names the case and the acting login.
      if (!result.getSuccess())
         result.setMsg(Ressources.resourceMap.getText("ERR_UNKNOWN"));
      else
         resourceAccess.logDetail(LOGLEVEL.INFO, surveyId, String.format("Case %s recovered by %s", lfdStr, loginId.getId()));

      writeJson(responseData, result);
   }

   /**
    * Replies with a DocPage built by scanning the survey directory, taken from the server context,
    * as a File.
    */
   public final void restartDevice(HttpServletResponse responseData)
   {
      DocPage result = new DocPage();
      result.scanDirectory( new File(serverContext.getSurveyDir()) );
      writeJson(responseData, result);
   }

   /**
    * Handles license registration. It replies with a LicenseResultPage, whose message reports
    * whether licensing is unavailable, a key is missing, or registration failed or succeeded.
    */
   public final void checkLicense(HttpServletRequest requestData, HttpServletResponse responseData)
   {
      String key = requestData.getParameter("key");
      LicenseResultPage result = new LicenseResultPage();

      // In a build without license mode nothing is registered, whatever key was sent.
      if (!BuildConfig.isLicenseMode())
      {
         result.setMsg(Ressources.resourceMap.getText("TXT_LICENSING_NOT_ALLOWED"));
         writeJson(responseData, result);
         return;
      }

      // Without a key the reply only carries the general licensing text, so the page can ask for
      // one.
      if (key == null)
      {
         result.setMsg(Ressources.resourceMap.getText("TXT_LICENSING"));
         writeJson(responseData, result);
         return;
      }

      // The failure text is preset and replaced only when registerLicense accepts the key.
      result.setMsg(Ressources.resourceMap.getText("TXT_LICENSING_FAILED"));
      if (serverContext.registerLicense(key))
      {
         // After a successful registration usage tracking starts and the server is marked licensed
         // before licensee and remaining time are read for the reply.
         serverContext.startUsageTracking();
         serverContext.setLicensed(true);
         result.markSuccess(true);
         result.setLicensee(serverContext.getLicensee());

         // In client builds the id is the integer quotient of the server lfd and one million, for
         // example 42001234 gives 42.
         if (BuildConfig.isClientBuild())
            result.setId(serverContext.getLfd() / 1000000L);

         result.setEnddate(SurveyServer.formatTimeRemaining(serverContext.getTimeRemaining()));

         result.setMsg(Ressources.resourceMap.getText("TXT_LICENSING_SUCCESS"));
         result.markRightToLicense(true);
      }

      writeJson(responseData, result);
   }

   /**
    * Returns the translatable native texts of a survey's project for one target language, each
    * stripped of its project link and translation list.
    */
   public final void showTranslation(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId)
   {
      LANGUAGE language;

      try
      {
         String langString = requestData.getParameter("language");
         language = LANGUAGE.valueOf(langString);
      }
      catch ( Exception err )
      {
         // An unknown language still yields a TranslationPage, built with a null language and the
         // ERR_UNKNOWN_LANGUAGE message.
         TranslationPage result = new TranslationPage(surveyId, null);
         result.setMsg(Ressources.resourceMap.getText("ERR_UNKNOWN_LANGUAGE"));
         result.markFailed(false);

         writeJson(responseData, result);
         return;
      }

      final TranslationPage result = new TranslationPage(surveyId, language);

      Project proj = null;
      try
      {
         // A database exception is swallowed here, so it leads to the same no-sources message as a
         // survey with no project.
         proj = databaseAccess.findProject(surveyId);
      }
      catch (PersistenceException err) { /* do nothing */ }
      
      if (proj == null)
      {
    	  result.setMsg(Ressources.resourceMap.getText("ERR_NO_TRANSLATABLE_SOURCES"));
    	  writeJson(responseData, result);
    	  
    	  return;
      }

      List<NativeText> content = proj.getTextlist();
      if (content == null || content.isEmpty())
      {
         result.setMsg(Ressources.resourceMap.getText("ERR_NO_TRANSLATABLE_SOURCES"));
         writeJson(responseData, result);

         return;
      }

      // Only active texts with content are sent; others stay out of the reply entirely.
      for (NativeText nativeText : content)
      {
         if (!nativeText.isActive() || !nativeText.hasContent())
            continue;

         // Project and translations are cleared on each sent text after it is added, so the JSON
         // carries the bare native text without its project or its translation list.
         nativeText.setProject(null);
         result.addNativeText(nativeText);
         nativeText.getText().setTranslations(null);
      }

      writeJson(responseData, result);
   }

   /**
    * Writes every quota of the survey into a temporary quota.txt, sends it as an attachment and
    * deletes it again.
    */
   public final void exportQuota(HttpServletResponse responseData, String surveyId)
   {
      List<QuotaEntity> allQuotas = resourceAccess.listAllQuotas(surveyId);

      LineBuffer lb = new LineBuffer();
      for (QuotaEntity quota : allQuotas)
      {
         // Builds one line per quota: name, target, an optional quoted description and an optional
         // quoted, space-separated user list. For name age, target 50, description young and users
         // a and b the line is: age 50 "young" "a b".
         String desc = "";
         if (!DataUtils.isAnyEmpty(quota.desc))
            desc = " \"" + quota.desc + "\"";

         String logins = "";
         if (quota.users != null && !quota.users.isEmpty())
         {
            String users = "\"";
            for (String user : quota.users)
            {
               users += user + " ";
            }

            // trim removes the trailing blank left by the loop, so the closing quote follows the
            // last user directly.
            logins = " " + users.trim() + "\"";
         }

         lb.addLine(String.format("%s %d%s%s", quota.name, quota.target, desc, logins));
      }

      File tempFile = resourceAccess.getLocalFile("quota.txt");
      try
      {

         // Encoding is fixed to UTF-8 so descriptions and user names keep non-ASCII characters.
         lb.saveFileEncoded( tempFile.getAbsolutePath(), "UTF-8");
         SurveyServer.sendFileAttachment(responseData, tempFile, tempFile.getName());
      }
      catch (IOException err)
      {
         // An IOException only prints a stack trace; no error reply is written in that case.
         err.printStackTrace();
      }
      finally
      {
         // The finally block deletes the temporary file whether or not sending succeeded.
         if (tempFile.exists())
            tempFile.delete();
      }
   }

   /**
    * Reads the upload file name from the content-disposition header of a multipart part. For
    * form-data; name="file"; filename="ids.csv" the third segment gives ids.csv, with the quotes
    * removed. It returns null when no segment starts with filename.
    */
   private static String getUploadFileName(Part part)
   {
      String[] cdHdrLines = part.getHeader("content-disposition").split(";");

      for (String line : cdHdrLines)
      {
         if (line.trim().startsWith("filename"))
         {
            // Everything after the first equals sign is taken, trimmed and stripped of every
            // double quote.
            int equalsPos = line.indexOf('=');
            String name = line.substring(equalsPos + 1).trim().replace("\"", "");
            return name;
         }
      }

      return null;
   }

   /**
    * Returns all variable name and value pairs of one stored case. The editable flag is set from
    * the user's editdatasets right before any check, so it appears on error replies too.
    */
   public final void editCase(HttpServletRequest requestData, HttpServletResponse responseData, LoginID currentUser, String surveyId)
   {
      String lfdStr = requestData.getParameter("lfd");

      EditCasePage result = new EditCasePage(surveyId, lfdStr);
      result.setEditable(currentUser.hasRight(USERRIGHT.editdatasets));

      // An empty case number and a case with no data file both give MSG_INVALID_CASE with the page
      // marked failed.
      if (DataUtils.isAnyEmpty(lfdStr))
      {
         result.setMsg(Ressources.resourceMap.getText("MSG_INVALID_CASE"));
         result.markFailed(false);
         writeJson(responseData, result);
         return;
      }

      SurveyInfo surveyData = resourceAccess.getDataFile(surveyId, lfdStr);
      if (surveyData == null)
      {
         result.setMsg(Ressources.resourceMap.getText("MSG_INVALID_CASE"));
         result.markFailed(false);
         writeJson(responseData, result);
         return;
      }

      // The order of variables in the page follows the order returned by getVariables.
      for (DataEntity var : surveyData.getVariables())
      {
         result.putVariable(var.getName(), var.getValue());
      }

      writeJson(responseData, result);
   }

   /**
    * Lists every dataset identifier that listDataIdentifiers returns for the survey.
    */
   public final void editDeletedData(HttpServletResponse responseData, String surveyId)
   {
      EditDeletedDataPage result = new EditDeletedDataPage(surveyId);

      List<DataIdentifier> allData = resourceAccess.listDataIdentifiers(surveyId);
      for (DataIdentifier id : allData)
      {
         result.addDataset(id);
      }

      writeJson(responseData, result);
   }

   /**
    * Same page shape as editDeletedData, but filled from listUnusedIdentifiers.
    */
   public final void editData(HttpServletResponse responseData, String surveyId)
   {
      EditDataPage result = new EditDataPage(surveyId);

      List<DataIdentifier> allData = resourceAccess.listUnusedIdentifiers(surveyId);
      for (DataIdentifier id : allData)
      {
         result.addDataset(id);
      }

      writeJson(responseData, result);
   }

   /**
    * Dispatches respondent-ID management actions. Most cases fill an IdsPage written at the end,
    * while the download, data-table and remove cases write their own reply and return early.
    */
   @SneakyThrows
   public final void dispatchIdsAction(SERVLET_ACTION action, HttpServletRequest requestData, HttpServletResponse responseData, String surveyId, LoginID loginData)
   {
      IdsPage result = new IdsPage(surveyId);
      String param;

      // Only the presence of multi matters; it is passed on to the upload and remove calls.
      boolean multiFlag = requestData.getParameter("multi") != null;

      // Uses the survey-specific resource access from the context instead of the shared
      // resourceAccess field for ID work.
      RessourceAccess surveyRess = serverContext.getAccessForSurvey(surveyId);
      // An empty string is the first interviewer, ahead of every login holding the interviewer
      // role, so interviewer lists always start with it.
      result.addInterviewer("");

      List<LoginID> logins = surveyRess.listLoginIds(surveyId);
      for (LoginID currentLogin : logins)
      {
         if (currentLogin.isRole(USERROLE.interviewer))
            result.addInterviewer(currentLogin.getId());
      }

      switch ( action )
      {
         // demo survey: clear respid data
         case clearid:
         {
            // The survey is purged only when the JSON login payload matches the current login;
            // otherwise the page reports ERR_LOGIN_INCORRECT.
            PayloadLogin payload = DataUtils.fromJson(requestData.getReader(), PayloadLogin.class);
            if (payload.matches(loginData))
               surveyRess.purgeSurvey(surveyId);
            else
            {
               result.setMsg(Ressources.resourceMap.getText("ERR_LOGIN_INCORRECT"));
               result.markFailed(false);
            }
            break;
         }
         case uploadids:
         {
            // The preload header is set before the upload, so the page shows the header as it was
            // before the import.
            result.setPreloadHeader(surveyRess.listHeaders(surveyId));

            IDUpload idUpload = DataUtils.fromJson(requestData.getReader(), IDUpload.class);

        	 // read the id list from the upload object
            String[] ids = idUpload.getIds();
            List<IDEntry> entries = new LinkedList<IDEntry>();

            // A body without an ids array results in an empty list being passed to uploadIds.
            if (ids != null)
            {
               for (String id : ids)
               {
                  entries.add(new IDEntry(id));
               }
            }

            // The multi flag goes to uploadIds unchanged; the summary from buildUploadSummary
            // becomes the page message.
            IDUploadResult idResult = surveyRess.uploadIds(entries, surveyId, multiFlag);
            result.setMsg( buildUploadSummary(idResult) );

            break;
         }
         case uploadpreloads:
         {
            result.setPreloadHeader(surveyRess.listHeaders(surveyId));

            if (!SurveyServer.isMultipartRequest(requestData))
            {
               result.setMsg(Ressources.resourceMap.getText("ERR_BAD_REQUEST") + " (!multipart)");
               break;
            }

            // Each uploaded part is imported in turn. setUploadResult is called per part, so with
            // several parts the page keeps the result of the last one.
            List<Part> uploads = SurveyServer.getUploadParts(requestData);

            for (Part part : uploads)
            {
               try
               {
                  // Both override switches count by presence only and apply to every part.
                  boolean overridePasswords = requestData.getParameter("overridepasswords") != null;
                  boolean overrideModes = requestData.getParameter("overridemodes") != null;

                  IDUploadResult idResult = surveyRess.importIdStream( part.getInputStream(), surveyId, overridePasswords, overrideModes );
                  result.setUploadResult(idResult);

               }
               catch (IOException err)
               {
                  // An IOException on one part sets ERR_UNKNOWN and the loop goes on with the next
                  // part.
                  result.setMsg(Ressources.resourceMap.getText("ERR_UNKNOWN"));
               }
            }

            // The header is read again after the import, so preload columns added by the upload
            // appear in the reply.
            result.setPreloadHeader(surveyRess.listHeaders(surveyId));
            break;
         }
         case validateids:
         {
            // Compares each stored ID's state with a state derived from live interviews and stored
            // data, and lists every entry where the two differ.
            result.markValidated(true);

            Set<String> interviewIds = serverContext.getInterviewRegistry().getInterviewIds(surveyId);
            Map<String, DataIdentifier> dataIds = surveyRess.mapIdentifiers(surveyId);

            // Only entries whose flag is false are checked.
            List<IDEntry> ids = surveyRess.listIdsByFlag(surveyId, false);
            for (IDEntry entry : ids)
            {
               int hits = 0;

               // Derivation starts at fresh. A running interview gives active; a data file gives
               // finished, or cancelled when its isBrkDat flag is set. Each source adds one hit.
               entry.setStateByData(IDSTATE.fresh);

               if (interviewIds.contains(entry.respid))
               {
                  entry.setStateByData(IDSTATE.active);
                  hits++;
               }

               if (dataIds.containsKey(entry.respid))
               {
                  DataIdentifier did = dataIds.get(entry.respid);

                  entry.setStateByData(IDSTATE.finished);
                  if (did.isBrkDat)
                     entry.setStateByData(IDSTATE.cancelled);

                  hits++;
               }

               // more than one hit -> cant decide what to do  
               if (hits > 1)
                  entry.setStateByData(IDSTATE.undef);

               // An entry is reported when the derived state differs from the stored one. For
               // example, a stored fresh entry with finished data is listed; so is any entry with
               // both a running interview and data, because two hits give undef.
               if (entry.getStateByData() != entry.state)
               {
                  result.addErrEntry(entry);
               }
            }
            break;
         }
         case downloadmultis:
         case downloadsingles:
         {
            // Both download actions share this code and differ only in the multi flag and the file
            // name respm.lst or respo.lst.
            final boolean multi = action == SERVLET_ACTION.downloadmultis;
            final String filename = multi ? "respm.lst" : "respo.lst";

            LineBuffer lb = surveyRess.loadLoginOrDefault(surveyId, multi);

            long timestamp = System.currentTimeMillis();
            // The millisecond timestamp prefix keeps temp file names apart, and the attachment
            // name adds the survey id, for example 1700000000000_demo_respm.lst.
            File temp = new File( serverContext.getTempDir() + "/" + timestamp + "_" + filename);

            try
            {
               lb.saveFileEncoded( temp.getAbsolutePath(), "UTF-8");
               SurveyServer.sendFileAttachment(responseData, temp, timestamp + "_" + surveyId + "_" + filename);
            }
            catch (IOException err)
            {
               err.printStackTrace();
            }
            finally
            {
               // The temp file is removed in finally; the method returns without writing JSON
               // because the attachment is the reply.
               if (temp.exists())
                  temp.delete();

            }
            return;
         }
         case generateids:
         {
            result.setPreloadHeader(surveyRess.listHeaders(surveyId));

            // Any numeric parameter switches to range generation using from and to; without it a
            // plain amount of IDs is generated.
            String numericParam = requestData.getParameter("numeric");
            boolean numeric = numericParam != null;

            String amountParam;
            try
            {
               amountParam = requestData.getParameter("amount");
               // A non-numeric amount, from or to throws NumberFormatException. It is only
               // printed, and the page is written with no summary message.
               int amount = Integer.parseInt(amountParam);

               if (!numeric)
               {
                  IDUploadResult idResult = surveyRess.importIds(surveyId, amount);
                  result.setMsg( buildUploadSummary(idResult) );
               }
               else
               {
                  String startStr = requestData.getParameter("from");
                  String endStr = requestData.getParameter("to");
                  long start = Long.parseLong(startStr);
                  long end = Long.parseLong(endStr);

                  IDUploadResult idResult = surveyRess.importIdRange(surveyId, amount, start, end);
                  result.setMsg( buildUploadSummary(idResult) );
               }
            }
            catch (NumberFormatException err)
            {
               err.printStackTrace();
            }

            break;
         }
         case idspagedatatable:
         {
            // Builds the DataTables reply: the request parameters select the entries, their
            // preload attributes are fetched in one call for all respids, and each entry becomes a
            // row in header order.
            DataTablesRequest dataRequest = new DataTablesRequest(requestData.getParameterMap());
            List<IDEntry> entries = surveyRess.listIdEntries(surveyId, dataRequest);

            // A set gathers the respids, so an id listed twice is requested once.
            Set<String> theIDs = new HashSet<String>();
            for (IDEntry entry : entries)
            {
               theIDs.add(entry.respid);
            }

            Map<String, Map<String, String>> attributeMap = surveyRess.getIdAttributeMap(surveyId, theIDs);

            for (IDEntry entry : entries)
            {
               // Entries without attributes keep their current preloads.
               if (!attributeMap.containsKey(entry.respid))
                  continue;

               Map<String, String> attributes = attributeMap.get(entry.respid);
               entry.setPreloads(attributes);
            }

            String[] headers = surveyRess.listHeaders(surveyId);
            for (IDEntry entry : entries)
            {
               dataRequest.addRow(headers, entry);
            }

            // The DataTablesRequest itself is the JSON reply here, not the IdsPage.
            writeJson(responseData, dataRequest);
            return;
         }
         case changerespid:
         {
            // Changes one respondent id's state, password, mixed mode and interviewer, and logs
            // each change that createIdEntry reports.
            result.setPreloadHeader(surveyRess.listHeaders(surveyId));

            String rid = requestData.getParameter("id");
            String modeParam = requestData.getParameter("mode");
            String interviewerParam = requestData.getParameter("interviewer");

            // A non-empty interviewer must be in the list built above, that is, a login with the
            // interviewer role; an empty one passes.
            if (!DataUtils.isAnyEmpty(interviewerParam) && !result.getInterviewer().contains(interviewerParam))
            {
               result.markFailed(false);
               result.setMsg(Ressources.resourceMap.getText("UNKNOWN_INTERVIEWER"));
               break;
            }

            String passwordParam = requestData.getParameter("password");

            MIXEDMODE mixed = MIXEDMODE.undef;
            try
            {
               // An empty mode means undef; a mode that is not a MIXEDMODE name fails with the
               // TXT_MODE message.
               mixed = DataUtils.isAnyEmpty(modeParam) ? MIXEDMODE.undef : MIXEDMODE.valueOf(modeParam);
            }
            catch (Exception err)
            {
               result.markFailed(false);
               result.setMsg(Ressources.resourceMap.getText("TXT_MODE"));
               break;
            }

            IDSTATE state = IDSTATE.undef;
            try
            {
               // The state parameter is required: missing or unknown values fail with TXT_STATE,
               // since Enum.valueOf throws for both null and unknown names.
               state = IDSTATE.valueOf(requestData.getParameter("state"));
            }
            catch (Exception err)
            {
               result.markFailed(false);
               result.setMsg(Ressources.resourceMap.getText("TXT_STATE"));
               break;
            }

            // Any state other than active stops the respondent's running interviews before the
            // entry is changed.
            if (state != IDSTATE.active)
               serverContext.getInterviewRegistry().stopInterviews(surveyId, rid);

            // A null change set means no message and no logging; the page is still written at the
            // end.
            IdChangeSet messageToSet = surveyRess.createIdEntry(surveyId, rid, state, passwordParam, mixed, interviewerParam);
            if (messageToSet != null)
            {
               result.setMsg(messageToSet.getMessage());

               // A changed mixed mode also stops running interviews, even when the new state is
               // active.
               if (messageToSet.isMixedModeChanged())
                  serverContext.getInterviewRegistry().stopInterviews(surveyId, rid);

               // Only for CAPI, a state other than fresh, and a changed mode or interviewer are
               // removeLoginEntries called with the file names stored for this respid; with no
               // file names nothing is removed.
               if (mixed == MIXEDMODE.CAPI && state != IDSTATE.fresh && (messageToSet.isMixedModeChanged() || messageToSet.isInterviewerChanged()))
               {
                  List<String> filenames = surveyRess.listFileNames(surveyId, rid);
                  if (!filenames.isEmpty())
                     surveyRess.removeLoginEntries(loginData, surveyId, interviewerParam, filenames.toArray(new String[filenames.size()]));
               }

               if (messageToSet != null)
               {
                  // Missing values become empty strings so the log lines never show null.
                  String author = loginData != null ? loginData.getId() : "";
                  String modeStr = mixed != null ? mixed.name() : "";
                  String interviewerStr = interviewerParam != null ? interviewerParam : "";
                  // The password line says cleared when the parameter is empty and changed
                  // otherwise.
                  String passwordStr = DataUtils.isAnyEmpty(passwordParam) ? "cleared" : "changed";
                  String stateStr = state != null ? state.name() : "";

                  if (messageToSet.isMixedModeChanged())
                  {
                     resourceAccess.logDetail(LOGLEVEL.INFO, surveyId, String.format("Respid %s: %s changed mixed mode to %s", rid, author, modeStr));
                  }

                  if (messageToSet.isInterviewerChanged())
                  {
                     resourceAccess.logDetail(LOGLEVEL.INFO, surveyId, String.format("Respid %s: %s changed interviewer to %s", rid, author, interviewerStr));
                  }

                  if (messageToSet.isPasswordChanged())
                  {
                     resourceAccess.logDetail(LOGLEVEL.INFO, surveyId, String.format("Respid %s: %s %s password", rid, author, passwordStr));
                  }

                  if (messageToSet.isStateChanged())
                  {
                     resourceAccess.logDetail(LOGLEVEL.INFO, surveyId, String.format("Respid %s: %s changed state to %s", rid, author, stateStr));
                  }
               }
            }
            break;
         }
         case removerespid:
         {
            // Reads the id, passes it with the multi flag to setFlag and reports the result as
            // removed. Only a true result is logged with the acting login.
            param = requestData.getParameter("id");
            boolean set = surveyRess.setFlag(surveyId, param, multiFlag);
            result.setRemoved(set);
            if (result.getRemoved())
               resourceAccess.logDetail(LOGLEVEL.INFO, surveyId, String.format("Respid %s removed by %s", param, loginData.getId()));

            writeJson(responseData, result);
            return;
         }
         case showid:
         {
            // Only sets the preload header; the shared writeJson at the end sends the page with
            // the interviewer list.
            result.setPreloadHeader(surveyRess.listHeaders(surveyId));
            break;
         }
         default:
            break;
      }

      writeJson(responseData, result);
   }

   /**
    * Formats an IDUploadResult as an HTML fragment built from resource texts. With 3 ids added, 1
    * ignored and 2 preloads added it reads [TXT_IDS] TXT_ADDED: 3. TXT_IGNORED: 1.
    * <br>[TXT_PRELOADS] TXT_ADDED: 2. with each key shown as its resource text.
    */
   private static String buildUploadSummary(IDUploadResult idResult)
   {
      int ignoredValues = idResult.getIdsIgnored().size();
      // The added count is always shown, even when it is zero; the ignored count appears only when
      // it is above zero.
      String output = String.format("[%s] %s: %d. ", Ressources.resourceMap.getText("TXT_IDS"), Ressources.resourceMap.getText("TXT_ADDED"), idResult.getIdsAdded().size());
      if (ignoredValues > 0)
         output += String.format("%s: %d. ", Ressources.resourceMap.getText("TXT_IGNORED"), ignoredValues);

      int prelAdded = idResult.getPreloadsAdded().size();
      int prelIgnored = idResult.getPreloadsIgnored().size();
      int prelMerged = idResult.getPreloadsMerged().size();
      // The preload section appears only when at least one of its three counts is above zero, and
      // each count inside it appears only when non-zero.
      if ((prelAdded + prelIgnored + prelMerged) > 0)
      {
         output += String.format("<br>[%s] ", Ressources.resourceMap.getText("TXT_PRELOADS"));

         if (prelAdded > 0)
            output += String.format("%s: %d. ", Ressources.resourceMap.getText("TXT_ADDED"), prelAdded);

         if (prelIgnored > 0)
            output += String.format("%s: %d. ", Ressources.resourceMap.getText("TXT_IGNORED"), prelIgnored);

         if (prelMerged > 0)
            output += String.format("%s: %d. ", Ressources.resourceMap.getText("TXT_MERGED"), prelMerged);
      }

      // Error log lines follow after a blank HTML line, each ending in a line break.
      if (!idResult.getErrLog().isEmpty())
      {
         output += "<br><br>";
         for (String err : idResult.getErrLog())
         {
            output += err + "<br>";
         }
      }

      return output;
   }

   /**
    * Runs a GTC check for the survey into the login's report file and returns results plus an
    * error list.
    */
   public final void exportGtcTables(HttpServletRequest requestData, HttpServletResponse responseData, LoginID loginData, String surveyId, List<String> tabfiles)
   {
      // The progress is started before the survey id check, so a request with an empty survey id
      // has already registered it when it returns.
      Progress prog = startProgress(requestData, Ressources.resourceMap.getText("TXT_PREPARING_DATA"));
      List<String> errLog = new LinkedList<String>();

      GtcTablesPage results = new GtcTablesPage(surveyId);
      if (DataUtils.isAnyEmpty(surveyId))
      {
         errLog.add(Ressources.resourceMap.getText("ERR_SURVEY_UNKNOWN"));
         results.setErr(errLog);
         writeJson(responseData, results);
         return;
      }

      // The report file is taken per survey and login id, so two users of one survey get separate
      // files.
      File temp = resourceAccess.getReportFile(surveyId, loginData.getId());

      // runGtcCheck fills errLog as a side effect, so setErr is called after it to pick up those
      // entries.
      results.setResults(resourceAccess.runGtcCheck(surveyId, temp, prog, errLog));
      results.setErr(errLog);

      writeJson(responseData, results);
   }

   /**
    * Prepares LiveTabs data. Progress detail is reported first; any error ends the request.
    * Otherwise the data is registered under a new random UUID that the client later sends to
    * downloadLiveTabs.
    */
   public final void startLiveTabs(HttpServletRequest requestData, HttpServletResponse responseData, LoginID loginData, String surveyId)
   {
      StartLiveTabsPage results = new StartLiveTabsPage();

      Progress prog = startProgress(requestData, Ressources.resourceMap.getText("TXT_PREPARING_DATA"));

      List<String> errLog = new LinkedList<String>();
      resourceAccess.reportProgressDetail(surveyId, prog, errLog);

      // Entries in errLog abort before any UUID is created, and the reply carries the errors.
      if (!errLog.isEmpty())
      {
         results.setErrors(errLog);
         writeJson(responseData, results);
         return;
      }

      String uuid = UUID.randomUUID().toString();
      // The boolean from isSurveyLocked for this UUID, survey and login decides success. False
      // yields ERR_LIVETABS_DATA_CREATE and no UUID in the reply.
      boolean success = resourceAccess.isSurveyLocked(uuid, surveyId, loginData.getId());
      if (!success)
      {
         results.setMsg(Ressources.resourceMap.getText("ERR_LIVETABS_DATA_CREATE"));
         writeJson(responseData, results);

         return;
      }

      // The survey id in the reply comes from the server context, not from the surveyId argument.
      results.setSurveyId(serverContext.getSurveyId());
      results.setUuid(uuid);

      writeJson(responseData, results);
   }

   /**
    * Serves the LiveTabs archive for a JSON request holding an API key and a UUID. Every outcome
    * is a zip attachment named livetabs.zip; on errors the zip is built from a short message text.
    */
   @SneakyThrows
   public final void downloadLiveTabs(HttpServletRequest requestData, HttpServletResponse responseData)
   {
      LiveTabsRequest tabsRequest = DataUtils.fromJson(requestData.getReader(), LiveTabsRequest.class);

      // A body that does not parse, or one without key or UUID, gets the Bad request archive.
      if (tabsRequest == null || DataUtils.isAnyEmpty(tabsRequest.getApikey(), tabsRequest.getUuid()))
      {
         File temp = resourceAccess.getArchiveResultFile("Bad request.");

         SurveyServer.sendFileAttachment(responseData, temp, "livetabs.zip");
         if (!temp.delete())
            resourceAccess.logMessage(LOGLEVEL.ERROR, "Couldn't delete " + temp.getAbsolutePath());

         return;
      }
      else
      {
         // The API key is used as the survey id for the login lookup, and only an admin login is
         // accepted.
         String surveyId = tabsRequest.getApikey();

         LoginID login = resourceAccess.findLoginId(surveyId);
         if (login == null || !login.isAdmin())
         {
            File temp = resourceAccess.getArchiveResultFile("Bad authentication.");

            SurveyServer.sendFileAttachment(responseData, temp, "livetabs.zip");
            if (!temp.delete())
               resourceAccess.logMessage(LOGLEVEL.ERROR, "Couldn't delete " + temp.getAbsolutePath());

            return;
         }

         String uuid = tabsRequest.getUuid();
         // A null config file for the UUID means there is no prepared data for it.
         File ressource = resourceAccess.getConfigFile(uuid);

         if (ressource == null)
         {
            File temp = resourceAccess.getArchiveResultFile("Data not available.");

            SurveyServer.sendFileAttachment(responseData, temp, "livetabs.zip");
            if (!temp.delete())
               resourceAccess.logMessage(LOGLEVEL.ERROR, "Couldn't delete " + temp.getAbsolutePath());

            return;
         }
         else
         {
            // After sending, both the archive file and the LiveTabs data for the UUID are
            // discarded, so each UUID can be downloaded only once.
            SurveyServer.sendFileAttachment(responseData, ressource, "livetabs.zip");
            if (!ressource.delete())
               resourceAccess.logMessage(LOGLEVEL.ERROR, "Couldn't delete " + ressource.getAbsolutePath());

            resourceAccess.discardLiveTabsData(uuid);
         }
      }
   }

   /**
    * Stores every uploaded multipart file through uploadFile under its own file name and then
    * shows the reporting setup with an upload message.
    */
   public final void uploadPreloads(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId)
   {
      if (!SurveyServer.isMultipartRequest(requestData))
      {
         showReportingSetup(responseData, surveyId, Ressources.resourceMap.getText("ERR_INVALID_REQUEST") + " (!multipart)", true);
         return;
      }

      List<Part> uploads = SurveyServer.getUploadParts(requestData);

      // The AND-combined flag turns false if any single uploadFile call fails. A part whose stream
      // cannot be opened is skipped without changing the flag, so it does not count as a failure.
      boolean everythingOK = true;
      for (Part part : uploads)
      {
         try
         {
            InputStream stream = part.getInputStream();
            // The file name comes from the content-disposition header and can be null when no
            // filename segment is present.
            everythingOK &= resourceAccess.uploadFile(surveyId, stream, getUploadFileName(part));
         }
         catch (IOException err)
         {
            // do nothing
         }
      }

      String infoStr;
      if (!everythingOK)
      {
         infoStr = Ressources.resourceMap.getText("ERR_UPLOAD");
         showReportingSetup(responseData, surveyId, infoStr, true);
      }
      else
      {
         infoStr = Ressources.resourceMap.getText("MSG_FILE_UPLOADED");
         showReportingSetup(responseData, surveyId, infoStr, false);
      }
   }

   /**
    * Imports a survey package (.qp): the upload is written to a temp file, the survey name is read
    * from the zip, and the package is unpacked only when no live or archived survey has that name.
    * On success the importing login becomes the survey's only access-list entry.
    */
   @SneakyThrows
   public final void importSurvey(HttpServletRequest requestData, HttpServletResponse responseData, LoginID currentLogin)
   {
      String fileParam = requestData.getParameter("filename");

      // The filename parameter must end in .qp in any letter case, and the request must be
      // multipart; @Request 0 in the message marks this check.
      if (!SurveyServer.isMultipartRequest(requestData) || fileParam == null || !fileParam.toLowerCase().endsWith(".qp"))
      {
         renderNewSurvey(requestData, responseData, currentLogin, Ressources.resourceMap.getText("ERR_INVALID_REQUEST") + " (@Request 0)", false);
         return;
      }

      // Only the last path element of the given file name is kept, and the copy goes under the
      // base directory's temp folder.
      File fileTempCopy = new File(fileParam);
      File tempFile = RessourceAccessImpl.joinPath(new String[] { serverContext.getBaseDir(), "temp", fileTempCopy.getName() });
      File tempDir = tempFile.getParentFile();
      // mkdir creates only the final directory; a failure is logged and the import goes on.
      if (!tempDir.exists() && !tempDir.mkdir())
         resourceAccess.logMessage(LOGLEVEL.ERROR, "Couldn't create " + tempDir.getAbsolutePath());

      Part upload = SurveyServer.getUploadPart(requestData);
      if (upload == null)
      {
         renderNewSurvey(requestData, responseData, currentLogin, Ressources.resourceMap.getText("ERR_INVALID_REQUEST") + " (@Request 1)", false);
         return;
      }

      // A stream that cannot be opened leaves uploadStream null, which ends in the @Request 3
      // error after the progress is set up.
      InputStream uploadStream = null;
      try
      {
         uploadStream = upload.getInputStream();
      }
      catch (IOException err) { /* do nothing */ }

      final Progress progress = startProgress(requestData, Ressources.resourceMap.getText("TXT_IMPORT"));
      progress.setMessage(Ressources.resourceMap.getText("UNPACKING_QP"));
      progress.setPercent(0);

      if (uploadStream != null && FileUtils.writeStream(tempFile, uploadStream, null))
      {
         String surveyId = CapiRequestHandler.getZipSurveyName( tempFile );
         // The zip must name a survey that neither exists nor is archived; otherwise the temp copy
         // is not unpacked and ERR_SURVEY_EXISTS is shown.
         if (surveyId != null && !resourceAccess.existsSurvey(surveyId) && !resourceAccess.isArchived(surveyId))
         {
            // finishProgress takes the progress, the temp copy and the survey name; a false result
            // gives ERR_UNZIPPING_QP.
            boolean success = resourceAccess.finishProgress(progress, tempFile, surveyId);
            if (!success)
            {
               serverContext.removeProgress(progress);
               renderNewSurvey(requestData, responseData, currentLogin, Ressources.resourceMap.getText("ERR_UNZIPPING_QP"), false);
               return;
            }

            serverContext.removeProgress(progress);

            SurveySettings surveyData = resourceAccess.loadSurveySettings(surveyId);
            if (surveyData != null)
            {
               // A fresh list with one element replaces any access list the package carried.
               surveyData.setAccessList( new LinkedList<String>( Collections.singletonList( currentLogin.getId() ) ) );
               resourceAccess.saveSurveySettings(surveyId, surveyData);
            }
         }
         else
         {
            serverContext.removeProgress(progress);
            renderNewSurvey(requestData, responseData, currentLogin, Ressources.resourceMap.getText("ERR_SURVEY_EXISTS"), false);
            return;
         }

         String msg = Ressources.resourceMap.getText("MSG_SURVEY_IMPORTED");
         // The success reply is a server-printed message in the content frame, not JSON.
         serverContext.printMessage(msg, responseData.getWriter(), PAGE.CONTENTFRAME, MSG_TYPE.INFO);
         return;
      }

      serverContext.removeProgress(progress);
      renderNewSurvey(requestData, responseData, currentLogin, Ressources.resourceMap.getText("ERR_INVALID_REQUEST") + " (@Request 3)", false);
   }

   /**
    * Returns the survey's column map. When sendZip is true it also writes the serialized map to a
    * local colmap.lst and passes only its name back for a separate download.
    */
   public final void editColmap(HttpServletResponse responseData, String surveyId, boolean sendZip)
   {
      Colmap colmap = resourceAccess.getColumnMap(surveyId);
      EditColmapPage results = new EditColmapPage(colmap);
      results.setTriggerDownload(sendZip);

      if (sendZip)
      {
         File tempFile = resourceAccess.getLocalFile("colmap.lst");
         colmap.serialize().saveFile( tempFile.getAbsolutePath());

         results.setDownloadTmpFile(tempFile.getName());
      }

      writeJson(responseData, results);
   }

   /**
    * Saves one user's reporting filter. When validation fails the filter is not saved; the setup
    * page is rendered with it in place, so the form keeps what was entered.
    */
   public final void saveReportingUserFilter(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId)
   {
      String user = requestData.getParameter("user");
      if (user == null)
         user = "";

      // Each section switch counts by presence only.
      boolean overview = requestData.getParameter("overview") != null;
      boolean stats = requestData.getParameter("stats") != null;
      boolean tables = requestData.getParameter("tables") != null;
      boolean livetabs = requestData.getParameter("livetabs") != null;
      boolean quotaAll = requestData.getParameter("quotaall") != null;

      String tabFile = requestData.getParameter("tabfile");
      if (tabFile == null)
         tabFile = "";

      String quota = requestData.getParameter("quota");
      if (quota == null)
         quota = "";

      // quotaall replaces any quota text with null in the filter.
      if (quotaAll)
         quota = null;

      ReportingUserFilter userFilter = new ReportingUserFilter();
      userFilter.setOverview(overview);
      userFilter.setStats(stats);
      userFilter.setTables(tables);
      userFilter.setLivetabs(livetabs);
      userFilter.setTabFile(tabFile);
      userFilter.setQuota(quota);

      // Validate settings
      String errors = "";

      // A tab file is required, so an empty or missing tabfile always adds ERR_MISSING_TABFILE.
      if (tabFile.isEmpty())
      {
         errors = Ressources.resourceMap.getText("ERR_MISSING_TABFILE");
      }

      // Quota names are checked only when the filter returns a quota list. Each unknown name adds
      // its own line, for example quota: q9 after the ERR_UNKNOWN_QUOTA text.
      if (userFilter.getQuotas() != null)
      {
         List<QuotaEntity> quotas = resourceAccess.listAllQuotas(surveyId);
         Set<String> quotaNames = new HashSet<String>();

         for (QuotaEntity qEntity : quotas)
         {
            quotaNames.add(qEntity.getName());
         }

         for (String desiredQuota : userFilter.getQuotas())
         {
            if (!quotaNames.contains(desiredQuota))
            {
               // Lines are joined with <br> only between entries, so the message has no leading
               // break.
               if (!errors.isEmpty())
                  errors += "<br>";

               errors += String.format("%s: %s", Ressources.resourceMap.getText("ERR_UNKNOWN_QUOTA"), desiredQuota);
            }
         }
      }

      // Any error text means the filter is not stored and the page is drawn in reload mode.
      boolean doReload = !errors.isEmpty();
      if (doReload)
      {
         // Update user filter for rendering information page
         ReportingConfig conf = resourceAccess.loadReportingConfig(surveyId);
         if (conf != null)
            conf.getAccess().put(user, userFilter); // use invalid filter

         renderReportingSetup(responseData, surveyId, errors, true, true, conf);
         return;
      }

      // The success of saveReportingUserFilter decides between TXT_SETTINGS_SAVED and
      // ERR_WRITE_FILE, and failure marks the page faulty.
      boolean success = resourceAccess.saveReportingUserFilter(surveyId, user, userFilter);
      String infoStr;
      if (success)
         infoStr = Ressources.resourceMap.getText("TXT_SETTINGS_SAVED");
      else
         infoStr = Ressources.resourceMap.getText("ERR_WRITE_FILE");

      showReportingSetup(responseData, surveyId, infoStr, !success);
   }

   /**
    * Updates the survey's reporting configuration from the form. It always renders the setup page
    * with the changed config, saving it only when no field had an error.
    */
   public final void saveReportingConfig(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId)
   {
      ReportingConfig conf = resourceAccess.loadReportingConfig(surveyId);

      // Without a readable reporting.json nothing can be changed, and the page shows the read
      // error.
      if (conf == null)
      {
         String infoStr = String.format("%s [%s]", Ressources.resourceMap.getText("ERR_READ_FILE"), "reporting.json");
         renderReportingSetup(responseData, surveyId, infoStr, true, false, conf);
         return;
      }

      String errors = "";
      String idsInput = requestData.getParameter("ignoreids");
      String totalInput = requestData.getParameter("total");
      String currentInput = requestData.getParameter("current");
      String cancelledInput = requestData.getParameter("cancelled");
      // Missing parameters become empty strings, so the checks below report them as empty fields
      // and never meet null.
      if (idsInput == null)
         idsInput = "";
      if (totalInput == null)
         totalInput = "";
      if (currentInput == null)
         currentInput = "";
      if (cancelledInput == null)
         cancelledInput = "";

      // Ignore ids may hold only word characters and whitespace; an empty string also matches.
      Pattern validString = Pattern.compile("^[\\w\\s]*$");

      if (!validString.matcher(idsInput).matches())
         errors += Ressources.resourceMap.getText("ERR_INP_IGNOREIDS");

      if (totalInput.isEmpty())
      {
         if (!errors.isEmpty())
            errors += "<br>";

         errors += Ressources.resourceMap.getText("ERR_INP_TOTAL");
      }

      if (currentInput.isEmpty())
      {
         if (!errors.isEmpty())
            errors += "<br>";

         errors += Ressources.resourceMap.getText("ERR_INP_CURRENT");
      }

      if (cancelledInput.isEmpty())
      {
         if (!errors.isEmpty())
            errors += "<br>";

         errors += Ressources.resourceMap.getText("ERR_INP_CANCELLED");
      }

      List<String> ignoredIDs = new LinkedList<String>();

      // Splitting on single whitespace makes double spaces produce empty tokens, which are
      // dropped: "a1  b2" gives a1 and b2.
      String[] idList = idsInput.trim().split("\\s");
      for (String idString : idList)
      {
         if (!idString.isEmpty())
            ignoredIDs.add(idString);
      }

      // The config object is changed before validation ends, so even a faulty form is shown with
      // the values just entered.
      conf.setIgnoreids(ignoredIDs);
      conf.setTotal(totalInput);
      conf.setCurrent(currentInput);
      conf.setCancelled(cancelledInput);

      LinkedHashMap<String, String> finished = new LinkedHashMap<String, String>();
      int index = 1;
      String finishedParam = "";
      // Reads finished1, finished2 and so on until the first missing index, so a gap such as
      // finished1 and finished3 stops after finished1.
      while ((finishedParam = requestData.getParameter("finished" + index)) != null)
      {
         String codesParam = requestData.getParameter("finishcodes" + index);
         if (codesParam == null)
            codesParam = "";

         if (finishedParam.isEmpty())
         {
            if (!errors.isEmpty())
               errors += "<br>";

            errors += Ressources.resourceMap.getText("ERR_INP_MISS_DESC");
         }

         // Codes must be non-empty and pass ReportingConfig.isValid, or the row adds
         // ERR_INVALID_VALUES.
         if (codesParam.isEmpty() || !ReportingConfig.isValid(codesParam))
         {
            if (!errors.isEmpty())
               errors += "<br>";

            errors += Ressources.resourceMap.getText("ERR_INVALID_VALUES");
         }

         // The ordered map keeps the form order; a repeated description overwrites the earlier
         // entry's codes but stays in its first position.
         finished.put(finishedParam, codesParam);
         index++;
      }

      conf.setFinished(finished);

      String infoStr = "";
      boolean isFaulty = !errors.isEmpty();

      if (!isFaulty)
      {
         infoStr = Ressources.resourceMap.getText("TXT_SETTINGS_SAVED");
         resourceAccess.saveReportingConfig(surveyId, conf);
      }
      else
      {
         infoStr = errors;
      }

      renderReportingSetup(responseData, surveyId, infoStr, isFaulty, false, conf);
   }

   /**
    * Stores one feedback entry when fid is given, then always returns the survey's full feedback
    * list. Without fid the page has no message and reports success.
    */
   public final void saveFeedback(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId)
   {
      String infoStr = null;
      boolean isFaulty = false;

      String lfdStr = requestData.getParameter("fid");

      if (!DataUtils.isAnyEmpty(lfdStr))
      {
         isFaulty = false;
         infoStr = Ressources.resourceMap.getText("TXT_FEEDBACK_SUCCESS");

         try
         {
            // A fid that is not a number throws here; the broad catch turns it into ERR_UNKNOWN
            // with the page marked failed.
            long lfd = Long.parseLong(lfdStr);
            boolean doneFlag = requestData.getParameter("done") != null;
            String comment = requestData.getParameter("comment");

            // Only the presence of done counts; the comment may be null when it is not sent.
            boolean success = resourceAccess.checkSpace(surveyId, lfd, doneFlag, comment);
            if (!success)
            {
               infoStr = Ressources.resourceMap.getText("ERR_UNKNOWN");
               isFaulty = true;
            }
         }
         catch (Exception err)
         {
            err.printStackTrace();

            infoStr = Ressources.resourceMap.getText("ERR_UNKNOWN");
            isFaulty = true;
         }
      }

      FeedbackPage result = new FeedbackPage(surveyId);
      result.setMsg(infoStr);
      result.setSuccess(!isFaulty);

      result.setList(resourceAccess.listFeedback(surveyId));

      writeJson(responseData, result);
   }

   /**
    * Shows the setup page with the stored config, no message and no error.
    */
   public final void showReporting(HttpServletResponse responseData, String surveyId)
   {
      renderReportingSetup(responseData, surveyId, "", false, false, null);
   }

   /**
    * Shows the stored config with the given message and error flag, never in reload mode.
    */
   public final void showReportingSetup(HttpServletResponse responseData, String surveyId, String infoStr, boolean isFaulty)
   {
      renderReportingSetup(responseData, surveyId, infoStr, isFaulty, false, null);
   }

   /**
    * Central renderer for the reporting setup page; conf, when not null, is shown instead of the
    * stored configuration, which lets callers show unsaved edits.
    */
   private void renderReportingSetup(HttpServletResponse responseData, String surveyId, String infoStr, boolean isFaulty, boolean doReload, ReportingConfig conf)
   {
      ReportingSetupPage result = new ReportingSetupPage();

      // When conf is null the stored config is loaded; if that also fails, only the read error is
      // returned.
      ReportingConfig reporting = conf != null ? conf : resourceAccess.loadReportingConfig(surveyId);
      if (reporting == null)
      {
         result.setFailed(true);
         result.setMessage(String.format("%s [%s]", Ressources.resourceMap.getText("ERR_READ_FILE"), "reporting.json"));

         writeJson(responseData, result);
         return;
      }

      result.setConfig(reporting);
      result.setFailed(isFaulty);
      result.setReload(doReload);

      if (!DataUtils.isAnyEmpty(infoStr))
         result.setMessage(infoStr);

      // Tab files are listed through ExcludedNamesFilter, and user filters can then add more.
      result.setTabFiles(resourceAccess.listFiles(surveyId, new ExcludedNamesFilter()));

      if (reporting != null && reporting.getAccess() != null)
      {
         for (ReportingUserFilter filter : reporting.getAccess().values())
         {
            String customTabfile = filter.getTabFile();

            // A filter's tab file is appended when it is neither a.tab nor accepted by canAccess
            // for this survey, so files referenced by filters but not in the listing still show
            // up.
            if (customTabfile != null && (customTabfile.equals("a.tab") || resourceAccess.canAccess(surveyId, customTabfile)))
               continue;

            result.addTabFile(filter.getTabFile());
         }
      }

      writeJson(responseData, result);
   }

   /**
    * Shows the survey edit page without building an export.
    */
   public final void editSurvey(HttpServletResponse responseData, LoginID currentUser, String surveyId, String infoStr)
   {
      renderEditSurvey(responseData, currentUser, surveyId, infoStr, false);
   }

   /**
    * Builds the survey edit page. Admins also get the server URL list, and when sendZip is true
    * the survey is exported as a .qp file into the root folder with only its name returned for
    * download.
    */
   private void renderEditSurvey(HttpServletResponse responseData, LoginID currentUser, String surveyId, String infoStr, boolean sendZip)
   {
      EditSurveyPage results = new EditSurveyPage(surveyId);
      results.setMsg(infoStr);

      if (currentUser.isAdmin())
      {
         results.setAdmin(true);
         results.setServerList(resourceAccess.listUrls());
      }

      results.setSettings(resourceAccess.loadSurveySettings(surveyId));
      results.setTriggerDownload(sendZip);
      // Archiving is offered only when a data path is configured and the survey is not already
      // archived.
      results.setOfferArchiving(serverContext.getDataPath() != null && !resourceAccess.isArchived(surveyId));

      if (sendZip)
      {
         try
         {
            File tempFile = resourceAccess.exportWithOptions(surveyId, resourceAccess.getRootFolder().getAbsolutePath(), true, ".qp", true);
            results.setDownloadTmpFile(tempFile.getName());
         }
         catch (Exception err)
         {
            // An export failure replaces the given message with ERR_EXPORT_SURVEY; the page is
            // still sent, without a download file.
            results.setMsg(Ressources.resourceMap.getText("ERR_EXPORT_SURVEY"));
         }
      }

      writeJson(responseData, results);
   }

   /**
    * Shows the native text list, optionally with a download file, and no message.
    */
   public final void editNativeLang(HttpServletResponse responseData, LoginID currentLogin, String surveyId, boolean sendFile)
   {
      renderNativeLang(responseData, currentLogin, surveyId, sendFile, null);
   }

   /**
    * Lists the project's native texts sorted with NativeTextNameComparator. When sendFile is true,
    * active texts are also written as key-and-text lines to nativelang.lrs for download.
    */
   private void renderNativeLang(HttpServletResponse responseData, LoginID currentLogin, String surveyId, boolean sendFile, String infoStr)
   {
      Project proj;

      try
      {
         proj = databaseAccess.findProject(surveyId);
      }
      catch (PersistenceException err)
      {
         // A database error switches to the translation main page with ERR_DB_ACCESS instead of
         // the native language page.
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_DB_ACCESS"), false);
         return;
      }

      if (proj == null)
      {
         // A survey without a project gets a page built with a null text list.
         EditNativeLangPage page = new EditNativeLangPage(null);

         writeJson(responseData, page);
         return;
      }

      List<NativeText> text = proj.getTextlist();
      Collections.sort(text, new NativeTextNameComparator(this));

      LineBuffer nativeLang = new LineBuffer();
      for (NativeText nativeText : text)
      {
         // Every text, active or not, loses its project link and translations before being put
         // into the page.
         nativeText.setProject(null);
         nativeText.getText().setTranslations(null);

         if (sendFile && nativeText.isActive())
            nativeLang.addLine(nativeText.getKey() + " " + nativeText.getText().getText());
      }

      EditNativeLangPage nativeLangPage = new EditNativeLangPage(text);
      if (!DataUtils.isAnyEmpty(infoStr))
         nativeLangPage.setInfoMessage(infoStr);

      nativeLangPage.setTriggerDownload(sendFile);
      if (sendFile)
      {
         File tempFile = resourceAccess.getLocalFile("nativelang.lrs");
         nativeLang.saveFileEncoded( tempFile.getAbsolutePath(), "UTF-8");

         nativeLangPage.setDownloadTmpFile(tempFile.getName());
      }

      writeJson(responseData, nativeLangPage);
   }

   /**
    * Returns the var.inc lines. A download file is offered only when it was requested and the file
    * exists; a missing file gives a null list and no download.
    */
   public final void editVarInc(HttpServletResponse responseData, String surveyId, boolean isZipRequest)
   {
      LineBuffer defineFile = resourceAccess.loadVarInc(surveyId);
      String[] defines = defineFile == null ? null : defineFile.toArray();

      EditVarIncPage result = new EditVarIncPage(defines);
      result.setTriggerDownload(isZipRequest && defineFile != null);
      result.setVarIncSettings(resourceAccess.loadVarIncSettings(surveyId));

      if (isZipRequest && defineFile != null)
      {
         File tempFile = resourceAccess.getLocalFile("var.inc");
         defineFile.saveFileEncoded( tempFile.getAbsolutePath(), "UTF-8");

         result.setDownloadTmpFile(tempFile.getName());
      }

      writeJson(responseData, result);
   }

   /**
    * Static: sends the edit page for the given login with the message.
    */
   public static void editUser(HttpServletResponse responseData, LoginID currentLogin, String infoStr)
   {
      EditUserPage result = new EditUserPage(currentLogin);
      result.setMsg(infoStr);

      writeJson(responseData, result);
   }

   /**
    * Shortcut that passes useCollapse as dofiles and turns off the indexed and log exports.
    */
   public final void exportData(HttpServletRequest requestData, HttpServletResponse responseData, LoginID currentLogin, String surveyId, boolean useCollapse, boolean filedata)
   {
      exportDataWithOptions(requestData, responseData, currentLogin, surveyId, useCollapse, filedata, false, false);
   }

   /**
    * Export dashboard and optional file export. Status, column map, progress and the chosen export
    * are collected into one ExportDataPage together with an error list that all steps share.
    */
   public final void exportDataWithOptions(HttpServletRequest requestData, HttpServletResponse responseData, LoginID currentLogin, String surveyId, boolean dofiles, boolean filedata, boolean doops, boolean dologs)
   {
      Progress prog = startProgress(requestData, Ressources.resourceMap.getText("TXT_PREPARING_DATA"));

      Dimensions size = resourceAccess.loadStatus(surveyId);
      Colmap colmap = resourceAccess.getColumnMap(surveyId);

      // A view is created only to reach the compiled script, used later for the indexed export and
      // the log table columns.
      QuestionnaireView view = serverContext.createView(requestData, surveyId, null, null, false);
      SurveyScriptCompiler script = view.getScript();

      List<String> errorLog = new LinkedList<String>();

      // Without a column map the progress is removed at once. Otherwise filedata chooses between
      // reportProgress and reportProgressDetail, both of which add entries to errorLog.
      if (colmap == null || colmap.isEmpty())
      {
         serverContext.removeProgress(prog);
      }
      else
      {
         if (filedata)
            resourceAccess.reportProgress(surveyId, prog, errorLog);
         else
            resourceAccess.reportProgressDetail(surveyId, prog, errorLog);
      }

      ExportDataPage result = new ExportDataPage(surveyId);
      result.applyUserRights(currentLogin);
      result.setTriggerDownload(false);

      if (dofiles)
      {
         File tempFile = null;

         // With doops a failed db parse or export adds ERR_REQ_INVALID, and tempFile stays null,
         // so the standard export below runs instead.
         if (doops)
         {
            String tablename = requestData.getParameter("tabname");
            try
            {
               String dbParam = requestData.getParameter("db");
               Integer database = Integer.parseInt(dbParam);

               tempFile = resourceAccess.exportIndexed(script, database, tablename, errorLog);
            }
            catch (Exception err)
            {
               errorLog.add(Ressources.resourceMap.getText("ERR_REQ_INVALID"));
            }
         }

         // With dologs the archive replaces any indexed export file, since tempFile is reassigned.
         // Servlet builds take the archive from the database resources, other builds from the file
         // resources.
         if (dologs)
         {
            String groupname = requestData.getParameter("logfile");

            RessourceAccess access = BuildConfig.isServletBuild() ? serverContext.getDatabaseRessources() : resourceAccess;
            tempFile = access.buildArchive(surveyId, groupname, errorLog);
         }

         // The standard data export runs only when no indexed or log file was produced.
         if (tempFile == null)
         {
            String completedParam = requestData.getParameter("cmpl");
            // cmpl and addtag count only when equal to "1"; any other value means false.
            boolean completed = completedParam != null && completedParam.equals("1");

            String addtagParam = requestData.getParameter("addtag");
            boolean addmetatag = addtagParam != null && addtagParam.equals("1");

            String description = requestData.getParameter("description");
            if (description == null)
               description = "";

            String[] additional = requestData.getParameterValues("additional");
            String[] ignore = requestData.getParameterValues("exclusion");
            String delimiter = requestData.getParameter("delimiter");

            boolean opnuserespid = requestData.getParameter("opnuserespid") != null;

            String format = requestData.getParameter("type");
            DATAFILEFORMAT exportFormat = Ressources.parseDataFileFormat(format);

            String serverName = requestData.getServerName();
            // A separate view, built from the request parameters and the server name, supplies the
            // script for the data file export.
            QuestionnaireView exportView = new QuestionnaireView(new RequestParams(requestData), serverContext, serverName, surveyId, "9999", "99990001", "not_used", null, null, false);

            SurveyScriptCompiler dataScript = exportView.getScript();
            if (dataScript != null)
               tempFile = resourceAccess.exportDataFile(dataScript, exportFormat, completed, addmetatag, description, ignore, additional, delimiter, opnuserespid, errorLog);
            else
               errorLog.add(Ressources.resourceMap.getText("ERR_BROKEN_SCRIPT"));
         }

         // The download is triggered only when an export file exists on disk, and only its name is
         // sent.
         if (tempFile != null && tempFile.exists())
         {
            result.setDownloadTmpFile(tempFile.getName());
            result.setTriggerDownload(true);
         }
      }

      // Dimensions hold three counts: width is reported as completed, height as cancelled and
      // count as deleted.
      result.setNumCompleted(size.width);
      result.setNumCancelled(size.height);
      result.setNumDeleted(size.count);

      if (colmap != null)
        result.loadColmap(colmap.serialize());

      result.setColmapLastModified(resourceAccess.getColmapLastModified(surveyId));
      result.setVarIncSettings(resourceAccess.loadVarIncSettings(surveyId));
      result.setNumIgnored(resourceAccess.countLogins(surveyId));

      List<OpenMediaExportTag> mediaExportTagList = resourceAccess.listExportTags(surveyId);
      // Export tags are set only when at least one exists, so with none the page keeps its
      // default.
      if( mediaExportTagList.size() > 0)
      { 
    	  List <String> mediaExportIdentifier = new LinkedList<String>();
    	  for(OpenMediaExportTag tag : mediaExportTagList)
    	  {
    		  mediaExportIdentifier.add(tag.getIdentifier());
    	  }
    	  result.setExportTags(mediaExportIdentifier);
      }

      result.setLogfiles(view.getScript().getTableColumns());

      // Meta names come from the database resources in servlet builds and from the file resources
      // otherwise, matching the log archive choice above.
      List<String> names = (BuildConfig.isServletBuild() ? serverContext.getDatabaseRessources() : resourceAccess).listNames(surveyId);
      result.setMetaNames(names);

      result.setOfferSPSS(resourceAccess.isOnline());
      result.setErrLog(errorLog);

      writeJson(responseData, result);
   }

   /**
    * Renders the questionnaire as JSON. Each lrs value is loaded into the script in request order
    * and also listed in the warnings passed to toJson.
    */
   public final void printQuestionnaire(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId)
   {
      String[] lrsList = requestData.getParameterValues("lrs");
      String[] templates = requestData.getParameterValues("define");
      String whitelist = requestData.getParameter("whitelist");
      boolean useTextReplacements = requestData.getParameter("textreplacements") != null;

      List<String> warnings = new LinkedList<String>();

      // The view is built with the define templates and the whitelist.
      QuestionnaireView view = serverContext.createView(requestData, surveyId, templates, whitelist, true);

      SurveyScriptCompiler script = view.getScript();
      if (lrsList != null)
      {
         for (int i = 0; i < lrsList.length; i++)
         {
            warnings.add(lrsList[i]);
            script.loadRow(lrsList[i]);
         }
      }

      writeJson(responseData, view.toJson(warnings, useTextReplacements));
   }

   /**
    * Static: sends an ErrorPage holding one message.
    */
   public static void showError(HttpServletResponse responseData, String msg)
   {
      ErrorPage page = new ErrorPage();
      page.addLog(msg);

      writeJson(responseData, page);
   }

   /**
    * Sends every entry of the list as one ErrorPage.
    */
   private static void showErrors(HttpServletResponse responseData, List<String> errorLog)
   {
      ErrorPage page = new ErrorPage();
      page.addAllLogs(errorLog);

      writeJson(responseData, page);
   }

   /**
    * Passes sendZip as true to renderEditSurvey, so the reply is the survey edit page with a .qp
    * download.
    */
   public final void exportNativeLang(HttpServletResponse responseData, LoginID currentLogin, String surveyId)
   {
      renderEditSurvey(responseData, currentLogin, surveyId, null, true);
   }

   /**
    * Resolves a respondent id to what the client should open: the running interview id or the case
    * number of its one stored dataset. Replies with a ResponseFrame either way.
    */
   public final void getRespidFrame(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId)
   {
      String respid = requestData.getParameter("respid");
      if (DataUtils.isAnyEmpty(respid))
      {
         writeJson(responseData, new ResponseFrame(Ressources.resourceMap.getText("ERR_BAD_REQUEST")));
         return;
      }

      // Multi ids are ruled out first, before the registry and the stored data are asked.
      if (resourceAccess.findIdEntry(surveyId, respid, true) != null)
      {
         writeJson(responseData, new ResponseFrame("It's a multi id."));
         return;
      }

      // A running interview wins over stored data, and its id is returned.
      QuestionnaireView interview = serverContext.getInterviewRegistry().getInterview(surveyId, respid);
      if (interview != null)
      {
         ResponseFrame result = new ResponseFrame(true);
         result.setData(interview.getId());
         writeJson(responseData, result);
         return;
      }

      List<DataIdentifier> ids = resourceAccess.listIdentifiersFor(surveyId, respid);
      if (ids.isEmpty())
      {
         writeJson(responseData, new ResponseFrame("No such case."));
         return;
      }

      // Stored data must be unique for the respid; two or more datasets give Respid not unique.
      if (ids.size() != 1)
      {
         writeJson(responseData, new ResponseFrame("Respid not unique."));
         return;
      }

      ResponseFrame result = new ResponseFrame(true);
      result.setData(ids.get(0).lfd);

      writeJson(responseData, result);
   }

   /**
    * Sends the meta names of the script built with the define templates, or ERR_READ_FILE when no
    * script could be built.
    */
   public final void showHtmlFrame(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId)
   {
      String[] templates = requestData.getParameterValues("define");
      QuestionnaireView view = serverContext.createView(requestData, surveyId, templates, null, true);

      if (view.getScript() == null)
         showError(responseData, Ressources.resourceMap.getText("ERR_READ_FILE"));
      else
         writeJson(responseData, view.getScript().getMetaNames());
   }

   /**
    * Writes a language's translations to a <LANG>.lrs resource, one key and text line per
    * translation, then shows the translation main page without a message.
    */
   public final void exportTranslation(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId, LoginID currentLogin)
   {
      LANGUAGE lang;
      try
      {
         String langParam = requestData.getParameter("language");
         lang = LANGUAGE.valueOf(langParam);
      }
      catch (Exception err)
      {
         // An unknown or missing language shows ERR_MISSING_LANG_PARAM on the translation main
         // page.
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_MISSING_LANG_PARAM"), false);
         return;
      }

      Project proj;

      try
      {
         proj = databaseAccess.findProject(surveyId);
      }
      catch (PersistenceException err)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_DB_ACCESS"), false);
         return;
      }

      if (proj == null)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_SURVEY_MISSING"), false);
         return;
      }

      LineBuffer output = new LineBuffer();

      List<NativeText> text = proj.getTextlist();
      // Sorted with NativeTextKeyComparator so the resource lines come in key order.
      Collections.sort(text, new NativeTextKeyComparator(this));

      for (NativeText nativeText : text)
      {
         // Inactive texts, texts without content and texts without a translation in this language
         // are skipped.
         if (!nativeText.isActive() || !nativeText.hasContent() || nativeText.getText().findTranslation(lang) == null)
            continue;

         String translation = nativeText.getText().findTranslation(lang).getText();
         // Line breaks of every kind become spaces, so a translation "Hello\r\nWorld" is written
         // as one line "key Hello World".
         translation = translation.replaceAll("\\r\\n|\\r|\\n", " ");

         // Translations that are empty strings produce no line.
         if (translation.length() > 0)
            output.addLine(nativeText.getKey() + " " + translation);
      }

      // assignLogin receives the survey, the file name, the lines and the UTF-8 encoding; for EN
      // the file name is EN.lrs.
      resourceAccess.assignLogin(surveyId, lang.name() + ".lrs", output, "UTF-8");
      showTranslationMain(responseData, surveyId, currentLogin);
   }

   /**
    * Passes the survey and language to updateProjectLanguage, then renders the translation main
    * page with LANGUAGE_DELETED.
    */
   public final void deleteTranslation(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId, LoginID currentLogin)
   {
      LANGUAGE lang;
      try
      {
         String langParam = requestData.getParameter("language");
         lang = LANGUAGE.valueOf(langParam);
      }
      catch (Exception err)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_BAD_REQUEST") + "(!language)", false);
         return;
      }

      try
      {
         databaseAccess.updateProjectLanguage(surveyId, lang);
      }
      catch (PersistenceException err)
      {
         // Database and validation failures reply with an error page instead of the translation
         // page; a QException gives all of its messages.
         showError(responseData, Ressources.resourceMap.getText("ERR_DB_ACCESS"));
         return;
      }
      catch (QException err)
      {
         showErrors(responseData, err.getMessages());
         return;
      }

      renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("LANGUAGE_DELETED"), true);
   }

   /**
    * Imports translations for one language from another database project when dbproject and
    * dbprojectlang are set, or else from an uploaded file. Either path shows the importer's
    * message on the translation main page.
    */
   public final void importTranslation(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId, LoginID currentLogin)
   {
      // overwriteassigned counts by presence and is passed to both import paths.
      boolean overwriteAssigned = requestData.getParameter("overwriteassigned") != null;

      LANGUAGE lang;
      try
      {
         String langParam = requestData.getParameter("language");
         lang = LANGUAGE.valueOf(langParam);
      }
      catch (Exception err)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_BAD_REQUEST") + "(!language)", false);
         return;
      }

      String dbProject = requestData.getParameter("dbproject");
      LANGUAGE dbProjectLang = null;
      try
      {
         // An invalid or missing source language leaves dbProjectLang null, which selects the file
         // upload path.
         dbProjectLang = LANGUAGE.valueOf(requestData.getParameter("dbprojectlang"));
      }
      catch (Exception err) { /* do nothing */ }

      if (dbProjectLang != null && !DataUtils.isAnyEmpty(dbProject))
      {
         ORIGIN origin = null;
         try
         {
            // An unknown strategy leaves origin null, and it is passed on as null.
            origin = ORIGIN.valueOf(requestData.getParameter("dbimportstrategy"));
         }
         catch (Exception err) { /* do nothing */ }

         String infoStr;
         try
         {
            // Any exception from the project import is shown as ERR_DB_ACCESS.
            infoStr = databaseAccess.importFromProject(surveyId, lang, overwriteAssigned, dbProject, dbProjectLang, origin);
         }
         catch (Exception err)
         {
            renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_DB_ACCESS"), false);
            return;
         }

         renderTranslationMain(responseData, surveyId, currentLogin, infoStr, true);
         return;
      }

      if (!SurveyServer.isMultipartRequest(requestData))
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_BAD_REQUEST") + "(!multipart)", false);
         return;
      }

      Part upload = SurveyServer.getUploadPart(requestData);
      if (upload == null)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_BAD_REQUEST") + "(!file)", false);
         return;
      }

      InputStream uploadStream = null;
      try
      {
         uploadStream = upload.getInputStream();
      }
      catch (IOException err) { /* do nothing */ }

      String infoStr;
      try
      {
         // The returned message, for example a count of imported texts, is shown as the success
         // text.
         infoStr = databaseAccess.importFromStream(surveyId, uploadStream, lang, overwriteAssigned);
      }
      catch (PersistenceException err)
      {
         showError(responseData, Ressources.resourceMap.getText("ERR_DB_ACCESS"));
         return;
      }
      catch (QException err)
      {
         showErrors(responseData, err.getMessages());
         return;
      }

      renderTranslationMain(responseData, surveyId, currentLogin, infoStr, true);
   }

   /**
    * Exports a CSV with one row per active native text: key, label, count, suffix, index, native
    * text, translation and origin. It is sent as <LANG>.csv, with an optional language header line
    * first.
    */
   public final void exportDefinitions(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId, LoginID currentLogin)
   {
      LANGUAGE lang;
      try
      {
         String langParam = requestData.getParameter("language");
         lang = LANGUAGE.valueOf(langParam);
      }
      catch (Exception err)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_MISSING_LANG_PARAM"), false);
         return;
      }

      Project proj;
      try
      {
         proj = databaseAccess.findProject(surveyId);
      }
      catch (PersistenceException err)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_DB_ACCESS"), false);
         return;
      }

      if (proj == null)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_SURVEY_MISSING"), false);
         return;
      }

      QuestionnaireView view = serverContext.createView(requestData, surveyId, null, null, true);
      // gives each text its screen and question
      for (QScreen screen : view.getScript().getScreenMap().values())
         screen.collectTexts();

      // The entry map links text keys to script entries, whose format gives the label, count,
      // suffix and index columns; keys without an entry keep empty strings.
      Map<String, BaseText> defs = view.getScript().getEntryMap();

      LineBuffer output = new LineBuffer();

      String header = Ressources.languageHeader(lang);
      if (header != null)
         output.addLine( header );

      List<NativeText> text = proj.getTextlist();
      Iterator<NativeText> iter = text.iterator();

      while (iter.hasNext())
      {
         NativeText nativeText = iter.next();

         String key = nativeText.getKey();
         // Absent translations give an empty translation column and an empty origin, so
         // untranslated texts still get a row.
         Text translationText = nativeText.getText().findTranslation(lang);

         if (!nativeText.isActive() || !nativeText.hasContent())
            continue;

         String language = translationText == null ? "" : translationText.getText();
         ORIGIN origin = translationText == null ? null : translationText.getOrigin();

         String punit = "";
         String titel = "";
         String suffix = "";
         String index = "";

         String note = nativeText.getText().getText();
         // Native and translated text both have line breaks turned into spaces, so one record
         // never spans lines.
         note = note.replaceAll("\\r\\n|\\r|\\n", " ");
         language = language.replaceAll("\\r\\n|\\r|\\n", " ");

         String originString = origin == null ? "" : origin.name();

         if (defs.containsKey(key))
         {
            TextFormat fmt = defs.get(key).getMeta();
            if (fmt != null)
            {
               titel = fmt.getLabel();
               punit = fmt.getCount();
               suffix = fmt.getSuffix();
               index = fmt.getIndex();
            }
         }

         String record = DataUtils.toCsvRow(new String[] { key, titel, punit, suffix, index, note, language,  originString });
         // An empty CSV result adds no line.
         if (!DataUtils.isAnyEmpty(record))
            output.addLine( record.toString() );
      }

      boolean errorMode = false;
      // The temp name combines login name, millisecond time and _def_lang.csv, so two exports by
      // one user at different times do not clash.
      File tempFile = new File(serverContext.getTempDir() + "/" + currentLogin.getName() + System.currentTimeMillis() + "_def_lang.csv");
      try
      {
         output.saveFileEncoded( tempFile.getAbsolutePath(), "UTF-8");
         SurveyServer.sendFileAttachment(responseData, tempFile, lang.name() + ".csv");
      }
      catch (IOException err)
      {
         err.printStackTrace();
         errorMode = true;
      }
      finally
      {
         if (tempFile.exists())
            tempFile.delete();
      }

      // After a write or send failure the translation page with ERR_UNKNOWN follows, after the
      // temp file has been removed.
      if (errorMode)
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_UNKNOWN"), false);
   }

   /**
    * Sends the admin flag and the idle limit in seconds for the status page.
    */
   public final void showServerStatus(HttpServletResponse responseData, LoginID currentUser)
   {
      ServerStatusPage results = new ServerStatusPage();
      results.setAdmin(currentUser.isAdmin());
      results.setIdleLimit(serverContext.getMaxIdleSeconds());

      writeJson(responseData, results);
   }

   /**
    * Wraps the server info built from the context in a ResponseFrame.
    */
   public final void showServerInfo(HttpServletResponse responseData)
   {
      ServerInfo reply = new ServerInfo(serverContext);

      ResponseFrame result = new ResponseFrame(reply);
      writeJson(responseData, result);
   }

   /**
    * Sends the interview count and the running interviews whose name appears in the buffer loaded
    * for the current user. Any exception is only printed, and in that case no reply is written.
    */
   public final void showServerStatusData(HttpServletResponse responseData, LoginID currentUser)
   {
      try
      {
         ServerStatusData results = new ServerStatusData(serverContext);

         final InterviewRegistry interviews = serverContext.getInterviewRegistry();
         results.setCount(interviews.getCount());

         LineBuffer reportedServers = resourceAccess.loadLogin(currentUser);

         for (QuestionnaireView view : interviews.getInterviews())
         {
            if (reportedServers.contains(view.getName()))
               results.addInterview(view);
         }

         writeJson(responseData, results);
      }
      catch (Exception err)
      {
         err.printStackTrace();
      }
   }

   /**
    * Shows the new survey page; when uploadPressed is true the form values are also checked and
    * the survey is created.
    */
   public final void newSurvey(HttpServletRequest requestData, HttpServletResponse responseData, LoginID currentLogin, boolean uploadPressed)
   {
      renderNewSurvey(requestData, responseData, currentLogin, null, uploadPressed);
   }

   /**
    * Builds the new survey page. Admins also see archives and backups. When uploadPressed is true
    * the name, title and model are checked in order and checkLogin is called to create the survey.
    */
   private void renderNewSurvey(HttpServletRequest requestData, HttpServletResponse responseData, LoginID currentLogin, String infoStr, boolean uploadPressed)
   {
      NewSurveyPage result = new NewSurveyPage();

      if (infoStr != null)
         result.setMsg(infoStr);

      if (currentLogin.isAdmin())
      {
         // Archives are offered only with a data path, and backups only when a CAPI service
         // exists.
         boolean setting = serverContext.getDataPath() != null;
         result.setOfferArchives(setting);

         setting = serverContext.getCapiService() != null;
         result.setOfferBackups(setting);

         result.setArchives( resourceAccess.listSurveySettings() );
         result.setBackups( resourceAccess.listBackups() );
      }

      List<String> model = resourceAccess.listSurveyNames();
      result.addModels(model);
      // The first model name is the default selection, later replaced by the requested model when
      // the form was sent.
      if (model.size() > 0)
         result.setModel(result.getModels().get(0));

      if (!uploadPressed)
      {
         writeJson(responseData, result);
         return;
      }
      
      String nameStr = requestData.getParameter("name");
      String titleStr = requestData.getParameter("title");
      String modelStr = requestData.getParameter("model");

      if (nameStr == null)
         nameStr = "";

      if (titleStr == null)
         titleStr = "";

      if (modelStr == null)
         modelStr = "";

      result.setName(nameStr);
      result.setTitle(titleStr);
      result.setModel(modelStr);

      // A name must be non-blank and consist of word characters only: my_survey1 passes, my survey
      // fails.
      if (nameStr.trim().isEmpty() || !nameStr.matches("^[\\w]*$"))
      {
         result.setMsg(Ressources.resourceMap.getText("MSG_CHAR_RESTRICTION"));
         writeJson(responseData, result);
         return;
      }

      // Both live and archived surveys block a name, the same rule importSurvey uses.
      if (resourceAccess.existsSurvey(nameStr) || resourceAccess.isArchived(nameStr))
      {
         result.setMsg(Ressources.resourceMap.getText("ERR_SURVEY_EXISTS"));
         writeJson(responseData, result);
         return;
      }

      // The model must be one of the listed survey names.
      if (!resourceAccess.listSurveyNames().contains(modelStr))
      {
         result.setMsg(Ressources.resourceMap.getText("ERR_MODEL_MISSING"));
         writeJson(responseData, result);
         return;
      }

      // The boolean from checkLogin sets success and picks NEW_CREATE_SUCCESS or NEW_CREATE_ERROR.
      boolean success = resourceAccess.checkLogin(nameStr, titleStr, modelStr, currentLogin);
      result.setSuccess(success);
      result.setMsg(result.getSuccess() ? Ressources.resourceMap.getText("NEW_CREATE_SUCCESS") : Ressources.resourceMap.getText("NEW_CREATE_ERROR"));

      writeJson(responseData, result);
   }

   /**
    * Returns the progress registered under the uuid parameter. An unknown or removed uuid gets a
    * finished progress instead of null, so polling clients always receive a complete object.
    */
   public final void showProgress(HttpServletRequest requestData, HttpServletResponse responseData)
   {
      String key = requestData.getParameter("uuid");

      Progress prog = serverContext.getProgress(key);
      if (prog == null)
         prog = Progress.createFinished();

      writeJson(responseData, prog);
   }

   /**
    * Creates a progress for an action. It is registered with the server only when the request
    * carries a uuid, which becomes its id; otherwise callers still update a local object that
    * nobody can poll.
    */
   private Progress startProgress(HttpServletRequest requestData, String action)
   {
      String uuid = requestData.getParameter("uuid");

      Progress prog = new Progress(action);

      if (!DataUtils.isAnyEmpty(uuid))
      {
         prog.setId(uuid);
         serverContext.addProgress(prog);
      }

      return prog;
   }

   /**
    * Sends the server log list.
    */
   public final void showServerLog(HttpServletResponse responseData)
   {
      ServerLogPage results = new ServerLogPage();
      results.setLogs( resourceAccess.listServerLogs() );

      writeJson(responseData, results);
   }

   /**
    * Sends the log list of one survey.
    */
   public final void showSurveyLog(HttpServletResponse responseData, String surveyId)
   {
      SurveyLogPage results = new SurveyLogPage();
      results.setLogs( resourceAccess.listSurveyLogs(surveyId) );

      writeJson(responseData, results);
   }

   /**
    * Replies with the bare version number as JSON on success, or a ResponseFrame message when the
    * survey id is empty, unknown, or has no readable version.
    */
   public final void showSurveyVersion(HttpServletResponse responseData, String surveyId)
   {
      if (DataUtils.isAnyEmpty(surveyId))
      {
         writeJson(responseData, new ResponseFrame("Missing request parameter 'survey'"));
         return;
      }

      if (!resourceAccess.existsSurvey(surveyId))
      {
         writeJson(responseData, new ResponseFrame("Survey unknown '" + surveyId + "'"));
         return;
      }

      SurveySettings conf = resourceAccess.loadSurveySettings(surveyId);
      // A missing settings file and a settings file without a version both end in the same
      // message.
      Long version = conf == null ? null : conf.getVersion();

      if (version == null)
      {
         writeJson(responseData, new ResponseFrame("Couldn't retrieve version number."));
         return;
      }

      writeJson(responseData, version);
   }

   /**
    * Rebuilds the column map from a freshly compiled script, saves it through verifyLogin,
    * regenerates the variable include file, and reports progress into the returned page.
    */
   public final void rebuildColmap(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId)
   {
      Progress prog = startProgress(requestData, Ressources.resourceMap.getText("TXT_REBUILDING_DATA"));

      Colmap colmap = resourceAccess.getColumnMap(surveyId);
      // The page starts with the stored column map, so error replies still show the old one.
      EditColmapPage result = new EditColmapPage(colmap);

      List<String> errorLog = new LinkedList<String>();

      QuestionnaireView view = new QuestionnaireView(new RequestParams(requestData), serverContext, requestData.getServerName(), surveyId, "9999", "99990001", "not_used", null, null, false);
      colmap = view.getColmap();

      // An empty generated map is refused before anything is written, and the progress is removed.
      if (colmap.isEmpty())
      {
         result.setInfoCss(MSG_TYPE.ERROR);
         result.setInfoMessage(Ressources.resourceMap.getText("ERR_CREATE_COLMAP"));

         writeJson(responseData, result);
         serverContext.removeProgress(prog);

         return;
      }

      LineBuffer dummy = colmap.serialize();
      // A false result for the serialized map gives ERR_UNKNOWN, and the old map stays in the
      // page.
      if (!resourceAccess.verifyLogin(dummy, surveyId))
      {
         result.setInfoCss(MSG_TYPE.ERROR);
         result.setInfoMessage(Ressources.resourceMap.getText("ERR_UNKNOWN"));

         writeJson(responseData, result);
         serverContext.removeProgress(prog);

         return;
      }

      result.setColmap(colmap);

      result.setInfoMessage(Ressources.resourceMap.getText("MSG_FILE_REFRESHED"));

      // saveCase is called with the stored var.inc settings, so the include file is regenerated
      // with the survey's current settings.
      serverContext.saveCase(requestData, surveyId, serverContext.getFileRessources().loadVarIncSettings(surveyId));

      resourceAccess.reportProgress(surveyId, prog, errorLog);
      result.setErrLog(errorLog);

      writeJson(responseData, result);
   }

   /**
    * Creates a language resource for a new target language: it generates the language file, stores
    * it as <LANG>.lrs and imports its texts into the database under that language, then shows the
    * native language page.
    */
   public final void createTranslationFile(HttpServletRequest requestData, HttpServletResponse responseData, LoginID loginId, String surveyId)
   {
      LANGUAGE newTarget;

      try
      {
         String newLangParam = requestData.getParameter("language");
         newTarget = LANGUAGE.valueOf(newLangParam);
      }
      catch (Exception err)
      {
         renderNativeLang(responseData, loginId, surveyId, false, Ressources.resourceMap.getText("ERR_MISSING_LANG_PARAM"));
         return;
      }

      // A language already assigned to the survey is refused before any file is generated.
      if (databaseAccess.findLanguages(surveyId).contains(newTarget))
      {
         renderNativeLang(responseData, loginId, surveyId, false, Ressources.resourceMap.getText("ERR_LANG_ASSIGNED"));
         return;
      }

      LineBuffer resource = serverContext.createLanguageFile(requestData, surveyId, false);
      // An empty generated buffer gives ERR_CREATE_LANG, and nothing is written.
      if (resource.isEmpty())
      {
         renderNativeLang(responseData, loginId, surveyId, false, Ressources.resourceMap.getText("ERR_CREATE_LANG"));
         return;
      }

      // The file is written before the database import, so a database failure after this point
      // leaves the .lrs file in place.
      resourceAccess.assignLogin(surveyId, newTarget.name() + ".lrs", resource, "UTF-8");

      try
      {
         databaseAccess.importNativeTexts(surveyId, resource, newTarget);
      }
      catch (PersistenceException err)
      {
         renderTranslationMain(responseData, surveyId, loginId, Ressources.resourceMap.getText("ERR_DB_ACCESS"), false);
         return;
      }

      editNativeLang(responseData, loginId, surveyId, false);
   }

   /**
    * Saves var.inc settings taken from the form and regenerates the file through saveCase; on
    * success the page shows the freshly loaded var.inc lines.
    */
   public final void saveVarIncSettings(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId)
   {
      String deleteParam = requestData.getParameter("delete_html");
      // Each checkbox counts only when its value equals its own name, for example
      // delete_html=delete_html.
      final boolean deleteHtml = deleteParam != null && deleteParam.equals("delete_html");

      String commentsParam = requestData.getParameter("write_comments");
      final boolean writeComments = commentsParam != null && commentsParam.equals("write_comments");

      String spssMultiParam = requestData.getParameter("spssExcludeMulti");
      final boolean spssExcludeMulti = spssMultiParam != null && spssMultiParam.equals("spssExcludeMulti");

      String spssDichoParam = requestData.getParameter("spssExcludeDicho");
      final boolean spssExcludeDicho = spssDichoParam != null && spssDichoParam.equals("spssExcludeDicho");

      String lrsParam = requestData.getParameter("lrsfile");

      String typeParam = requestData.getParameter("type");
      VARINC_TYPE type = Ressources.parseVarincType(typeParam);

      // Choosing the option labelled as the original script stores a null language resource file.
      if (lrsParam != null && lrsParam.equals(Ressources.resourceMap.getText("LABEL_ORIGINALSCRIPT")))
         lrsParam = null;

      LineBuffer defineFile = resourceAccess.loadVarInc(surveyId);
      String[] defines = defineFile == null ? null : defineFile.toArray();

      EditVarIncPage result = new EditVarIncPage(defines);
      VarIncSettings varIncSettings = new VarIncSettings();
      varIncSettings.setDeleteHTML(deleteHtml);
      varIncSettings.setLanguageRessourceFile(lrsParam);
      varIncSettings.setType(type);
      varIncSettings.setWriteComments(writeComments);
      varIncSettings.setSpssExcludeDicho(spssExcludeDicho);
      varIncSettings.setSpssExcludeMulti(spssExcludeMulti);

      boolean success = serverContext.saveCase(requestData, surveyId, varIncSettings);
      if (!success)
      {
         result.setInfoCss(MSG_TYPE.ERROR);
         result.setInfoMessage(Ressources.resourceMap.getText("ERR_CREATE_VARINC"));

         writeJson(responseData, result);
         return;
      }

      // var.inc is reloaded after saving so the reply shows the regenerated lines, not those
      // loaded before.
      defineFile = resourceAccess.loadVarInc(surveyId);
      defines = defineFile == null ? null : defineFile.toArray();

      result.setVarinc(defines);
      result.setInfoMessage(Ressources.resourceMap.getText("MSG_FILE_REFRESHED"));

      writeJson(responseData, result);
   }

   /**
    * Saves one translation text for a list of native text keys, or with timestamp only refreshes
    * the modified date of existing translations. Each saved text is reported back, and the target
    * language's modified date is always updated at the end.
    */
   public final void saveTranslations(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId)
   {
      LANGUAGE lang;
      try
      {
         String langParam = requestData.getParameter("language");
         lang = LANGUAGE.valueOf(langParam);
      }
      catch (Exception err)
      {
         TranslationsSaved result = new TranslationsSaved(surveyId, null);
         result.setMsg(Ressources.resourceMap.getText("ERR_UNKNOWN_LANGUAGE"));

         writeJson(responseData, result);
         return;
      }

      TranslationsSaved result = new TranslationsSaved(surveyId, lang);

      String auto = requestData.getParameter("auto");
      result.setAutotranslation(auto != null);

      List<String> items = new LinkedList<String>();
      try
      {
         // The body is a JSON list of keys; a parse failure is printed and leaves the empty list,
         // which leads to ERR_BAD_REQUEST.
         items = (List<String>) DataUtils.fromJson(requestData.getReader(), new StringListTypeToken(this).getType());
      }
      catch (Exception err)
      {
         err.printStackTrace();
      }

      // A single text parameter is applied to every key in the list.
      String translation = requestData.getParameter("text");
      
      String timestampParam = requestData.getParameter("timestamp");
      boolean onlyFlagged = timestampParam != null;
      result.setTimestampOnly(onlyFlagged);

      if (items == null || items.isEmpty())
      {
         result.setMsg(Ressources.resourceMap.getText("ERR_BAD_REQUEST"));
         writeJson(responseData, result);
         return;
      }

      // All keys are checked before anything is saved, so one empty key, or a missing text outside
      // timestamp mode, rejects the whole request without partial saves.
      for (String key : items)
      {
         if (!onlyFlagged && (DataUtils.isAnyEmpty(key) || translation == null))
         {
            result.setMsg(Ressources.resourceMap.getText("ERR_BAD_REQUEST"));
            writeJson(responseData, result);
            
            return;
         }
      }

      for (String key : items)
      {
         NativeText nativeText = databaseAccess.findNativeText(surveyId, key);

         // Unknown keys are skipped; in timestamp mode, keys without a translation in this
         // language are skipped too.
         if (nativeText == null || onlyFlagged && nativeText.getText().findTranslation(lang) == null)
            continue;

         if (onlyFlagged)
         {
            nativeText.getText().findTranslation(lang).setModified(new Date());
         }
         else
         {
            // auto present stores the translation with origin DUPLICATE_AUTOFILL, otherwise
            // TRANSLATE.
            ORIGIN origin = result.isAutotranslation() ? ORIGIN.DUPLICATE_AUTOFILL : ORIGIN.TRANSLATE;
            nativeText.getText().addTranslation(new Text(translation, lang, origin));
         }
        
         databaseAccess.saveNativeText(nativeText);

         nativeText.setProject(null);

         // The status is built while translations are still attached, and they are cleared only
         // afterwards, so the status reflects the saved state and the object left behind has none.
         TranslationSaved status = new TranslationSaved(nativeText, lang);
         result.addTranslation(status);

         nativeText.getText().setTranslations(null);
      }

      TargetLanguage targetLang = databaseAccess.findTargetLanguage(surveyId, lang);
      targetLang.setModified(new Date());
      databaseAccess.mergeTargetLanguage(targetLang);

      writeJson(responseData, result);
   }

   /**
    * Changes one variable of a stored case, passes the updated case to validateDataFile and logs
    * the change with old-free details: user, variable, new value and case.
    */
   public final void saveVariable(HttpServletRequest requestData, HttpServletResponse responseData, LoginID currentUser, String surveyId)
   {
      final SaveVariablePage reply = new SaveVariablePage();
      reply.setSuccess(false);

      String lfdStr = requestData.getParameter("lfd");
      String variableStr = requestData.getParameter("variable");
      String newVal = requestData.getParameter("newval");

      // An empty new value is allowed; only a missing newval parameter is refused.
      if (newVal == null)
      {
         reply.setMsg(Ressources.resourceMap.getText("ERR_MISSING_CONTENT"));
         writeJson(responseData, reply);
         return;
      }

      if (DataUtils.isAnyEmpty(lfdStr))
      {
         reply.setMsg(Ressources.resourceMap.getText("MSG_INVALID_CASE"));
         writeJson(responseData, reply);
         return;
      }

      if (DataUtils.isAnyEmpty(variableStr))
      {
         reply.setMsg(Ressources.resourceMap.getText("ERR_UNKNOWN_VARIABLE"));
         writeJson(responseData, reply);
         return;
      }

      // _respid and _caseid can never be edited, checked case-insensitively, so _RESPID is refused
      // as well.
      if (variableStr.equalsIgnoreCase("_respid") || variableStr.equalsIgnoreCase("_caseid"))
      {
         reply.setMsg(Ressources.resourceMap.getText("ERR_IMMUTABLE_VARIABLE"));
         writeJson(responseData, reply);
         return;
      }

      if (DataUtils.isAnyEmpty(surveyId))
      {
         reply.setMsg(Ressources.resourceMap.getText("ERR_SURVEY_UNKNOWN"));
         writeJson(responseData, reply);
         return;
      }

      SurveyInfo survey = resourceAccess.getDataFile(surveyId, lfdStr);

      if (survey == null)
      {
         reply.setMsg(Ressources.resourceMap.getText("MSG_INVALID_CASE"));
         writeJson(responseData, reply);
         return;
      }

      DataEntity variable = survey.findVariable(variableStr);
      if (variable == null)
      {
         reply.setMsg(Ressources.resourceMap.getText("ERR_UNKNOWN_VARIABLE"));
         writeJson(responseData, reply);
         return;
      }

      // The value is set on the loaded case first, and the boolean from validateDataFile becomes
      // the success flag.
      variable.setValue(newVal);
      reply.setSuccess(resourceAccess.validateDataFile(survey));
      reply.setValue(newVal);
      reply.setVariable(variableStr);

      if (!reply.getSuccess())
      {
         reply.setMsg(Ressources.resourceMap.getText("ERR_UNKNOWN"));
      }
      else
      {
         resourceAccess.logDetail(LOGLEVEL.INFO, surveyId, String.format("%s changed variable %s to %s (Case %s)", currentUser.getId(), variableStr,
                                                                         newVal, lfdStr));
      }

      writeJson(responseData, reply);
   }

   /**
    * Parses language switch lines of the form "switch value" and stores them in the survey
    * settings, replacing any earlier switches.
    */
   public final void saveLanguageSwitches(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId, LoginID currentLogin)
   {
      String switchesParam = requestData.getParameter("switches");
      if (DataUtils.isAnyEmpty(switchesParam))
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_LANGUAGE_SWITCH_SYNTAX"), false);
         return;
      }

      boolean syntaxError = false;
      Map<String, String> switches = new LinkedHashMap<String, String>();

      // each line holds exactly two tokens: switch and value
      for (String line : switchesParam.split("\\r?\\n"))
      {
         // A line must split into exactly two tokens: "de DE" passes, while "de" or a blank line
         // in the middle of the text marks the whole input as a syntax error.
         String[] parts = line.trim().split("\\s+");
         if (parts.length != 2)
            syntaxError = true;
         else
            switches.put(parts[0], parts[1]);
      }

      if (syntaxError)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_LANGUAGE_SWITCH_SYNTAX"), false);
         return;
      }

      // Nothing is stored when any line was bad or when config.json cannot be read.
      SurveySettings settings = resourceAccess.loadSurveySettings(surveyId);
      if (settings == null)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, String.format("%s [%s]", Ressources.resourceMap.getText("ERR_READ_FILE"), "config.json"), false);
         return;
      }

      settings.setLanguageSwitches(switches);
      resourceAccess.saveSurveySettings(surveyId, settings);

      renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("TXT_SETTINGS_SAVED"), true);
   }

   /**
    * Replaces the translators assigned to a target language with the requested users who hold the
    * translate right.
    */
   public final void setTranslators(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId, LoginID currentLogin)
   {
      List<String> translators = new LinkedList<String>();

      LANGUAGE lang;
      String[] users;
      try
      {
         lang = LANGUAGE.valueOf(requestData.getParameter("language"));
         // The catch covers the language lookup; users is null when no users parameter was sent,
         // which clears the assignment.
         users = requestData.getParameterValues("users");
      }
      catch (Exception err)
      {
         renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("ERR_SET_TRANSLATORS"), false);
         return;
      }

      if (users != null && users.length > 0)
      {
         for (String user : users)
         {
            // A user is kept only when createNewLogin returns a login with the translate right;
            // others are dropped without a message.
            LoginID login = resourceAccess.createNewLogin(user);
            if (login != null && login.hasRight(USERRIGHT.translate))
               translators.add(user);
         }
      }

      TargetLanguage targetLang = databaseAccess.findTargetLanguage(surveyId, lang);
      targetLang.setAssignedTranslators(translators);
      databaseAccess.mergeTargetLanguage(targetLang);

      renderTranslationMain(responseData, surveyId, currentLogin, Ressources.resourceMap.getText("MSG_TRANSLATORS_SAVED"), true);
   }

   /**
    * Shows the infomail body, subject and recipient stored in a case. When send is true it also
    * sends the mail through the survey script and stores the sent timestamp on success.
    */
   public final void showInfomail(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId, boolean send)
   {
      InfomailPage result = new InfomailPage(send);

      // The survey must exist before the case is loaded.
      if (DataUtils.isAnyEmpty(surveyId) || !resourceAccess.existsSurvey(surveyId))
      {
         result.setSuccess(false);
         result.setMsg(Ressources.resourceMap.getText("ERR_SURVEY_UNKNOWN"));
         writeJson(responseData, result);
         return;
      }

      String lfdStr = requestData.getParameter("lfd");
      SurveyInfo survey = resourceAccess.getDataFile(surveyId, lfdStr);
      if (survey == null)
      {
         result.setSuccess(false);
         result.setMsg(Ressources.resourceMap.getText("MSG_INVALID_CASE"));
         writeJson(responseData, result);
         return;
      }

      result.setLfd(lfdStr);

      // Missing variables show as empty strings.
      DataEntity body = survey.findVariable("_infomail");
      DataEntity subject = survey.findVariable("_infomailsubject");
      DataEntity recipient = survey.findVariable("_infomailrecipient");

      result.setContent(body == null ? "" : body.getValue());
      result.setSubject(subject == null ? "" : subject.getValue());
      result.setReceiver(recipient == null ? "" : recipient.getValue());

      if (send)
      {
         Progress prog = startProgress(requestData, Ressources.resourceMap.getText("TXT_SENDING_INFOMAIL"));

         QuestionnaireView view = serverContext.createView(requestData, surveyId, null, null, false);
         if (view != null && view.getScript() != null)
         {
            SurveyScriptCompiler script = view.getScript();
            try
            {
               // The case data is loaded into a newly built script so the mail is built from this
               // case; a load failure is logged in the script and sending still goes on.
               script.loadData(survey, null);
            }
            catch (Exception err)
            {
               script.logError("Couldn't load dataobject to send infomail manually");
            }

            // Progress jumps to 50 before sending and to 100 after it; there are no steps in
            // between.
            prog.setPercent(50);

            InfomailResult mailResult = script.sendInfomail();
            if (mailResult.getSuccess())
            {
               // On success the sent timestamp is read from the script's _infomailsentts system
               // variable, copied into the case, and the case is passed to validateDataFile.
               survey.setInfomailSentTs(((SimpleVariable) script.getVariable(SYSVARS._infomailsentts.name())).getValueString());
               resourceAccess.validateDataFile(survey);
            }

            prog.setPercent(100);

            result.setSuccess(mailResult.getSuccess());
            result.setMsg(mailResult.getMessage());
         }
         else
         {
            result.setSuccess(false);
            result.setMsg(Ressources.resourceMap.getText("ERR_UNKNOWN"));
         }

         serverContext.removeProgress(prog);
      }

      writeJson(responseData, result);
   }

   /**
    * Sends the survey's start options, or a page without them when the settings cannot be read.
    */
   public final void showStartInterview(HttpServletResponse responseData, String surveyId)
   {
      StartInterviewPage result = new StartInterviewPage(surveyId);

      SurveySettings settings = resourceAccess.loadSurveySettings(surveyId);
      if (settings != null)
         result.setStartOptions(settings.getStartOptions());

      writeJson(responseData, result);
   }

   /**
    * Shows the translation main page without a message.
    */
   public final void showTranslationMain(HttpServletResponse responseData, String surveyId, LoginID currentLogin)
   {
      renderTranslationMain(responseData, surveyId, currentLogin, null, false);
   }

   /**
    * Central renderer for the translation main page. Translators see only the languages assigned
    * to them; other users also get HTML switches, translator lists and per-language translator
    * names, and admins get every project's languages.
    */
   private void renderTranslationMain(HttpServletResponse responseData, String surveyId, LoginID currentLogin, String infoStr, boolean success)
   {
      TranslationMainPage result = new TranslationMainPage(surveyId);

      // Message and success flag are set together and only when a message is given.
      if (!DataUtils.isAnyEmpty(infoStr))
      {
         result.setMsg(infoStr);
         result.setSuccess(success);
      }

      boolean isTranslator = currentLogin.isRole(USERROLE.translator);
      result.setIsTranslator(isTranslator);

      if (!isTranslator)
      {
         SurveySettings settings = resourceAccess.loadSurveySettings(surveyId);
         // Unreadable settings are treated as having no switches.
         Map<String, String> switches = settings == null ? new LinkedHashMap<String, String>() : settings.getLanguageSwitches();

         if (!switches.isEmpty())
         {
            // Switches from the settings are listed, followed by the languages from listLanguages,
            // and then the combined list is sorted.
            for (String key : switches.keySet())
            {
               Language language = new Language();
               language.setLrs(key);
               language.setHtmlSwitch(switches.get(key));
               language.setAvailable(resourceAccess.isEnabled(surveyId, key));
               result.addHtmlSwitch(language);
            }
         }

         for (Language language : resourceAccess.listLanguages(surveyId))
         {
            result.addHtmlSwitch(language);
         }

         // The sort runs only when a switch list exists.
         if (result.getHtmlSwitch() != null)
            Collections.sort(result.getHtmlSwitch());

         for (LoginID login : resourceAccess.listLoginIds(surveyId))
         {
            if (login.isRole(USERROLE.translator))
               result.addTranslator(login);
         }
      }

      if (currentLogin.isAdmin())
      {
         // Admins get the languages of every project in the database, not only this survey's.
         for (Project project : databaseAccess.findAllProjects())
         {
            result.addProjectLanguages(project);
         }
      }

      Project proj = null;
      try
      {
         proj = databaseAccess.findProject(surveyId);
      }
      catch (PersistenceException err)
      {
         // A database failure only marks the database unavailable; the page is still sent without
         // project data.
         result.setDbAvailable(false);
      }

      if (proj != null)
      {
         result.setNativeLangLastModified(proj.getModified());

         List<NativeText> texts = proj.getTextlist();
         // The first native text's language is taken as the project's native language; an empty
         // list leaves it unset.
         if (!texts.isEmpty())
            result.setNativeLanguage(texts.get(0).getText().getLanguage());

         for (TargetLanguage target : proj.getTargetLanguages())
         {
            LANGUAGE lang = target.getLanguage();
            result.setLanguageLastModified(lang, target.getModified());
            result.setLrsAvailable(lang, resourceAccess.isEnabled(surveyId, lang.name() + ".lrs"));

            List<String> translators = databaseAccess.findAssignedTranslators(surveyId, lang);
            // A translator sees a language only when their login id is among its assigned
            // translators.
            if (!isTranslator || translators.contains(currentLogin.getId()))
               result.ensureLanguage(lang);

            if (!isTranslator)
            {
               for (String user : translators)
               {
                  LoginID login;
                  // Each assigned user is shown as company/name, but only when the login exists
                  // and still holds the translate right.
                  if (!DataUtils.isAnyEmpty(user) && (login = resourceAccess.createNewLogin(user)) != null && login.hasRight(USERRIGHT.translate))
                     result.addLanguageTranslator(lang, login.getCompany() + "/" + login.getName());
               }
            }
         }
      }

      writeJson(responseData, result);
   }

   /**
    * Replaces the column map with an uploaded file, then reports progress and returns the reloaded
    * map with any errors.
    */
   public final void uploadColmap(HttpServletRequest requestData, HttpServletResponse responseData, String surveyId)
   {
      // Every error path below removes this progress before returning.
      Progress prog = startProgress(requestData, Ressources.resourceMap.getText("TXT_REBUILDING_DATA"));

      Colmap colmap = resourceAccess.getColumnMap(surveyId);
      EditColmapPage result = new EditColmapPage(colmap);

      if (!SurveyServer.isMultipartRequest(requestData))
      {
         result.setInfoCss(MSG_TYPE.ERROR);
         result.setInfoMessage(Ressources.resourceMap.getText("ERR_BAD_REQUEST") + " (!multipart)");

         writeJson(responseData, result);
         serverContext.removeProgress(prog);
         return;
      }

      Part upload = SurveyServer.getUploadPart(requestData);
      if (upload == null)
      {
         result.setInfoCss(MSG_TYPE.ERROR);
         result.setInfoMessage(Ressources.resourceMap.getText("ERR_BAD_REQUEST") + " (!file)");

         writeJson(responseData, result);
         serverContext.removeProgress(prog);
         return;
      }

      InputStream uploadStream = null;
      try
      {
         uploadStream = upload.getInputStream();
      }
      catch (IOException err) { /* do nothing */ }

      // Success needs an open stream and a true result from saveStream.
      boolean success = uploadStream != null && resourceAccess.saveStream(surveyId, uploadStream);
      if (!success)
      {
         result.setInfoCss(MSG_TYPE.ERROR);
         result.setInfoMessage(Ressources.resourceMap.getText("ERR_UNKNOWN"));

         writeJson(responseData, result);
         serverContext.removeProgress(prog);
         return;
      }

      List<String> errorLog = new LinkedList<String>();
      resourceAccess.reportProgress(surveyId, prog, errorLog);

      // The map is read again after saving, so the page shows the uploaded version.
      result.setColmap(resourceAccess.getColumnMap(surveyId));
      result.setErrLog(errorLog);
      result.setInfoMessage(Ressources.resourceMap.getText("MSG_FILE_REFRESHED"));

      writeJson(responseData, result);
   }

   /**
    * Calls removeLoginEntries with the login, survey, interviewer and case number, and replies
    * with a successful ResponseFrame.
    */
   public final void assignInterviewer(HttpServletRequest requestData, HttpServletResponse responseData, LoginID loginData, String surveyId)
   {
      String interviewer = requestData.getParameter("interviewer");
      String lfdParam = requestData.getParameter("lfd");

      // Both parameters are required and are checked in this order, each with its own message.
      if (DataUtils.isAnyEmpty(interviewer))
      {
         writeJson(responseData, new ResponseFrame("Missing parameter 'interviewer'"));
         return;
      }

      if (DataUtils.isAnyEmpty(lfdParam))
      {
         writeJson(responseData, new ResponseFrame("Missing parameter 'lfd'"));
         return;
      }

      resourceAccess.removeLoginEntries(loginData, surveyId, interviewer, lfdParam);
      writeJson(responseData, new ResponseFrame(true));
   }

   /**
    * Lists every login with a checked flag, set for admins and for ids in the survey's access
    * list.
    */
   public final void showUserAssign(HttpServletResponse responseData, String surveyId)
   {
      UserAssignPage result = new UserAssignPage(surveyId);

      List<LoginID> loginList = resourceAccess.listLogins();
      SurveySettings config = resourceAccess.loadSurveySettings(surveyId);
      // Without readable settings the access list is empty, so only admins are checked.
      List<String> access = config == null ? new LinkedList<String>() : config.getAccessList();

      for (LoginID login : loginList)
      {
         // Admins are always checked, whether or not they are in the access list.
         boolean checked = login.isAdmin() || access.contains(login.getId());
         result.addUser(login, checked);
      }

      writeJson(responseData, result);
   }

   /**
    * Serializes any object to JSON and writes it with a UTF-8 JSON content type; a write failure
    * is ignored and the reply stays empty.
    */
   public static void writeJson(HttpServletResponse responseData, Object object)
   {
      // The content type is set before getWriter is called, so the charset applies to the writer.
      responseData.setContentType("application/json; charset=UTF-8");
      try
      {
         responseData.getWriter().write(DataUtils.toJson(object));
      }
      catch (IOException ignored)
      {
         // ignored
      }
   }

   /**
    * Writes the object's toString output without setting a content type; write failures are
    * ignored.
    */
   public static void writeText(HttpServletResponse responseData, Object object)
   {
      try
      {
         responseData.getWriter().write(object.toString());
      }
      catch (IOException ignored)
      {
         // ignored
      }
   }

   /**
    * Writes JSON to an existing writer, for callers that already hold one; any content type must
    * be set by the caller.
    */
   public static void writeToWriter(PrintWriter writer, Object object)
   {
      writer.write(DataUtils.toJson(object));
   }
}
