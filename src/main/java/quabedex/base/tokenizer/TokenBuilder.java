package quabedex.base.tokenizer;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import quabedex.base.DataTokenProvider;
import quabedex.base.TextSource2;

/**
 * Zerlegt einen Text oder eine Zeilenquelle in Anweisungen: jede Anweisung ist
 * eine Tokenliste der Art 1, abgeschlossen mit <code>;</code> oder dem Ende der Eingabe.
 * Leere Anweisungen werden uebergangen.
 */
public class TokenBuilder implements DataTokenProvider
{

	/** Eingabe, aus der die Anweisungen gelesen werden */
	private final InputSource input;

	private final ParseOptions options;

	/** bisher gelesene Anweisungen */
	private final List<TokenList> statements = new ArrayList<TokenList>();

	/** Index der aktuellen Anweisung, -1 vor der ersten */
	private int position = -1;

	/** Index der zuletzt gelesenen Anweisung */
	private int lastRead = -1;

	/** Fehler beim Vorauslesen; wird von {@link #nextToken()} geworfen */
	private Exception pending;

	/**
	 * Zerlegt einen Text sofort. Ein Syntaxfehler beendet die Liste der Anweisungen;
	 * {@link #nextToken()} wirft ihn, wenn die Anweisungen davor gelesen sind.
	 *
	 * @param text  der Text
	 * @param state Zeilenzaehler oder <code>null</code>
	 */
	public TokenBuilder(String text, LexerState state) {
		this.input = new InputSource(new ReaderCharSource(new StringReader(text == null ? "" : text)), null);
		this.options = state == null ? null : new ParseOptions(state);
		try {
			while (fetch(statements.size()))
				;
		} catch (IOException e) {
			pending = e;
		} catch (TokenizerException e) {
			pending = e;
		}
	}

	/**
	 * Liest die Anweisungen zeilenweise aus einer Quelle, erst bei Bedarf.
	 *
	 * @param source Zeilenquelle (z.B. das Skript einer Befragung)
	 * @param state  Zeilenzaehler oder <code>null</code>; ohne wird ein eigener gefuehrt
	 */
	public TokenBuilder(TextSource2 source, LexerState state) {
		this.input = new InputSource(null, source);
		this.options = new ParseOptions(state == null ? new LexerState() : state);
	}

	/**
	 * Liest so lange Anweisungen, bis die mit dem Index vorliegt.
	 *
	 * @return false, wenn die Eingabe vorher zu Ende ist
	 */
	private boolean fetch(int index) throws IOException, TokenizerException {
		while (statements.size() <= index) {
			if (input.isAtEnd() || pending != null)
				return false;
			TokenList statement = new TokenList(input, options);
			if (statement.getTokenCount() > 0)
				statements.add(statement);
		}
		return true;
	}

	private boolean fetchQuietly(int index) {
		try {
			return fetch(index);
		} catch (IOException e) {
			pending = e;
		} catch (TokenizerException e) {
			pending = e;
		}
		return false;
	}

	/**
	 * @return die Token der aktuellen Anweisung; vor dem ersten Weiterschalten die der ersten.
	 *         Ohne Anweisung ein leeres Array.
	 */
	public Token[] getTokens() {
		if (position < 0)
			lastRead = position = 0;
		if (!fetchQuietly(position))
			return new Token[0];
		return statements.get(position).getTokenArray();
	}

	/**
	 * Schaltet zur naechsten Anweisung weiter.
	 *
	 * @return ihre Token oder <code>null</code>, wenn keine mehr folgt
	 */
	public Token[] nextStatement() {
		if (!fetchQuietly(position + 1))
			return null;
		lastRead = ++position;
		return statements.get(position).getTokenArray();
	}

	/**
	 * @return true, wenn nach der aktuellen noch eine Anweisung folgt (oder ein Fehler gemeldet werden muss).
	 */
	@Override
	public boolean hasNext() {
		return fetchQuietly(position + 1) || pending != null;
	}

	@Override
	public TokenList nextToken() throws IOException, TokenizerException {
		if (!fetch(position + 1)) {
			if (pending != null) {
				Exception e = pending;
				pending = null;
				if (e instanceof IOException)
					throw (IOException) e;
				throw (TokenizerException) e;
			}
			return null;
		}
		lastRead = ++position;
		return statements.get(position);
	}

	/**
	 * Gibt die zuletzt gelesene Anweisung zurueck: der naechste Aufruf von
	 * {@link #nextToken()} liefert sie erneut (wenn ein Leser auf eine Anweisung
	 * trifft, die nicht mehr zu ihm gehoert).
	 */
	@Override
	public void reset() {
		position = Math.max(-1, lastRead - 1);
	}

	/**
	 * Zeichenquelle aus einem Text oder aus den Zeilen einer {@link TextSource2}
	 * (mit Zeilenumbruechen verbunden), die ihr Ende meldet.
	 */
	private static final class InputSource implements CharSource
	{

		private final CharSource chars;
		private final TextSource2 lines;
		private String line;
		private int index;
		private boolean atEnd;

		InputSource(CharSource chars, TextSource2 lines) {
			this.chars = chars;
			this.lines = lines;
		}

		boolean isAtEnd() {
			return atEnd;
		}

		@Override
		public int nextChar() throws IOException, TokenizerException {
			if (atEnd)
				return -1;
			int c;
			if (chars != null) {
				c = chars.nextChar();
			} else {
				while (line != null && index >= line.length())
					line = null;
				if (line == null) {
					String next = lines.read();
					if (next == null) {
						c = -1;
						atEnd = true;
						return c;
					}
					line = next + '\n';
					index = 0;
				}
				c = line.charAt(index++);
			}
			if (c < 0)
				atEnd = true;
			return c;
		}
	}
}
