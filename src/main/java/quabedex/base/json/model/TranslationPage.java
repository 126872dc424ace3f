/*
 * Holds the page for translating one survey into one target language. Each native text is stored
 * under its key next to the text found for the target language, so both maps share the same keys.
 * The page starts as successful and turns failed only through markFailed. Labels and error texts
 * come from the resource map when the instance is built.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.NativeText;
import de.jalvivan.q.translation.model.Text;

import java.util.HashMap;
import java.util.Map;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class TranslationPage extends Base
{
 private static final long serialVersionUID = 4722769355746021152L;
 /*
  * headers
  * --------------------------------------------------------------
  */
 
 private final String mainHeader = Ressources.resourceMap.getText("TITLE_TRANSLATION");
 
 /*
  * error messages for translation
  * --------------------------------------------------------------
  */
 private final String txtErrLangInput = Ressources.resourceMap.getText("ERR_LANG_INPUT");
 private final String txtErrLangInsert = Ressources.resourceMap.getText("ERR_LANG_INSERT");
 private final String txtErrLangHtml = Ressources.resourceMap.getText("ERR_LANG_HTML_TAG");
 private final String txtErrLangOpenFeatureText = Ressources.resourceMap.getText("ERR_LANG_OPENFEATURETEXT");
 private final String txtErrLangOutdated = Ressources.resourceMap.getText("ERR_LANG_OUTDATED");
 private final String txtErrLangSliderRest = Ressources.resourceMap.getText("ERR_LANG_SLIDER_REST");
 private final String txtErrLangSliderSum = Ressources.resourceMap.getText("ERR_LANG_SLIDER_SUM");
 private final String txtErrLangTarget = Ressources.resourceMap.getText("ERR_LANG_TARGET");
 private final String txtSearch = Ressources.resourceMap.getText("TXT_SEARCH");
 private final String txtEarlierTranslations = Ressources.resourceMap.getText("TXT_EARLIER_TRANSLATIONS");
 private final String txtLangCommit = Ressources.resourceMap.getText("MSG_LANGUAGE_COMMIT");
 
 private LANGUAGE targetLanguage;
 /**
  * Keyed by NativeText.getKey(); targetTexts uses the same keys for the matching target-language
  * text.
  */
 private Map<String, NativeText> nativeTexts;
 private Map<String, Text> targetTexts;
 private String msg;
 private boolean success;
 private String survey;
 
 public TranslationPage(String survey, LANGUAGE targetLanguage)
 {
  super(UI_PAGE.translation);
  this.survey=survey;
  nativeTexts = new HashMap<>();
  targetTexts = new HashMap<>();
  // A page counts as successful until markFailed is called.
  success=true;
  this.targetLanguage=targetLanguage;
 }
 
 
 /**
  * Both maps are written under one key, so a repeated key replaces both entries together; a null
  * text throws NullPointerException at getKey.
  */
 public final void addNativeText(NativeText text)
 {
  nativeTexts.put(text.getKey(), text);
  // The lookup uses the target language fixed in the constructor, so all stored translations refer
  // to the same language.
  targetTexts.put(text.getKey(), text.getText().findTranslation(this.targetLanguage));
 }
 
 
 public final void setMsg(String msg)
 {
  this.msg=msg;
 }
 
 
 public final void markFailed(boolean timestamp)
 {
  success=false;
 }
 
} //TranslationPage
