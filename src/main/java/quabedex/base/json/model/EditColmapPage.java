/*
 * Holds everything the column-map editing page shows: localized texts, a CSS class for the info
 * line, download state, an error log and the column-map lines. The constructor fills the texts
 * once, and setters change them afterwards. The no-arg constructor leaves the line list null,
 * while the Colmap constructor creates it before copying. setColmap replaces the stored lines with
 * the serialized lines of a non-empty Colmap. setInfoCss maps a message type to one of three CSS
 * classes.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Colmap;
import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.MSG_TYPE;
import quabedex.base.enums.UI_PAGE;

public class EditColmapPage extends Base {
  private static final long serialVersionUID = -3912323304995331435L;
  /**
   * Each string here holds a localized text or a CSS class name read in the constructor;
   * selectFileMsg and txt_select_file come from different keys.
   */
  private String mainHeader, infoMessage, infoCss, startingDownloadMsg, buttonRebuild, buttonDownload, buttonUpload, colmapMissing,// no colmap available,
          fileUploadMsg, // upload a non empty compatible file
          selectFileMsg,// prompt to select a file
          txt_select_file, uploadingFile; //msg: upload running
  private boolean triggerDownload;
  private String downloadTmpFile, filename;
  /**
   * Stays null after the no-arg constructor until setColmap receives a non-empty Colmap.
   */
  private List<String> colmap; // for each entry: one full line
  private List<String> errLog;

  public EditColmapPage() {
    super(UI_PAGE.editcolmap);

    mainHeader = Ressources.resourceMap.getText("TITLE_EDIT_COLMAP");
    // Default download name; no setter shown changes it.
    filename = "colmap.lst";
    infoMessage = Ressources.resourceMap.getText("INFO_EDIT_COLMAP");
    infoCss = Ressources.cssClassName(CSS_CLASS.TITLE_INFO);
    startingDownloadMsg = Ressources.resourceMap.getText("TXT_DOWNLOAD_IS_STARTING");
    buttonRebuild = Ressources.resourceMap.getText("BUTTON_REBUILD");
    buttonDownload = Ressources.resourceMap.getText("BUTTON_DOWNLOAD");
    buttonUpload = Ressources.resourceMap.getText("BUTTON_UPLOAD");
    colmapMissing = Ressources.resourceMap.getText("LABEL_COLMAP_MISSING");
    fileUploadMsg = Ressources.resourceMap.getText("MSG_FILE_UPLOAD");
    selectFileMsg = Ressources.resourceMap.getText("MSG_SELECT_FILE");
    txt_select_file = Ressources.resourceMap.getText("TXT_SELECT_FILE");
    uploadingFile = Ressources.resourceMap.getText("MSG_UPLOADING_FILE");
    errLog = new LinkedList<>();
  }

  public EditColmapPage(Colmap colmap) {
    this();
    this.colmap = new LinkedList<>();
    setColmap(colmap);
  }

  public final void setColmap(Colmap colmap) {
    // A null or empty Colmap leaves the current lines untouched instead of clearing them, so lines
    // from an earlier call remain.
    if (colmap == null || colmap.isEmpty()) {
      return;
    }
    // Needed when the no-arg constructor was used, because it never creates the list.
    if (this.colmap == null) {
      this.colmap = new LinkedList<>();
    }
    // Clearing first makes repeated calls replace the lines rather than append to them.
    this.colmap.clear();

    // Each element of the serialized array becomes one list entry, in array order.
    for (String s : colmap.serialize().toArray()) {
      this.colmap.add(s);
    }
  }

  public final void setInfoMessage(String x) {
    infoMessage = x;
  }

  public final void setInfoCss(MSG_TYPE type) {
    // Only ERROR and WARNING get their own classes; every other type falls back to the title-info
    // class the constructor sets, and a null type makes the switch throw NullPointerException.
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
   * Keeps the caller's list itself, and a null argument replaces the empty default list.
   */
  public final void setErrLog(List<String> errorLog) {
    errLog = errorLog;
  }
}
