/*
 * Copies text from an external file into a script variable. execute parses the arguments into the
 * occurrence mode, the target variable, the file and key expressions and an optional encoding
 * expression, and stores them in fields. run then reads the file through RessourceAccess and
 * writes the first line, the last line or all lines to the target. Because run depends on those
 * fields, execute has to come first. run uses the context given to the constructor, not the one
 * passed to execute.
 */
package quabedex.base;

import java.io.File;
import java.util.List;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.OCCURENCE;
import quabedex.base.tokenizer.Token;

final class File2TextCommand implements Action {

    private Token[] args;
    private Variable target;
    private BaseText fileExpr;
    private BaseText keyExpr;
    private BaseText encodingExpr;
    private SurveyScriptCompiler context;
    private OCCURENCE occurence;

    File2TextCommand(final Token[] params, final SurveyScriptCompiler context) {
        this.args = params;
        this.context = context;
    }

    @Override
    public final void execute(final SurveyScriptCompiler context) {
        final MessageReporter log = context.getLogger();

        // Token.split yields the argument groups. At least four are needed (mode, target, file,
        // key), and a fifth group, if present, is the encoding.
        List<Token[]> parameters = Token.split(this.args, 7, 5);

        if (parameters.size() < 4 || this.args[0].getKind() != 2) {
            log.reportDebugError("File2Text(): " + Ressources.resourceMap.getText("ERR_SC_MISS_PARAM"));

            return;
        }

        try {
            // The mode name is lowercased before the lookup, so it matches regardless of case; an
            // unknown name is reported and falls back to all lines.
            this.occurence = OCCURENCE.valueOf(this.args[0].getText().toLowerCase());
        } catch (Exception e) {
            this.occurence = OCCURENCE.all;
            log.reportDebugError("File2Text(): First parameter invalid");
        }

        Token[] ttarget;
        Token[] tfile;
        Token[] tkey;

        ttarget = parameters.get(1);
        tfile = parameters.get(2);
        tkey = parameters.get(3);

        this.target = AesDecryptAction.compileTokens(ttarget, context);

        // File and key are accepted only as a single token each; otherwise the field stays null
        // and the check below reports the command.
        if (tfile.length == 1) {
            this.fileExpr = new TextExpression("", tfile[0].getText(), context);
            this.fileExpr.onLoad(context);
        }

        if (tkey.length == 1) {
            this.keyExpr = new TextExpression("", tkey[0].getText(), context);
            this.keyExpr.onLoad(context);
        }

        if (this.target == null || this.fileExpr == null || this.keyExpr == null) {
            context.getLogger().reportDebugError("invalid File2Text() command " + Token.join(this.args));
        }

        if (parameters.size() == 5) {
            Token[] enc;

            enc = parameters.get(4);

            if (enc.length == 1) {
                this.encodingExpr = new TextExpression("", enc[0].getText(), context);
                this.encodingExpr.onLoad(context);
            }
        }
    }

    @Override
    public final void run() {
        RessourceAccess access = this.context.getResourceAccess();
        String key = this.keyExpr.toString();
        File file = new File(this.fileExpr.toString());
        List<String> lines;
        String lookupFile = (this.encodingExpr == null) ? null : this.encodingExpr.toString();

        // A null result means the read failed and is logged with the absolute path. An empty list
        // resets the target to its default instead of setting empty text.
        lines = access.readLines(file, key, lookupFile);

        if (lines == null) {
            access.logWithSource(LOGLEVEL.ERROR, this.context, "File2Text(): Error reading external file: " + file.getAbsolutePath());

            return;
        }

        if (lines.isEmpty()) {
            this.target.resetToDefault();
            return;
        }

        if (this.occurence == OCCURENCE.first) {
            this.target.setText(lines.get(0));

            return;
        }

        if (this.occurence == OCCURENCE.last) {
            this.target.setText(lines.get(lines.size() - 1));

            return;
        }

        // Any mode other than first or last appends every line followed by a newline, including
        // the last one: lines a and b give "a\nb\n".
        StringBuilder text = new StringBuilder();

        for (String line : lines) {
            text.append(line);
            text.append('\n');
        }

        this.target.setText(text.toString());
    }
}
