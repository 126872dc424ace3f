/*
 * Runs JavaScript through Nashorn. The script body is wrapped in a function that returns a local
 * `save` object, and each key the script puts on `save` is written back into the survey variable
 * with that name. execute builds and loads the wrapped text once; in debug mode it also runs the
 * text once so that errors are reported at compile time. run evaluates it again in a new engine
 * each time and copies numbers, strings and arrays into the variables it finds.
 */
package quabedex.base;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;
import quabedex.base.tokenizer.Token;

/**
 * SCRIPT(javascript code)
 *
 */
final class ScriptCommand implements Action {

    /** Start of the function that wraps the script. */
    private static String scriptPrefix = "var nashornFunc = function() {"
            + " var save = {};";

    /** End of the function that wraps the script. */
    private static String scriptSuffix = "return save; };";

    /** The script argument tokens. */
    private Token[] scriptTokens;

    /** The wrapped script text. */
    private TextExpression script = null;

    /** The current script. */
    private SurveyScriptCompiler context;

    /**
     * The constructur.
     *
     * @param tokens
     *            tokens used for creating action
     * @param cs
     *            current script with global variables...
     */
    ScriptCommand(final Token[] tokens, final SurveyScriptCompiler cs) {
        context = cs;
        scriptTokens = tokens;
    }

    @Override
    public void execute(final SurveyScriptCompiler compiler) {
        MessageReporter reporter = compiler.getLogger();

        // Exactly one token of kind 3 is accepted; anything else is reported as a missing
        // parameter and `script` stays null.
        if (scriptTokens.length == 1 && scriptTokens[0].getKind() == 3) {
            StringBuilder builder = new StringBuilder();
            builder.append(scriptPrefix);
            builder.append(scriptTokens[0].getText());
            builder.append(scriptSuffix);
            script = new TextExpression("", builder.toString(), compiler, true);
            script.onLoad(compiler);
            if (reporter.isDebug()) {
                try {
                    ScriptEngineManager factory = new ScriptEngineManager();
                    ScriptEngine engine = factory.getEngineByName("nashorn");
                    // The result of this trial run is discarded; only a thrown exception matters
                    // here.
                    engine.eval(script.getFormatted(false, true));
                    ((Invocable) engine).invokeFunction("nashornFunc");
                } catch (Exception ex) {
                    reporter.reportError("SCRIPT: " + ex.getMessage());
                }
            }
        } else {
            reporter.reportDebugError("script: "
                    + Ressources.resourceMap.get("ERR_SC_MISS_PARAM"));
        }
    }

    @Override
    public void run() {
        // Does nothing when execute did not accept the arguments.
        if (script == null) {
            return;
        }

        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine engine = factory.getEngineByName("nashorn");
        Object result = null;
        try {
            engine.eval(script.getFormatted(false, true));
            result = ((Invocable) engine).invokeFunction("nashornFunc");
        } catch (Exception ex) {
            // If evaluation fails, `result` stays null and no variable is changed.
            System.err.println(ex.getMessage());
        }
        if ((result != null) && (result instanceof ScriptObjectMirror)) {
            ScriptObjectMirror resultHash = (ScriptObjectMirror) result;
            for (String key : resultHash.keySet()) {
                Object value = resultHash.get(key);
                // Each key on `save` is tokenized and compiled as a variable reference; for an
                // indexed variable, only its current value is written.
                Variable currVar = AesDecryptAction
                        .compileTokens(Token.tokenize(key), context);
                if (currVar instanceof IndexedVariable) {
                    currVar = ((IndexedVariable) currVar).selectCurrent();
                }
                // Integer, Double and Long values become a double. A String is written as the
                // variable's text.
                Double num = null;
                if (value instanceof Integer) {
                    num = 1.0d * (Integer) value;
                } else if (value instanceof Double) {
                    num = (Double) value;
                } else if (value instanceof Long) {
                    num = 1.0d * (Long) value;
                } else if ((value instanceof String) && (currVar != null)) {
                    currVar.setText((String) value);
                }
                // Numbers are not written into required or constant variables.
                if ((num != null) && (currVar != null)
                        && !Variable.isRequiredOrConstant(currVar)) {
                    currVar.setValue(new NumericValue(num));
                }
                // A nested object fills a required QArray. The array is reset first, then Integer
                // and Double entries are put into empty cells one after another in key order.
                // Entries of any other type are skipped.
                if ((value instanceof ScriptObjectMirror)
                        && (currVar instanceof QArray) && currVar.isRequired()) {
                    QArray arr = (QArray) currVar;
                    arr.resetToDefault();
                    ScriptObjectMirror array = (ScriptObjectMirror) value;
                    for (String inner : array.keySet()) {
                        Object oldvalue = array.get(inner);
                        num = null;
                        if (oldvalue instanceof Integer) {
                            num = 1.0d * (Integer) oldvalue;
                        } else if (oldvalue instanceof Double) {
                            num = (Double) oldvalue;
                        }
                        if (num != null) {
                            arr.setFirstEmpty(new NumericValue(num));
                        }
                    }
                }
            }
        }
    }
}
