/*
 * Static helpers for quote escaping, semicolon-separated CSV rows, JSON and a record-info list.
 * CSV reading and writing both use ';' as separator and '"' as quote. toCsvRow first turns line
 * breaks into '|', so each record stays on one line. JSON goes through two shared Gson instances,
 * one compact and one pretty-printing, and buildRecordInfo feeds compiler values into
 * buildInfoList.
 */
package quabedex.base.misc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.Ressources;
import quabedex.base.SurveyScriptCompiler;

public final class DataUtils {

	private static Gson gson = new Gson();
	private static Gson prettyGson = new GsonBuilder().setPrettyPrinting().create();

	private static final CharSequence BACKSLASH = "\\";
	private static final CharSequence DOUBLE_BACKSLASH = "\\\\";

	private static final CharSequence QUOTE = "\"";
	private static final CharSequence ESCAPED_QUOTE = "\\\"";

	public static String escapeQuotes(String source) {
		if (source == null)
			return null;

		// Backslashes are doubled before quotes are escaped. The other order would also double the
		// backslash added before each quote, turning a"b into a\\"b instead of a\"b.
		return source.replace(BACKSLASH, DOUBLE_BACKSLASH).replace(QUOTE, ESCAPED_QUOTE);
	}

	/**
	 * Returns true at the first null or empty value, and false when no values are passed at all.
	 */
	public static boolean isAnyEmpty(String... values) {
		for (String v : values) {
			if (v == null || v.isEmpty())
				return true;
		}

		return false;
	}

	public static int countSlashes(String value, char slash) {
		int count = 0;
		for (int i = 0; i < value.length(); i++) {
			if (value.charAt(i) == '/') {
				count++;
			}
		}

		return count;
	}

	/**
	 * Reads only the first record, so a;"b;c" gives [a, b;c]. Returns null when reading throws,
	 * and readNext also yields null for a line holding no record.
	 */
	public static String[] parseCsvRow(String line) {
		String[] ret = null;
		boolean hasError = false;
		CSVParser parser;
		CSVReader reader = null;
		try {
			parser = new CSVParserBuilder().withSeparator(';').withQuoteChar('\"').build();
			reader = new CSVReaderBuilder(new StringReader(line)).withCSVParser(parser).build();
			ret = reader.readNext();
		} catch (IOException ex) {
			ex.printStackTrace();
			hasError = true;
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
		}

		if (hasError)
			return null;

		return ret;
	}

	public static String toCsvLine(List<String> list) {
		return toCsvRow(list.toArray(new String[] {}));
	}

	public static String toCsvRow(String... values) {
		if (values == null) {
			return null;
		}

		// \r\n pairs are replaced before lone \n characters, so "a\r\nb\nc" becomes "a|b|c".
		String[] values2 = values == null ? null : trimQuotes(values, "\r\n");
		values2 = trimQuotes(values2, "\n");
		StringWriter writer = new StringWriter();
		CSVWriter cWriter;
		try {
			// With '"' as the escape char, embedded quotes are doubled, and the empty line end
			// keeps a trailing newline off the result.
			cWriter = new CSVWriter(writer, ';', '"', '"', "");
			cWriter.writeNext(values2);
			cWriter.close();
		} catch (IOException e) {			
			e.printStackTrace();
		}

		// After a write failure the stack trace is printed and the partial, possibly empty, text
		// is returned.
		return writer.toString();
	}

	public static <T> T fromJson(Reader r, Class<T> clazz) {
		return gson.fromJson(r, clazz);
	}

	/**
	 * The Type overloads allow generic targets, such as a list with a specific element type.
	 */
	public static <T> T fromJson(Reader r, Type type) {
		return gson.fromJson(r, type);
	}

	public static <T> T fromJson(String json, Class<T> clazz) {
		return gson.fromJson(json, clazz);
	}

	@SuppressWarnings("unchecked")
	public static <T> T fromJson(String json, Type type) {
		return gson.fromJson(json, type);
	}

	public static String toJson(Object data) {
		return toJson(data, false);
	}

	public static String toJson(Object data, boolean pretify) {
		if (pretify) {
			return prettyGson.toJson(data);
		} else {
			return gson.toJson(data);
		}
	}

	/**
	 * quote is applied as a regular expression, null elements pass through unchanged, and the
	 * input array itself is left untouched.
	 */
	private static String[] trimQuotes(String[] data, String quote) {
		if (data == null)
			return null;

		String[] ret = new String[data.length];

		for (int i = 0; i < data.length; i++) {
			String str = data[i];
			if (str != null)
				str = data[i].replaceAll(quote, "|");

			ret[i] = str;
		}

		return ret;
	}

	/**
	 * A null compiler gives an empty list; otherwise the current screen is passed as the record
	 * id.
	 */
	public static List<String> buildRecordInfo(SurveyScriptCompiler compiler) {
		if (compiler == null) {
			return new LinkedList<>();
		} else {
			return buildInfoList(compiler.environment.getComputerName(),
					compiler.getStudyId(),
					compiler.getCurrentScreen(),
					SurveyScriptCompiler.getSystemVersion(),
					compiler.getSystemName());
		}
	}

	public static List<String> buildInfoList(String pcName, String studyId,
			String recordId, String version, String systemName) {
		List<String> data = new LinkedList<>();

		// The fields come in a fixed order: the formatted current time, then the five arguments as
		// given, nulls included.
		data.add(Ressources.DATE_TIME_FORMAT.format(new Date()));
		data.add(pcName);
		data.add(studyId);
		data.add(recordId);
		data.add(version);
		data.add(systemName);

		return data;
	}
}
