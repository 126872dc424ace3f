/*
 * Collects shared constants and static helpers: enums for protocol commands, CSS classes, data
 * file formats and DOM elements, text-to-enum parsers that fall back to a default instead of
 * throwing, and builders that turn an element, CSS class and optional id into an HTML string. The
 * HTML builders go through elementTagName and cssClassName to turn enum constants into lowercase
 * markup names. The CSV header for language tables is built and checked from one column list, so a
 * written header and the matching check use the same columns. The text lookups depend on
 * resourceMap being assigned first.
 */
package quabedex.base;

import de.jalvivan.q.translation.model.LANGUAGE;
import quabedex.base.misc.DataUtils;

import java.text.DateFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class Ressources {

  public enum ADB_PROTOCOL_COMMAND {
    DEVICE_INFO, DELETE_SURVEY, FACTORY_RESET, IMPORT_COMPLETED, IMPORT_CANCELLED, LICENSE_APP, SET_AUTOSTART_APPBLOCK, SET_AUTOSTART_NETBLOCK, START_APPBLOCK, START_NETBLOCK, STOP_APPBLOCK, STOP_NETBLOCK, SURVEY_UPLOAD_REQUEST, SURVEY_UPLOAD, UNSET_DEVICE_OWNER
  }

  public enum CSS_CLASS {
    ACTIVE, ADDABLE, CLICKABLE, CLICKABLE_AREA, DATA_RANGE, DATEINPUT, DEFAULT_TABLE, DELETABLE, DOWNLOADABLE, EDITABLE, EDIT_COLMAPTABLE, EDIT_GTCTABLE, EDIT_MAINTABLE, EDIT_VARINCTABLE, ERROR_MSG, FILENAME, ICON_TEXT, IDS_TABLE, IMPORTABLE, INACTIVE, INFO_MSG, LANGUAGE_TABLE, LINK, MENU_BUTTON, MENU_BUTTON_INACTIVE, NO_USB_ANDROID, NONE, OVERVIEW_TABLE, QUOTA_BAR, QUOTA_BAR_BACK, QUOTA_BAR_FRONT, QUOTA_DESC, QUOTA_FULL, QUOTA_ID, QUOTA_TARGET, QUOTA_OVERFULL, QUOTA_UNDERFULL, REFRESHABLE, RUNNABLE, SCRIPTCHECK_ERROR, SCRIPTCHECK_TABLE, SCRIPTCHECK_WARNING, SPACER, START_TABLE, STATISTICS_DESC, STATISTICS_ABSOLUTE, STATISTICS_PERCENT, STATISTICS_TABLE, SUCCESS_MSG, TITLE_INFO, SERVER_UPLOAD_TABLE, USER_TABLE, WARNING_MSG
  }

  public enum DATAFILEFORMAT {
    ASCII, AUDIO, CSV, CSVGTC, MISC, OPN, PHOTO, SPSS, UNKNOWN, VIDEO;
  }

  public enum DATAFILETYPE {
    ALL, BRK, CMPL;
  }

  public enum DOM_ELEMENT {
    DIV, H1, SPAN, LABEL
  }

  public enum MSG_TYPE {
    ERROR, INFO, WARNING
  }

  public enum PAGE {
    ADMINTEMPL, CONTENTFRAME
  }

  public enum SU_RETURN_CODE {
    NO_ACCESS, NEXT_CASE, SURVEY_EXISTS, SURVEY_ACTIVE, TRANSFER_ERROR, TRANSFER_FINISHED, ACK, NACK
  }

  public enum VARINC_TYPE {
    LEGACY, NORMAL
  }

  /**
   * Must be assigned before formatInvalidValue runs, because that method reads it without a null
   * check and would throw NullPointerException.
   */
  public static RessourceMap resourceMap;

  static {
    new SimpleDateFormat("dd.MM.yyyy HH:mm");
  }

  /**
   * These shared SimpleDateFormat instances are not synchronized, so code that uses them from
   * several threads must serialize access.
   */
  public static final DateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  public static final DateFormat COMPACT_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");
  public static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
  public static final DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
  /**
   * Locale.US fixes the decimal separator to a period and the grouping separator to a comma,
   * whatever the JVM default locale is.
   */
  public static final DecimalFormatSymbols DECIMAL_SYMBOLS = new DecimalFormatSymbols(Locale.US);
  /**
   * Anchored at both ends, so the whole string must consist of letters, digits, underscores or
   * hyphens; the star also lets the empty string match.
   */
  public static final Pattern WORD_PATTERN = Pattern.compile("^[\\w-]*$");

  /**
   * Fixed leading columns of every language header; languageHeaderColumns copies them into a new
   * list, so this array itself is never changed.
   */
  private static String[] HEADER_COLUMNS = {
    "TEXTID",
    "SCREEN",
    "SCREENIDX",
    "QUESTION",
    "QUESTIONIDX",
    "NATIVE"
  };


  /**
   * Joins two looked-up texts with one space, the INVALID_VALUE text first and then the text for
   * the given key.
   */
  public final static String formatInvalidValue(final String key) {
    return String.format("%s %s", resourceMap.getText("INVALID_VALUE"), resourceMap.getText(key));
  }

  /**
   * For example, key "Q1" gives "Q1.duration".
   */
  public final static String durationKey(final String key) {
    return key + ".duration";
  }

  /**
   * valueOf is case-sensitive, so the code is uppercased first and "csv" gives CSV; an unknown
   * name throws IllegalArgumentException and a null code throws NullPointerException, and both are
   * caught and give UNKNOWN.
   */
  public final static DATAFILEFORMAT parseDataFileFormat(final String code) {
    try {
      return DATAFILEFORMAT.valueOf(code.toUpperCase());
    }
    catch (Exception err) {
      return DATAFILEFORMAT.UNKNOWN;
    }
  }

  public static String describeSurvey(final String title) {
    return "survey: " + title;
  }

  public static String producedTimestamp() {
    // Formats the current time in the default locale's date-time style, so the text differs
    // between machines with different locales.
    return "produced: " + DateFormat.getDateTimeInstance().format(new Date());
  }

  public static String releaseInfo() {
    return "by Acme Suite release: 2900";
  }

  /**
   * Gives the lowercase HTML tag for each element; the empty default is reached only by a constant
   * that has no case here.
   */
  private final static String elementTagName(final DOM_ELEMENT element) {
    switch (element) {
    case DIV:
      return "div";
    case H1:
      return "h1";
    case SPAN:
      return "span";
    case LABEL:
      return "label";
    default:
      return "";
    }
  }

  /**
   * Matches the constant names without regard to case, so "legacy" gives LEGACY, while null or any
   * unmatched text falls back to NORMAL instead of failing.
   */
  public final static VARINC_TYPE parseVarincType(final String param) {

    if (null == param)
      return VARINC_TYPE.NORMAL;

    for (final VARINC_TYPE type : VARINC_TYPE.values()) {
      if (param.equalsIgnoreCase(type.name()))
        return type;
    }

    return VARINC_TYPE.NORMAL;
  }

  /**
   * Maps each constant to its stylesheet class name; NONE has no case and falls through to the
   * default, so it yields an empty string.
   */
  public final static String cssClassName(final CSS_CLASS cssClass) {

    switch (cssClass) {
    case ACTIVE:
      return "active";
    case ADDABLE:
      return "addable";
    case CLICKABLE:
      return "clickable";
    case CLICKABLE_AREA:
      return "clickable_area";
    case DATA_RANGE:
      return "datarange";
    case DELETABLE:
      return "deletable";
    case DATEINPUT:
      return "dateinput";
    case DEFAULT_TABLE:
      return "defaulttable";
    case DOWNLOADABLE:
      return "downloadable";
    case EDITABLE:
      return "editable";
    case EDIT_COLMAPTABLE:
      return "editcolmaptable";
    case EDIT_GTCTABLE:
      return "editgtctable";
    case EDIT_MAINTABLE:
      return "editmaintable";
    case EDIT_VARINCTABLE:
      return "editvarinctable";
    case ERROR_MSG:
      return "errormessage";
    case ICON_TEXT:
      return "icontext";
    case IDS_TABLE:
      return "idstable";
    case IMPORTABLE:
      return "importable";
    case INACTIVE:
      return "inactive";
    case INFO_MSG:
      return "infomessage";
    case LANGUAGE_TABLE:
      return "languagetable";
    case LINK:
      return "link";
    case MENU_BUTTON:
      return "menu_button";
    case MENU_BUTTON_INACTIVE:
      return "menu_button_inactive";
    case NO_USB_ANDROID:
      return "nousbandroid";
    case OVERVIEW_TABLE:
      return "overviewtable";
    case QUOTA_BAR:
      return "quotabar";
    case QUOTA_BAR_BACK:
      return "quotabarback";
    case QUOTA_BAR_FRONT:
      return "quotabarfront";
    case QUOTA_DESC:
      return "quotadesc";
    case QUOTA_FULL:
      return "quotafull";
    case QUOTA_ID:
      return "quotaid";
    case QUOTA_OVERFULL:
      return "quotaoverfull";
    case QUOTA_TARGET:
      return "quotatarget";
    case QUOTA_UNDERFULL:
      return "quotaunderfull";
    case REFRESHABLE:
      return "refreshable";
    case RUNNABLE:
      return "runnable";
    case SCRIPTCHECK_ERROR:
      return "scriptcheckerror";
    case SCRIPTCHECK_TABLE:
      return "scriptchecktable";
    case SCRIPTCHECK_WARNING:
      return "scriptcheckwarning";
    case SPACER:
      return "spacer";
    case START_TABLE:
      return "starttable";
    case STATISTICS_ABSOLUTE:
      return "statsabsolute";
    case STATISTICS_DESC:
      return "statsdesc";
    case STATISTICS_PERCENT:
      return "statspercent";
    case STATISTICS_TABLE:
      return "statstable";
    case SUCCESS_MSG:
      return "successmessage";
    case TITLE_INFO:
      return "titleinfo";
    case USER_TABLE:
      return "usertable";
    case WARNING_MSG:
      return "warningmessage";
    case FILENAME:
      return "filename";
    case SERVER_UPLOAD_TABLE:
      return "serveruploadtable";
    default:
      return "";
    }
  }

  /**
   * Each name gets a trailing space and trim drops the last one, so ACTIVE, LINK gives "active
   * link" and no arguments give an empty string.
   */
  public static String cssClassNames(final CSS_CLASS... cssClasses) {

    String classNames = "";

    for (CSS_CLASS cssClass : cssClasses) {
      classNames += cssClassName(cssClass) + " ";
    }

    return classNames.trim();
  }

  public final static String buildElement(final DOM_ELEMENT element,
      final String value,
      final CSS_CLASS cssClass) {

    // Passes null as the id, so no id or for attribute is written.
    return buildElementWithId(element, value, cssClass, null);
  }

  /**
   * Builds one element as a string; for example LABEL, "Name", LINK, "f1" gives <label for="f1"
   * class="link">Name</label>. Value and id are inserted as given.
   */
  public final static String buildElementWithId(final DOM_ELEMENT element,
      final String value,
      final CSS_CLASS cssClass,
      final String elementId) {

    // Stays empty when elementId is null, so the opening tag then carries only the class
    // attribute.
    String htmlId = "";

    if (null != elementId) {
      String idName = "";
      // labels reference their target element via "for"
      if (element == DOM_ELEMENT.LABEL)
        idName = " for";
      else
        idName = " id";
      htmlId += idName + "=\"" + elementId + "\"";
    }

    return "<" + elementTagName(element)
        + htmlId
        + " class=\"" + cssClassName(cssClass) + "\">"
        + value
        + "</" + elementTagName(element) + ">";

  }

  /**
   * Returns the six fixed columns, then the uppercased language name when one is given, then
   * ORIGIN, so the array has seven columns without a language and eight with one.
   */
  private final static String[] languageHeaderColumns(final LANGUAGE selected) {
    
    final List<String> columnList = new LinkedList<>();

    for (final String column : HEADER_COLUMNS) {
      columnList.add(column);
    }

    if (selected != null) {
      columnList.add(selected.name().toUpperCase());
    }

    columnList.add("ORIGIN");
    
    return columnList.toArray(new String[0]);
  }
  
  /**
   * Header with no language column: the six fixed columns followed by ORIGIN.
   */
  public final static String defaultLanguageHeader() {
    return DataUtils.toCsvRow(languageHeaderColumns(null));
  }

  public final static String languageHeader(final LANGUAGE selected) {
    return DataUtils.toCsvRow(languageHeaderColumns(selected));
  }
  
  /**
   * Checks a CSV header line against the columns expected for the language, comparing each column
   * exactly, with case, in order.
   */
  public final static boolean matchesLanguageHeader(final String headerLine, final LANGUAGE language) {
    
    final String[] parsed = DataUtils.parseCsvRow(headerLine);
    final String[] expected = languageHeaderColumns(language);
    
    // A line that cannot be parsed, or has a different column count, fails before any column is
    // compared; this also keeps the loop inside the bounds of expected.
    if ((null == parsed) || (parsed.length != expected.length)) {
      return false;
    }
    
    for (int i = 0; i < parsed.length; i++) {
      if (!parsed[i].equals(expected[i])) return false;
    }
    
    return true;
  }
}
