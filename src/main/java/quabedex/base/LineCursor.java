package quabedex.base;

import java.util.List;

/**
 * Lesezeiger ueber die Zeilen einer Quelle (z.B. einer Sortierdatei).
 */
public final class LineCursor
{

	private final List<String> lines;
	private int index = -1;

	public LineCursor(List<String> lines) {
		this.lines = lines;
	}

	/**
	 * Zurueck vor die erste Zeile.
	 */
	public void rewind() {
		index = -1;
	}

	/**
	 * Zur naechsten Zeile.
	 *
	 * @return false, wenn keine Zeile mehr folgt
	 */
	public boolean advance() {
		if (index + 1 >= lines.size())
			return false;
		index++;
		return true;
	}

	/**
	 * @return die aktuelle Zeile, null vor der ersten
	 */
	public String current() {
		if (index < 0 || index >= lines.size())
			return null;
		return lines.get(index);
	}
}
