package quabedex.base;

import quabedex.base.tokenizer.Token;

/**
 * Runs the block's actions repeatedly while its condition is true, testing before each pass, so a
 * condition that is false at the start runs nothing.
 */
final class ReadLoopCommand extends ActionBlock {
    
    ReadLoopCommand(Token[] expr, Token[] body, SurveyScriptCompiler parser, RessourceAccess ui) {
        super(expr, body, parser);
    }

    @Override
    public final void run() {
        while (condition.evaluate()) {
            actions.finish();
        }
    }
}
