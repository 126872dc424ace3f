/*
 * Models the survey settings page. The constructor takes the available CAPI interview and sync
 * modes from their enum values and loads many localized labels. It also marks the page successful,
 * sets isCATI from BuildConfig.isPreviewMode and stores the survey name. Settings, admin flag,
 * server list, message, archiving offer and download state arrive later through setters and keep
 * their defaults (null or false) until then. Each setter only assigns, without checking or
 * copying.
 */
package quabedex.base.json.model;

import java.net.URL;
import java.util.List;

import quabedex.base.BuildConfig;
import quabedex.base.Ressources;
import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.CAPI_SYNC_MODE;
import quabedex.base.enums.UI_PAGE;

public class EditSurveyPage extends Base {
  private static final long serialVersionUID = -3912323304995331435L;
  /**
   * msg stays null until setMsg is called.
   */
  private String mainHeader, msg,
          survey;
  /**
   * Null until setSettings is called; no default object is created.
   */
  private SurveySettings settings;
  /**
   * success starts true in the constructor, while isAdmin and offerArchiving start false until
   * their setters run; isCATI has no setter and depends only on the build config.
   */
  private boolean success, isAdmin, isCATI, offerArchiving;
  /**
   * Holds the caller's list directly; null until setServerList is called.
   */
  private List<URL> serverList;
  /**
   * Set separately from downloadTmpFile; nothing here requires both to be set together.
   */
  private boolean triggerDownload;
  private String downloadTmpFile;
  private CAPI_INTERVIEW_MODE[] capiModes;
  private CAPI_SYNC_MODE[] capiSyncModes;
  /**
   * Every label below is filled in the constructor, some from differently prefixed keys: txtDelete
   * reads BUTTON_DELETE, txtDeleteInfo reads INFO_DELETE_SURVEY, and txtDeleteSurvey reads
   * LABEL_DELETE_SURVEY.
   */
  private String txtAcceptUnknown, txtActivate, txtArchive, txtArchiveInfo, txtArchiveSurvey, txtCancel, txtCapiMode, txtCapiSettings, txtCapiSyncApiKey, txtCapiSyncMode, txtCaseHistory, txtCatiNoSurvey, txtCatiSettings, txtCompany, txtCreateBackup, txtDeactivate, txtDelete, txtDeleteInfo, txtDeleteSurvey, txtDownloads, txtExpandedScript, txtExport, txtExportInfo, txtExportSurvey,
          txtFeedback, txtFilesystem, txtGeneralSettings, txtIds, txtLanguages, txtLrs, txtLrsFormat, txtName, txtNotSelected, txtOk, txtPassword, txtPrint, txtPrintParams, txtPrintParamsEx, txtQuota, txtReporting, txtReset, txtResetInfo, txtResetSurvey,
          txtSave, txtServer, txtServerNone, txtServerSelect, txtScriptCheck, txtStatus,
          txtSure, txtSurveyAccess, txtSurveyLog, txtTags, txtTestmodeEnabled, txtTitle, txtUrlParam, txtUserAssign, txtUseCookies, txtVersion;

  public EditSurveyPage(String survey) {
    super(UI_PAGE.editsurvey);
    // values() returns a new array on each call, so each page gets its own arrays, in enum
    // declaration order.
    capiModes = CAPI_INTERVIEW_MODE.values();
    capiSyncModes = CAPI_SYNC_MODE.values();

    // defaults
    mainHeader = Ressources.resourceMap.getText("TITLE_EDIT_SURVEY");
    txtAcceptUnknown = Ressources.resourceMap.getText("TXT_ACCEPT_UNKNOWN");
    txtActivate = Ressources.resourceMap.getText("TXT_ACTIVATE");
    txtArchive = Ressources.resourceMap.getText("TXT_ARCHIVE");
    txtArchiveInfo = Ressources.resourceMap.getText("INFO_ARCHIVE_SURVEY");
    txtArchiveSurvey = Ressources.resourceMap.getText("TXT_ARCHIVE_SURVEY");
    txtCancel = Ressources.resourceMap.getText("TXT_CANCEL");
    txtCapiSyncApiKey = Ressources.resourceMap.getText("TXT_CAPI_SYNC_API_KEY");
    txtCapiMode = Ressources.resourceMap.getText("TXT_CAPI_MODE");
    txtCapiSettings = Ressources.resourceMap.getText("TXT_CAPI_SETTINGS");
    txtCapiSyncMode = Ressources.resourceMap.getText("TXT_CAPI_SYNC_MODE");
    txtCaseHistory = Ressources.resourceMap.getText("TXT_CASE_HISTORY");
    txtCatiNoSurvey = Ressources.resourceMap.getText("TXT_CATI_NO_SURVEY");
    txtCatiSettings = Ressources.resourceMap.getText("TXT_CATI_SETTINGS");
    txtCompany = Ressources.resourceMap.getText("TXT_COMPANY");
    txtCreateBackup = Ressources.resourceMap.getText("TXT_CREATE_BACKUP");
    txtDeactivate = Ressources.resourceMap.getText("TXT_DEACTIVATE");
    // Delete, reset and save labels come from BUTTON_ keys, while their explanations come from
    // INFO_ and LABEL_ keys.
    txtDelete = Ressources.resourceMap.getText("BUTTON_DELETE");
    txtDeleteInfo = Ressources.resourceMap.getText("INFO_DELETE_SURVEY");
    txtDeleteSurvey = Ressources.resourceMap.getText("LABEL_DELETE_SURVEY");
    txtDownloads = Ressources.resourceMap.getText("TITLE_DOWNLOADS");
    txtExpandedScript = Ressources.resourceMap.getText("DL_SCRIPT_EXPAND");
    txtExport = Ressources.resourceMap.getText("TXT_EXPORT");
    txtExportInfo = Ressources.resourceMap.getText("INFO_EXPORT_SURVEY");
    txtExportSurvey = Ressources.resourceMap.getText("TXT_EXPORT_SURVEY");
    txtFeedback = Ressources.resourceMap.getText("TXT_FEEDBACK");
    txtFilesystem = Ressources.resourceMap.getText("OLD_FILESYSTEM");
    txtGeneralSettings = Ressources.resourceMap.getText("TXT_GENERAL_SETTINGS");
    txtIds = Ressources.resourceMap.getText("EDIT_ID");
    txtLanguages = Ressources.resourceMap.getText("TXT_LANGUAGES");
    txtLrs = Ressources.resourceMap.getText("DL_LRS");
    txtLrsFormat = Ressources.resourceMap.getText("DL_LRS_FORMAT");
    txtName = Ressources.resourceMap.getText("TXT_NAME");
    txtNotSelected = Ressources.resourceMap.getText("TXT_NOT_SELECTED");
    txtOk = Ressources.resourceMap.getText("TXT_OK");
    txtPassword = Ressources.resourceMap.getText("TXT_PASSWORD");
    txtPrint = Ressources.resourceMap.getText("TXT_PRINT");
    txtPrintParams = Ressources.resourceMap.getText("INFO_PRINTPARAMS");
    txtPrintParamsEx = Ressources.resourceMap.getText("INFO_PRINTPARAMS_EX");
    txtQuota = Ressources.resourceMap.getText("EDIT_QUOTA");
    txtReporting = Ressources.resourceMap.getText("EDIT_REPORTING");
    txtReset = Ressources.resourceMap.getText("BUTTON_RESET");
    txtResetInfo = Ressources.resourceMap.getText("INFO_RESET_SURVEY");
    txtResetSurvey = Ressources.resourceMap.getText("LABEL_RESET_SURVEY");
    // Uses BUTTON_SAVE, where the other pages read TXT_SAVE for their save label.
    txtSave = Ressources.resourceMap.getText("BUTTON_SAVE");
    txtServer = Ressources.resourceMap.getText("TXT_SERVER");
    txtServerNone = Ressources.resourceMap.getText("TXT_SERVER_NONE");
    txtServerSelect = Ressources.resourceMap.getText("TXT_SERVER_SELECT");
    txtScriptCheck = Ressources.resourceMap.getText("EDIT_SCRIPT_CHECK");
    txtStatus = Ressources.resourceMap.getText("TXT_STATUS");
    txtSure = Ressources.resourceMap.getText("TXT_YES_SURE");
    txtSurveyAccess = Ressources.resourceMap.getText("TXT_ACCESS_SETTINGS");
    txtSurveyLog = Ressources.resourceMap.getText("TXT_SURVEY_LOG");
    txtTags = Ressources.resourceMap.getText("TXT_TAGS");
    txtTestmodeEnabled = Ressources.resourceMap.getText("TXT_TESTMODE_ENABLED");
    txtTitle = Ressources.resourceMap.getText("TXT_TITLE");
    txtUrlParam = Ressources.resourceMap.getText("TXT_URLNAME");
    txtUserAssign = Ressources.resourceMap.getText("EDIT_USER_ASSIGN");
    txtUseCookies = Ressources.resourceMap.getText("TXT_USE_COOKIES");
    txtVersion = Ressources.resourceMap.getText("TXT_VERSION");

    // The page starts out marked successful; no setter shown changes this.
    success = true;
    // isCATI follows the preview mode reported by BuildConfig, not any value of the survey.
    isCATI = BuildConfig.isPreviewMode();
    this.survey = survey;
  }

  public final void setMsg(String msg) {
    this.msg = msg;
  }

  public final void setOfferArchiving(boolean offer) {
    offerArchiving = offer;
  }

  public final void setTriggerDownload(boolean d) {
    triggerDownload = d;
  }

  public final void setDownloadTmpFile(String f) {
    downloadTmpFile = f;
  }

  /**
   * Stores the given reference, and null removes the settings.
   */
  public final void setSettings(SurveySettings settings) {
    this.settings = settings;
  }

  /**
   * Only changes the flag on this page object; it grants nothing by itself.
   */
  public final void setAdmin(boolean admin) {
    isAdmin = admin;
  }

  /**
   * Stores the caller's list, so later changes to that list show here.
   */
  public final void setServerList(List<URL> serverList) {
    this.serverList = serverList;
  }
}
