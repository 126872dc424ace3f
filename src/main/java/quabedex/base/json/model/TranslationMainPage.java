/*
 * Holds what the translation main page shows for one survey: labels looked up from the resource
 * map, and per-language data that callers add before the page is used. Most maps are created empty
 * in the constructor, but dbContents and htmlSwitch stay null until their first add call.
 * Per-language values are keyed by LANGUAGE, and each key holds the last value set for it. Dates
 * are stored as text in the pattern day.month.year hour:minute:second, never as Date objects. Null
 * arguments are mostly ignored rather than stored.
 */
package quabedex.base.json.model;

import de.jalvivan.q.translation.model.LANGUAGE;
import de.jalvivan.q.translation.model.ORIGIN;
import de.jalvivan.q.translation.model.Project;
import de.jalvivan.q.translation.model.TargetLanguage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.LoginID;
import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class TranslationMainPage extends Base
{
 private static final long serialVersionUID = 4722769355746021152L;
 /*
  * headers
  * --------------------------------------------------------------------------------
  */
 private final String mainHeader = Ressources.resourceMap.getText("TITLE_TRANSLATION");
 /**
  * Each label is fetched from Ressources.resourceMap when an instance is built, so a page carries
  * the texts current at that moment.
  */
 private final String txtAddLanguage = Ressources.resourceMap.getText("TXT_ADD_LANGUAGE");
 private final String txtActiveLanguages = Ressources.resourceMap.getText("TXT_ACTIVE_LANGUAGES");
 private final String txtAssignedUsers = Ressources.resourceMap.getText("TXT_ASSIGNED_TRANSLATORS");
 private final String txtAvailableStudies = Ressources.resourceMap.getText("TXT_AVAILABLE_STUDIES");
 private final String txtAvailableTranslations = Ressources.resourceMap.getText("TXT_AVAILABLE_TRANSLATIONS");
 private final String txtCancel = Ressources.resourceMap.getText("TXT_CANCEL");
 private final String txtChooseLang = Ressources.resourceMap.getText("TXT_CHOOSE_LANG");
 private final String txtConfirm = Ressources.resourceMap.getText("CONFIRM_DELETION");
 private final String txtDelete = Ressources.resourceMap.getText("TXT_DELETE");
 private final String txtExport = Ressources.resourceMap.getText("TXT_EXPORT");
 private final String txtFillForm = Ressources.resourceMap.getText("TXT_FILL_FORM");
 private final String txtFromFile = Ressources.resourceMap.getText("TXT_FROM_FILE");
 private final String txtFromDb = Ressources.resourceMap.getText("TXT_FROM_DB");
 private final String txtImport = Ressources.resourceMap.getText("TXT_IMPORT");
 private final String txtImportStrategy = Ressources.resourceMap.getText("TXT_IMPORT_STRATEGY");
 private final String txtLanguage = Ressources.resourceMap.getText("TXT_LANGUAGE");
 private final String txtLanguageSwitch = Ressources.resourceMap.getText("TXT_LANGUAGE_SWITCH");
 private final String txtLanguageSwitchInfo = Ressources.resourceMap.getText("TXT_LANGUAGE_SWITCH_INFO");
 private final String txtModified = Ressources.resourceMap.getText("TXT_MODIFIED");
 private final String txtLrsFile = Ressources.resourceMap.getText("TXT_LRS_FILE");
 private final String txtLrsImport = Ressources.resourceMap.getText("TXT_LRS_IMPORT");
 private final String txtNativeLanguage = Ressources.resourceMap.getText("TXT_NATIVE_LANGUAGE");
 private final String txtOverwriteAssigned = Ressources.resourceMap.getText("TXT_OVERWRITE_TRANSLATIONS");
 private final String txtSave = Ressources.resourceMap.getText("TXT_SAVE");
 private final String txtSaveLrs = Ressources.resourceMap.getText("TXT_SAVE_LRS");
 private final String txtSelectTranslators = Ressources.resourceMap.getText("TXT_SELECT_TRANSLATORS"); 
 private final String txtUTF8hint = Ressources.resourceMap.getText("TXT_LANGUAGE_UTF8_HINT");
 private final String txtYesSure = Ressources.resourceMap.getText("TXT_YES_SURE");
 private final String deleteLangMsg = Ressources.resourceMap.getText("MSG_LANGUAGE_DELETE");
 private final String fileUploadMsg = Ressources.resourceMap.getText("MSG_LRS2TRANSLATION");
 private final String selectFileMsg = Ressources.resourceMap.getText("MSG_SELECT_FILE");
 private final String txt_select_file = Ressources.resourceMap.getText("TXT_SELECT_FILE");
 private String uploadingFile = Ressources.resourceMap.getText("MSG_UPLOADING_FILE");
 
 /**
  * Formatted timestamp of the native language, or null when setNativeLangLastModified received
  * null.
  */
 private String nativeLangLastModified;
 private LANGUAGE nativeLanguage;
 private String survey;
 private String msg;
 
 /**
  * Descriptions for the LANGUAGE values as returned by LANGUAGE.getDescriptions(), fixed for the
  * life of the page.
  */
 private final Map<LANGUAGE, String> allLanguages = LANGUAGE.getDescriptions();
 /**
  * Maps a translator's id to "company/name", built in addTranslator.
  */
 private Map<String, String> translators = null;
 /**
  * Each language maps to its charsets in insertion order, with no charset listed twice.
  */
 private Map<LANGUAGE, List<String>> languages;
 private Map<LANGUAGE, String> languageLastModified;
 /**
  * A language whose date was null maps to an empty string, not to a missing entry.
  */
 private Map<LANGUAGE, String> lrsLastModified;
 private Map<LANGUAGE, Boolean> lrsAvailable;
 private Map<LANGUAGE, List<String>> languageTranslators;
 /**
  * Null until addProjectLanguages finds a project with at least one target language.
  */
 private Map<String, List<LANGUAGE>> dbContents;        // projects and their languages
 /**
  * Import options offered in this order: full match, key match, text match.
  */
 private final ORIGIN[] importStrategy = {ORIGIN.IMPORT_FULLMATCH, ORIGIN.IMPORT_KEYMATCH, ORIGIN.IMPORT_TEXTMATCH};
 /**
  * Null until the first non-null addHtmlSwitch call; it has no duplicates.
  */
 private List<Language> htmlSwitch = null;
 
 private boolean showMenu, isTranslator, success;
 /**
  * Starts true, so the page assumes a database until setDbAvailable(false) is called.
  */
 private boolean dbAvailable = true;

 public TranslationMainPage(String survey)
 {
  super(UI_PAGE.translationmain);
  
  this.survey=survey;
  msg="";
  showMenu = true;
  
  languages = new HashMap<>();
  translators = new HashMap<>();
  languageLastModified = new HashMap<>();
  lrsLastModified = new HashMap<>();
  lrsAvailable = new HashMap<>();
  languageTranslators = new HashMap<>();
 }
 
 
 /**
  * Duplicates are detected with contains, so they depend on Language.equals; the lookup walks the
  * list, costing linear time.
  */
 public final void addHtmlSwitch(Language language)
 {
  if (language == null) return;
  if (htmlSwitch==null) htmlSwitch = new LinkedList<>();
  if (!htmlSwitch.contains(language)) htmlSwitch.add(language);
 }
 
 
 /**
  * Returns the live list, or null when addHtmlSwitch never added anything.
  */
 public final List<Language> getHtmlSwitch()
 {
  return htmlSwitch;
 }
 
 
 /**
  * Creates an empty charset list only on first sight, so charsets added earlier for that language
  * are kept.
  */
 public final void ensureLanguage(LANGUAGE language)
 {
  if (languages.containsKey(language)==false) languages.put(language, new ArrayList<String>());
 }
 
 
 /**
  * Calling addLanguage(L, "UTF-8") twice leaves L with one "UTF-8" entry, because the second call
  * finds it already listed.
  */
 public final void addLanguage(LANGUAGE language, String charset)
 {
  ensureLanguage(language);
  if (languages.get(language).contains(charset) == false) languages.get(language).add(charset);
 }
 
 
 public final void setMsg(String msg)
 {
  this.msg=msg;
 }
 
 
 /**
  * A project with no target languages adds nothing and does not even create dbContents; with
  * targets A, A, B it stores the list [A, B].
  */
 public final void addProjectLanguages(Project projectLanguages)
 {
  if (projectLanguages==null) return;
  for (TargetLanguage targetLanguage : projectLanguages.getTargetLanguages())
  {
   // The project name is the same on every pass and serves as the key under which the languages
   // collect.
   String project = projectLanguages.getName();
   LANGUAGE language = targetLanguage.getLanguage();
   List<LANGUAGE> lang;
   if (dbContents==null) dbContents = new HashMap<String, List<LANGUAGE>>();
   if (dbContents.containsKey(project) == false) dbContents.put(project, new LinkedList<LANGUAGE>());

   lang = dbContents.get(project);
   if (!lang.contains(language)) lang.add(language);
  }  
 }

 
 /**
  * Null clears the stored value, so the page then shows no timestamp.
  */
 public final void setNativeLangLastModified(Date date)
 {
  if (date==null) this.nativeLangLastModified=null;
  else
  {
   // A new formatter per call, because SimpleDateFormat instances are not thread-safe.
   SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
   this.nativeLangLastModified = format.format(date);
  }
 }
 
 
 public final void setIsTranslator(boolean isTranslator)
 {
  this.isTranslator=isTranslator;
 }
 
 
 /**
  * A later translator with the same id replaces the earlier display text.
  */
 public final void addTranslator(LoginID translator)
 {
  if (translator==null) return;
  translators.put(translator.getId(), translator.getCompany() + "/" + translator.getName());
 }
 
 
 public final void setLanguageLastModified(LANGUAGE language, Date date)
 {
  // Unlike setLrsLastModified, a null date is ignored here and leaves any earlier value in place.
  if (language==null || date==null) return;
  SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  languageLastModified.put(language, format.format(date));
 }
 
 
 public final void setLrsLastModified(LANGUAGE language, Date date)
 {
  if (language==null) return;
  // An empty string still marks the language as present in lrsLastModified.
  if (date==null) lrsLastModified.put(language, "");
  else
  {
   SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
   lrsLastModified.put(language, format.format(date));
  }
 }
 
 
 public final void setLrsAvailable(LANGUAGE language, boolean available)
 {
  if (language==null) return;
  lrsAvailable.put(language, available);
 }
 
 
 /**
  * The first translator for a language creates its list; a name already listed is skipped, so each
  * appears once per language.
  */
 public final void addLanguageTranslator(LANGUAGE language, String translator)
 {
  if (language==null || translator==null) return;
  if (languageTranslators.containsKey(language)==false) languageTranslators.put(language, new LinkedList<String>());
  if (!languageTranslators.get(language).contains(translator)) languageTranslators.get(language).add(translator);
 }
 
 
 public final void setDbAvailable(boolean dbAvailable)
 {
  this.dbAvailable=dbAvailable;
 }
 
 
 public final void setSuccess(boolean success)
 {
  this.success=success;
 }

 
 public final void setNativeLanguage(LANGUAGE language)
 {
  nativeLanguage=language;
 }
 
 
 public final void hideMenu(boolean hide)
 {
  showMenu=false;
 }

} //TranslationMainPage
