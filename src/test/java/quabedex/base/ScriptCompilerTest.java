/*
 * Compiles survey scripts as the server does and checks the resulting variables, the run init
 * block and the logged errors. Each test writes a script into its own survey folder under a
 * temporary copy of the sample server, then opens it through a QuestionnaireView. All tests share
 * one SurveyServer started once and a static counter that names the generated surveys. Each test
 * instance has its own log buffer that the debug reporter writes into, so error checks search that
 * buffer.
 */
package quabedex.base;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import quabedex.base.json.export.JsonQuestionnaire;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HtmlSurveyRenderer;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.server.SurveyServer;
import quabedex.html.server.TestServer;

/** Scripts compiled as the server does: a survey folder read through QuestionnaireView into a SurveyScriptCompiler. */
class ScriptCompilerTest {

	/**
	 * Static, so JUnit injects one temporary folder before start runs, and the server copied there
	 * serves every test.
	 */
	@TempDir
	static Path tmp;
	static SurveyServer server;
	/**
	 * Static because JUnit builds a new instance per test by default, and a per-instance counter
	 * would hand every test the same name s1.
	 */
	static int count;
	/**
	 * Per instance, so each test starts with an empty log.
	 */
	final ByteArrayOutputStream log = new ByteArrayOutputStream();

	@BeforeAll
	static void start() throws Exception {
		TestServer.copy(Path.of("sample"), tmp.resolve("sample")); // tmp/sample: the work folders (../work) stay in tmp
		server = new SurveyServer(tmp.resolve("sample/server.properties").toString());
	}

	/** compiles the statements plus a one-question main block, reporting into {@link #log} */
	SurveyScriptCompiler compile(String statements) throws Exception {
		// Pre-increment: the first call writes survey s1, the next s2, so unnamed scripts never
		// share a folder.
		return compile("s" + (++count), statements);
	}

	SurveyScriptCompiler compile(String survey, String statements) throws Exception {
		// createDirectories accepts an existing folder, so compiling the same survey name twice
		// (as in cachedStatements) reuses it.
		Path text = Files.createDirectories(tmp.resolve("sample/data").resolve(survey).resolve("text"));
		// REPLACE_EXISTING lets a second compile into the same survey succeed; without it
		// Files.copy throws FileAlreadyExistsException.
		Files.copy(tmp.resolve("sample/data/demo/text/template.html"), text.resolve("template.html"), StandardCopyOption.REPLACE_EXISTING);
		// The statements come first and the fixed tail adds question q1 with labels 1 and 2 plus
		// block main = q1, which the tests use as q1.
		Files.writeString(text.resolve("skript.q"), statements + "\nsingleq q1;\ntext = \"Q\";\nlabels (1 \"a\" 2 \"b\");\nblock main = q1;\n");
		return new QuestionnaireView(null, server, reporter(), null, survey, null, null, null, null, null, false).getScript();
	}

	MessageReporter reporter() {
		// The ConsoleWriter prints through an autoflushing UTF-8 PrintStream, so log.toString()
		// sees each message at once.
		return new HtmlSurveyRenderer(new ConsoleWriter(new PrintStream(log, true, StandardCharsets.UTF_8))) {
			@Override
			public boolean isDebug() {
				return true;
			}
		};
	}

	double value(SurveyScriptCompiler c, String name) {
		return c.getVariable(name).getValue().value;
	}

	@Test
	void variablesExpressionsConditionsAndLoops() throws Exception {
		// Worked values: x = 2 + 12 - 2 = 12 and m = 10 % 4 = 2, so a gets 1. Both or-terms for b
		// are false, so b gets 2. q1 is unanswered, so c stays 0. s sums 1 through 4 to 10.
		SurveyScriptCompiler c = compile("single a = 0; single b = 0; single c = 0; single s = 0; single n = 0; single k = 0; string t;\n"
				+ "single x = 2 + 3 * 4 - 10 / 5;\nsingle m = (7 + 3) % 4;\nsingle p = pow(2, 3);\n"
				+ "globalinitactionblock = {\n settext (t, \"hello\");\n set (n = strlen(t));\n set (k = strcmp(t, \"hello\"));\n"
				+ " if (x eq 12 and not (m ne 2)) { set (a = 1); } else { set (a = 2); };\n"
				+ " if (x lt 5 or m ge 3) { set (b = 1); } else { set (b = 2); };\n"
				+ " if (x gt 12 or q1 eq 1) { set (c = 9); };\n"
				+ " if (true) { for (i = 1 to 4) { set (s = s + i); }; };\n};");
		// Checked before runInitBlock, so these compute definitions already hold their values
		// after compiling.
		assertEquals(12, value(c, "x"));
		assertEquals(2, value(c, "m"));
		assertEquals(8, value(c, "p"));
		c.runInitBlock();
		assertFalse(log.toString().contains("Error"), log.toString());
		assertEquals(5, value(c, "n"), "strlen");
		assertEquals(0, value(c, "k"), "strcmp");
		assertEquals(1, value(c, "a"), "and / not / eq / ne: if branch");
		assertEquals(2, value(c, "b"), "or / lt / ge: else branch");
		assertEquals(0, value(c, "c"), "if without else");
		assertEquals(10, value(c, "s"), "loop 1 to 4");
		// s is not reset by the block, so a second run adds 10 again and gives 20.
		c.runInitBlock();
		assertEquals(20, value(c, "s"), "the block runs again");
		assertFalse(log.toString().contains("Error"), log.toString());
	}

	@Test
	void cachedStatements() throws Exception {
		assertEquals(12, value(compile("cached", "single x = 12;"), "x"));
		// Without the pause the rewritten file could keep the same modification time and the
		// cached statements would be reused.
		Thread.sleep(10); // a new modification time
		assertEquals(13, value(compile("cached", "single x = 13;"), "x"), "a changed script is read again");
		// two interviews reading the cached statements at once each get all of them in order
		TokenProvider a = server.openSkriptReader("cached", null);
		Token first = a.nextToken(), second = a.nextToken();
		TokenProvider b = server.openSkriptReader("cached", null);
		// b starts from the beginning and gets the same cached Token object as a. a then moves on
		// to a third token instead of repeating its second.
		assertSame(first, b.nextToken());
		assertNotSame(second, a.nextToken());
	}

	@Test
	void includesAndMacros() throws Exception {
		Files.createDirectories(tmp.resolve("sample/data/inc/text"));
		Files.writeString(tmp.resolve("sample/data/inc/text/vars.q"), "single fromfile = 7;\n");
		// m2 takes its value as an expression, so it becomes fromfile + 1 = 8 using the included
		// file's variable.
		SurveyScriptCompiler c = compile("inc", "#include \"vars.q\"\n#macro num\nsingle $name = $value;\n#endmacro\n#macro again\n&num\n#endmacro\n"
				+ "&num; $name = m1; $value = 3;\n&num; $name = m2; $value = \"fromfile + 1\";\n&again; $name = m3; $value = 5;\n");
		assertFalse(log.toString().contains("Error"), log.toString());
		assertEquals(7, value(c, "fromfile"));
		assertEquals(3, value(c, "m1"));
		assertEquals(8, value(c, "m2"));
		assertEquals(5, value(c, "m3"), "a call without arguments takes the calling macro's parameters");
	}

	@Test
	void errorsAreReported() throws Exception {
		// The unclosed parenthesis breaks parsing of the whole script.
		compile("single a = (1;\n");
		assertTrue(log.toString().contains("skript parsing error"), log.toString());
		log.reset();
		compile("frobnicate x y;\nsingle b = 1 +;\nglobalinitactionblock = { nosuchaction (b); };\n");
		assertTrue(log.toString().contains("unknown statement: frobnicate x y"), log.toString());
		assertTrue(log.toString().contains("invalid compute defintion: 1 +"), log.toString());
		assertTrue(log.toString().contains("invalid action command: nosuchaction (b)"), log.toString());
		log.reset();
		// A BaseBlock built straight from four lines; the include sits on the fourth line, which
		// the message reports as skript.q:4.
		BaseBlock source = new BaseBlock("skript.q", new LineBuffer(new String[] { "a = 1;", "b = 2;", "c = 3;", "#include \"missing.q\"" }),
				"s1", server.getFileRessources(), reporter(), new TemplateData(), null);
		// The include is only handled while tokens are read, so the source is drained completely.
		while (source.hasNext())
			source.nextToken();
		assertTrue(log.toString().contains("Include file not found: missing.q (skript.q:4)"), log.toString());
	}

	@Test
	void referenceArrayFindsAndFillsItsCells() throws Exception {
		SurveyScriptCompiler c = compile("singleq q0;\ntext = \"Q\";\nlabels (1 \"a\" 2 \"b\");");
		Question q0 = (Question) c.getVariable("q0"), q1 = (Question) c.getVariable("q1");
		q0.setValue(new NumericValue(2));
		ReferenceArray r = new ReferenceArray("r", c, false);
		r.addCell(1, q0);
		r.addCell(2, q1);
		assertTrue(r.contains(new NumericValue(2)));
		// indexOf gives the zero-based position of the matching cell, 0, not its cell number 1.
		assertEquals(0, r.indexOf(new NumericValue(2)));
		// Cell 1 (q0) already holds 2 and is skipped, so the value lands in cell 2 (q1).
		r.setFirstEmpty(new NumericValue(1));
		assertEquals(2, value(c, "q0"), "a filled cell stays");
		assertEquals(1, value(c, "q1"), "the empty cell gets the value");
	}

	@Test
	void scriptStoresItsResultsPastAnUnknownKey() throws Exception {
		// The unknown key comes first; the test checks that the later saves still take effect.
		SurveyScriptCompiler c = compile("array arr = 3;\nglobalinitactionblock = {\n script (\"save['nosuch'] = 'x'; save['q1'] = 2; save['arr'] = [4, 5];\");\n};");
		c.runInitBlock();
		assertEquals(2, value(c, "q1"));
		assertEquals(5, ((QArray) c.getVariable("arr")).getValues()[1].value, "an array result fills the array");
	}

	@Test
	void macroClosedWithMacroend() throws Exception {
		SurveyScriptCompiler c = compile("#macro num\nsingle $name = $value;\n#macroend\n&num; $name = m1; $value = 3;\nsingle after = 4;\n");
		assertEquals(3, value(c, "m1"));
		assertEquals(4, value(c, "after"), "the source after the macro is read");
	}

	@Test
	void blockJsonIsExported() throws Exception {
		// the first block named main stays the main block
		SurveyScriptCompiler c = compile("singleq q0;\ntext = \"Q\";\nlabels (1 \"a\");\nblock sub = q0;\njson = \"{\\\"k\\\": 1}\";\nblock main = sub;\n");
		// The number 1 in the block's json comes back as 1.0 in the exported text.
		assertTrue(DataUtils.toJson(new JsonQuestionnaire(c, new java.util.LinkedList<>(), true, false)).contains("\"json\":{\"k\":1.0}"));
	}

	@Test
	void inConditionRangeHoldsItsUpperBound() throws Exception {
		// x equals the upper bound 3, so r becomes 1 only if the range includes that bound.
		SurveyScriptCompiler c = compile("single x = 3; single r = 0;\nglobalinitactionblock = {\n if (x in [1:3]) { set (r = 1); };\n};");
		c.runInitBlock();
		assertEquals(1, value(c, "r"));
	}

	@Test
	void aesDecryptRestoresTheEncryptedText() throws Exception {
		SurveyScriptCompiler c = compile("text t = \"secret\"; text k = \"MDEyMzQ1Njc4OWFiY2RlZg==\";\n"
				+ "globalinitactionblock = {\n aesencrypt (t, k);\n aesdecrypt (k, t);\n};");
		c.runInitBlock();
		assertEquals("secret", ((TextElement) c.getVariable("t")).getText());
		assertEquals("MDEyMzQ1Njc4OWFiY2RlZg==", ((TextElement) c.getVariable("k")).getText(), "the key stays");
	}

	@Test
	void dateVariableHoldsTodaysDate() throws Exception {
		java.time.LocalDate today = java.time.LocalDate.now();
		// The expected value packs the date as year * 10000 + month * 100 + day.
		assertEquals(today.getYear() * 10000 + today.getMonthValue() * 100 + today.getDayOfMonth(), value(compile("date d;"), "d"));
	}
}
