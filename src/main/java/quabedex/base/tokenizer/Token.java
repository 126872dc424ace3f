package quabedex.base.tokenizer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Basisklasse aller Token eines Skripts.
 * <p>
 * Art-Codes ({@link #getKind()}): 1 Anweisungsliste, 2 Wort/Zahl, 3 Zeichenkette,
 * 4 runde Klammern, 5 eckige Klammern, 6 geschweifte Klammern, 7 Komma, 8 Gleichheitszeichen,
 * 9 Plus, 10 Minus, 11 Stern, 12 Schraegstrich, 13 Prozent, 14 Doppelpunkt.
 * </p>
 */
public abstract class Token
{

	/** Gelesener Text des Tokens (bei Listen nicht belegt). */
	protected String text;

	protected Token() {
	}

	protected Token(String text) {
		this.text = text;
	}

	/**
	 * @return der Art-Code des Tokens.
	 */
	public abstract int getKind();

	/**
	 * @return der Text des Tokens.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Text so, wie er im Skript stehen wuerde (Zeichenketten ohne die Anfuehrungszeichen).
	 */
	public String toSourceText() {
		return text == null ? "" : text;
	}

	/**
	 * Vergleicht den Text ohne Beachtung der Gross-/Kleinschreibung (Schluesselwoerter, Operatoren).
	 */
	public boolean equalsText(String s) {
		String t = getText();
		return t != null && t.equalsIgnoreCase(s);
	}

	/**
	 * Trennzeichen zwischen Token: werden vom Parser ueberlesen.
	 */
	protected boolean isOperatorChar(char c) {
		return c <= ' ' || Character.isWhitespace(c) || Character.isSpaceChar(c);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + getKind() + ":" + getText() + ")";
	}

	//////////////////////////////////////
	// Zerlegen von Texten

	/**
	 * Zerlegt einen Text in Token.
	 *
	 * @param s Text
	 * @return die Token, bei Syntaxfehlern ein leeres Array
	 */
	public static Token[] tokenize(String s) {
		if (s == null)
			return new Token[0];
		try {
			return new TokenList(s, null).getTokenArray();
		} catch (IOException e) {
			return new Token[0];
		} catch (TokenizerException e) {
			return new Token[0];
		}
	}

	/**
	 * Zerlegt einen Text an einem Trennzeichen in Wort-Token.
	 * Bei Leerraum als Trennzeichen werden aufeinander folgende Trenner zusammengefasst,
	 * sonst bleiben leere Felder erhalten.
	 */
	public static Token[] tokenize(String s, char separator) {
		if (s == null)
			return new Token[0];
		String[] parts;
		if (Character.isWhitespace(separator)) {
			String trimmed = s.trim();
			parts = trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
		} else {
			parts = s.split(java.util.regex.Pattern.quote(String.valueOf(separator)), -1);
		}
		Token[] result = new Token[parts.length];
		for (int i = 0; i < parts.length; i++)
			result[i] = new WordToken(parts[i]);
		return result;
	}

	//////////////////////////////////////
	// Teilarrays

	/**
	 * @return die Token vor dem Index (ausschliesslich).
	 */
	public static Token[] tokensBefore(Token[] tokens, int index) {
		int end = Math.max(0, Math.min(index, tokens.length));
		return Arrays.copyOfRange(tokens, 0, end);
	}

	/**
	 * @return die Token nach dem Index (ausschliesslich).
	 */
	public static Token[] tokensAfter(Token[] tokens, int index) {
		int start = Math.max(0, Math.min(index + 1, tokens.length));
		return Arrays.copyOfRange(tokens, start, tokens.length);
	}

	/**
	 * @return nur die Werte-Token (Woerter und Zeichenketten), ohne Trenner und Operatoren.
	 */
	public static Token[] filterTokens(Token[] tokens) {
		List<Token> result = new ArrayList<Token>();
		for (Token t : tokens) {
			if (t.getKind() == 2 || t.getKind() == 3)
				result.add(t);
		}
		return result.toArray(new Token[result.size()]);
	}

	/**
	 * Fasst ein Vorzeichen mit der folgenden Zahl zu einem Token zusammen ("- 5" wird "-5").
	 */
	public static Token[] unwrapSingle(Token[] tokens) {
		if (tokens.length == 2 && (tokens[0].getKind() == 10 || tokens[0].getKind() == 9)
				&& tokens[1].getKind() == 2) {
			String sign = tokens[0].getKind() == 10 ? "-" : "";
			return new Token[] { new WordToken(sign + tokens[1].getText()) };
		}
		return tokens;
	}

	/**
	 * Zerlegt ein Tokenarray an den Token einer Art (z.B. 7 = Komma).
	 */
	public static List<Token[]> split(Token[] tokens, int kind) {
		return split(tokens, kind, Integer.MAX_VALUE);
	}

	/**
	 * Zerlegt ein Tokenarray an den Token einer Art in hoechstens <code>max</code> Teile;
	 * der letzte Teil enthaelt den Rest einschliesslich weiterer Trenner.
	 */
	public static List<Token[]> split(Token[] tokens, int kind, int max) {
		List<Token[]> result = new LinkedList<Token[]>();
		int start = 0;
		for (int i = 0; i < tokens.length && result.size() < max - 1; i++) {
			if (tokens[i].getKind() == kind) {
				result.add(Arrays.copyOfRange(tokens, start, i));
				start = i + 1;
			}
		}
		result.add(Arrays.copyOfRange(tokens, start, tokens.length));
		return result;
	}

	//////////////////////////////////////
	// Pruefen und Zusammensetzen

	/**
	 * @return true, wenn die Token genau die angegebenen Arten in dieser Reihenfolge haben.
	 */
	public static boolean matchesTypes(Token[] tokens, int... kinds) {
		if (tokens == null || tokens.length != kinds.length)
			return false;
		for (int i = 0; i < kinds.length; i++) {
			if (tokens[i].getKind() != kinds[i])
				return false;
		}
		return true;
	}

	/**
	 * Setzt Token wieder zu Skripttext zusammen (Zeichenketten in Anfuehrungszeichen).
	 */
	public static String join(Token[] tokens) {
		StringBuilder builder = new StringBuilder();
		if (tokens == null)
			return "";
		for (int i = 0; i < tokens.length; i++) {
			if (i > 0)
				builder.append(' ');
			String txt = tokens[i].toSourceText();
			if (tokens[i].getKind() == 3)
				txt = '"' + txt + '"';
			builder.append(txt);
		}
		return builder.toString();
	}
}
