/*
 * Splits one line of quota groups into a name, quoted title and hint, and the blank-separated
 * quota names that follow; a third quoted text overwrites the hint.
 */
package quabedex.base.json;

import quabedex.base.LineBuffer;

/**
 * one line of quotagroups.lst: <c>name "title" ["hint"] quota1 quota2 ...</c>
 */
final class QuotaGroup {
	final String name;
	String title = "";
	String hint = "";
	/** names of the quotas in this group */
	final LineBuffer entries = new LineBuffer();

	QuotaGroup(String line) {
		String rest = line.trim();
		int end = firstBlank(rest);
		name = rest.substring(0, end);
		rest = rest.substring(end).trim();
		// Counts quoted texts, so `g "A" "B" q1 q2` gives title A, hint B and entries q1, q2.
		int quoted = 0;
		while (rest.startsWith("\"")) {
			int close = rest.indexOf('"', 1);
			if (close < 0)
				close = rest.length();
			String text = rest.substring(1, close);
			if (quoted++ == 0)
				title = text;
			else
				hint = text;
			// Without a closing quote the text runs to the line end and nothing remains.
			rest = close < rest.length() ? rest.substring(close + 1).trim() : "";
		}
		for (String entry : rest.split("\\s+"))
			if (!entry.isEmpty())
				entries.addLine(entry);
	}

	private static int firstBlank(String s) {
		for (int i = 0; i < s.length(); i++)
			if (Character.isWhitespace(s.charAt(i)))
				return i;
		return s.length();
	}
}
