/*
 * Tests the tokenizer in three parts: Token.tokenize and its helpers on a single expression,
 * TokenBuilder splitting a script into statement token lists, and the message texts of
 * TokenizerException on syntax errors. Error messages are looked up through
 * Ressources.resourceMap. loadTexts therefore fills that map from the server's texts.properties
 * before any test, and keeps the same Properties to compare messages against. Token kinds are
 * compared as int arrays built by kinds.
 */
package quabedex.base.tokenizer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import quabedex.base.Ressources;
import quabedex.base.RessourceMap;

class TokenizerTest {

	/**
	 * Raw property texts, also used as the expected error messages.
	 */
	static Properties texts = new Properties();

	@BeforeAll
	static void loadTexts() throws Exception {
		try (InputStreamReader in = new InputStreamReader(
				TokenizerTest.class.getResourceAsStream("/quabedex/html/server/texts.properties"), StandardCharsets.UTF_8)) {
			texts.load(in);
		}
		if (Ressources.resourceMap == null) { // else a server of another test loaded the same texts
			RessourceMap map = new RessourceMap(null);
			map.putAll(texts);
			Ressources.resourceMap = map;
		}
	}

	/**
	 * Maps tokens to their kinds so a whole sequence can be checked with one assertArrayEquals.
	 */
	private static int[] kinds(Token[] t) {
		int[] k = new int[t.length];
		for (int i = 0; i < t.length; i++)
			k[i] = t[i].getKind();
		return k;
	}

	@Test
	void tokenizeWordsNumbersStringsOperatorsAndLists() {
		// The string literal ends in an escaped quote and an escaped backslash, so its text must
		// come back unescaped, as token 16 shows.
		Token[] t = Token.tokenize("x = max(a, 12) + v[1] - 3.5 * y / 2 % 4 : \"s\\\"q\\\\\"");
		assertArrayEquals(new int[] { 2, 8, 2, 4, 9, 2, 5, 10, 2, 11, 2, 12, 2, 13, 2, 14, 3 }, kinds(t));
		assertEquals("max", t[2].getText());
		// The call's arguments form a nested TokenList of three tokens: a, the comma and 12.
		assertArrayEquals(new int[] { 2, 7, 2 }, kinds(((TokenList) t[3]).getTokenArray()));
		assertEquals("12", ((TokenList) t[3]).getTokenArray()[2].getText());
		assertEquals("[1]", t[6].toSourceText());
		assertEquals("3.5", t[8].getText());
		assertEquals("s\"q\\", t[16].getText());
		// join rebuilds source text with single spaces between tokens and re-escapes the string
		// literal.
		assertEquals("x = max (a , 12) + v [1] - 3.5 * y / 2 % 4 : \"s\\\"q\\\\\"", Token.join(t));
		// helpers the statement parsers rely on
		assertTrue(Token.matchesTypes(Token.tokensBefore(t, 3), 2, 8, 2));
		// tokensAfter(t, 1) leaves the right side of the assignment. Splitting it at kind 14,
		// which the kinds array gives to the colon, yields the parts before and after it.
		assertEquals(2, Token.split(Token.tokensAfter(t, 1), 14).size());
		// unwrapSingle folds the leading minus into the number.
		assertEquals("-5", Token.unwrapSingle(Token.tokenize("- 5"))[0].getText());
		assertEquals(0, Token.tokenize("a ] b").length, "syntax error gives no tokens");
	}

	@Test
	void builderSplitsStatementsAndBraceBlocks() throws Exception {
		LexerState state = new LexerState();
		// The source holds an assignment, an empty statement, an if/else whose brace blocks end in
		// a semicolon, and a final statement without a semicolon.
		TokenBuilder b = new TokenBuilder("a = 1;\n;\nif (a) { b = 2; c; } else { d; };\nlast", state);
		TokenList first = b.nextToken();
		// Top-level statements and statements inside braces both come back with this same list
		// kind.
		assertEquals(1, first.getKind());
		assertArrayEquals(new int[] { 2, 8, 2 }, kinds(first.getTokenArray()));
		// The lone semicolon yields no statement, so the second call already returns the if/else.
		TokenList second = b.nextToken();
		assertArrayEquals(new int[] { 2, 4, 6, 2, 6 }, kinds(second.getTokenArray()));
		// The first brace block is nested as a TokenList whose items are its two statements.
		TokenList block = (TokenList) second.getTokenArray()[2];
		assertEquals(2, block.getTokenCount());
		assertEquals(1, block.getTokenArray()[0].getKind());
		assertArrayEquals(new int[] { 2, 8, 2 }, kinds(((TokenList) block.getTokenArray()[0]).getTokenArray()));
		assertEquals("c", ((TokenList) block.getTokenArray()[1]).getTokenArray()[0].getText());
		assertTrue(b.hasNext());
		// reset steps back one statement, so the if/else comes back as the very same object.
		b.reset();
		assertSame(second, b.nextToken(), "reset gives the last statement again");
		assertEquals("last", b.nextToken().getTokenArray()[0].getText());
		assertFalse(b.hasNext());
		// At the end, nextToken returns null rather than throwing.
		assertNull(b.nextToken());
		// After the four-line source is read, the line counter equals its three line breaks.
		assertEquals(3, state.lineNumber);
	}

	@Test
	void syntaxErrorsThrowWithTheTokenListTexts() throws Exception {
		// Each case pairs a faulty statement with the property key of the message it must raise.
		// The cases cover each kind of stray closing bracket, semicolons inside brackets, and an
		// unclosed brace.
		String[][] cases = { { "a = b);", "ERR_NOT_ALLOWED_BRACKET_C" }, { "a = (b]);", "ERR_NOT_ALLOWED_SQ_BRACKET_C" },
				{ "a = b };", "ERR_NOT_ALLOWED_BR_BRACKET_C" }, { "a = (b; c);", "ERR_NOT_ALLOWED_SEMICOLON" },
				{ "a = [b; c];", "ERR_NOT_ALLOWED_SEMICOLON" }, { "a = { b;", "ERR_NOT_ALLOWED_BR_BRACKET_C" } };
		for (String[] c : cases) {
			// A valid statement comes first to show that the error surfaces only when the faulty
			// statement is read; this builder gets a null state.
			TokenBuilder b = new TokenBuilder("ok;\n" + c[0], null);
			assertEquals("ok", b.nextToken().getTokenArray()[0].getText(), "statements before the error are read");
			assertTrue(b.hasNext());
			TokenizerException e = assertThrows(TokenizerException.class, b::nextToken, c[0]);
			// The message is the resolved property text, not the key.
			assertEquals(texts.getProperty(c[1]), e.getMessage(), c[0]);
		}
	}
}
