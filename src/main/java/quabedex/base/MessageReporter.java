/*
 * Base for reporting build messages and for creating script blocks. Every report goes to the
 * ConsoleWriter given at construction, prefixed with a localized error or warning header. The
 * debug variants write only when isDebug is true; it returns false here unless a subclass
 * overrides it. Two static helpers detect a file's charset with ICU4J and turn names into
 * identifiers. Abstract factory methods, implemented by subclasses, create screens and blocks and
 * write values and text to a stream.
 */
package quabedex.base;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Map;

import quabedex.base.json.export.ElementList;
import quabedex.base.tokenizer.Token;

/**
 * structure to report internal and debug messages when building a questionnaire
 */
public abstract class MessageReporter {
	private ConsoleWriter output;

	public MessageReporter(ConsoleWriter output) {
		this.output = output;
	}

	/**
	 * detects encoding using ICU4J library
	 */
	public static String detectFileEncoding(File f) {
		// Returns null for directories and missing files, when reading fails, or when no match
		// reaches confidence 10.
		if (f.isFile() && f.exists()) {
			CharsetDetector cs = new CharsetDetector();
			CharsetMatch cm = null;
			InputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(f));
				// The detector reads from the stream here; the finally block closes it whether or
				// not detection succeeds.
				cs.setText(in);
				cm = cs.detect();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
			if (cm != null) {
				// ICU reports confidence from 0 to 100; weaker matches are discarded.
				if (cm.getConfidence() >= 10) {
					return cm.getName();
				}
			}
		}
		return null;
	}

	/**
	 * toggle debug mode
	 */
	public boolean isDebug() {
		// With this default, none of the debug-only methods below write anything.
		return false;
	}

	/**
	 * print an object
	 */
	public final void printObject(Object o) {
		// o must not be null, since its toString is called directly.
		output.writeLine(o.toString());
	}

	/**
	 * print an object to debug stream
	 */
	public final void printDebugObject(Object o) {
		if (isDebug()) {
			output.writeLine(o.toString());
		}
	}

	/**
	 * report an error
	 */
	public final void reportError(String s) {
		String header = Ressources.resourceMap.getText("TXT_ERROR");
		output.writeLine(header + ": " + s);
	}

	/**
	 * report an error to debug stream
	 */
	public final void reportDebugError(String s) {
		if (isDebug()) {
			// Delegates so that debug errors get the same header format as normal ones.
			reportError(s);
		}
	}

	/**
	 * Unlike reportError, this writes only in debug mode; e.g. msg "bad", source "main.q" and
	 * lineNo 12 give the header, then ": bad (main.q:12)".
	 */
	public final void reportErrorAt(String msg, String source, int lineNo) {
		if (isDebug()) {
			String header = Ressources.resourceMap.getText("TXT_ERROR");
			output.writeLine(String.format("%s: %s (%s:%d)", header, msg, source, lineNo));
		}
	}

	/**
	 * report a warning to debug stream
	 */
	public final void reportDebugWarning(String s) {
		if (isDebug()) {
			reportWarning(s);
		}
	}

	/**
	 * report a warning
	 */
	public final void reportWarning(String s) {
		String header = Ressources.resourceMap.getText("TXT_WARNING");
		output.writeLine(header + ": " + s);
	}

	/**
	 * Writes only in debug mode, in the same format as reportErrorAt but with the warning header.
	 */
	public final void reportWarningAt(String msg, String source, int lineNo) {
		if (isDebug()) {
			String header = Ressources.resourceMap.getText("TXT_WARNING");
			output.writeLine(String.format("%s: %s (%s:%d)", header, msg, source, lineNo));
		}
	}

	/**
	 * print an exception with its stack trace
	 */
	public final void printException(Exception e) {
		// The exception's toString comes first, then one tab-indented "at" line per stack frame.
		output.writeLine(e.toString());
		for (StackTraceElement el : e.getStackTrace()) {
			output.writeLine("\tat " + el);
		}
	}

	/**
	 * turn a name into an identifier for export files: letters, digits and '_' only,
	 * not starting with a digit
	 */
	public static String toIdentifier(String name) {
		// Example: "2nd-item" becomes "2nd_item" and then "_2nd_item"; an empty name becomes "_".
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			sb.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
		}
		// The inserted underscore keeps the result non-empty and stops it from starting with a
		// digit.
		if (sb.length() == 0 || Character.isDigit(sb.charAt(0)))
			sb.insert(0, '_');
		return sb.toString();
	}

	public final ConsoleWriter getOutput() {
		return this.output;
	}
        
        // CREATION METHODS
        
        public abstract QScreen createCommandByName(String lexeme, QuestionSource p, Token[] arg, Map<String, AbstractQuestion> varTable, SurveyScriptCompiler papi, RessourceAccess ui, ScreenType typ);
        public abstract QScreen createVariableCommand(AbstractQuestion v, SurveyScriptCompiler parser);
        
        public abstract ScreenBlock createFunctionCall(QScreen parent, Token[] tok, Map<String, AbstractQuestion> varTable, ScreenType typ, ElementList actions);
        public abstract ScreenBlock createFunctionBlock(QScreen parent, Token[] tok, Map<String, AbstractQuestion> varTable, ScreenType typ, ElementList actions);
        
        public abstract ScreenBlock createExpression(SingleQuestion2 parent, ScreenType typ, SurveyScriptCompiler context);
        public abstract ScreenBlock createCondition(MultiQuestion parent, ScreenType typ, SurveyScriptCompiler context); 
        public abstract ScreenBlock createLoop(OpenQuestion parent, ScreenType typ);
        public abstract ScreenBlock createAssignment(TextQuestion parent, ScreenType typ);
        public abstract ScreenBlock createOutput(NumDatalistQuestion parent, ScreenType typ, SurveyScriptCompiler context);
        public abstract ScreenBlock createStatement(GridQuestion2 parent, ScreenType typ, SurveyScriptCompiler context);
        public abstract ScreenBlock createBlock(MultiGridQuestion parent, ScreenType typ, SurveyScriptCompiler context);
        public abstract ScreenBlock createDefinition(TextItem parent, ScreenType typ);
        public abstract ScreenBlock createResult(FileUpload parent, ScreenType typ);
        
        // to output stream
        public abstract void writeValue(PrintWriter out, SurveyScriptCompiler iq, AssertionResult xml, NumericValue xVal);
        public abstract void writeText(PrintWriter out, SurveyScriptCompiler iq, String tx);
}
