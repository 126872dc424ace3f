/*
 * Pads a value's text to a fixed width at run time. execute splits the parameters into target,
 * source, width and an optional fill character and compiles them. run reads the source text, pads
 * it with the fill character on the left (RIGHT) or on the right (any other mode), and writes the
 * result to target. run does nothing until execute has succeeded.
 */
package quabedex.base;

import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * lalign(target, source, width [, "fill"]) / ralign(...): writes the text of source, padded to width
 * (left aligned: filled on the right, right aligned: filled on the left), to target
 */
final class AlignAction implements Action {

	/** alignment modes */
	static final int LEFT = 1;
	static final int RIGHT = 2;

	private String name;
	private Token[] params;
	private int mode;
	private Variable target;
	private Variable source;
	private Variable width;
	private char fill = ' ';

	AlignAction(String name, Token[] params, SurveyScriptCompiler compiler, int mode) {
		this.name = name;
		this.params = params;
		this.mode = mode;
	}

	@Override
	public final void execute(SurveyScriptCompiler compiler) {
		MessageReporter log = compiler.getLogger();
		List<Token[]> args = Token.split(params, 7);
		if (args.size() < 3 || args.size() > 4) {
			log.reportDebugError(name + ": " + Ressources.resourceMap.getText("ERR_SC_MISS_PARAM"));
			return;
		}
		target = AesDecryptAction.compileTokens(args.get(0), compiler);
		source = AesDecryptAction.compileTokens(args.get(1), compiler);
		width = AesDecryptAction.compileTokens(args.get(2), compiler);
		if (args.size() == 4) {
			String f = Token.join(args.get(3));
			// A fill text that is not exactly one character is reported, and the space default
			// stays in use.
			if (f.length() != 1) {
				log.reportDebugError(name + ": the fill text must be a single character: " + f);
			} else {
				fill = f.charAt(0);
			}
		}
		if (target == null || source == null || width == null) {
			log.reportDebugError(name + ": invalid parameters (" + Token.join(params) + ")");
			target = null;
		}
	}

	@Override
	public final void run() {
		if (target == null) {
			return;
		}
		String text = source.toIntegerString();
		// The small offset guards against values just under an integer: 4.9995 becomes 5, while
		// 4.5 is cut to 4. Text that already reaches the width is left as it is, not shortened.
		int len = (int) (width.getValue().value + 0.001);
		StringBuilder sb = new StringBuilder(text);
		while (sb.length() < len) {
			if (mode == RIGHT) {
				sb.insert(0, fill);
			} else {
				sb.append(fill);
			}
		}
		target.setText(sb.toString());
	}
}
