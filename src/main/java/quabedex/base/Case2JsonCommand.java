/*
 * Builds a JSON document from the answers of a survey run and stores it as text in a variable.
 * execute checks for exactly one argument and compiles it into the output variable. run uses that
 * output variable, so execute must be called first. When the environment is active, run gathers
 * data entities, serializes them with DataUtils.toJson, and writes the result into the output
 * variable.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;

final class Case2JsonCommand implements Action {
	private SurveyScriptCompiler context;
	private Token[] args;
	private Variable output;

	Case2JsonCommand(final Token[] args, final SurveyScriptCompiler compiler) {
		this.context = compiler;
		this.args = args;
	}

	@Override
	public final void execute(final SurveyScriptCompiler compiler) {
		final MessageReporter log = compiler.getLogger();
		// Any argument count other than one is reported as a missing parameter, and output stays
		// unset.
		if (args.length != 1) {
			log.reportDebugError("case2json: " + Ressources.resourceMap.getText("ERR_SC_MISS_PARAM"));
			return;
		}
		output = AesDecryptAction.compileTokens(args, compiler);
		if (output == null) {
			log.reportDebugError("invalid case2json Command " + Token.join(args));
		}
	}

	@Override
	public final void run() {
		final List<Object> items;
		// When the environment is inactive, run does nothing and the output text is left
		// unchanged.
		if (!context.environment.isActive()) {
			return;
		}
		items = new LinkedList<Object>();
		// -- collect the data entities of all excluded questions
		for (final Question q : context.getVariables()) {
			if (q.isExcluded()) {
				items.addAll(q.toJsonEntities());
			}
		}
		// -- add the data entities of all questions of the main block
		for (final AbstractQuestion aq : context.mainBlock.getQuestions()) {
			final List<Question> qList = new LinkedList<Question>();
			// A main-block entry can stand for several questions, so it is expanded through
			// collectQuestions before its entities are added.
			aq.collectQuestions(qList);
			for (final Question q : qList) {
				items.addAll(q.toJsonEntities());
			}
		}
		output.setText(DataUtils.toJson(items));
	}

}
