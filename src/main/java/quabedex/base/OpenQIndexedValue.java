/*
 * Base for script functions that read one stored coordinate of an open question. The constructor
 * resolves the question and a 1-based index from the tokens OPENQ , INDEX. getValue then parses
 * the question's current text as a JSON list of coordinates and returns the X or Y of that entry,
 * as the subclass chooses through usesFirstCoordinate. A failure at any step gives -1.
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
 * base class for open question coordinates 
 *
 */
abstract class OpenQIndexedValue extends UnaryFunction {

	private OpenQuestion openQ;
	private Integer index;

	/**
	 * Erzeugt ein Objekt mit dem start-Token der Formel (für log oder debug)
	 * 
	 * @param t
	 *            - Token
	 * @param ss
	 *            - SurveyScriptCompiler
	 */
	@SuppressWarnings("unused")
	OpenQIndexedValue(Token[] t, SurveyScriptCompiler ss) {
		super(t, ss);

		final MessageReporter mr = ss.getLogger();
		boolean debug = mr.isDebug();

		// expected form: OPENQ , INDEX
		if (t.length == 3 && t[0].getKind() == 2 && t[1].getKind() == 7 && t[2].getKind() == 2) {
			// Only the text before the first dot names the question, so Q1.sub looks up Q1.
			final String qid = t[0].getText().split("\\.")[0];
			
			AbstractQuestion aq = null;
			if ((aq = ss.getQuestion(qid)) != null && aq.getQuestionType() == QTYPE.openq)
				openQ = (OpenQuestion) aq;
			
			if (openQ == null) {
				if (debug) mr.reportError(getFunctionName() + "() unknown OpenQ: " + qid);
				return;
			}
			
			try {index = Integer.parseInt(t[2].getText());}
			catch (NumberFormatException nfe) {index = null;}			
			// Converts the index to 0-based, so 1 becomes 0; zero, negative and non-numeric
			// indexes all end up null.
			if (index != null) index = index > 0 ? index - 1 : null; 
			
			if (debug && index == null) mr.reportError(getFunctionName() + "() invalid index: " + t[2].getText());
		} else if (debug) mr.reportError(getFunctionName() + "(OPENQ, INDEX) bad syntax");
	}

	abstract String getFunctionName();
	abstract boolean usesFirstCoordinate();

	/**
	 * The operands come from the constructor's own token parsing, so no child expressions are
	 * loaded.
	 */
	@Override
	public final void loadChildren() {
		// do nothing
	}

	@SuppressWarnings("unchecked")
	@Override
	public final NumericValue getValue() {
		if (openQ == null || index == null) return new NumericValue(-1.0);
		
		String json = openQ.getValueText();
		List<Coordinates> coords = new LinkedList<Coordinates>();
		
		try {         
            Type type = new CoordinatesListType(this).getType();			
			coords = (List<Coordinates>) DataUtils.fromJson(json, type);
		} catch (Exception ex) {return new NumericValue(-1.0);}
		
		// A null parse result, or an index past the end of the list, gives -1; for example, index
		// 2 on a two-entry list. The chosen coordinate is converted with intValue.
		if (coords != null && index < coords.size()){
			if (usesFirstCoordinate())
				return new NumericValue(coords.get(index).getX().intValue());
			else
				return new NumericValue(coords.get(index).getY().intValue());
		}
		else return new NumericValue(-1.0);
	}
}
