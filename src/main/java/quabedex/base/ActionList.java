/*
 * Turns the token form of survey-script action statements into Action objects and later runs them.
 * The token-array constructor hands each kind-1 token, as a TokenList, to parse. parse lowercases
 * the first token's text, maps it through SurveyScriptCompiler.scriptAction and picks a form by
 * statement length: two-token "name (args)" and "name {block}" statements first, then three- and
 * five-token loops and conditionals. Each built Action is appended to one LinkedList in source
 * order. execute calls Action.execute(compiler) on every entry in that order, and finish calls
 * run() on every entry. A statement that matches no form adds nothing, and an error is reported
 * for it only when the logger is in debug mode.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.SCRIPT_ACTION;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * Package-private and final; its only state is the ordered action list, which parse fills and
 * execute and finish walk.
 */
final class ActionList {

	/**
	 * Created at declaration and never replaced in this class; list order is the order in which
	 * parse accepted statements, and so the order of execution.
	 */
	private LinkedList<Action>	actions	= new LinkedList<Action>();

	/**
	 * For empty ActionList
	 */
	ActionList() {
	}

	//////////////////////////////////////
	// init

	/**
	 * Initialize with array of action commands
	 * 
	 * @param tokens   action commands as array of tokens
	 * @param compiler script compiler
	 */
	ActionList(Token[] tokens, SurveyScriptCompiler compiler) {
		// Fetched once for the whole loop, because every rejected token reports through the same
		// logger.
		MessageReporter reporter = compiler.getLogger();
		for (int i = 0; i < tokens.length; i++) {
			// Only kind-1 tokens count as statements; any other kind is skipped, with an error
			// only in debug mode, and the loop carries on with the next token.
			if (tokens[i].getKind() == 1) {
				// The cast relies on every kind-1 token being a TokenList; any other subclass here
				// would throw ClassCastException.
				this.parse(((TokenList) tokens[i]).getTokenArray(), compiler);
			} else if (reporter.isDebug()) {
				// Outside debug mode a rejected token leaves no trace; the other statements are
				// still parsed.
				reporter.reportError("invalid action command");
			}
		}
	}

	////////////////////////////////////////////////
	// parsing

	/**
	 * Parse single action statement
	 * 
	 * @param tokens   Array of tokens
	 * @param compiler SurveyScriptCompiler
	 */
	public final void parse(Token[] tokens, SurveyScriptCompiler compiler) {

		// local variables
		SCRIPT_ACTION scriptAction;
		// Set by every branch that appends an action; it decides whether the nested-form switch
		// runs and whether the final debug error is reported.
		boolean commandRead = false;
		// Read up front because several branches (ReadDataFile, PrintText, Print, while, if-else)
		// pass it into their actions.
		RessourceAccess ressourceAccess = compiler.getResourceAccess();

		// syntax: symbol
		if (tokens.length > 0 && tokens[0].getKind() == 2) {
			// Obtained only once the first token has passed the kind-2 check; the deprecation
			// warning and the for-loop checks use it.
			MessageReporter reporter = compiler.getLogger();
			// Lowercasing makes the keyword case-insensitive, e.g. "SetNext", "SETNEXT" and
			// "setnext" all reach scriptAction as "setnext"; the same lowercase text is also
			// passed on to several actions.
			String actionStr = tokens[0].getText().toLowerCase();

			// syntax: symbol (list)
			scriptAction = SurveyScriptCompiler.scriptAction(actionStr);
			// Only statements of exactly two tokens enter this dispatch, e.g. "Inc (x)"; "if (c)
			// {...}" has three tokens and goes straight to the nested-form switch.
			if (!commandRead && tokens.length == 2) {
				// With a kind-4 second token the keyword selects the action. A case whose shape
				// check fails leaves commandRead false, and the nested-form switch has no case for
				// these keywords, so the statement is dropped.
				if (tokens[1].getKind() == 4) {
					switch (scriptAction) {
					// Both keywords build the same SetNextAction from the argument array; the
					// older one only adds a debug warning.
					case setnext:
					case setnextscreen:

						// syntax: symbol (var)

						if (scriptAction.equals(SCRIPT_ACTION.setnextscreen))
							reporter.reportDebugWarning("SetNextScreen() is deprecated. Use SetNext() instead.");

						this.add(new SetNextAction(((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					// DecQuota and IncQuota hand the whole argument array to their actions without
					// checking its shape here.
					case decquota:
						// syntax: DecQuota ("variable")
						this.add(new DecrementQuota(((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case incquota:
						// syntax: IncQuota ("quota1")
						this.add(new IncQuotaAction(((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case readdatafile:
						// syntax: ReadDataFile ("filename", "search_key")
						Token[] tokensDataFile = ((TokenList) tokens[1]).getTokenArray();
						// Needs exactly three argument tokens with a kind-7 token in the middle,
						// e.g. ("file", "key") gives [file, sep, key]; the outer tokens supply
						// file and key, and the compiler's survey id is added as the survey key.
						if (tokensDataFile.length == 3 && tokensDataFile[1].getKind() == 7) {
							String dataFileName = tokensDataFile[0].getText();
							String searchKey = tokensDataFile[2].getText();
							String surveyKey = compiler.getSurveyId();
							this.add(new TextVariableBinding(surveyKey, dataFileName, searchKey, ressourceAccess, compiler));
							commandRead = true;
						}
						break;

					case readtextressource:
						// syntax: ReadTextRessource ("filename")
						Token[] tokensTextressource = ((TokenList) tokens[1]).getTokenArray();
						// Exactly one argument is required; with none or with several, no action
						// is added.
						if (tokensTextressource.length == 1) {
							String resourceName = tokensTextressource[0].getText();
							this.add(new ReadTextRessourceAction(resourceName, compiler));
							commandRead = true;
						}
						break;

					case readjsondatafile:
						// syntax: ReadJsonDataFile ("file")
						Token[] jsonFileTokens = ((TokenList) tokens[1]).getTokenArray();
						if (jsonFileTokens.length == 1) {
							// Builds the path by joining the environment's data directory and the
							// argument with "/", e.g. data dir "/data" and "a.json" give
							// "/data/a.json".
							String fn = compiler.environment.getDataDir() + "/" + jsonFileTokens[0].getText();
							this.add(new LoadJsonFileCommand(fn));
							commandRead = true;
						}
						break;
						
					case readrawjsondatafile:
						// syntax: ReadRawJsonDataFile ("file")
						Token[] jsonFileTokens2 = ((TokenList) tokens[1]).getTokenArray();
						if (jsonFileTokens2.length == 1) {
							// Unlike ReadJsonDataFile, the text is passed on unchanged as a URL
							// and is not joined with the data directory.
							String url = jsonFileTokens2[0].getText();
							this.add(new LoadJsonUrlCommand(url));
							commandRead = true;
						}
						break;


					case postjson:
						// syntax: PostJSON (value, value)
						Token[] postJsonTokens = ((TokenList) tokens[1]).getTokenArray();
						// The argument kinds must fit the pattern 3, 7, 3 given to
						// Token.matchesTypes; otherwise nothing is added.
						if (Token.matchesTypes(postJsonTokens, 3, 7, 3)) {
							this.add(new JsonPostFetcher(postJsonTokens));
							commandRead = true;
						}
						break;

					case writejsontosurvey:
						// syntax: WriteJsonToSurvey (key, query, objects tokens )
						Token[] f = ((TokenList) tokens[1]).getTokenArray();
						// First form, kinds 3, 7, 4: the survey id is the key, f[0] the value and
						// f[2]'s contents the object tokens. The five-token forms, which differ
						// only in the first token's kind, take the key from f[0], the value from
						// f[2] and the tokens from f[4].
						if (Token.matchesTypes(f, 3, 7, 4)) {
							String key = compiler.getSurveyId();
							String jsonValue = f[0].getText();
							this.add(new JsonWriteCommand(key, jsonValue, ((TokenList) f[2]).getTokenArray()));
							commandRead = true;

						} else if (Token.matchesTypes(f, 2, 7, 3, 7, 4) || Token.matchesTypes(f, 3, 7, 3, 7, 4)) {
							String key = f[0].getText();
							String jsonValue = f[2].getText();
							this.add(new JsonWriteCommand(key, jsonValue, ((TokenList) f[4]).getTokenArray()));
							commandRead = true;
						}
						break;

					// This group of keywords passes the lowercased keyword together with the
					// argument array, so each built statement receives the exact keyword that
					// produced it.
					case removeduplicates:
						this.add(new ResetStatement(actionStr, ((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case remove:
						this.add(new ParamListStatement(actionStr, ((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case shuffle:
						this.add(new ClearStatement(actionStr, ((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case rotateleft:
						this.add(new OffsetStatement(actionStr, ((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case findmaxvalindex:
						this.add(new AssignStatement(actionStr, ((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case findminvalindex:
						this.add(new CountStatement(actionStr, ((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case loadarrayex:
						this.add(new ArrayFillStatement(actionStr, ((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case rsaencrypt:
						// These encryption and key actions get only the argument array and no
						// compiler reference.
						this.add(new RsaEncryptCommand(((TokenList) tokens[1]).getTokenArray()));
						commandRead = true;
						break;

					case getcountvalue:
						this.add(new GetCountValueStatement(((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					// Both upload actions take the raw argument array plus the compiler, with no
					// shape check here.
					case instantcapiupload:
						this.add(new InstantUploadAction(((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case preparecapiupload:
						this.add(new PrepareCapiUploadAction(((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case replaceall:
						((TokenList) tokens[1]).getTokenArray();
						// Unlike the other cases, ReplaceAllCommand receives the TokenList itself
						// rather than its token array.
						this.add(new ReplaceAllCommand((TokenList) tokens[1], compiler));
						commandRead = true;
						break;
						
					case clear:
						this.add(new ClearVariableCommand(actionStr, ((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;
						
					case aesencrypt:
						this.add(new AesEncryptStatement(((TokenList) tokens[1]).getTokenArray()));
						commandRead = true;
						break;
						
					case aesrandomkey:
						this.add(new AesRandomKeyAction(((TokenList) tokens[1]).getTokenArray()));
						commandRead = true;
						break;

					case lalign:
						// alignment mode 1: left
						this.add(new AlignAction(actionStr, ((TokenList) tokens[1]).getTokenArray(), compiler, AlignAction.LEFT));
						commandRead = true;
						break;

					case ralign:
						// alignment mode 2: right
						this.add(new AlignAction(actionStr, ((TokenList) tokens[1]).getTokenArray(), compiler, AlignAction.RIGHT));
						commandRead = true;
						break;

					case loadarray:
						// "loadarray" builds MultiAssignStatement and gets the keyword, while
						// "load" just below passes only arguments and compiler.
						this.add(new MultiAssignStatement(actionStr, ((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case load:
						this.add(new LoadStatement(((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case syncsort:
						this.add(new ArraySyncSortStatement(((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case set:
						// SetAction
						Token[] setTokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new SetAction(setTokens, compiler));
						commandRead = true;
						break;

					case setgroupingseparator:
						// setgroupingseparator (character)
						Token[] setgroupingseparatorTokens = ((TokenList) tokens[1]).getTokenArray();
						// Separator actions receive only the argument tokens; any check on the
						// character happens inside them.
						this.add(new SetGroupingSeparatorAction(setgroupingseparatorTokens));
						commandRead = true;
						break;
						
					case setdecimalseparator:
						// setdecimalseparator (character)
						Token[] setdecimalseparatorTokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new SetDecimalSeparatorAction(setdecimalseparatorTokens));
						commandRead = true;
						break;
						
					case writelogfile:
						// writelogfile (text or varible, text or variable, ...)
						Token[] writelogfileTokens = ((TokenList) tokens[1]).getTokenArray();
						// Log writing and label insertion accept any number of text or variable
						// arguments; the count is not checked here.
						this.add(new LogfileWriter(writelogfileTokens));
						commandRead = true;
						break;
						
					case insertlabels:
						// insertlabels (text or varible, text or variable, ...)
						Token[] insertlabelsTokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new LabelInserter(insertlabelsTokens));
						commandRead = true;
						break;
						
					case runapp:
						// RunApp (url)
						Token[] runappTokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new RunAppCommand(runappTokens));
						commandRead = true;
						break;

					case setcurrentscreen:
						// SetCurrentScreen (screen)
						Token[] setcurrentscreenTokens = ((TokenList) tokens[1]).getTokenArray();
						// Passes the compiler along, unlike RunAppCommand above, which gets only
						// its tokens.
						this.add(new SetCurrentScreenAction(setcurrentscreenTokens, compiler));
						commandRead = true;
						break;

					case changepbar:
						// ChangePBar ({b1|b2}, 10)
						Token[] changepbarTokens = ((TokenList) tokens[1]).getTokenArray();
						// Needs exactly two arguments: a list, cast to TokenList, and a number
						// parsed by AesDecryptAction.parseIntSafe; e.g. ({b1|b2}, 10) yields the
						// list's tokens, 10 and the compiler's viewing timer.
						if (changepbarTokens.length == 2) {
							int ms = AesDecryptAction.parseIntSafe(changepbarTokens[1].getText());
							this.add(new CounterRule(((TokenList) changepbarTokens[0]).getTokenArray(), ms, compiler.getViewingTimer()));
							commandRead = true;
						}
						break;

					case sendmail:
						// SendMail (mailserver, secure, login, password, toMail)
						Token[] sendMailTokens = ((TokenList) tokens[1]).getTokenArray();
						// Nine tokens in alternating kinds; the five values sit at even indexes 0,
						// 2, 4, 6 and 8, in the order server, secure flag, login, password and
						// recipient.
						if (Token.matchesTypes(sendMailTokens, 2, 7, 2, 7, 3, 7, 3, 7, 3)) {
							String mailserver = sendMailTokens[0].getText();
							String secureStr = sendMailTokens[2].getText();
							String login = sendMailTokens[4].getText();
							String password = sendMailTokens[6].getText();
							String toMail = sendMailTokens[8].getText();
							this.add(new SendMailAction(mailserver, secureStr, login, password, toMail));
							commandRead = true;

						}
						break;

					case sendinfomailonupload:
						// SendInfomailOnUpload (...)
						Token[] sendInfomailOnUplaodTokens = ((TokenList) tokens[1]).getTokenArray();
						// The infomail and reset actions below all take the raw argument array
						// plus the compiler, with no shape check.
						this.add(new SendInfomailOnUploadCommand(sendInfomailOnUplaodTokens, compiler));
						commandRead = true;
						break;

					case resetcapiupload:
						Token[] tokenArray = ((TokenList) tokens[1]).getTokenArray();
						this.add(new ResetCapiUploadCommand(tokenArray, compiler));
						commandRead = true;
						break;

					case resetinfomailonupload:
						Token[] resetTokenArray = ((TokenList) tokens[1]).getTokenArray();
						this.add(new ResetInfomailOnUploadCommand(resetTokenArray, compiler));
						commandRead = true;
						break;

					case resetoncmpl:
						Token[] resetOnCompleteTokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new ResetOnCmplCommand(resetOnCompleteTokens, compiler));
						commandRead = true;
						break;

					case inc:
						// inc (variable)
						Token[] itokens = ((TokenList) tokens[1]).getTokenArray();
						// Inc and Dec pass their variable list through unchanged; the checks are
						// left to the action classes.
						this.add(new IncrementAction(itokens, compiler));
						commandRead = true;
						break;
						
					case dec:
						// dec (variable)
						Token[] dtokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new DecrementOperation(dtokens, compiler));
						commandRead = true;
						break;

					case todb:
						// todb syntax: ToDB ("key", variables)
						Token[] toDBTokens = ((TokenList) tokens[1]).getTokenArray();
						// Two arities: three tokens give a key and a list name; five tokens give
						// two keys and a list name. Any other shape adds nothing.
						if (Token.matchesTypes(toDBTokens, 2, 7, 3)) {
							String key = toDBTokens[0].getText();
							String listName = toDBTokens[2].getText();
							this.add(new DatabaseConnectionAction(key, listName));
							commandRead = true;
						} else if (Token.matchesTypes(toDBTokens, 2, 7, 3, 7, 3)) {
							String key1 = toDBTokens[0].getText();
							String key2 = toDBTokens[2].getText();
							String listName = toDBTokens[4].getText();
							this.add(new DatabaseConnectionAction(key1, key2, listName));
							commandRead = true;
						}
						break;

					case fromdb:
						// fromdb syntax: FromDB ("key", listName)
						// fromdb syntax: key, query, [values]
						Token[] fromDBTokens = ((TokenList) tokens[1]).getTokenArray();
						// Three tokens give key and list name; five tokens give key, query and
						// values, fed to the three-argument DbBackedEntry.
						if (Token.matchesTypes(fromDBTokens, 2, 7, 3)) {
							String key = fromDBTokens[0].getText();
							String listName = fromDBTokens[2].getText();
							this.add(new DbBackedEntry(key, listName));
							commandRead = true;
						} else if (Token.matchesTypes(fromDBTokens, 2, 7, 3, 7, 3)) {
							String key = fromDBTokens[0].getText();
							String query = fromDBTokens[2].getText();
							String values = fromDBTokens[4].getText();
							this.add(new DbBackedEntry(key, query, values));
							commandRead = true;
						}
						break;

					case exit:
						this.add(new ExitAction(((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case strcutright:
						// strcutright ("varname", "param", 50 )
						Token[] strcutrightTokens = ((TokenList) tokens[1]).getTokenArray();
						// Besides the 2, 7, 2, 7, 2 pattern, the count must pass isDigits before
						// it is parsed, e.g. "50" adds TrimEnd(var, param, 50), while "x" adds
						// nothing and the statement falls through to the debug error.
						if (Token.matchesTypes(strcutrightTokens, 2, 7, 2, 7, 2)) {
							String param1 = strcutrightTokens[0].getText();
							String param2 = strcutrightTokens[2].getText();
							String numStr = strcutrightTokens[4].getText();
							if (AesDecryptAction.isDigits(numStr)) {
								int num = AesDecryptAction.parseIntSafe(numStr);
								this.add(new TrimEnd(param1, param2, num));
								commandRead = true;
							}
						}
						break;

					case strcutleft:
						// strcutleft ("varname", "param", 50 )
						Token[] strcutlefTokens = ((TokenList) tokens[1]).getTokenArray();
						// Same checks as strcutright, but it builds TrimFront.
						if (Token.matchesTypes(strcutlefTokens, 2, 7, 2, 7, 2)) {
							String param1 = strcutlefTokens[0].getText();
							String param2 = strcutlefTokens[2].getText();
							String numStr = strcutlefTokens[4].getText();
							if (AesDecryptAction.isDigits(numStr)) {
								int num = AesDecryptAction.parseIntSafe(numStr);
								this.add(new TrimFront(param1, param2, num));
								commandRead = true;
							}
						}
						break;

					case settext:
						// settext Action
						Token[] settextTokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new SetTextAction(settextTokens, compiler));
						commandRead = true;
						break;

					case setpassword:
						// setpassword Action
						Token[] setpasswordTokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new SetPasswordAction(setpasswordTokens, compiler));
						commandRead = true;
						break;

					case printtext:
						// printtext Action
						Token[] printtextTokens = ((TokenList) tokens[1]).getTokenArray();
						// PrintText needs exactly one argument, whose text names what is printed;
						// Print() or extra arguments are rejected.
						if (printtextTokens.length == 1) {
							this.add(new PrintTextAction(printtextTokens[0].getText(), compiler, ressourceAccess));
							commandRead = true;
						}
						break;

					case appendtext:
						// apppendtext action
						Token[] appendtextTokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new AppendTextCommand(appendtextTokens));
						commandRead = true;
						break;

					case clearscreen:
						// clearscreen action
						Token[] clearscreenTokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new ClearScreenCommand(clearscreenTokens, compiler));
						commandRead = true;
						break;

					case case2json:
						// syntax Case2Json (variable, keys, "result variable")
						Token[] case2jsonTokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new Case2JsonCommand(case2jsonTokens, compiler));
						commandRead = true;
						break;

					case file2text:
						// syntax File2Text (...)
						Token[] file2textTokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new File2TextCommand(file2textTokens, compiler));
						commandRead = true;
						break;

					case print:
						// syntax: Print(nb1, nb2, ...)
						Token[] printtokens = ((TokenList) tokens[1]).getTokenArray();
						// An empty argument list, as in "Print()", is rejected; any number of
						// arguments above zero is accepted.
						if (printtokens.length > 0) {
							this.add(new PrintVariableAction(printtokens, compiler, ressourceAccess));
							commandRead = true;
						}
						break;

					case script:
						// script ("appname")
						Token[] scripttokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new ScriptCommand(scripttokens, compiler));
						commandRead = true;
						break;

					case add:
						this.add(new AddCommand(((TokenList) tokens[1]).getTokenArray(), compiler));
						commandRead = true;
						break;

					case dialerplaybackon:
						Token[] playbackTokens = ((TokenList) tokens[1]).getTokenArray();
						// Both "on" commands need exactly one argument and pass only its text on.
						if (playbackTokens.length == 1) {
							this.add(new DialerPlaybackOnAction(playbackTokens[0].getText()));
							commandRead = true;
						}
						break;

					case dialerplaybackoff:
						// The "off" commands never read their argument list, so any contents
						// inside the parentheses are accepted.
						this.add(new DialerPlaybackOffAction());
						commandRead = true;
						break;

					case dialerrecordon:
						Token[] recordTokens = ((TokenList) tokens[1]).getTokenArray();
						if (recordTokens.length == 1) {
							this.add(new DialerRecordOnAction(recordTokens[0].getText()));
							commandRead = true;
						}
						break;

					case dialerrecordoff:
						this.add(new DialerRecordOffAction());
						commandRead = true;
						break;
						
					case aesdecrypt:
						this.add(new AesDecryptAction(((TokenList) tokens[1]).getTokenArray()));
						commandRead = true;
						break;

					// Keywords with no case here leave commandRead false and move on to the
					// nested-form switch.
					default:
						break;
					}
				}

				else if (tokens[1].getKind() == 6) {
					// syntax: symbol {action block}
					if (scriptAction == SCRIPT_ACTION.performhttprequest) {
						// With a block as second token, only PerformHttpRequest is accepted; it
						// receives the block's tokens directly.
						this.add(new HttpRequest(((TokenList) tokens[1]).getTokenArray()));
						commandRead = true;
					}
				}
			}

			//------------------------------------------
			// nested actions: symbol (list) {block} ...
			if (!commandRead) {
				// Reached by every statement not yet read, including two-token ones whose shape
				// checks failed; only loop and conditional keywords can still match.
				switch (scriptAction) {

				case for_:
					// for syntax: for (i: 1 to perm) {Println "i"}
					if (tokens.length == 3 && tokens[1].getKind() == 4 && tokens[2].getKind() == 6) {
						Token[] forSyntaxTokens = ((TokenList) tokens[1]).getTokenArray();

						if (forSyntaxTokens.length == 5 && forSyntaxTokens[0].getKind() == 2 && forSyntaxTokens[1].getKind() == 8
								&& forSyntaxTokens[2].getKind() == 2 && forSyntaxTokens[3].equalsText("to") && forSyntaxTokens[4].getKind() == 2) {

							// Start and end stay as the header's text; RangeLoop gets them
							// unparsed, so either may be a number or a name.
							String varstr = forSyntaxTokens[0].getText();
							String fromstr = forSyntaxTokens[2].getText();
							String tostr = forSyntaxTokens[4].getText();

							// Both checks only report in debug mode; the loop is added even when
							// the variable exists or start equals end.
							if (reporter.isDebug()) {
								if (compiler.getVariable(varstr) != null)
									reporter.reportError("Variable " + varstr + " already exists");

								if (tostr.equals(fromstr))
									reporter.reportError("Identical start and end in for-loop");
							}

							this.add(new RangeLoop(varstr, fromstr, tostr, ((TokenList) tokens[2]).getTokenArray(), compiler));
							commandRead = true;
						}
					}
					break;

				case foreach_:

					// syntax: foreach (var: list) {actionBlock}
					if (Token.matchesTypes(tokens, 2, 4, 6)) {
						TokenList inputList = (TokenList) tokens[1];
						Token[] inputListTokens = inputList.getTokenArray();
						// The header needs more than two tokens, a kind-2 name and then a kind-8
						// token; the whole TokenList, not its array, goes to ForEachStatement.
						if (inputListTokens.length > 2 && inputListTokens[0].getKind() == 2 && inputListTokens[1].getKind() == 8) {
							this.add(new ForEachStatement(inputList, ((TokenList) tokens[2]).getTokenArray(), compiler));
							commandRead = true;
						}
					}
					break;

				case while_:
					// syntax: while variableList actionBlock
					if (tokens.length == 3 && tokens[1].getKind() == 4 && tokens[2].getKind() == 6) {
						// The condition tokens and block tokens go in as separate arrays, plus the
						// resource access the loop body may need.
						this.add(new ReadLoopCommand(((TokenList) tokens[1]).getTokenArray(), ((TokenList) tokens[2]).getTokenArray(), compiler,
								ressourceAccess));
						commandRead = true;
					}
					break;

				case if_:
					// syntax: if variableList actionBlock
					if (tokens.length == 3 && tokens[1].getKind() == 4 && tokens[2].getKind() == 6) {
						// Three tokens give a plain ActionBlock. The five-token form below needs a
						// kind-2 "else", matched case-insensitively, between two blocks, and
						// builds ConditionalActionBlock.
						this.add(new ActionBlock(((TokenList) tokens[1]).getTokenArray(), ((TokenList) tokens[2]).getTokenArray(), compiler));
						commandRead = true;
					}
					// syntax: if variableList actionBlock else actionBlock
					else if (tokens.length == 5 && tokens[1].getKind() == 4 && tokens[2].getKind() == 6 && tokens[3].getKind() == 2
							&& tokens[3].getText().toLowerCase().equals("else") && tokens[4].getKind() == 6) {
						Token[] conditionTokens = ((TokenList) tokens[1]).getTokenArray();
						this.add(new ConditionalActionBlock(conditionTokens, ((TokenList) tokens[2]).getTokenArray(),
								((TokenList) tokens[4]).getTokenArray(), compiler, ressourceAccess));
						commandRead = true;
					}
					break;

				default:
					break;
				}
			}
		}

		// syntax error (diag mode only)
		if (!commandRead && compiler.getLogger().isDebug())
			compiler.getLogger().reportError("invalid action command: " + Token.join(tokens));
	}
	
	/**
	 * Appends at the tail, keeping source order; the null guard only matters if the field were
	 * ever set to null, which this class never does.
	 */
	private void add(Action action) {
		if(this.actions != null) 
			this.actions.add(action);
	}

	/**
	 * Returns the internal list itself, so a caller that changes it also changes what execute and
	 * finish go through.
	 */
	public final List<Action> getActions() {
		return this.actions;
	}

	////////////////////////////////////////////////
	// run

	public final void execute(SurveyScriptCompiler compiler) {
		// Runs the actions in the order they were parsed; if one throws, the actions after it are
		// not executed.
		for (Action a : this.actions)
			a.execute(compiler);
	}
	
	public final void finish() {
		// A separate pass that calls run() on each action in the same order; nothing in this class
		// ties it to execute or fixes which comes first.
		for (Action a : this.actions)
			a.run();
	}
	
	
}
