/*
 * Reads an application name and optional name/value pairs from the split arguments at compile
 * time, turning each into a TextExpression loaded against the compiler. At run time it does work
 * only on Android, and only if execute has set the application name.
 */
package quabedex.base;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import quabedex.base.tokenizer.Token;

/**
 * RunApp(appname, param1, value1, param2, value2, ...).
 *
 */
final class RunAppCommand implements Action {

    /** Arguments of expression. */
    private Token[] args;

    /** Applicaton name. */
    private BaseText appName;

    /** Extra parameters. */
    private Map<BaseText, BaseText> extraParams;

    /**
     * The constructor.
     *
     * @param tokens
     *            Arguments of expression
     */
    RunAppCommand(final Token[] tokens) {
        args = tokens;
        extraParams = new HashMap<>();
    }

    @Override
    public void execute(final SurveyScriptCompiler compiler) {
        MessageReporter reporter = compiler.getLogger();

        // Off Android this is only a warning, and parsing still goes on.
        if (!BuildConfig.isAndroid()) {
            reporter.reportDebugWarning("RunApp(): Only working in Q. Android");
        }

        final List<Token[]> argTokens = Token
                .split(args, 7);
        // Needs an odd group count: the name plus whole pairs. For example, five groups give the
        // name and two pairs. Only the first token of each group is used.
        if ((argTokens.size() > 0) && (argTokens.size() % 2 == 1)) {
            appName = new TextExpression("", argTokens.get(0)[0]
                    .getText(), compiler);
            appName.onLoad(compiler);
            for (int i = 1; i < argTokens.size(); i += 2) {
                final BaseText prev = new TextExpression("", argTokens
                        .get(i)[0].getText(), compiler);
                final BaseText post = new TextExpression("", argTokens
                        .get(i + 1)[0].getText(), compiler);
                prev.onLoad(compiler);
                post.onLoad(compiler);
                // A pair's value is looked up later by its name expression, so each expression
                // object is its own map key.
                extraParams.put(prev, post);
            }
        } else {
            reporter.reportDebugError("RunApp(): "
                    + Ressources.resourceMap.get("ERR_SC_MISS_PARAM"));
        }
    }

    @Override
    public void run() {
        if (BuildConfig.isAndroid() && appName != null) {
            appName.toString();
            // the parameters are collected but not passed on
            final Map<String, String> params = new HashMap<String, String>();

            // Each name and value is turned into a String through toString at run time.
            BaseText value;
            for (final BaseText prev : extraParams.keySet()) {
                value = extraParams.get(prev);
                params.put(prev.toString(), value.toString());
            }
        }
    }
}
