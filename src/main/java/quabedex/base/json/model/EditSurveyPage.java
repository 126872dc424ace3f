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
  private String mainHeader, msg,
          survey;
  private SurveySettings settings;
  private boolean success, isAdmin, isCATI, offerArchiving;
  private List<URL> serverList;
  private boolean triggerDownload;
  private String downloadTmpFile;
  private CAPI_INTERVIEW_MODE[] capiModes;
  private CAPI_SYNC_MODE[] capiSyncModes;
  private String txtAcceptUnknown, txtActivate, txtArchive, txtArchiveInfo, txtArchiveSurvey, txtCancel, txtCapiMode, txtCapiSettings, txtCapiSyncApiKey, txtCapiSyncMode, txtCaseHistory, txtCatiNoSurvey, txtCatiSettings, txtCompany, txtCreateBackup, txtDeactivate, txtDelete, txtDeleteInfo, txtDeleteSurvey, txtDownloads, txtExpandedScript, txtExport, txtExportInfo, txtExportSurvey,
          txtFeedback, txtFilesystem, txtGeneralSettings, txtIds, txtLanguages, txtLrs, txtLrsFormat, txtName, txtNotSelected, txtOk, txtPassword, txtPrint, txtPrintParams, txtPrintParamsEx, txtQuota, txtReporting, txtReset, txtResetInfo, txtResetSurvey,
          txtSave, txtServer, txtServerNone, txtServerSelect, txtScriptCheck, txtStatus,
          txtSure, txtSurveyAccess, txtSurveyLog, txtTags, txtTestmodeEnabled, txtTitle, txtUrlParam, txtUserAssign, txtUseCookies, txtVersion;

  public EditSurveyPage(String survey) {
    super(UI_PAGE.editsurvey);
    capiModes = CAPI_INTERVIEW_MODE.values();
    capiSyncModes = CAPI_SYNC_MODE.values();

    // defaults
    mainHeader = Ressources.resourceMap.lookup("TITLE_EDIT_SURVEY");
    txtAcceptUnknown = Ressources.resourceMap.lookup("TXT_ACCEPT_UNKNOWN");
    txtActivate = Ressources.resourceMap.lookup("TXT_ACTIVATE");
    txtArchive = Ressources.resourceMap.lookup("TXT_ARCHIVE");
    txtArchiveInfo = Ressources.resourceMap.lookup("INFO_ARCHIVE_SURVEY");
    txtArchiveSurvey = Ressources.resourceMap.lookup("TXT_ARCHIVE_SURVEY");
    txtCancel = Ressources.resourceMap.lookup("TXT_CANCEL");
    txtCapiSyncApiKey = Ressources.resourceMap.lookup("TXT_CAPI_SYNC_API_KEY");
    txtCapiMode = Ressources.resourceMap.lookup("TXT_CAPI_MODE");
    txtCapiSettings = Ressources.resourceMap.lookup("TXT_CAPI_SETTINGS");
    txtCapiSyncMode = Ressources.resourceMap.lookup("TXT_CAPI_SYNC_MODE");
    txtCaseHistory = Ressources.resourceMap.lookup("TXT_CASE_HISTORY");
    txtCatiNoSurvey = Ressources.resourceMap.lookup("TXT_CATI_NO_SURVEY");
    txtCatiSettings = Ressources.resourceMap.lookup("TXT_CATI_SETTINGS");
    txtCompany = Ressources.resourceMap.lookup("TXT_COMPANY");
    txtCreateBackup = Ressources.resourceMap.lookup("TXT_CREATE_BACKUP");
    txtDeactivate = Ressources.resourceMap.lookup("TXT_DEACTIVATE");
    txtDelete = Ressources.resourceMap.lookup("BUTTON_DELETE");
    txtDeleteInfo = Ressources.resourceMap.lookup("INFO_DELETE_SURVEY");
    txtDeleteSurvey = Ressources.resourceMap.lookup("LABEL_DELETE_SURVEY");
    txtDownloads = Ressources.resourceMap.lookup("TITLE_DOWNLOADS");
    txtExpandedScript = Ressources.resourceMap.lookup("DL_SCRIPT_EXPAND");
    txtExport = Ressources.resourceMap.lookup("TXT_EXPORT");
    txtExportInfo = Ressources.resourceMap.lookup("INFO_EXPORT_SURVEY");
    txtExportSurvey = Ressources.resourceMap.lookup("TXT_EXPORT_SURVEY");
    txtFeedback = Ressources.resourceMap.lookup("TXT_FEEDBACK");
    txtFilesystem = Ressources.resourceMap.lookup("OLD_FILESYSTEM");
    txtGeneralSettings = Ressources.resourceMap.lookup("TXT_GENERAL_SETTINGS");
    txtIds = Ressources.resourceMap.lookup("EDIT_ID");
    txtLanguages = Ressources.resourceMap.lookup("TXT_LANGUAGES");
    txtLrs = Ressources.resourceMap.lookup("DL_LRS");
    txtLrsFormat = Ressources.resourceMap.lookup("DL_LRS_FORMAT");
    txtName = Ressources.resourceMap.lookup("TXT_NAME");
    txtNotSelected = Ressources.resourceMap.lookup("TXT_NOT_SELECTED");
    txtOk = Ressources.resourceMap.lookup("TXT_OK");
    txtPassword = Ressources.resourceMap.lookup("TXT_PASSWORD");
    txtPrint = Ressources.resourceMap.lookup("TXT_PRINT");
    txtPrintParams = Ressources.resourceMap.lookup("INFO_PRINTPARAMS");
    txtPrintParamsEx = Ressources.resourceMap.lookup("INFO_PRINTPARAMS_EX");
    txtQuota = Ressources.resourceMap.lookup("EDIT_QUOTA");
    txtReporting = Ressources.resourceMap.lookup("EDIT_REPORTING");
    txtReset = Ressources.resourceMap.lookup("BUTTON_RESET");
    txtResetInfo = Ressources.resourceMap.lookup("INFO_RESET_SURVEY");
    txtResetSurvey = Ressources.resourceMap.lookup("LABEL_RESET_SURVEY");
    txtSave = Ressources.resourceMap.lookup("BUTTON_SAVE");
    txtServer = Ressources.resourceMap.lookup("TXT_SERVER");
    txtServerNone = Ressources.resourceMap.lookup("TXT_SERVER_NONE");
    txtServerSelect = Ressources.resourceMap.lookup("TXT_SERVER_SELECT");
    txtScriptCheck = Ressources.resourceMap.lookup("EDIT_SCRIPT_CHECK");
    txtStatus = Ressources.resourceMap.lookup("TXT_STATUS");
    txtSure = Ressources.resourceMap.lookup("TXT_YES_SURE");
    txtSurveyAccess = Ressources.resourceMap.lookup("TXT_ACCESS_SETTINGS");
    txtSurveyLog = Ressources.resourceMap.lookup("TXT_SURVEY_LOG");
    txtTags = Ressources.resourceMap.lookup("TXT_TAGS");
    txtTestmodeEnabled = Ressources.resourceMap.lookup("TXT_TESTMODE_ENABLED");
    txtTitle = Ressources.resourceMap.lookup("TXT_TITLE");
    txtUrlParam = Ressources.resourceMap.lookup("TXT_URLNAME");
    txtUserAssign = Ressources.resourceMap.lookup("EDIT_USER_ASSIGN");
    txtUseCookies = Ressources.resourceMap.lookup("TXT_USE_COOKIES");
    txtVersion = Ressources.resourceMap.lookup("TXT_VERSION");

    success = true;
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

  public final void setSettings(SurveySettings settings) {
    this.settings = settings;
  }

  public final void setAdmin(boolean admin) {
    isAdmin = true;
  }

  public final void setServerList(List<URL> serverList) {
    this.serverList = serverList;
  }
}
