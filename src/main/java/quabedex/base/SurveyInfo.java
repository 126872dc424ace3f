package quabedex.base;

import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.DATANAME;
import quabedex.base.enums.SYSVARS;
import quabedex.base.json.model.NextScreenJump;
import quabedex.base.misc.DataUtils;

/**
 * Snapshot of one interview session, built from live compiler state or parsed from a saved line
 * buffer. serialize writes the same "key value" line format that the parser reads back.
 */
public final class SurveyInfo {
  
  /** survey ID */
  private String surveyId;
  /** survey name */
  private String surveyName;
  /** name of the "current" variable */
  private String current;
  /** block path of the "current" variable */
  private String currentPath;
  /** survey start date */
  private String startDate;
  /** survey end date */
  private String endDate;
  /** respondent ID */
  private String respId;
  /** break count */
  private String breakCount;
  private String pbar1;
  private String pbar2;
  /** "defines" option contents */
  private String defines;
  /** save date */
  private String saveDate;
  /** whitelist name */
  private String whitelist;
  /** completion flag */
  private boolean completed;
  /** finishcode for FollowUP */
  private String followUpDefFinishcode;
  /** previous screen name for FollowUP */
  private String followUpPreviousScreen;
  private LinkedList<DataEntity> variables;
  private LinkedList<DataEntity> routing;
  private LinkedList<DataEntity> labels;
  private LinkedList<DataEntity> screens;
  private List<String> lrs;
  private List<NextScreenJump> nextScreens;
  private Map<String, Integer> numSubmits = new HashMap<>();
  private Map<String, Integer> numScreenSubmits = new HashMap<>();
  private List<String> shownQs = new LinkedList<>();
  private List<String> shownScreens = new LinkedList<>();
  private List<String> cQuota;
  /** decimal separator */
  private char decimalSeparator;
  /** grouping separator */
  private char groupingSeparator;
  /** send infomail on upload flag */
  private boolean sendInfomailOnUpload;
  /** survey revision, read from the "_revision" variable */
  private int revision;

  public SurveyInfo(SurveyScriptCompiler sc, String variableName, String startDate, String endDate,
      String respId, boolean done) {
    surveyName = sc.getSurveyId();
    surveyId = sc.getStudyId();
    lrs = sc.getIncludedFiles();
    nextScreens = sc.getNextScreenJumps();
    cQuota = sc.getExcludedVars();
    current = variableName;
    this.startDate = startDate;
    this.endDate = endDate;
    this.respId = respId;
    // Formats without fraction digits and rounds half-even, e.g. 3.0 gives "3" and 2.5 gives "2".
    // Used for the break count and the follow-up finishcode.
    DecimalFormat df = new DecimalFormat("0");
    breakCount = df.format(sc.getBreakCount());
    completed = done;
    sendInfomailOnUpload = sc.isSessionRestored();
    if (sc.followUpBlock != null) {
      Double d;
      if ((d = sc.followUpBlock.getFollowUpValue()) != null) {
        followUpDefFinishcode = df.format(d);
      }
      final String tmp = sc.followUpBlock.getGotoId();
      if (!DataUtils.isAnyEmpty(tmp)) {
        followUpPreviousScreen = tmp;
      }
    }
    defines = sc.getSurveyArgsText();
    whitelist = sc.getWhitelistName();
    // Never null, so serialize writes "whitelist " rather than the text null.
    if (whitelist == null) {
      whitelist = "";
    }
    decimalSeparator = sc.getDecimalSeparator();
    groupingSeparator = sc.getGroupingSeparator();
    // Stays empty when there is no current variable or no block is found for it.
    String path = "";
    if (variableName != null) {
      Block myBlock = sc.mainBlock.findBlock(variableName);
      if (myBlock != null) {
        path = myBlock.getPath();
      }
    }
    currentPath = path;
    variables = new LinkedList<>();
    String str;
    for (Question q : sc.getVariables()) {
      // Only answerable questions with non-null text are stored.
      if (!q.isAnswerable()) {
        continue;
      }
      if ((str = q.toText()) != null) {
        // Line breaks become spaces because each entry must stay on one serialized line. A newline
        // would start a line that is read as its own command.
        variables.add(new DataEntity(q.getName(), str.replaceAll("[\\r\\n]", " ")));
      }
    }
    // Submit counts cover every question. Only visited questions are listed as shown.
    for (AbstractQuestion q2 : sc.getQuestionMap().values()) {
      numSubmits.put(q2.getName(), Integer.valueOf(q2.getVisitCount()));
      if (q2.visited) {
        shownQs.add(q2.getName());
      }
    }
    // Screen counts cover every screen. Only rendered screens are listed as shown.
    for (QScreen s : sc.getScreenMap().values()) {
      numScreenSubmits.put(s.getName(), Integer.valueOf(s.getVisitCount()));
      if (s.rendered) {
        shownScreens.add(s.getName());
      }
    }
    routing = new LinkedList<>();
    sc.mainBlock.collectOrder(routing);
    labels = sc.getChangedQuestions();
    screens = sc.getChangedScreens();
    pbar1 = sc.getViewingTimerValue();
    pbar2 = sc.getScreenHistoryText();
  }

  /**
   * Reads the buffer once. If the "_revision" variable is below 2310 or absent (revision stays 0),
   * reads it again with surrounding quotes stripped from commands and values.
   */
  public static SurveyInfo load(LineBuffer lb) {
    final SurveyInfo si = new SurveyInfo(lb, false);
    if (si.revision < 2310) {
      // revisions before 2310 are read again with surrounding quotes removed
      return new SurveyInfo(lb, true);
    }
    return si;
  }

  /**
   * A line holding only a command switches the section when it names one; other single words leave
   * the section as it is. Lines before the first section header are skipped because the section is
   * still empty.
   */
  private SurveyInfo(LineBuffer lb, boolean removeQuotes) {
    variables = new LinkedList<>();
    routing = new LinkedList<>();
    labels = new LinkedList<>();
    screens = new LinkedList<>();
    lrs = new LinkedList<>();
    nextScreens = new LinkedList<>();
    cQuota = new LinkedList<>();
    String section = "";
    lb.rewind();
    String str;
    String[] data;
    String command;
    String value;
    while (lb.hasNext()) {
      str = lb.next();
      // Splits at the first space only, so values may contain spaces.
      data = str.split(" ", 2);
      if (data.length == 1 || data.length == 2) {
        command = data[0];
        if (removeQuotes && command.startsWith("\"") && command.endsWith("\"")) {
          command = command.substring(1, command.length() - 1);
        }
        final DATANAME en = DATANAME.getInstance(command);
        if (data.length == 1) {
          switch (en) {
          case INFO:
            section = "info";
            break;
          case VARIABLES:
            section = "variables";
            break;
          case ROUTING:
            section = "routing";
            break;
          case LABELS:
            section = "labels";
            break;
          case SCREENS:
            section = "screens";
            break;
          case PBAR:
            section = "pbar";
            break;
          default:
            break;
          }
        } else if (data.length == 2) {
          value = data[1];
          // Quotes are stripped only when both ends carry one, e.g. "abc" in quotes becomes abc,
          // while a lone quote stays.
          if (removeQuotes && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
          }
          switch (section) {
          case "info":
            switch (en) {
            case BREAKCOUNT:
              breakCount = value;
              break;
            case CURRENT:
              current = value;
              break;
            case CURRENTPATH:
              currentPath = value;
              break;
            case STARTDATE:
              startDate = value;
              break;
            case ENDDATE:
              endDate = value;
              break;
            case SURVEYNAME:
              surveyName = value;
              break;
            case ID:
              surveyId = value;
              break;
            case RESPID:
              respId = value;
              break;
            case COMPLETED:
              // Only the exact text true sets the flag. Anything else reads as false.
              completed = value.equals("true");
              break;
            case FOLLOWUPDEFFINISHCODE:
              followUpDefFinishcode = value;
              break;
            case FOLLOWUPPREVIOUSSCREEN:
              followUpPreviousScreen = value;
              break;
            case WHITELIST:
              whitelist = value;
              break;
            case LRS:
              // Splits on single spaces and keeps every piece, empty ones included.
              final String myValues[] = value.split(" ");
              for (String s : myValues) {
                lrs.add(s);
              }
              break;
            case NEXTSCREENS:
              // The JSON fields replace the defaults entirely rather than merging into them.
              nextScreens = DataUtils.fromJson(value, new NextScreensTypeToken(this).getType());
              break;
            case NUMSUBMITS:
              numSubmits = DataUtils.fromJson(value, new NumSubmitsTypeToken(this).getType());
              break;
            case CQUOTA:
              // Runs of whitespace separate entries and empty pieces are dropped, so a blank value
              // adds nothing.
              final String[] parts = value.split("\\s+");
              for (String s : parts) {
                if (!DataUtils.isAnyEmpty(s)) {
                  cQuota.add(s);
                }
              }
              break;
            case SHOWNQS:
              shownQs = DataUtils.fromJson(value, new ShownQsTypeToken(this).getType());
              break;
            case NUMSCREENSUBMITS:
              numScreenSubmits = DataUtils.fromJson(value, new NumScreenSubmitsTypeToken(this).getType());
              break;
            case SAVEDATE:
              saveDate = value;
              break;
            case SHOWNSCREENS:
              shownScreens = DataUtils.fromJson(value, new ShownScreensTypeToken(this).getType());
              break;
            case DEFINES:
              defines = value;
              break;
            case SENDINFOMAILONUPLOAD:
              sendInfomailOnUpload = value.equals("true");
              break;
            case DECIMALSEPARATOR:
              // A value that is not exactly one character leaves the separator unchanged.
              if (value.length() == 1) {
                decimalSeparator = value.charAt(0);
              }
              break;
            case GROUPINGSEPARATOR:
              if (value.length() == 1) {
                groupingSeparator = value.charAt(0);
              }
              break;
            default:
              break;
            }
            break;
          case "variables":
            variables.add(new DataEntity(command, value));
            // Taken only on the first pass, from the first "_revision" entry that parses to a
            // non-zero number. A non-numeric value leaves it at 0, so load reparses.
            if (!removeQuotes && revision == 0 && command.equals("_revision")) {
              try {
                revision = Integer.parseInt(value);
              } catch (NumberFormatException nfe) {
                // skip
              }
            }
            break;
          case "routing":
            routing.add(new DataEntity(command, value));
            break;
          case "labels":
            labels.add(new DataEntity(command, value));
            break;
          case "screens":
            screens.add(new DataEntity(command, value));
            break;
          case "pbar":
            if (en == DATANAME.PBAR1) {
              pbar1 = value;
            }
            if (en == DATANAME.PBAR2) {
              pbar2 = value;
              // Whitespace is removed and runs of three or more parentheses are cut to two, e.g.
              // "(((a b)))" becomes "((ab))".
              if (!DataUtils.isAnyEmpty(pbar2)) {
                pbar2 = pbar2.replaceAll("\\s", "");
                pbar2 = pbar2.replaceAll("\\({3,}", "((");
                pbar2 = pbar2.replaceAll("\\){3,}", "))");
              }
            }
            break;
          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Writes the info header and its keys first, then each section header followed by its entries.
   * The parser relies on these headers to route the lines that follow.
   */
  public LineBuffer serialize() {
    final LineBuffer lb = new LineBuffer();
    lb.addLine("info");
    lb.addLine("startDate " + startDate);
    lb.addLine("endDate " + endDate);
    lb.addLine("surveyname " + surveyName);
    lb.addLine("respID " + respId);
    lb.addLine("id " + surveyId);
    // Omitted when null, so the reloaded value stays null instead of becoming the text null.
    if (current != null) {
      lb.addLine("current " + current);
    }
    lb.addLine("breakCount " + breakCount);
    lb.addLine("currentPath " + currentPath);
    lb.addLine("defines " + defines);
    lb.addLine("saveDate " + saveDate);
    // Written as true or false, which matches the equals("true") check when reading.
    lb.addLine("completed " + completed);
    if (followUpDefFinishcode != null) {
      lb.addLine("followUpDefFinishcode " + followUpDefFinishcode);
    }
    if (!DataUtils.isAnyEmpty(followUpPreviousScreen)) {
      lb.addLine("followUpPreviousScreen " + followUpPreviousScreen);
    }
    lb.addLine("whitelist " + whitelist);
    // Written space-separated, matching the split on single spaces when reading.
    lb.addLine("lrs " + String.join(" ", lrs));
    lb.addLine("nextScreens " + DataUtils.toJson(nextScreens));
    lb.addLine("numSubmits " + DataUtils.toJson(numSubmits));
    lb.addLine("shownQs " + DataUtils.toJson(shownQs));
    lb.addLine("numScreenSubmits " + DataUtils.toJson(numScreenSubmits));
    lb.addLine("shownScreens " + DataUtils.toJson(shownScreens));
    lb.addLine("cQuota " + String.join(" ", cQuota));
    lb.addLine("decimalSeparator " + decimalSeparator);
    lb.addLine("groupingSeparator " + groupingSeparator);
    lb.addLine("sendInfomailOnUpload " + sendInfomailOnUpload);
    lb.addLine("variables");
    writeEntries(lb, variables.iterator());
    lb.addLine("routing");
    writeEntries(lb, routing.iterator());
    lb.addLine("labels");
    writeEntries(lb, labels.iterator());
    lb.addLine("screens");
    writeEntries(lb, screens.iterator());
    lb.addLine("pbar");
    lb.addLine("pbar1 " + pbar1);
    // Whitespace is removed and runs of two or more parentheses are cut to one before one wrapping
    // pair is added, e.g. "((a b))" is written as "((ab))".
    String s = pbar2;
    if (!DataUtils.isAnyEmpty(s)) {
      s = s.replaceAll("\\s", "");
      s = s.replaceAll("\\({2,}", "(");
      s = s.replaceAll("\\){2,}", ")");
    }
    lb.addLine("pbar2 (" + s + ")");
    return lb;
  }

  /**
   * Returns the entries for export: start and end date, the variables, and the routing, label and
   * screen entries with the prefixes "block_", "_" and "screen_".
   * 
   * @return Iterator over the export entries.
   */
  public Iterator<DataEntity> getExportEntries() {
    // Start and end date come first, then the variables under their own keys.
    LinkedList<DataEntity> res = new LinkedList<>();
    res.add(new DataEntity("startDate", startDate));
    res.add(new DataEntity("endDate", endDate));
    res.addAll(variables);
    for (DataEntity e : routing) {
      res.add(new DataEntity("block_" + e.getKey(), e.getValue()));
    }
    for (DataEntity e : labels) {
      res.add(new DataEntity("_" + e.getKey(), e.getValue()));
    }
    for (DataEntity e : screens) {
      res.add(new DataEntity("screen_" + e.getKey(), e.getValue()));
    }
    return res.iterator();
  }

  /**
   * Writes one "key value" line per entry, in iteration order.
   */
  private static void writeEntries(LineBuffer lb, Iterator<DataEntity> i) {
    DataEntity e;
    while (i.hasNext()) {
      e = i.next();
      lb.addLine(e.getKey() + " " + e.getValue());
    }
  }

  /**
   * Returns the questionnaire name.
   * 
   * @return Questionnaire name.
   */
  public String getSurveyName() {
    return surveyName;
  }

  /**
   * Returns the survey ID.
   * 
   * @return Survey ID.
   */
  public String getSurveyId() {
    return surveyId;
  }

  /**
   * Returns the respondent ID.
   * 
   * @return Respondent ID.
   */
  public String getRespId() {
    return respId;
  }

  /**
   * Returns the interview start time as text.
   * 
   * @return Interview start time.
   */
  public String getStartDate() {
    return startDate;
  }

  /**
   * Returns the name of the "current" variable. This value could be null.
   * 
   * @return Current question name.
   */
  public String getCurrent() {
    return current;
  }

  /**
   * Returns the block path containing the "current" question.
   * 
   * @return Path of the question.
   */
  public String getCurrentPath() {
    return currentPath;
  }

  /**
   * Returns true if the interview completed.
   * 
   * @return The value of the completion flag.
   */
  public boolean isCompleted() {
    return completed;
  }

  /**
   * @return List of variables.
   */
  public List<DataEntity> getVariables() {
    // Returns the internal list itself, so changes show up in later serialize and export calls.
    return variables;
  }

  /**
   * @return Block information.
   */
  public Iterator<DataEntity> getRouting() {
    return routing.iterator();
  }

  /**
   * @return Label information.
   */
  public Iterator<DataEntity> getLabels() {
    return labels.iterator();
  }

  /**
   * @return Screen information.
   */
  public Iterator<DataEntity> getScreens() {
    return screens.iterator();
  }

  /**
   * @return List of "lrs" entries.
   */
  public List<String> getLrs() {
    return lrs;
  }

  /**
   * @return Next-screen commands.
   */
  public List<NextScreenJump> getNextScreens() {
    return nextScreens;
  }

  /**
   * @return List of "cQuota" entries.
   */
  public List<String> getCQuota() {
    return cQuota;
  }

  /**
   * @return Value of "pbar1".
   */
  public String getPbar1() {
    return pbar1;
  }

  /**
   * @return Value of "pbar2".
   */
  public String getPbar2() {
    return pbar2;
  }

  /**
   * @return Number of times a question was submitted, keyed by question name.
   */
  public Map<String, Integer> getNumSubmits() {
    return numSubmits;
  }

  /**
   * @return List of questions that showed up on screen.
   */
  public List<String> getShownQs() {
    return shownQs;
  }

  /**
   * @return Number of times a screen was submitted, keyed by screen name.
   */
  public Map<String, Integer> getNumScreenSubmits() {
    return numScreenSubmits;
  }

  /**
   * @return List of screens that were seen by the participant.
   */
  public List<String> getShownScreens() {
    return shownScreens;
  }

  /**
   * Returns a data entity containing the given variable if it exists.
   * 
   * @param var Name of the variable or system variable to search for.
   * @return Variable descriptor or null.
   */
  public DataEntity findVariable(String var) {
    for (DataEntity e : variables) {
      if (e.getKey().equals(var)) {
        return e;
      }
    }
    return null;
  }

  /** @return Contents of the "defines" option */
  public String getDefines() {
    return defines;
  }

  /**
   * Returns the whitelist name, empty if there is none.
   * 
   * @return Whitelist variable name.
   */
  public String getWhitelist() {
    return whitelist;
  }

  /**
   * Returns the time the interview ended.
   * 
   * @return The session ending time.
   */
  public String getEndDate() {
    return endDate;
  }

  /**
   * Returns the default finishcode for FOLLOWUP.
   * 
   * @return Common finishcode.
   */
  public String getFollowUpDefFinishcode() {
    return followUpDefFinishcode;
  }

  /**
   * Returns the name of the previous screen for a FOLLOWUP survey.
   * 
   * @return Name of the previous screen.
   */
  public String getFollowUpPreviousScreen() {
    return followUpPreviousScreen;
  }

  public void setSaveDate(String saveDate) {
    this.saveDate = saveDate;
  }

  public boolean isSendInfomailOnUpload() {
    return sendInfomailOnUpload;
  }

  /**
   * Always clears the flag, whatever the argument.
   */
  public void disableInfomail(boolean dummy) {
    sendInfomailOnUpload = false;
  }

  public void setInfomailSentTs(String timestamp) {
    DataEntity e;
    // Creates the system variable when it is absent, then re-sorts so it sits in DataEntity order.
    // The placeholder value is overwritten right away.
    if ((e = findVariable(SYSVARS._infomailsentts.name())) == null) {
      e = new DataEntity(SYSVARS._infomailsentts.name(), "m");
      variables.add(e);
      Collections.sort(variables);
    }
    e.setValue(timestamp);
  }
  
}
