/*
 * Names of result kinds, plus a helper that takes the text between the first '=' and the first ';'
 * of a result and strips the quotes.
 */
package quabedex.base.enums;

import quabedex.base.misc.DataUtils;

public enum GTC_RESULT
{
	html,
	exceloutashtml,
	officeexport,
	printfilepdf,
	;
	
	public static String extractFilename(String GTCResult)
	{// "printfilepdf=\"something.pdf\";"
		if (DataUtils.isAnyEmpty(GTCResult))
			return null;
		
		GTCResult = GTCResult.trim();
		// extract filename without quotation marks
		int qmarkIx = GTCResult.indexOf('=');
		int semIx = GTCResult.indexOf(';');
		if (qmarkIx == -1 || semIx == -1)
			return null;

		// e.g. printfilepdf="a.pdf"; gives a.pdf; the text must have '=' before ';', otherwise
		// substring throws.
		String trimmed = GTCResult.substring(qmarkIx + 1, semIx);
		trimmed = trimmed.replaceAll("\\\"", "").trim();

		return trimmed;
	}
}
