/*
 * Compiles and runs a foreach loop. execute registers the loop variable, turns the header after
 * "=" into value groups and then compiles the body through the superclass. run goes through those
 * groups, setting the loop variable and running the body once per value, so it depends on
 * valueLists having been set by execute.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * foreach(i=1:3)
 * foreach(x = 1 2 3 4)
 */
final class ForEachStatement extends ActionSequence {
	
	private SingleQuestion loopVar;
	private List<Variable[]> valueLists;
	private TokenList sourceToken;

	ForEachStatement(TokenList expr, Token[] statements, SurveyScriptCompiler context) {
		super(statements);
		sourceToken = expr;
	}

	@Override
	public final void execute(SurveyScriptCompiler context) {

		MessageReporter logger = context.getLogger();
		Token[] tokens = sourceToken.getTokenArray();
		String name = tokens[0].getText();
		ValueVariable var = new ValueVariable(new NumericValue(0.0), context);
		loopVar = new SingleQuestion(name, var, context);
		context.checkVarName(name);
		context.addVariable(loopVar);

		// A three-token header whose third token has kind 5 goes whole to parseArgs; any other
		// header is rejoined as text and parsed below.
		if (((tokens.length == 3) && (tokens[2].getKind() == 5))) {
			valueLists = AesDecryptAction.parseArgs(new Token[] { tokens[2] }, context);
		}
		// foreach(a=1 2 3)
		else {
			String line = Token.join(tokens);
			String[] buffer = line.split("=");
			if (buffer.length != 2) {
				logger.reportDebugError(String.format("Bad syntax: foreach(%s)", line));
				return;
			}
			String value = buffer[1].trim();
			// Spaces around colons are removed so that "1 : 3" stays a single item when the value
			// is split on whitespace.
			value = value.replaceAll("\\s*:\\s*", ":");
			if (!value.matches("(\\s|\\d+:\\d+|\\d)+")) {
				logger.reportDebugError(String.format("Bad syntax: foreach(%s)", value));
				return;
			}
			List<Token[]> expressions = new LinkedList<>();
			for (String s : value.split("\\s")) {
				try {
					expressions.add(new TokenList(s, null).getTokenArray());
				} catch (Exception e) {
					logger.reportDebugError(String.format("Bad syntax: foreach(%s)", value));
				}
			}
			valueLists = AesDecryptAction.compileAll(expressions, context);
		}
		
		super.execute(context);
	}

	@Override
	public final void run() {
		for (Variable[] varEntry : valueLists) {
			if (varEntry.length == 1) {
				loopVar.setValue(varEntry[0].getValue());
				actions.finish();
			} else if (varEntry.length == 2) {
				// A two-variable group is an inclusive integer range: 2 and 4 run the body with 2,
				// 3 and 4, and fractional bounds are truncated.
				int start = (int) varEntry[0].getValue().value;
				int end = (int) varEntry[1].getValue().value;
				for (int current = start; current <= end; current++) {
					loopVar.setValue(new NumericValue(current));
					actions.finish();
				}
			}
		}
	}

}
