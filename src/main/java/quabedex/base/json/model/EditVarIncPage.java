/*
 * Models the var.inc editing page: localized labels, a CSS class for the info line, download
 * state, a VarIncSettings object and the var.inc lines. The constructor creates the line list
 * before calling setVarinc, so the list is never null, and it also creates a fresh VarIncSettings
 * that setVarIncSettings can replace. setInfoCss maps message types to CSS classes in the same way
 * as the column-map page.
 */
package quabedex.base.json.model;

import java.util.LinkedList;

import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.VarIncSettings;
import quabedex.base.enums.UI_PAGE;

public class EditVarIncPage extends Base {
  private static final long serialVersionUID = -1272886599950353095L;
  private String mainHeader, infoMessage, infoCss, startingDownloadMsg, buttonRebuild, buttonDownload, buttonUpload, varincMissing,// no varInc available,
          fileUploadMsg, // upload a non empty compatible file
          selectFileMsg,// prompt to select a file
          uploadingFile; //msg: upload running
  private boolean triggerDownload;
  private String downloadTmpFile, filename;
  private VarIncSettings varIncSettings;
  /**
   * Created in the constructor before setVarinc runs, which lets setVarinc clear it without a null
   * check.
   */
  private LinkedList<String> varinc;

  public EditVarIncPage() {
    // Passing null leaves the line list empty.
    this(null);
  }

  public EditVarIncPage(String[] varinc) {
    super(UI_PAGE.editvarinc);

    mainHeader = Ressources.resourceMap.getText("TITLE_EDIT_VARINC");
    infoMessage = Ressources.resourceMap.getText("INFO_EDIT_VARINC");
    filename = "var.inc";
    infoCss = Ressources.cssClassName(CSS_CLASS.TITLE_INFO);
    startingDownloadMsg = Ressources.resourceMap.getText("TXT_DOWNLOAD_IS_STARTING");
    buttonRebuild = Ressources.resourceMap.getText("BUTTON_REBUILD");
    buttonDownload = Ressources.resourceMap.getText("BUTTON_DOWNLOAD");
    buttonUpload = Ressources.resourceMap.getText("BUTTON_UPLOAD");
    varincMissing = Ressources.resourceMap.getText("LABEL_VARINC_MISSING");
    fileUploadMsg = Ressources.resourceMap.getText("MSG_FILE_UPLOAD");
    selectFileMsg = Ressources.resourceMap.getText("MSG_SELECT_FILE");
    uploadingFile = Ressources.resourceMap.getText("MSG_UPLOADING_FILE");
    this.varinc = new LinkedList<>();
    // Must come after the list is created on the line above, because setVarinc clears and fills
    // this.varinc.
    setVarinc(varinc);

    // Default settings object, replaced only through setVarIncSettings.
    varIncSettings = new VarIncSettings();
  }

  public final void setVarinc(String[] varinc) {
    // A null or zero-length array keeps the existing lines: calling with new String[0] after
    // {"a","b"} still leaves both lines.
    if (varinc == null || varinc.length == 0) {
      return;
    }

    // Clearing first makes a new array replace the lines: {"a","b"} followed by {"c"} leaves only
    // "c".
    this.varinc.clear();
    for (String var : varinc) {
      this.varinc.add(var);
    }
  }

  public final void setInfoMessage(String x) {
    infoMessage = x;
  }

  public final void setInfoCss(MSG_TYPE type) {
    // Only ERROR and WARNING get their own classes, and every other type falls back to title-info;
    // a null type makes the switch throw NullPointerException.
    switch (type) {
      case ERROR:
        infoCss = Ressources.cssClassName(CSS_CLASS.ERROR_MSG);
        break;
      case WARNING:
        infoCss = Ressources.cssClassName(CSS_CLASS.WARNING_MSG);
        break;
      default:
        infoCss = Ressources.cssClassName(CSS_CLASS.TITLE_INFO);
        break;
    }
  }

  public final void setTriggerDownload(boolean d) {
    triggerDownload = d;
  }

  public final void setDownloadTmpFile(String f) {
    downloadTmpFile = f;
  }

  /**
   * Stores the given object, and null replaces the default settings.
   */
  public final void setVarIncSettings(VarIncSettings varIncSettings) {
    this.varIncSettings = varIncSettings;
  }
}
