package quabedex.base;

import java.util.Calendar;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * Turns six compiled expressions into an epoch millisecond value using java.util.Calendar.
 * loadChildren must run before getValue, because it builds the part expressions. getValue
 * evaluates them on every call.
 */
final class ToMillisVariable extends Variable {

	private Variable dayExpr;
	private Variable monthExpr;
	private Variable yearExpr;
	private Variable hourExpr;
	private Variable minuteExpr;
	private Variable secondExpr;
	private MessageReporter log;
	private Token[] args;

	ToMillisVariable(final Token[] args, final SurveyScriptCompiler compiler) {
		super(compiler);
		log = compiler.getLogger();
		this.args = args;
	}

	@Override
	public final void loadChildren() {
		final List<Token[]> argList;
		// The arguments split at kind 7 tokens must give exactly six parts, in the order day,
		// month, year, hour, minute, second. Otherwise every expression stays null and the error
		// is reported only in debug mode.
		if ((argList = Token.split(args, 7)) != null && argList.size() == 6) {
			dayExpr = AesDecryptAction.compileTokens(argList.get(0), context);
			monthExpr = AesDecryptAction.compileTokens(argList.get(1), context);
			yearExpr = AesDecryptAction.compileTokens(argList.get(2), context);
			hourExpr = AesDecryptAction.compileTokens(argList.get(3), context);
			minuteExpr = AesDecryptAction.compileTokens(argList.get(4), context);
			secondExpr = AesDecryptAction.compileTokens(argList.get(5), context);
		} else {
			if (log.isDebug()) {
				log.reportError("ToMillis bad syntax " + Token.join(args));
			}
		}
	}

	@Override
	public final NumericValue getValue() {
		final int day;
		final int month;
		final int year;
		final int hour;
		final int minute;
		final int second;
		final Calendar cal;
		if (dayExpr != null && monthExpr != null && yearExpr != null && hourExpr != null && minuteExpr != null
				&& secondExpr != null) {
			// Each part is truncated to int, so 14.9 counts as 14.
			day = (int) dayExpr.getValue().value;
			month = (int) monthExpr.getValue().value;
			year = (int) yearExpr.getValue().value;
			hour = (int) hourExpr.getValue().value;
			minute = (int) minuteExpr.getValue().value;
			second = (int) secondExpr.getValue().value;
			// The calendar uses the default time zone, so the same arguments can give different
			// millisecond values on machines set to other zones.
			cal = Calendar.getInstance();
			// Calendar months start at zero, so month 1 becomes 0 (January). A default Calendar is
			// lenient, so day 32 of month 1 rolls over to February 1.
			cal.set(year, month - 1, day, hour, minute, second);
			return new NumericValue(cal.getTimeInMillis());
		} else {
			// If any part failed to compile, the joined arguments are printed and 0 is returned.
			System.out.println("Error ToMillis " + Token.join(args));
			return new NumericValue(0.0);
		}
	}

}
