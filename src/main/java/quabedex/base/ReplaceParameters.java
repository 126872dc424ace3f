package quabedex.base;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenBuilder;
import quabedex.base.tokenizer.TokenizerException;

/**
 * name replacements applied to survey text
 */

final class ReplaceParameters {
	private Map<String, Named> entries;


	/**
	 * initial creation
	 */
	ReplaceParameters () {
		entries = new HashMap<String, Named> ();
	}

	/**
	 * copy constructor
	 */
	ReplaceParameters (ReplaceParameters data) {
		// A null source gives an empty table. The copy gets its own map, but the entry objects are
		// shared with the source.
		entries = new HashMap<String, Named> ();
		// if data exists, copy elements
		if (data != null)
			entries.putAll (data.entries);
	}


	/**
	 * Entries are applied in HashMap order, which is unspecified. If one value contains another
	 * key, the result can depend on that order. Every entry must be a DataEntity or the cast
	 * fails.
	 */
	public final String substitute (String in) {
		String rc = in;
		// loop over and replace all occurences of each string with the other
		for (Named d : entries.values ()) {
			DataEntity de = (DataEntity) d;
			rc = rc.replace (de.getKey (), de.getValue ());
		}
		return rc;
	}

	
	/**
	 * replace parameters in a string AND resolve results (text and names)
	 */
	public final String substituteWith (String in, SurveyScriptCompiler context) {
		String rc = in;
		// loop over and replace all occurences of each string with the other
		for (Named d : entries.values ()) {
			DataEntity de = (DataEntity) d;
			String key = de.getKey ();
			// Each value is resolved against the context before it is inserted, so the text gets
			// the resolved form, not the raw value.
			TextSegment seg = new TextSegment (de.getValue (), context);
			seg.resolveAll (context);
			rc = rc.replace (key, seg.toString ());
		}
		return rc;
	}


	public final void parse (TokenBuilder t, MessageReporter msgs)
			throws IOException, TokenizerException {
		Token[] cur;
		// read rows up to the first empty one
		while ((cur = t.nextStatement()) != null && cur.length != 0) {
			// 3 tokens required: name, separator, value
			if (cur.length != 3 || cur[1].getKind() != 8)
				continue;
			String name = cur[0].getText();
			String value = cur[2].getText();
			// These checks run only in debug mode, and they report without stopping the parse.
			if (msgs.isDebug ()) {
				if (entries.containsKey (name))
					msgs
							.reportError (new StringBuilder (
									"duplicate replace parameter: ").append (
									name).toString ());
				checkClash (name, msgs);
			}
			DataEntity d = new DataEntity (name, value);
			String key = d.getKey ();
			// On a duplicate key the first definition is kept and the later one is dropped.
			if (entries.containsKey (key)) {
				msgs
						.reportDebugError (new StringBuilder (
								"invalid replace parameters: ").append (name)
								.append (";").append (value).toString ());
			} else {
				entries.put (key, d);
			}
		}
	}


	private void checkClash (String name, MessageReporter msgs) {
		for (String other : entries.keySet ()) {
			// Only a new name that extends an earlier one is flagged. For example, "ab" then
			// "abc": replacing "ab" first would alter the "abc" occurrences. Only the first clash
			// found is reported.
			if (name.startsWith (other)) {
				msgs.reportError (String.format (
						"replace parameter name clash: %s<>%s", other, name));
				return;
			}
		}
	}
}
