/*
 * Models the page for editing native-language texts: localized labels, the language descriptions
 * from LANGUAGE.getDescriptions, download state and a list of NativeText entries. The no-arg
 * constructor passes null, which the main constructor turns into an empty list, so nativeTexts is
 * never null after construction. After that, only the info message and the download fields change,
 * through setters; the final labels and the language map are set once.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.Ressources;
import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.enums.UI_PAGE;

public class EditNativeLangPage extends Base {
  private static final long serialVersionUID = -1272886599950353095L;
  private final String mainHeader, startingDownloadMsg, buttonRebuild, buttonDownload, nativeLangMissing, txtChooseLang;
  private String infoMessage, infoCss;
  private LANGUAGE currentLanguage;
  private final Map<LANGUAGE, String> allLanguages;
  /**
   * The download flag and the temporary file are set by separate setters, and nothing here ties
   * them together.
   */
  private boolean triggerDownload;
  private String downloadTmpFile, filename;
  private List<NativeText> nativeTexts;

  public EditNativeLangPage() {
    this(null);
  }

  public EditNativeLangPage(List<NativeText> texts) {
    super(UI_PAGE.editnativelang);

    // defaults
    filename = "nativelang.lrs";
    mainHeader = Ressources.resourceMap.getText("TITLE_EDIT_NATIVE_LANG");
    startingDownloadMsg = Ressources.resourceMap.getText("TXT_DOWNLOAD_IS_STARTING");
    // Map from each language to its description, read once at construction.
    allLanguages = LANGUAGE.getDescriptions();
    buttonRebuild = Ressources.resourceMap.getText("BUTTON_REBUILD");
    buttonDownload = Ressources.resourceMap.getText("BUTTON_DOWNLOAD");
    nativeLangMissing = Ressources.resourceMap.getText("LABEL_NATIVE_LANG_MISSING");
    txtChooseLang = Ressources.resourceMap.getText("TXT_CHOOSE_LANG");
    infoMessage = Ressources.resourceMap.getText("INFO_EDIT_NATIVE_LANG");
    infoCss = Ressources.cssClassName(CSS_CLASS.TITLE_INFO);

    // The caller's list is kept rather than copied, so later changes to it show on this page.
    this.nativeTexts = texts == null ? new LinkedList<>() : texts;
  }

  public final void setInfoMessage(String x) {
    infoMessage = x;
  }

  public final void setTriggerDownload(boolean d) {
    triggerDownload = d;
  }

  public final void setDownloadTmpFile(String f) {
    downloadTmpFile = f;
  }
}
