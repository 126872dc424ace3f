/*
 * Holds the result page shown after translations for a survey are saved: the saved native/target
 * text pairs, a message, and two flags marking an automatic translation run and a save that only
 * touched timestamps. Callers create it with the survey and target language, then add each
 * TranslationSaved in the order it should appear. Labels and error texts are loaded from the
 * resource map when constructed.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class TranslationsSaved extends Base
{
 private static final long serialVersionUID = 4722769355746021152L;
 private LANGUAGE targetLanguage;

 /*
  * error messages for translation
  * --------------------------------------------------------------
  */
 private final String txtErrLangInput = Ressources.resourceMap.getText("ERR_LANG_INPUT");
 private final String txtErrLangInsert = Ressources.resourceMap.getText("ERR_LANG_INSERT");
 private final String txtErrLangHtml = Ressources.resourceMap.getText("ERR_LANG_HTML_TAG");
 private final String txtErrLangOutdated = Ressources.resourceMap.getText("ERR_LANG_OUTDATED");
 private final String txtErrLangSliderRest = Ressources.resourceMap.getText("ERR_LANG_SLIDER_REST");
 private final String txtErrLangSliderSum = Ressources.resourceMap.getText("ERR_LANG_SLIDER_SUM");
 private final String txtEarlierTranslations = Ressources.resourceMap.getText("TXT_EARLIER_TRANSLATIONS");
 private final String txtLangCommit = Ressources.resourceMap.getText("MSG_LANGUAGE_COMMIT");
 /**
  * Texts for the automatic translation of duplicate entries, shown in three parts.
  */
 private final String txtAutoTranslationOfDuplicates = Ressources.resourceMap.getText("MSG_AUTOTRANSLATE_DUPLICATES");
 private final String txtAutoTranslation1 = Ressources.resourceMap.getText("MSG_AUTOTRANSLATE_1");
 private final String txtAutoTranslation2 = Ressources.resourceMap.getText("MSG_AUTOTRANSLATE_2");
 private final String txtAutoTranslation3 = Ressources.resourceMap.getText("MSG_AUTOTRANSLATE_3");
 /**
  * Kept in the order addTranslation was called, with no check for duplicates.
  */
 List<TranslationSaved> translations;
 /**
  * Both flags default to false until their setters are called.
  */
 private boolean autotranslation, timestampOnly;
 private String msg;
 private String survey;
 
 public TranslationsSaved(String survey, LANGUAGE targetLanguage)
 {
  super(UI_PAGE.translationssaved);
  this.survey=survey;
  this.targetLanguage=targetLanguage;
  this.translations = new LinkedList<>();
 }

 
 /**
  * Appends without a null or duplicate check; the same pair added twice appears twice.
  */
 public final void addTranslation(TranslationSaved translation)
 {
  translations.add(translation);
 }
 
 
 public final void setMsg(String msg)
 {
  this.msg=msg;
 }

 
 /**
  * The only getter here, so callers can read whether this save ran as automatic translation.
  */
 public final boolean isAutotranslation()
 {
  return autotranslation;
 }
 
 
 public final void setAutotranslation(boolean autotranslation)
 {
  this.autotranslation=autotranslation;
 }
 
 
 public final void setTimestampOnly(boolean only)
 {
  this.timestampOnly=only;
 } 
 
} //translationsSaved
