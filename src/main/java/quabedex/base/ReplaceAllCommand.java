package quabedex.base;

import java.util.List;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * Replaces all matches of the regex in the variable content.
 *
 */
final class ReplaceAllCommand implements Action {

    /** Target argument. */
    private Token[] targetTokens;

    /** Variable to get the new content. */
    private Variable targetVar;

    /** The source argument. */
    private Token[] sourceTokens;

    /** Variable with content to be replaced. */
    private Variable sourceVar;

    /** The comma separated arguments. */
    private List<Token[]> argTokens;

    /** All arguments in one token array. */
    private Token[] allTokens;

    /** The regex pattern. */
    private String regex;

    /** The replacement. */
    private String replacement;

    /** The current script. */
    private SurveyScriptCompiler context;

    /**
     * Constructor.
     *
     * @param tokens
     *            The tokenlist.
     * @param compiler
     *            The Q script.
     */
    ReplaceAllCommand(final TokenList tokens, final SurveyScriptCompiler compiler) {
        context = compiler;
        allTokens = tokens.getTokenArray();
        // Arguments are split at tokens of kind 7; execute expects exactly four pieces.
        argTokens = Token.split(allTokens, 7);
    }

    @Override
    public void execute(final SurveyScriptCompiler compiler) {
        MessageReporter reporter = compiler.getLogger(); 
        
        // Expects ReplaceAll(target, source, regex, replacement), where regex and replacement are
        // each a single kind-3 token.
        if (argTokens != null && argTokens.size() == 4
                && argTokens.get(2).length == 1
                && argTokens.get(3).length == 1
                && argTokens.get(2)[0].getKind() == 3
                && argTokens.get(3)[0].getKind() == 3) {

            targetTokens = argTokens.get(0);
            sourceTokens = argTokens.get(1);
            regex = argTokens.get(2)[0].getText();
            replacement = argTokens.get(3)[0].getText();

            // Only single-token arguments are resolved here; longer ones are compiled later in
            // run.
            if (sourceTokens != null && sourceTokens.length == 1) {
                sourceVar = AesDecryptAction.compileTokens(sourceTokens, compiler);
            }
            if (targetTokens != null && targetTokens.length == 1) {
                targetVar = AesDecryptAction.compileTokens(targetTokens, compiler);
            }
        } else {
            reporter.reportDebugError("ReplaceAll bad parameter syntax: "
                  + Token.join(allTokens));
        }
    }

    @Override
    public void run() {
        // Compiled on first run with the script given to the constructor.
        if (sourceVar == null && sourceTokens != null) {
            sourceVar = AesDecryptAction.compileTokens(sourceTokens, context);
        }
        if (targetVar == null && targetTokens != null) {
            targetVar = AesDecryptAction.compileTokens(targetTokens, context);
        }

        // don't replace non-existing variables
        if (targetVar == null || sourceVar == null) {
            System.out.println("Error ReplaceAll: "
                    + Token.join(allTokens));
            return;
        }

        // Uses Java regex replaceAll: "$1" in the replacement inserts group 1, and a bad pattern
        // throws at run time.
        targetVar.setTitle(sourceVar.toText().replaceAll(regex,
                replacement));
    }
}
