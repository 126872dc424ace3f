/*
 * Counts the coordinates stored as JSON in an open question's text. The constructor resolves the
 * question once. getValue parses the current text on every call through Gson with a
 * CoordinatesListToken and returns the size of the resulting list.
 */
package quabedex.base;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.QTYPE;
import quabedex.base.json.model.Coordinates;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;

/**
 * This variable reads a list of coordinates via json from an open question and tells how many
 * coordinates it holds.
 *
 */
final class NumCoordsFunction extends UnaryFunction {

    private OpenQuestion openQ;

    NumCoordsFunction(final Token[] toks, final SurveyScriptCompiler context) {
        super(toks, context);
        boolean isDebug = context.getLogger().isDebug();
        if (toks.length != 1 || toks[0].getKind() != 2) {
            if (isDebug) {
                context.getLogger().reportError("numCoords(OPENQ) bad syntax");
            }
            return;
        }
        // Only the part before the first dot names the question, so Q1.text looks up Q1. A
        // question of any type other than openq leaves openQ null.
        final String openQName = toks[0].getText().split("\\.")[0];
        AbstractQuestion question = context.getQuestion(openQName);
        if (question != null) {
            if (question.getQuestionType() == QTYPE.openq) {
                this.openQ = (OpenQuestion) question;
            }
        }
        if (this.openQ == null) {
            if (isDebug) {
                context.getLogger().reportError("numCoords() unknown OpenQ: " + openQName);
            }
        }
    }

    /**
     * Overridden as empty so that UnaryFunction does not compile the tokens into value; the
     * question resolved in the constructor is all this function uses.
     */
    @Override
    public final void loadChildren() {
        // nothing to do
    }

    @Override
    public final NumericValue getValue() {
        if (this.openQ == null) {
            return new NumericValue(0.0);
        }
        String json = openQ.getValueText();
        List<Coordinates> coords = new LinkedList<>();
        // Any parse failure yields 0 rather than an error, as does a missing question; a JSON
        // array of two coordinate objects gives 2.
        try {
            Type listToken = new CoordinatesListToken(this).getType();
            coords = (List<Coordinates>) DataUtils.fromJson(json, listToken);
        } catch (Exception ex) {
            return new NumericValue(0.0);
        }
        // A null parse result counts as zero coordinates.
        if (coords == null) coords = new LinkedList<>();
        return new NumericValue(coords.size());
    }

}
