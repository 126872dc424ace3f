/*
 * Parses one question or screen definition from its header tokens and the definition lines that
 * follow, and stores each recognised setting in its own field for the classes that build questions
 * and screens. The constructor takes the name from the header and collects the parameter tokens.
 * It then pulls lines from the provider and hands each one to readLine, which switches on the
 * lower-cased keyword. Reading stops at the first line readLine rejects, and provider.reset()
 * hands that line back to the caller. The helper methods parse assignments, numbers, label lists
 * and field specs, and report malformed lines through the reporter instead of throwing.
 */
package quabedex.base;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.QTYPE;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;
import quabedex.base.tokenizer.TokenizerException;

/**
 * The parsed definition of a question or screen: the header line (type, name, parameters) and the
 * definition lines following it (text = "...", labels (...), assert ..., initactionblock {...} ...).
 * Questions and screens are built from it.
 */
public class QuestionSource {
	// token kinds
	private static final int SUBLIST = 4;
	/**
	 * Marks the "keyword = value" form; number(), the data keyword and fieldSpec() check for it at
	 * the second or third token.
	 */
	private static final int EQUALS = 8;

	/**
	 * the data list of a DATALIST field
	 */
	public static final class Datalist {
		/**
		 * The fields are filled by position from the datalist argument list, and every field after
		 * the name is optional.
		 */
		private String name;
		private String path;
		private int kind;
		private boolean flag1;
		private boolean flag2;
		private boolean flag3;
		private String head1;
		private String head2;
		private String noResultText;

		/**
		 * @param args name, path, kind, flags (3 x 0/1), two headers and the no-result text; all but the name optional
		 */
		Datalist(Token[] args) {
			// Nine slots, one per position. Tokens of kind 7 are skipped and do not take a slot,
			// and tokens beyond the ninth are dropped. Positions that are not given stay null.
			String[] v = new String[9];
			int n = 0;
			for (Token t : args) {
				if (t.getKind() == 7)
					continue;
				if (n < v.length)
					v[n++] = t.getText();
			}
			name = v[0];
			path = v[1];
			try {
				// A missing or non-numeric kind becomes 0 instead of failing the definition.
				kind = v[2] == null ? 0 : Integer.parseInt(v[2]);
			} catch (NumberFormatException e) {
				kind = 0;
			}
			// Only the exact text "1" sets a flag, so any other text or a missing value leaves it
			// false.
			flag1 = "1".equals(v[3]);
			flag2 = "1".equals(v[4]);
			flag3 = "1".equals(v[5]);
			// The headers and the no-result text default to the empty string, while a missing name
			// or path stays null.
			head1 = v[6] == null ? "" : v[6];
			head2 = v[7] == null ? "" : v[7];
			noResultText = v[8] == null ? "" : v[8];
		}

		public String getName() {
			return name;
		}

		public String getPath() {
			return path;
		}

		public int getKind() {
			return kind;
		}

		public boolean isFlag1() {
			return flag1;
		}

		public boolean isFlag2() {
			return flag2;
		}

		public boolean isFlag3() {
			return flag3;
		}

		public String getHead1() {
			return head1;
		}

		public String getHead2() {
			return head2;
		}

		public String getNoResultText() {
			return noResultText;
		}
	}

	private final String name;
	private final String[] parameters;
	private final QTYPE type;
	private final ScreenType screenType;
	private final SurveyScriptCompiler compiler;
	private final MessageReporter reporter;
	/**
	 * the tokens following the question name in the header line
	 */
	private Token[] tokens;

	// texts
	private String text;
	private String title;
	private String preHelpText;
	private String postHelpText;
	private String preInterviewerHelpText;
	private String postInterviewerHelpText;
	private String helpText;
	private String extraText;
	private String preText;
	private String postText;
	private String anchorText;
	private String missingText;
	private String missingMessage;
	private String missingCode;
	private String fileViolationText;
	private String jumpName;
	// html, css, javascript, json
	private String htmlPre;
	private String htmlPost;
	private String css;
	private String javascript;
	private String jsHandler;
	private String json;
	private String preFunction;
	private String postFunction;
	// buffers
	private LineBuffer headerBuffer;
	private LineBuffer footerBuffer;
	private LineBuffer sidebarBuffer;
	private LineBuffer positioning;
	private LineBuffer answerBuffer;
	private LineBuffer errorBuffer;
	private LineBuffer finishBuffer;
	// expressions
	private Expression filter;
	private Expression skipExpression;
	private Expression helpTiming;
	private Expression settingsExpression;
	// labels
	private ValueLabelGroup labelGroup;
	private ValueLabelGroup extraLabelGroup;
	private ValueLabelGroup addItems;
	private ValueLabelGroup navigation;
	private LinkedList<ValueLabelGroup> rowList;
	private Map<Integer, ValueLabelGroup> insertGroups;
	private String sourceName;
	private String labelSourceName;
	private BaseText naVar;
	// assertions and action blocks
	private LinkedList<Assertion> assertions;
	private ActionBlock2 initBlock;
	private ActionBlock2 continueBlock;
	private ActionBlock2 backBlock;
	private ActionBlock2 preAssertionBlock;
	// fields and data
	private TextFieldSpec primarySpec;
	private TextFieldSpec secondarySpec;
	private Datalist datalist;
	private DataEntityMap dataEntities;
	private List<String> fileTypes;
	// numbers
	private int columnCount;
	private int exportLimit;
	private int maxFiles;
	private int plotPoints;
	// flags
	private boolean required;
	private boolean allowMissing;
	private boolean flagged;
	private boolean forceAll;
	private boolean forced;
	private boolean openForced;
	private boolean collect;
	private boolean noMissingAssert;
	private boolean openAssert;
	private boolean plotted;
	private boolean showText;
	private boolean sortable;
	private boolean splitLabels;
	private boolean postEdit;

	/**
	 * read a question definition
	 * 
	 * @param header     the header line: type keyword, name, then the parameters or answer list
	 * @param type       question type
	 * @param screenType the screen type the question is rendered with
	 * @param provider   the definition lines following the header; reading stops at the first line that is no
	 *                   definition keyword, which is left to the caller (provider.reset())
	 * @param compiler   the survey
	 */
	public QuestionSource(Token[] header, QTYPE type, ScreenType screenType, TokenProvider provider, SurveyScriptCompiler compiler)
			throws IOException, TokenizerException {
		this.type = type;
		this.screenType = screenType;
		this.compiler = compiler;
		this.reporter = compiler.getLogger();
		// header[0] holds the type keyword and is not read here. With fewer than two tokens the
		// name is the empty string.
		this.name = header.length > 1 ? header[1].getText() : "";
		// This is set only when at least one token follows the name; otherwise getTokens() returns
		// null.
		this.tokens = header.length > 2 ? Token.tokensAfter(header, 1) : null;
		List<String> pars = new LinkedList<>();
		// Only tokens of kind 2 or 3 become parameters, in header order, so parameters is an empty
		// array rather than null when there are none.
		if (tokens != null)
			for (Token t : tokens)
				if (t.getKind() == 2 || t.getKind() == 3)
					pars.add(t.getText());
		this.parameters = pars.toArray(new String[pars.size()]);
		this.assertions = new LinkedList<>();
		this.rowList = new LinkedList<>();
		this.insertGroups = new HashMap<>();
		this.dataEntities = new DataEntityMap();
		this.fileTypes = new LinkedList<>();
		// Defaults: a question is required until "optional" is given, exportLimit has no practical
		// bound, and at most one file is allowed.
		this.required = true;
		this.columnCount = 0;
		this.exportLimit = Integer.MAX_VALUE;
		this.maxFiles = 1;
		// With no provider, only the header is read and every definition field keeps its default.
		if (provider == null)
			return;
		while (provider.hasNext()) {
			TokenList line = provider.nextToken();
			// Null and empty lines are skipped and do not end the definition.
			if (line == null)
				continue;
			Token[] cmds = line.getTokenArray();
			if (cmds.length == 0)
				continue;
			// The rejected line belongs to whatever follows the question, so reset() hands it back
			// for the caller to read again.
			if (!readLine(cmds)) {
				provider.reset();
				break;
			}
		}
	}

	/**
	 * read one definition line
	 * 
	 * @return false if the line is not part of a question definition
	 */
	private boolean readLine(Token[] cmds) {
		// Only the keyword is lower-cased, so "Text" and "TEXT" both match "text", while the
		// remaining tokens keep their case.
		String kw = cmds[0].getText().toLowerCase();
		switch (kw) {
		case "text":
			// checkDuplicate only warns; the later value still replaces the earlier one. Keywords
			// without this check overwrite silently.
			checkDuplicate(reporter, kw, text);
			text = assigned(cmds);
			break;
		case "title":
			checkDuplicate(reporter, kw, title);
			title = assigned(cmds);
			break;
		case "prehelptext":
			preHelpText = assigned(cmds);
			break;
		case "posthelptext":
			postHelpText = assigned(cmds);
			break;
		case "helptext":
			helpText = assigned(cmds);
			break;
		case "preinterviewerhelptext":
			preInterviewerHelpText = assigned(cmds);
			break;
		case "postinterviewerhelptext":
			postInterviewerHelpText = assigned(cmds);
			break;
		case "extratext":
			extraText = assigned(cmds);
			break;
		case "pretext":
			preText = assigned(cmds);
			break;
		case "posttext":
			postText = assigned(cmds);
			break;
		case "anchor":
			anchorText = assigned(cmds);
			break;
		case "missingtext":
			missingText = assigned(cmds);
			break;
		case "missingmessage":
			missingMessage = assigned(cmds);
			break;
		case "missingcode":
			missingCode = assigned(cmds);
			break;
		case "fileviolationtext":
			fileViolationText = assigned(cmds);
			break;
		// Both keywords write the same field, so the last one given wins.
		case "jump":
		case "sortorder":
			jumpName = assigned(cmds);
			break;
		case "htmlpre":
			htmlPre = assigned(cmds);
			break;
		case "htmlpost":
			htmlPost = assigned(cmds);
			break;
		case "css":
			css = assigned(cmds);
			break;
		case "javascript":
		case "js":
			javascript = assigned(cmds);
			break;
		case "jshandler":
			jsHandler = assigned(cmds);
			break;
		case "json":
			checkDuplicate(reporter, kw, json);
			json = assigned(cmds);
			break;
		case "prefunction":
			preFunction = assigned(cmds);
			break;
		case "postfunction":
			postFunction = assigned(cmds);
			break;
		// Buffer keywords add one line per occurrence in order instead of replacing it. The buffer
		// is created on first use, so its getter returns null if the keyword never appears.
		case "header":
			headerBuffer = addLine(headerBuffer, cmds);
			break;
		case "footer":
			footerBuffer = addLine(footerBuffer, cmds);
			break;
		case "sidebar":
			sidebarBuffer = addLine(sidebarBuffer, cmds);
			break;
		case "position":
			positioning = addLine(positioning, cmds);
			break;
		case "answer":
			answerBuffer = addLine(answerBuffer, cmds);
			break;
		case "error":
			errorBuffer = addLine(errorBuffer, cmds);
			break;
		case "finish":
			finishBuffer = addLine(finishBuffer, cmds);
			break;
		case "flt":
			checkDuplicate(reporter, kw, filter);
			filter = expression(cmds);
			break;
		case "skip":
			checkDuplicate(reporter, kw, skipExpression);
			skipExpression = expression(cmds);
			break;
		case "helptiming":
			helpTiming = expression(cmds);
			break;
		case "settings":
			settingsExpression = expression(cmds);
			break;
		case "labels":
			checkDuplicate(reporter, kw, labelGroup);
			// The main group is named after the question; the extra, add and nav groups get the
			// suffixes _extra, _add and _nav.
			labelGroup = labels(cmds, name);
			break;
		case "extralabels":
			extraLabelGroup = labels(cmds, name + "_extra");
			break;
		case "additems":
			addItems = labels(cmds, name + "_add");
			break;
		case "navigation":
			navigation = labels(cmds, name + "_nav");
			break;
		case "row":
			// Rows are numbered from the list size before adding, so the first is name_row1. An
			// invalid row is not added, so the next row reuses its number.
			ValueLabelGroup row = labels(cmds, name + "_row" + (rowList.size() + 1));
			if (row != null)
				rowList.add(row);
			break;
		case "insertgroup":
			// insertgroup position (...): the group is inserted before the label at the position
			try {
				if (cmds.length != 3 || cmds[2].getKind() != SUBLIST)
					throw new NumberFormatException();
				int position = Integer.parseInt(cmds[1].getText());
				insertGroups.put(position, new ValueLabelGroup(name + "_ins" + position, ((TokenList) cmds[2]).getTokenArray(), name, compiler, null, false));
			} catch (NumberFormatException e) {
				reporter.reportDebugError(name + ": invalid insertgroup");
			}
			break;
		case "labelsource":
			sourceName = assigned(cmds);
			break;
		case "labelsourcename":
			labelSourceName = assigned(cmds);
			break;
		case "navar":
			String nav = assigned(cmds);
			// The text entry is registered only when the assignment yields a value.
			if (nav != null)
				naVar = compiler.addEntry(name + "_navar", nav);
			break;
		case "assert":
			// A bare "assert" ends the definition instead of reporting an error. Assertions are
			// named by their current count: name_assert_0, name_assert_1, and so on.
			if (cmds.length < 2)
				return false;
			assertions.add(new Assertion(name + "_assert_" + assertions.size(), Token.tokensAfter(cmds, 0), compiler, 1, name, 1));
			break;
		case "if":
			// An "if" line counts only when its third token is "assert" and it has more than four
			// tokens. Any other "if" line ends the definition and goes back to the caller.
			if (cmds.length > 4 && cmds[2].getText().equalsIgnoreCase("assert")) {
				assertions.add(new ConditionalItem(name + "_assert_" + assertions.size(), cmds, compiler, 3, name, 1));
			} else
				return false;
			break;
		case "initactionblock":
			checkDuplicate(reporter, kw, initBlock);
			// The whole token line is passed on, and a repeated block only triggers a warning
			// before it replaces the earlier one.
			initBlock = AesDecryptAction.buildActionBlock(cmds, compiler);
			break;
		case "continueactionblock":
			checkDuplicate(reporter, kw, continueBlock);
			continueBlock = AesDecryptAction.buildActionBlock(cmds, compiler);
			break;
		case "backactionblock":
			checkDuplicate(reporter, kw, backBlock);
			backBlock = AesDecryptAction.buildActionBlock(cmds, compiler);
			break;
		case "preassertionactionblock":
			checkDuplicate(reporter, kw, preAssertionBlock);
			preAssertionBlock = AesDecryptAction.buildActionBlock(cmds, compiler);
			break;
		case "display":
			// An invalid display line sets the spec to null, which also discards an earlier valid
			// one.
			primarySpec = fieldSpec(cmds, "display");
			break;
		case "display2":
			secondarySpec = fieldSpec(cmds, "display2");
			break;
		case "datalist":
			// Exactly one sublist token must follow the keyword.
			if (cmds.length == 2 && cmds[1].getKind() == SUBLIST)
				datalist = new Datalist(((TokenList) cmds[1]).getTokenArray());
			else
				reporter.reportDebugError(name + ": invalid datalist");
			break;
		case "data":
			// data name = "value"
			if (cmds.length == 4 && cmds[2].getKind() == EQUALS)
				dataEntities.addEntry(cmds[1].getText(), cmds[3].getText());
			else
				reporter.reportDebugError(name + ": invalid data definition");
			break;
		case "filetypes":
			// Types are lower-cased and added across any number of filetypes lines. Tokens of
			// other kinds are ignored without an error.
			for (int i = 1; i < cmds.length; i++)
				if (cmds[i].getKind() == 2 || cmds[i].getKind() == 3)
					fileTypes.add(cmds[i].getText().toLowerCase());
			break;
		case "columns":
			// On bad input number() returns the current value, so a valid earlier setting
			// survives.
			columnCount = number(cmds, columnCount);
			break;
		case "exportlimit":
			exportLimit = number(cmds, exportLimit);
			break;
		case "maxfiles":
			maxFiles = number(cmds, maxFiles);
			break;
		case "plot":
			// plotted is set even when the number is invalid, in which case plotPoints falls back
			// to 0.
			plotted = true;
			plotPoints = number(cmds, 0);
			break;
		// Flag keywords can only switch a flag in one direction; no keyword switches it back.
		case "optional":
			required = false;
			break;
		case "allowmissing":
			allowMissing = true;
			break;
		case "flag":
			flagged = true;
			break;
		case "forceall":
			forceAll = true;
			break;
		case "forced":
			forced = true;
			break;
		case "openforced":
			openForced = true;
			break;
		case "collect":
			collect = true;
			break;
		case "nomissingassert":
			noMissingAssert = true;
			break;
		case "openassert":
			openAssert = true;
			break;
		case "showtext":
			showText = true;
			break;
		case "sortable":
			sortable = true;
			break;
		case "splitlabels":
			splitLabels = true;
			break;
		case "postedit":
			postEdit = true;
			break;
		// Any unknown keyword ends the definition and is left for the caller.
		default:
			return false;
		}
		return true;
	}

	/**
	 * report a keyword given twice
	 * 
	 * @param reporter for the message
	 * @param keyword  the keyword
	 * @param current  the value already read for it, null if none
	 */
	public static void checkDuplicate(MessageReporter reporter, String keyword, Object current) {
		// A null current value means this is the first occurrence, so nothing is reported.
		if (current != null)
			reporter.reportDebugWarning("duplicate definition: " + keyword);
	}

	private String assigned(Token[] cmds) {
		return AesDecryptAction.getAssignedName(cmds, reporter);
	}

	private LineBuffer addLine(LineBuffer buffer, Token[] cmds) {
		// When the assignment yields null, the buffer is returned unchanged, and that buffer may
		// itself still be null.
		String s = assigned(cmds);
		if (s == null)
			return buffer;
		if (buffer == null)
			buffer = new LineBuffer();
		buffer.addLine(s);
		return buffer;
	}

	private Expression expression(Token[] cmds) {
		// A keyword with nothing after it returns null, which clears any expression set earlier
		// for that keyword.
		if (cmds.length < 2) {
			reporter.reportDebugError(name + ": missing expression after " + cmds[0].getText());
			return null;
		}
		return new Expression(Token.tokensAfter(cmds, 0));
	}

	private ValueLabelGroup labels(Token[] cmds, String groupName) {
		// Exactly two tokens are required, and the second must be a sublist; anything else reports
		// an error and returns null.
		if (cmds.length == 2 && cmds[1].getKind() == SUBLIST)
			return new ValueLabelGroup(groupName, ((TokenList) cmds[1]).getTokenArray(), name, compiler, null, false);
		reporter.reportDebugError(name + ": invalid label list " + cmds[0].getText());
		return null;
	}

	private int number(Token[] cmds, int defaultValue) {
		// Both "columns = 3" and "columns 3" yield "3". Any other shape leaves s null, and
		// Integer.parseInt(null) throws a NumberFormatException, so the default comes back
		// together with an error.
		String s = cmds.length == 3 && cmds[1].getKind() == EQUALS ? cmds[2].getText() : cmds.length == 2 ? cmds[1].getText() : null;
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			reporter.reportDebugError(name + ": number expected after " + cmds[0].getText());
			return defaultValue;
		}
	}

	/**
	 * display = text|title|...|custom "text"
	 */
	private TextFieldSpec fieldSpec(Token[] cmds, String key) {
		// At least the keyword, "=" and a field name are needed.
		if (cmds.length < 3 || cmds[1].getKind() != EQUALS) {
			reporter.reportDebugError(name + ": invalid " + key);
			return null;
		}
		TextFieldSpec.FIELD field;
		try {
			// The field name is lower-cased before the enum lookup; an unknown name throws
			// IllegalArgumentException and becomes a reported error.
			field = TextFieldSpec.FIELD.valueOf(cmds[2].getText().toLowerCase());
		} catch (IllegalArgumentException e) {
			reporter.reportDebugError(name + ": unknown field " + cmds[2].getText());
			return null;
		}
		BaseText custom = null;
		// The custom text is registered as name_key, for example q1_display. Other fields, or
		// custom without a text token, leave custom null.
		if (field == TextFieldSpec.FIELD.custom && cmds.length > 3)
			custom = compiler.addEntry(name + "_" + key, cmds[3].getText());
		return new TextFieldSpec(field, custom);
	}

	public final String getName() {
		return name;
	}

	public final String[] getParameters() {
		return parameters;
	}

	public final QTYPE getType() {
		return type;
	}

	public final ScreenType getScreenType() {
		return screenType;
	}

	public final SurveyScriptCompiler getCompiler() {
		return compiler;
	}

	/**
	 * @return the tokens following the name in the header line, null if none
	 */
	public final Token[] getTokens() {
		return tokens;
	}

	public final String getText() {
		return text;
	}

	public final String getTitle() {
		return title;
	}

	public final String getPreHelpText() {
		return preHelpText;
	}

	public final String getPostHelpText() {
		return postHelpText;
	}

	public final String getHelpText() {
		return helpText;
	}

	public final String getPreInterviewerHelpText() {
		return preInterviewerHelpText;
	}

	public final String getPostInterviewerHelpText() {
		return postInterviewerHelpText;
	}

	public final String getExtraText() {
		return extraText;
	}

	public final String getPreText() {
		return preText;
	}

	public final String getPostText() {
		return postText;
	}

	public final String getAnchorText() {
		return anchorText;
	}

	public final String getMissingText() {
		return missingText;
	}

	public final String getMissingMessage() {
		return missingMessage;
	}

	public final String getMissingCode() {
		return missingCode;
	}

	public final String getFileViolationText() {
		return fileViolationText;
	}

	public final String getJumpName() {
		return jumpName;
	}

	public final String getHtmlPre() {
		return htmlPre;
	}

	public final String getHtmlPost() {
		return htmlPost;
	}

	public final String getCss() {
		return css;
	}

	public final String getJavascript() {
		return javascript;
	}

	public final String getJsHandler() {
		return jsHandler;
	}

	public final String getJson() {
		return json;
	}

	public final String getPreFunction() {
		return preFunction;
	}

	public final String getPostFunction() {
		return postFunction;
	}

	public final LineBuffer getHeaderBuffer() {
		return headerBuffer;
	}

	public final LineBuffer getFooterBuffer() {
		return footerBuffer;
	}

	public final LineBuffer getSidebarBuffer() {
		return sidebarBuffer;
	}

	public final LineBuffer getPositioning() {
		return positioning;
	}

	public final LineBuffer getAnswerBuffer() {
		return answerBuffer;
	}

	public final LineBuffer getErrorBuffer() {
		return errorBuffer;
	}

	public final LineBuffer getFinishBuffer() {
		return finishBuffer;
	}

	public final Expression getFilter() {
		return filter;
	}

	public final Expression getSkipExpression() {
		return skipExpression;
	}

	public final Expression getHelpTiming() {
		return helpTiming;
	}

	public final Expression getSettingsExpression() {
		return settingsExpression;
	}

	public final ValueLabelGroup getLabelGroup() {
		return labelGroup;
	}

	public final ValueLabelGroup getExtraLabelGroup() {
		return extraLabelGroup;
	}

	public final ValueLabelGroup getAddItems() {
		return addItems;
	}

	public final ValueLabelGroup getNavigation() {
		return navigation;
	}

	public final LinkedList<ValueLabelGroup> getRowList() {
		// Returns the live list, so changes made by the caller are seen by later callers.
		return rowList;
	}

	public final Map<Integer, ValueLabelGroup> getInsertGroups() {
		// The map is keyed by the label position each group is inserted before.
		return insertGroups;
	}

	/**
	 * @return name of the question whose labels are used, null if own labels
	 */
	public final String getSourceName() {
		return sourceName;
	}

	public final String getLabelSourceName() {
		return labelSourceName;
	}

	public final BaseText getNaVar() {
		return naVar;
	}

	public final LinkedList<Assertion> getAssertions() {
		return assertions;
	}

	public final ActionBlock2 getInitBlock() {
		return initBlock;
	}

	public final ActionBlock2 getContinueBlock() {
		return continueBlock;
	}

	public final ActionBlock2 getBackBlock() {
		return backBlock;
	}

	public final ActionBlock2 getPreAssertionBlock() {
		return preAssertionBlock;
	}

	public final TextFieldSpec getPrimarySpec() {
		return primarySpec;
	}

	public final TextFieldSpec getSecondarySpec() {
		return secondarySpec;
	}

	public final Datalist getDatalist() {
		return datalist;
	}

	public final DataEntityMap getDataEntities() {
		return dataEntities;
	}

	public final List<String> getFileTypes() {
		return fileTypes;
	}

	public final int getColumnCount() {
		return columnCount;
	}

	public final int getExportLimit() {
		// Integer.MAX_VALUE unless an exportlimit line gave a valid number.
		return exportLimit;
	}

	public final int getMaxFiles() {
		return maxFiles;
	}

	public final int getPlotPoints() {
		return plotPoints;
	}

	public final boolean isRequired() {
		// Stays true unless an "optional" line was read.
		return required;
	}

	public final boolean isAllowMissing() {
		return allowMissing;
	}

	public final boolean isFlagged() {
		return flagged;
	}

	public final boolean isForceAll() {
		return forceAll;
	}

	public final boolean isForced() {
		return forced;
	}

	public final boolean isOpenForced() {
		return openForced;
	}

	public final boolean shouldCollect() {
		return collect;
	}

	public final boolean isNoMissingAssert() {
		return noMissingAssert;
	}

	public final boolean isOpenAssert() {
		return openAssert;
	}

	public final boolean isPlotted() {
		return plotted;
	}

	public final boolean isShowText() {
		return showText;
	}

	public final boolean isSortable() {
		return sortable;
	}

	public final boolean isSplitLabels() {
		return splitLabels;
	}

	public final boolean isPostEdit() {
		// False unless a "postedit" line was read.
		return postEdit;
	}
}
