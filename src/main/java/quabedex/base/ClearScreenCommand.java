/*
 * Clears the stored values of one screen chosen by name. execute parses a single argument into
 * screen text. run evaluates that text, looks the screen up, and clears it if one is found.
 */
package quabedex.base;

import quabedex.base.tokenizer.Token;

final class ClearScreenCommand implements Action {
	private SurveyScriptCompiler context;
	private Token[] args;
	private BaseText screen;

	ClearScreenCommand(final Token[] argToks, final SurveyScriptCompiler compiler) {
		this.args = argToks;
		this.context = compiler;
	}

	@Override
	public final void run() {
		final QScreen sc;
		if (this.screen != null) {
			// onLoad is repeated before each lookup, so a TextExpression yields its current name.
			screen.onLoad(context);
			if ((sc = context.getScreen(screen.getFormatted(false, true))) != null) {
				sc.clearValues();
			}
		}
	}

	@Override
	public final void execute(final SurveyScriptCompiler compiler) {
		final String sn;
		MessageReporter log;
		// In debug mode, report is set to false after an unknown screen name has been reported, so
		// the generic bad-syntax error is not added as well.
		boolean report = true;
		int type;
		log = compiler.getLogger();
		if (args.length == 1) {
			sn = args[0].getText();
			if (sn != null) {
				type = args[0].getKind();
				// A kind 2 token is used as a fixed name and must match an existing screen when
				// execute runs.
				if (type == 2) {
					if (context.getScreen(sn) != null) {
						screen = new StringValue("", sn);
					} else {
						if (log.isDebug()) {
							report = false;
							log.reportError("ClearScreen: Unknown screen " + sn);
						}
					}
				}
				// A kind 3 token becomes a TextExpression, so the screen name can change between
				// runs.
				if (type == 3) {
					screen = new TextExpression("", sn, compiler);
					screen.onLoad(compiler);
				}
			}
		}
		if (screen == null && report) {
			log.reportDebugError("ClearScreen: Bad syntax (" + Token.join(args) + ")");
		}
	}

}
