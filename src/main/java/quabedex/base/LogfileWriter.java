/*
 * Appends messages to a per-case log. execute checks the token layout (file name, then separator
 * and message pairs) and builds text expressions for the file name and each message. run writes
 * the record info lines followed by the evaluated messages, but only when logging is enabled. It
 * uses the environment's data access in a servlet build and the compiler's resource access
 * otherwise. After a syntax error messages stays null, so run writes nothing.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;

/**
 * on run, appends messages to a log file
 *
 */
final class LogfileWriter implements Action {

    private BaseText fileName;
    private Token[] tokens;
    private SurveyScriptCompiler context;
    private List<BaseText> messages;

    LogfileWriter(Token[] cmd) {
        tokens = cmd;
    }

    @Override
    public final void execute(SurveyScriptCompiler parser) {
        context = parser;
        MessageReporter out = context.getLogger();
        boolean error = false;
        int len = tokens == null ? 0 : tokens.length;
        // Valid lengths are odd and at least 3; e.g. 5 tokens are file, separator, message,
        // separator, message, and the first must be of kind 3.
        if (len < 3 || len % 2 == 0 || tokens[0].getKind() != 3) {
            error = true;
        }
        // Checks the pairs (1,2), (3,4) and so on: a kind 7 separator followed by a kind 3 message
        // token.
        for (int i = 1; i + 1 < len; i += 2) {
            if (tokens[i].getKind() != 7) { //skip COMMA
                error = true;
            }
            if (tokens[i + 1].getKind() != 3) {
                error = true;
            }
        }
        if (error) {
            out.reportDebugError("writeLogfile: Invalid syntax");
            return;
        }
        // create and load the name of the log file
        fileName = new TextExpression(null, tokens[0].getText(), context);
        fileName.onLoad(context);
        // create the messages to be written
        messages = new LinkedList<>();
        // Messages sit at even indexes 2, 4 and so on; index 0 is the file name and is excluded.
        for (int i = 2; i < len; i += 2) {
            TextExpression t = new TextExpression(null, tokens[i].getText(), context);
            t.onLoad(context);
            messages.add(t);
        }
    }

    @Override
    public final void run() {
        if (!context.environment.isLogEnabled()) {
            return;
        }
        if (messages == null) {
            return;
        }
        // Record info lines come first, then the messages in token order.
        List<String> output = DataUtils.buildRecordInfo(context);
        for (BaseText text : messages) {
            output.add(text.toString());
        }
        // append the messages to the log file of this case
        final RessourceAccess ui;
        if (BuildConfig.isServletBuild()) {
            ui = context.environment.getDataAccess();
        } else {
            ui = context.getResourceAccess();
        }
        // Passes the survey id and the evaluated file name along with the lines.
        ui.setStringList(context.getSurveyId(), fileName.toString(), output);
    }
}
