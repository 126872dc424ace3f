/*
 * Compiles script token arrays into Variable objects, argument lists, question label groups,
 * action blocks and export trees, and provides an AES decrypt action along with string, number and
 * file helpers. The action's execute compiles its two arguments through compileTokens and keeps
 * them only when both are text elements. Its run later Base64-decodes the data element's text,
 * decrypts it with the key text and writes the plaintext back, so execute must come first.
 * compileTokens is the central dispatcher: parseArgs, compileAll and compileArgSet feed it token
 * groups, and it hands sub-token arrays on to expression and function classes. The export builders
 * turn a Block tree or a collection of questions into lines in a shared LineBuffer and merge the
 * returned OutputFlags.
 */
package quabedex.base;

import java.io.File;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.jsoup.Jsoup;

import quabedex.base.enums.ABTYPE;
import quabedex.base.enums.COMPUTE_ACTION;
import quabedex.base.misc.AesCipher;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.StringToken;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * Two-phase action: execute resolves the arguments at compile time, and run performs the
 * decryption against the resolved elements.
 */
public class AesDecryptAction implements Action {

    /**
     * Raw argument tokens, kept until execute compiles them.
     */
    private Token[] tokens;
    /**
     * Set by execute only together with dataElement; null means execute has not run or rejected
     * its arguments.
     */
    private TextElement keyElement;
    /**
     * Holds the Base64 ciphertext before run and is overwritten with the plaintext by run.
     */
    private TextElement dataElement;

    /**
     * Only stores the tokens; nothing is resolved until execute is given a compiler.
     */
    AesDecryptAction(Token[] tokens) {
        this.tokens = tokens;
    }

    @Override
    public final void execute(SurveyScriptCompiler compiler) {
        MessageReporter reporter = compiler.getLogger();
        // The arguments must split into exactly two groups at the separator kind passed here; any
        // other count is reported and leaves both fields null.
        List<Token[]> args = Token.split(tokens, 7);
        if (args.size() != 2) {
            reporter.reportDebugError("aesDecrypt: " + Ressources.resourceMap.getText("ERR_SC_MISS_PARAM"));
            return;
        }
        // Each argument goes through the general expression compiler, so it may come back as any
        // Variable type, or null if it cannot be resolved.
        Variable key = compileTokens(args.get(0), compiler);
        Variable data = compileTokens(args.get(1), compiler);

        // A null result fails instanceof too, so an unresolved argument takes this error branch
        // and run stays a no-op.
        if (!(key instanceof TextElement) || !(data instanceof TextElement)) {
            reporter.reportDebugError("Bad syntax: aesDecrypt(TEXTELEMENT, TEXTELEMENT)");
        } else {
            keyElement = (TextElement) key;
            dataElement = (TextElement) data;
        }
    }

    @Override
    public final void run() {
        // Checking only the key is enough because execute assigns both fields in the same branch.
        if (keyElement == null) {
            return;
        }
        try {
            // Base64 decoding yields the raw cipher bytes that AesCipher.decryptCbc expects along
            // with the key text.
            byte[] data = Base64.decodeBase64(dataElement.getText());
            String decryptedText = AesCipher.decryptCbc(keyElement.getText(), data);
            // The plaintext replaces the text of the same element, so later readers of that
            // element see decrypted content.
            dataElement.setText(decryptedText);
        } catch (Exception e) {
            // Any failure is printed and swallowed, leaving the data element with its original
            // encoded text.
            e.printStackTrace();
        }
    }

    /**
     * Wraps the text as one StringToken, so it takes the single-token path in compileTokens: "12"
     * becomes a numeric value and any other text is looked up as a variable name.
     */
    public static Variable compileText(String text, SurveyScriptCompiler compiler) {
        Token[] tokens = {new StringToken(text)};
        return compileTokens(tokens, compiler);
    }

    /**
     * Chooses the Variable type by token count: one token is a number or a variable name, two
     * tokens are an indexed access or a function call, and three or more are split at an
     * arithmetic operator. It returns null, after a debug error, when nothing matches.
     */
    public static Variable compileTokens(Token[] tokens, SurveyScriptCompiler compiler) {
        Variable result = null;
        MessageReporter reporter = compiler.getLogger();

        Token[] arr = tokens;

        // A lone token of kind 4 is unwrapped into its inner tokens, so the group's contents are
        // compiled directly.
        if (arr.length == 1 && arr[0].getKind() == 4) {
            TokenList arg = (TokenList) arr[0];
            arr = arg.getTokenArray();
        }

        // Two tokens go through Token.unwrapSingle, which may shorten the array and let it fall
        // into the single-token case below.
        if (arr.length == 2) {
            arr = Token.unwrapSingle(arr);
        }

        if (arr.length == 1) {
            String text = arr[0].getText();
            // Double parsing decides numeric literals, so "3.5" or "1e3" become values, while
            // "age" goes to compiler.getVariable and may yield null.
            if (isNumeric(text)) {
                NumericValue value = new NumericValue(text);
                result = new ValueVariable(value, compiler);
            } else {
                result = compiler.getVariable(text);
            }
        } else if (arr.length == 2) {
            // A second token of kind 5 after a name is treated as an index, as in level1[2].
            if (arr[1].getKind() == 5) {
                /*
                 * list or array access level1[2]
                 */
                Question q = compiler.getVariable(arr[0].getText());
                TokenList tl = (TokenList) arr[1];
                Token[] inner = tl.getTokenArray();
                if (q != null) {
                    /*
                     * this is a question access
                     */
                    if (q instanceof IndexedVariable2) {
                        // Only questions implementing IndexedVariable2 can be indexed; for any
                        // other question result stays null.
                        result = new ArrayElement((IndexedVariable2) q, inner, compiler);
                    } else {
                        if (reporter.isDebug()) {
                            reporter.reportError("Invalid array access, variable is not an array:" + q.getName());
                        }
                    }
                } else {
                    // When no question has this name, a VariableArray of that name is tried next.
                    VariableArray vArr = compiler.getVarArray(arr[0].getText());
                    if (vArr != null) {
                        result = new IndexedVariable(vArr, inner, compiler);
                    } else {
                        if (reporter.isDebug()) {
                            reporter.reportError("Invalid definition: " + Token.join(arr));
                        }
                    }
                }

            } else if (arr[1].getKind() == 4) {
                // A name token followed by a kind-4 token list is a function call such as
                // round(x).
                Token ft = arr[0];
                // Lower-casing makes the lookup case-insensitive, so "RegExp" maps to the regexp
                // constant.
                String fName = ft.getText().toLowerCase();
                COMPUTE_ACTION action = null;

                try {
                    // Enum valueOf throws for names that are not constants, and the catch maps
                    // them to unknown, which matches no case below.
                    action = COMPUTE_ACTION.valueOf(fName);
                } catch (Exception e) {
                    action = COMPUTE_ACTION.unknown;
                }

                TokenList tl = (TokenList) arr[1];
                Token[] inner = tl.getTokenArray();

                // tomillis, regexp and strcmp are accepted whatever the argument token count, so
                // this switch runs before the count checks.
                switch (action) {
                    case tomillis:
                        // millisecond computation
                        result = new ToMillisVariable(inner, compiler);
                        break;
                    case regexp:
                        result = new RegExpFunction(inner, compiler);
                        break;
                    case strcmp:
                        result = new StringCompareVariable(inner, compiler);
                        break;
                    default:
                        break;
                }

                // The remaining functions depend on the number of inner tokens, not on the number
                // of separated arguments.
                if (result == null) {
                    // With one or two inner tokens, for example num(q1), these single-operand
                    // functions apply; other names leave result null.
                    if (inner.length == 1 || inner.length == 2) {
                        switch (action) {
                            case num:
                                result = new IndexFunction(inner, compiler);
                                break;
                            case target:
                                result = new SystemStatusFunction(inner, compiler);
                                break;
                            case size:
                                result = new SystemInfoFunction(inner, compiler);
                                break;
                            case timessent:
                                result = new TimesSentFunction(inner, compiler);
                                break;
                            case strlen:
                                result = new StringLengthFunction(inner, compiler);
                                break;
                            case checkpassword:
                                result = new ValueExistsCheck(inner, compiler);
                                break;
                            case max:
                                result = new MaxOfArrayExpression(inner, compiler);
                                break;
                            case hasmediaupload:
                                result = new MediaExistsCheck(inner, compiler);
                                break;
                            case round:
                                result = new RoundFunction(inner, compiler);
                                break;
                            case hasduplicatevalues:
                                result = new DuplicateValueCheck(inner, compiler);
                                break;
                            case numcoords:
                                result = new NumCoordsFunction(inner, compiler);
                                break;
                            case fits:
                                result = new BooleanValueCheck(inner, compiler);
                                break;
                        }
                    } else if (inner.length == 3) {
                        switch (action) {
                            case count:
                                result = new ArraySizeDefinition(inner, compiler);
                                break;
                            case pow:
                                result = new PowFunction(inner, compiler);
                                break;
                            case xcoord:
                                result = new XCoordCommand(inner, compiler);
                                break;
                            case ycoord:
                                result = new YCoordCommand(inner, compiler);
                                break;
                            case regexp:
                                result = new RegExpFunction(inner, compiler);
                                break;
                            case strcmp:
                                result = new StringCompareVariable(inner, compiler);
                                break;
                        }
                    }
                }
            }
        } else {
            /*
             * try to break on operator precedence
             * %(modulo)
             * *,/
             * +,-
             */
            int lv = arr.length - 1;
            // The scan runs from the right, so the rightmost + or - is split first. Example: a - b
            // - c splits at the second minus into (a - b) and c, which keeps left-to-right order;
            // a + b * c splits at + so the product binds tighter.
            for (int i = lv; i >= 0; i--) {
                // Additive operators are tried before multiplicative ones, which gives *, / and %
                // higher precedence.
                if (arr[i].equalsText("+") || arr[i].equalsText("-")) {
                    /*
                     * split at array i
                     */
                    if (arr[i].equalsText("+")) {
                        result = new AddFunction(Token.tokensBefore(arr, i), Token.tokensAfter(arr, i), compiler);
                    } else if (arr[i].equalsText("-")) {
                        result = new SubtractExpression(Token.tokensBefore(arr, i), Token.tokensAfter(arr, i), compiler);
                    }
                    // Only the first match from the right is used; each side is compiled by the
                    // chosen expression class.
                    break;
                }
            }

            // This second pass is reached only when no + or - exists at the top level of the token
            // array.
            if (result == null) {
                for (int i = lv; i >= 0; i--) {
                    // The operators *, / and % share one level, so a * b % c splits at % into (a *
                    // b) and c.
                    if (arr[i].equalsText("*")
                            || arr[i].equalsText("/")
                            || arr[i].equalsText("%")
                            ) {
                        /*
                         * split at array i
                         */
                        if (arr[i].equalsText("*")) {
                            result = new ProductExpression(Token.tokensBefore(arr, i), Token.tokensAfter(arr, i), compiler);
                        }
                        if (arr[i].equalsText("/")) {
                            result = new DivideExpression(Token.tokensBefore(arr, i), Token.tokensAfter(arr, i), compiler);
                        }
                        if (arr[i].equalsText("%")) {
                            result = new ModuloExpression(Token.tokensBefore(arr, i), Token.tokensAfter(arr, i), compiler);
                        }
                        break;
                    }
                }
            }

        }

        if (result == null) {
            // The original tokens are reported rather than the unwrapped array, so the message
            // shows the expression as written.
            reporter.reportDebugError("invalid compute defintion: " + Token.join(tokens));
        }

        return result;
    }

    /**
     * Counts newlines to size the array, then cuts at each newline. Example: "a\nb\n" gives ["a",
     * "b", ""], and an empty string gives [""].
     */
    public static String[] splitLines(String text, char sep) {
        int len = text.length();
        int pos = 0;
        int start = 0;
        int pos2 = 0;
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == '\n') {
                pos2++;
            }
        }
        String sa[] = new String[pos2 + 1];
        for (int i = 0; i < len; i++) {
            if (text.charAt(i) == '\n') {
                sa[pos] = text.substring(start, i);
                pos++;
                start = i + 1;
            }
        }
        // The text after the last newline is always stored, which is why the array is one longer
        // than the newline count.
        sa[pos] = text.substring(start, len);
        return sa;
    }

    /**
     * Splits on whitespace while keeping double-quoted runs together. Example: a "b c" d gives [a,
     * b c, d]. An empty string returns an empty list.
     */
    private static List<String> splitQuoted(String listExpr) {
        List<String> result = new LinkedList<String>();
        if (DataUtils.isAnyEmpty(new String[]{listExpr})) {
            return result;
        }

        boolean inQuote = false;
        boolean inEscape = false;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < listExpr.length(); i++) {
            char c = listExpr.charAt(i);
            // Inside quotes a backslash escapes only a backslash or a quote; for any other
            // character the backslash itself is kept, so "x\n" keeps both characters.
            if (inEscape) {
                inEscape = false;
                if (c == '\\' || c == '"') {
                    sb.append(c);
                    continue;
                } else {
                    sb.append('\\');
                }
            }
            if (inQuote) {
                if (c == '\\') {
                    inEscape = true;
                } else if (c == '"') {
                    // A closing quote ends the current item even if it is empty, so "" adds an
                    // empty string to the list.
                    inQuote = false;
                    result.add(sb.toString());
                    sb = new StringBuilder();
                } else {
                    sb.append(c);
                }
            } else {
                // not in quote
                if (c == '"') {
                    inQuote = true;
                } else if (Character.isWhitespace(c)) {
                    // Runs of whitespace produce no empty items because an item is added only when
                    // text has accumulated.
                    if (sb.length() > 0) {
                        result.add(sb.toString());
                        sb = new StringBuilder();
                    }
                } else {
                    sb.append(c);
                }
            }
        }
        // Trailing text is flushed, which includes an unterminated quoted run.
        if (sb.length() > 0) {
            result.add(sb.toString());
        }
        return result;
    }

    /**
     * Splits with splitQuoted and, when allowRanges is set, expands numeric start:end items
     * inclusively. Example: "1:3 x" gives [1, 2, 3, x].
     */
    public static List<String> expandRanges(String expr, boolean allowRanges) {
        List<String> result = new LinkedList<String>();
        if (DataUtils.isAnyEmpty(new String[]{expr})) {
            return result;
        }

        for (final String p : splitQuoted(expr)) {
            if (allowRanges) {
                final String sa[] = p.split(":");
                // Only items with exactly one colon are range candidates; "1:2:3" is added
                // unchanged.
                if (sa.length == 2) {
                    try {
                        int iStart = Integer.parseInt(sa[0]);
                        int iEnd = Integer.parseInt(sa[1]);
                        // When start is greater than end the loop adds nothing and continue still
                        // skips the item, so "5:3" contributes no entries.
                        for (; iStart <= iEnd; iStart++) {
                            result.add(String.valueOf(iStart));
                        }
                        continue;
                    } catch (NumberFormatException e) {
                        // ignore error
                    }
                }
            }

            result.add(p);
        }

        return result;
    }

    /**
     * parse an argument list
     *
     * @param tokens   = tokens to parse
     * @param compiler = compiler instance
     * @return parameter list.
     */

    public static List<Variable[]> parseArgs(Token[] tokens, SurveyScriptCompiler compiler) {
        List<Variable[]> result = new LinkedList<Variable[]>();
        if (tokens == null || tokens.length == 0) {
            return result;
        }
        List<Token[]> tl = new LinkedList<Token[]>();
        // A single token of kind 5 has its text split at each whitespace character, and each piece
        // is tokenized anew as a separate argument set.
        if (tokens.length == 1 && tokens[0].getKind() == 5) {
            /*
             * split the content at whitespace and parse each part
             */
            TokenList arg = (TokenList) tokens[0];
            String s = arg.getText();
            String sa[] = s.split("\\s");
            for (String p : sa) {
                try {
                    tl.add(new TokenList(p, null).getTokenArray());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Any other token array forms one argument set.
            tl.add(tokens);
        }
        return compileAll(tl, compiler);
    }

    /**
     * Flattens the compiled sets into one list; a set that fails to compile adds nothing, so the
     * result can be shorter than the input.
     */
    public static List<Variable[]> compileAll(List<Token[]> tl, SurveyScriptCompiler compiler) {
        List<Variable[]> result = new LinkedList<Variable[]>();
        if (tl.isEmpty()) {
            return result;
        }
        for (Token[] argSetToken : tl) {
            result.addAll(compileArgSet(argSetToken, compiler));
        }
        return result;
    }

    /**
     * takes a subexpression and parses out the arguments.
     *
     * @param tokens   = token array
     * @param compiler instance
     * @return list of variable arrays
     */

    private static List<Variable[]> compileArgSet(Token[] tokens, SurveyScriptCompiler compiler) {
        List<Variable[]> result = new LinkedList<Variable[]>();
        if (tokens == null || tokens.length == 0) {
            return result;
        }

        // An argument set may hold one expression or two expressions joined by the separator kind
        // passed here; more parts return an empty list.
        List<Token[]> subExprList = Token.split(tokens, 14);
        if (subExprList.size() > 2) {
            // bail out
            return result;
        }

        if (subExprList.size() == 1) {
            Variable[] sourceArray;
            Variable e = compileTokens(subExprList.get(0), compiler);
            // An expression that cannot be compiled yields an empty list instead of an array
            // holding null.
            if (e == null) {
                return result;
            }
            try {
                // loadChildren errors are printed but the variable is still added to the result.
                e.loadChildren();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            sourceArray = new Variable[]{e};
            result.add(sourceArray);
        }

        if (subExprList.size() == 2) {
            Variable e1 = compileTokens(subExprList.get(0), compiler);
            Variable e2 = compileTokens(subExprList.get(1), compiler);
            // Both sides must compile; if either is null the pair is dropped entirely.
            if (e1 == null || e2 == null) {
                return result;
            }
            try {
                e1.loadChildren();
                e2.loadChildren();
            } catch (Exception e1Exception) {
                e1Exception.printStackTrace();
            }
            result.add(new Variable[]{e1, e2});

        }

        return result;
    }

    /**
     * Uses the label as both question and answer name and passes true as the create flag.
     */
    public static ValueLabelGroup compileQuestion(Token[] config, String label, SurveyScriptCompiler compiler) {
        return buildQuestion(config, label, label, compiler, true);
    }

    /**
     * Same naming as compileQuestion but passes false as the create flag.
     */
    public static ValueLabelGroup compileQuestionRef(Token[] config, String label, SurveyScriptCompiler compiler) {
        return buildQuestion(config, label, label, compiler, false);
    }

    /**
     * Lets the answer variable name differ from the question name; create is false.
     */
    public static ValueLabelGroup compileQuestionWith(Token[] config, String ansLabel, String questionLabel, SurveyScriptCompiler compiler) {
        return buildQuestion(config, ansLabel, questionLabel, compiler, false);
    }

    /**
     * Requires at least two tokens. A kind-8 second token introduces inline label values;
     * otherwise the form copy NAME or copy NAME.LINE copies labels from an earlier question.
     * Failures report and return null.
     */
    private static ValueLabelGroup buildQuestion(Token[] config, String ansVarName, String qName, SurveyScriptCompiler compiler, boolean create) {
        final ValueLabelGroup result;
        MessageReporter reporter = compiler.getLogger();
        result = null;

        if (config[1].getKind() == 8) {
            // Everything after the kind-8 token is passed as the label value tokens.
            Token[] bVals = Token.tokensAfter(config, 1);
            return new ValueLabelGroup(qName, bVals, ansVarName, compiler, null, create);
        }


        Token l = config[1];
        // The keyword is compared case-insensitively, and exactly three tokens are required.
        if (l.getText().toLowerCase().equals("copy")) {
            if (config.length == 3) {
                // question name
                String s = config[2].getText();
                String sa[] = s.split("\\.");

                int line = 0;
                if (sa.length == 2) {
                    // line addressing
                    try {
                        line = Integer.parseInt(sa[1]);
                    } catch (NumberFormatException e) {
                        // A non-numeric or negative line is mapped to -1 and rejected by the check
                        // below.
                        line = -1;
                    }
                    if (line < 0) {
                        reporter.reportDebugError("bad copy syntax: " + s);
                        return null;
                    }
                    s = sa[0];
                }


                QuestionBase tp = (QuestionBase) compiler.getQuestionMap().get(s);
                if (tp != null) {
                    if (line == 0) {
                        return new ValueLabelGroup(qName, tp.getLabels(), ansVarName, null, compiler, create);
                    }
                    if (tp instanceof GridQuestion) {
                        GridQuestion g = (GridQuestion) tp;
                        // Lines are 1-based: "q1.2" takes rows.get(1), and a line greater than the
                        // row count is reported.
                        if (line <= g.rows.size()) {
                            return new ValueLabelGroup(qName, g.rows.get(line - 1), ansVarName, null, compiler, create);
                        }
                        reporter.reportDebugError(
                                String.format("labelgroup %d not found at %s", line, s)
                        );
                    } else {
                        reporter.reportDebugError(String.format("expecting %s to be a GridQ", s));
                    }
                } else {
                    reporter.reportDebugError("question " + s + " not found");
                }

            } else {
                reporter.reportDebugError("invalid syntax: " + Token.join(config));
            }
        } else {
            reporter.reportDebugError(config[0].getText());
        }
        // Reached only on error paths, returning null.
        return result;
    }

    /**
     * from a three-token assignment definition, return the name part
     *
     * @param assignDef  = token array
     * @param reporter   = message reporter
     * @return name or null
     */
    public static String getAssignedName(Token[] assignDef, MessageReporter reporter) {
        String result = null;
        boolean ok = false;

        // Accepts exactly three tokens with a kind-8 middle token and returns the third token's
        // text; any other shape reports the first token and returns null.
        if (assignDef.length == 3 && assignDef[1].getKind() == 8) {
            ok = true;
            result = assignDef[2].getText();
        }
        if (!ok) {
            reporter.reportDebugError(assignDef[0].getText());
        }

        return result;
    }

    /**
     * get the label of a question definition
     *
     * @param qDef      = token array of definition
     * @param reporter  = message reporter
     * @return question label or null
     */

    public static String getQuestionLabel(Token[] qDef, MessageReporter reporter) {
        // Exactly two tokens are expected, and the second is the label; other lengths return null,
        // with an error only in debug mode.
        if (qDef.length == 2) {
            return qDef[1].getText();
        }
        if (reporter.isDebug()) {
            reporter.reportError("invalid question definition: " + Token.join(qDef));
        }
        return null;
    }

    /**
     * parses yes or no, returns true for "yes" and false for "no".
     * defaults to true.
     *
     * @param s      = string
     * @param reporter = reporter
     * @return boolean value
     */
    public static boolean parseYesNo(String s, MessageReporter reporter) {
        boolean result = true;
        boolean ok = false;

        if (s != null) {
            // Matching is exact and case-sensitive: "Yes" is reported and still returns the
            // default true, while null returns true without a report.
            if (s.equals("yes")) {
                ok = true;
                result = true;
            } else if (s.equals("no")) {
                ok = true;
                result = false;
            }

            if (!ok) {
                reporter.reportDebugError(s);
            }
        }
        return result;
    }


    /**
     * Returns -1 for any unparseable value, so a failure cannot be told apart from the input "-1".
     */
    public static int parseIntOrDefault(String s) {
        int result = -1;
        try {
            result = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            // ignore
        }
        return result;
    }


    /**
     * Collects whitespace characters from the start and stops at the first other character.
     * Example: "  \tab" gives "  \t".
     */
    public static String leadingWhitespace(String s) {
        String result = "";
        for (int i = 0; i < s.length(); i++) {
            String w = s.substring(i, i + 1);
            if (w.matches("\\s")) {
                result = result.concat(w);
            } else {
                // Setting i past the end ends the loop at the first non-whitespace character.
                i = s.length();
            }
        }
        return result;
    }

    /**
     * An empty or unparseable string yields 0; a null string fails on the length call.
     */
    public static int parseIntSafe(String s) {
        int result = 0;
        if (s.length() > 0) {
            try {
                Integer integer = new Integer(s);
                result = integer;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Throws NumberFormatException when the text is not a valid long.
     */
    public static long parseLongValue(String s) {
        return new Long(s);
    }

    /**
     * Throws NumberFormatException when the text is not a valid double.
     */
    public static double parseDoubleValue(String s) {
        return new Double(s);
    }

    public static int randomInt(int low, int high) {
        // Both bounds are inclusive because Math.random() is below 1. Example: low 1 and high 6
        // scale to 0 up to just under 6, then shift and truncate to 1..6.
        return (int) ((Math.random() * (high - low + 1)) + low);
    }

    public static Placeholder makeEvaluable(SurveyScriptCompiler compiler, Token... tokens) {

        // Returns null for no tokens; a single kind-3 token becomes literal label text, and
        // anything else becomes a VariableExpression over all tokens.
        if (tokens == null || tokens.length == 0) {
            return null;
        }

        if (tokens.length == 1) {

            Token t = tokens[0];

            final String text = t.getText();
            if (t.getKind() == 3) {
                return new LabelText(text);
            }

            return new VariableExpression(tokens, compiler);
        } else {
            return new VariableExpression(tokens, compiler);
        }
    }

    /**
     * Returns a new buffer with every occurrence replaced in each line and rewinds the source
     * buffer first, so iteration always starts at its first line.
     */
    public static LineBuffer replaceInList(LineBuffer list, String oldText, String newText) {
        LineBuffer result = new LineBuffer();
        String text;
        list.rewind();
        while (list.hasNext()) {
            String s = list.next();
            text = s;
            int pos;
            int from = 0;
            // An empty oldText skips replacement, since indexOf of an empty string matches at
            // every position and would never end.
            while (oldText.length() > 0 && (pos = text.indexOf(oldText, from)) >= 0) {
                text = text.substring(0, pos) + newText + text.substring(pos + oldText.length());
                // Resuming after the inserted text stops a replacement that contains oldText from
                // being replaced again. Example: old "X" and new "XX" turn "aX" into "aXX".
                from = pos + newText.length();
            }
            result.addLine(text);
        }
        return result;
    }


    public static
    String sanitizeText(String text) {
        // Line breaks become spaces, and double quotes, non-breaking spaces and the &quot; entity
        // become single quotes. Example: a "b" followed by a newline gives a 'b' followed by a
        // space.
        return text.replaceAll("[\\r\\n]", " ").replaceAll("\"|\u00a0|&quot;", "\'");
    }

    public static String stripHtml(String text) {
        if (text == null) {
            return null;
        }
        // Jsoup's text() drops leading whitespace, so the original indentation is captured first
        // and put back in front.
        String prefix = leadingWhitespace(text);
        final String postFix = Jsoup.parse(text).text();
        return prefix + postFix;
    }

    /**
     * True only for a non-empty string of ASCII digits; signs, dots and other Unicode digits give
     * false, so "007" is true and "-1" is false.
     */
    public static boolean isDigits(String s) {
        boolean result = true;
        int len = s.length();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                char c = s.charAt(i);
                if (c < '0' || c > '9') {
                    return false;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    public static boolean isNumeric(String str) {
        try {
            // Anything Double.parseDouble accepts counts as numeric, including "1e3", "NaN" and
            // "Infinity"; null is caught and gives false.
            double d = Double.parseDouble(str);
        } catch (Exception e) {
            return false;
        }
        return true;
    }


    /**
     * Deletes files and subdirectories depth-first before the directory itself, because
     * File.delete cannot remove a non-empty directory.
     */
    public static void deleteRecursively(String rootDir) {
        File dir = new File(rootDir);
        if (!dir.exists() || !dir.isDirectory()) {
            /*
             * nothing to do unless it is an existing directory
             */
            return;
        }
        String fileNames[] = dir.list();
        for (int i = 0; i < fileNames.length; i++) {
            String fName = rootDir + "/" + fileNames[i];
            File fx = new File(fName);
            if (fx.isDirectory()) {
                deleteRecursively(fName);
            } else {
                fx.delete();
            }
        }
        dir.delete();
    }

    public static String randomString(int len) {
        String s = "";
        for (int i = 0; i < len; i++) {
            // Each character is a random lowercase letter from 'a' to 'z' inclusive.
            final char c = (char) randomInt('a', 'z');
            s = s + c;
        }
        return s;
    }


    public static String sha1Hex(String s) {
        String result = null;
        try {

            // Bytes come from ISO-8859-1, where each char encodes to one byte, so s.length()
            // equals the byte count passed to update.
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(s.getBytes("iso-8859-1"), 0, s.length());

            byte[] sha1hash = sha1.digest();

            StringBuffer stringBuffer = new StringBuffer();

            for (int i = 0; i < sha1hash.length; i++) {
                // Each digest byte becomes two lowercase hex digits, high nibble first; the
                // 20-byte SHA-1 digest gives 40 characters. Example: byte 0xAB gives "ab".
                int v = ((sha1hash[i] >>> 4) & 0xf);
                int j = 0;
                // high nibble first, then low nibble
                do {
                    if ((v >= 0) && (v <= 9)) {
                        // digit
                        stringBuffer.append((char) ((int) '0' + v));
                    } else {
                        // alpha
                        stringBuffer.append((char) ((int) 'a' + (v - 10)));
                    }
                    // After the first pass v switches to the low nibble; the do-while condition
                    // passes for j 0 and fails for j 1, so the body runs exactly twice.
                    v = (sha1hash[i] & 0xf);
                }
                while (j++ <= 0);
            }
            result = stringBuffer.toString();

        } catch (Exception e) { }

        return result;
    }

    /**
     * creates an actionblock from a three-token definition (type, arrow, name or block).
     *
     * @param tokens  token array
     * @param compiler compiler needed
     * @return actionblock
     */
    public static ActionBlock2 buildActionBlock(Token[] tokens, SurveyScriptCompiler compiler) {
        MessageReporter reporter = compiler.getLogger();
        ActionBlock2 result = null;

        // Accepts type, a kind-8 token, then either a kind-2 name of a block registered earlier or
        // a kind-6 token list that is compiled into a new block.
        if (tokens.length == 3 && tokens[1].getKind() == 8) {
            if (tokens[2].getKind() == 2) {
                String name = tokens[2].getText();
                // Lookup happens at compile time, so a block referenced before its definition is
                // not found.
                result = compiler.getActionBlock(name);

                if (result == null) {
                    reporter.reportDebugError(
                            String.format("Actionblock %s not found - Check if defined before use", name)
                    );
                }
            } else if (tokens[2].getKind() == 6) {
                TokenList tl = (TokenList) tokens[2];
                result = new ActionBlock2(tl.getTokenArray(), compiler);
            }
            if (result != null) {
                // The type from the first token is applied to the block in both the by-name and
                // the inline case.
                ABTYPE type = ABTYPE.getInstance(tokens[0].getText());
                result.setType(type);
            }
        }

        if (result == null) {
            reporter.reportDebugError("Invalid actionblock definition");
        }
        return result;
    }

    /**
     * build a varincnode tree from the block structure for export (recursive)
     */
    private static VarIncExportNode buildExportNode(Block blk, VarIncExportNode parent) {
        String condition = null;
        String iffText = null;
        // A filter contributes condition and text only when it is exportable; otherwise the node
        // gets nulls.
        Expression blkCond = blk.getFilter();
        if (blkCond != null && blkCond.isExportable()) {
            condition = blkCond.getConditionText();
            iffText = blkCond.getFilterText();
        }
        VarIncExportNode varIncExportNode = new VarIncExportNode(parent, blk.getName(), condition);
        varIncExportNode.setText(iffText);

        // Non-final blocks recurse into their children; only final blocks read a question screen.
        if (!blk.isFinal()) {
            for (Block b : blk.getChildren()) {
                varIncExportNode.addChild(
                        buildExportNode(b, varIncExportNode)
                );
            }
            // done here
            return varIncExportNode;
        }
        /*
         * final child - get variables and VI settings from actual q
         */
        QScreen q = blk.getQuestion();

        // For a final block the node returned is built from the screen's name and its help-timing
        // expression, not from the block's own filter.
        String name = q.getName();
        condition = null;
        iffText = null;

        Expression cx = q.getHelpTiming();
        if (cx != null && cx.isExportable()) {
            condition = cx.getConditionText();
            iffText = cx.getFilterText();
        }

        varIncExportNode = new VarIncExportNode(parent, name, condition);
        varIncExportNode.setText(iffText);
        // Each question on the screen becomes a leaf child of the screen node.
        for (AbstractQuestion x : q.getQuestions()) {
            varIncExportNode.addChild(
                    new VarIncExportNode(varIncExportNode, x)
            );
        }
        return varIncExportNode;
    }

    public static OutputFlags buildVarInc(VarIncSettings vis, LineBuffer buffer, Colmap cols, Block blk) {
        // The tree root has no parent and is exported with an empty prefix.
        VarIncExportNode n = buildExportNode(blk, null);
        return n.export(vis, buffer, "", cols);
    }

    public static OutputFlags buildVarIncList(VarIncSettings vis, Collection<Question> c, LineBuffer buffer, Colmap cols) {
        OutputFlags result = new OutputFlags();
        List<String> done = new LinkedList<String>();

        for (Question t : c) {
            String name = t.name;
            // Names are grouped by the part before the first dot, so "q1.2" and "q1.3" export once
            // as "q1"; a name starting with a dot stays whole.
            int p = t.name.indexOf(".");
            if (p > 0) {
                name = name.substring(0, p);
            }
            if (!done.contains(name)) {
                // OPENLABEL questions are skipped without being recorded, so a later question with
                // the same prefix is still exported.
                if (t.varType == Variable.VARTYPE.OPENLABEL) {
                    // don't process
                } else {
                    int lines = buffer.count();
                    done.add(name);
                    OutputFlags flags = t.export(vis, buffer, cols, "", false);
                    result.merge(flags);
                    // A blank separator line is added only when this export actually wrote lines.
                    if (buffer.count() > lines) {
                        buffer.addLine("");
                    }
                }
            }
        }
        return result;
    }


}
