package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * base of the functions over a list of values, e.g. max(a, b, arr): the comma separated arguments
 * are compiled once; an array argument contributes each of its elements
 */
abstract class VariableGroup extends Variable {

	/** the operands */
	protected List<Variable> children = new LinkedList<>();

	VariableGroup(Token[] args, SurveyScriptCompiler context) {
		super(context);
		for (Token[] arg : Token.split(args, 7)) {
			Variable v = AesDecryptAction.compileTokens(arg, context);
			if (v == null) {
				context.getLogger().reportDebugError("invalid argument: " + Token.join(arg));
			} else if (v instanceof QArray) {
				QArray array = (QArray) v;
				for (int i = 1; i <= array.size(); i++) {
					children.add(new ArrayElement(array, Token.tokenize(Integer.toString(i)), context));
				}
			} else {
				children.add(v);
			}
		}
	}

	@Override
	public void loadChildren() {
		for (Variable v : children) {
			v.loadChildren();
		}
	}
}
