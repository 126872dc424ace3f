package quabedex.base;

/**
 * Variable that is set to today's date, encoded as year * 10000 + month * 100 + day.
 */
final class DateStampVariable extends DateVariable {

	DateStampVariable(final String name, final boolean setable, final SurveyScriptCompiler context) {
		super(name, setable, context);
	}

	@Override
	protected final void setToToday() {
		DateTime dt;
		final int day;
		final int month;
		final int year;
		dt = new DateTime();
		year = dt.getYear();
		month = dt.getMonth();
		day = dt.getDay();
		// The digits read YYYYMMDD, so values sort in date order. For example, day 7 and month 11
		// add 1107 to 10000 * year.
		value = day + 100 * month + 10000 * year;
	}

}
