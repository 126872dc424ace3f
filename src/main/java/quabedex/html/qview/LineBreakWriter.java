package quabedex.html.qview;

import quabedex.base.ConsoleWriter;
import quabedex.base.LineBuffer;

/**
 * Adds "<br>" after each line so it appears on its own line in HTML.
 */
public final class LineBreakWriter extends ConsoleWriter {

	private LineBuffer writer;

	public LineBreakWriter(LineBuffer writer) {
		this.writer = writer;
	}

	/**
	 * Gibt die Zeile entsprechend aus.
	 *
	 * @param s Zeile
	 */
	@Override
	public final void writeLine(String s) {
		writer.addLine((s + "<br>"));
	}

	/**
	 * Gibt die Zeile entsprechend aus.
	 *
	 * @param o Zeile
	 */
	@Override
	public final void writeObject(Object o) {
		// A null object is written as "null<br>".
		writer.addLine(o+"<br>");
	}

}
