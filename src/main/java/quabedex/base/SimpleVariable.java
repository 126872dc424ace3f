/*
 * Holds one numeric value for a question, which starts out missing, and writes the variable's
 * column definition for extended data export. SingleQuestion2 creates one of these per question
 * and links itself through setQuestion, so toIntegerString can turn the stored number into that
 * question's label text. exportTo writes a SingleQ block with built-in value labels for the
 * browser and OS system variables, and a plain Variable line for any other name.
 */
package quabedex.base;

import quabedex.base.enums.BROWSER;
import quabedex.base.enums.OS;
import quabedex.base.enums.SYSVARS;
import quabedex.base.enums.VARSTATE;

public final class SimpleVariable extends Question {
	private NumericValue value;

	private SingleQuestion2 question = null;


	public SimpleVariable (String name, SurveyScriptCompiler ctx) {
		super (name, ctx);
		value = new NumericValue ();
		value.setMissing ();
	}


	@Override
	public final NumericValue getValue () {
		return value;
	}


	@Override
	public final int getColumnCount () {
		// A missing value takes no column; any other value takes exactly one.
		if (value.isMissing ())
			return 0;
		return 1;
	}


	/**
	 * When the value is missing a new object is returned, so callers never get the stored value in
	 * that case; otherwise the stored object itself is returned.
	 */
	@Override
	public final NumericValue getValueOrMin () {
		// for a singleq, we cannot give a value
		if (value.isMissing ())
			return new NumericValue (0.0, VARSTATE.missing);
		return value;
	}


	@Override
	public final void resetToDefault () {
		value.setMissing ();
	}


	@Override
	public final void setValue (NumericValue v) {
		// Copies v into the existing value object, so references already handed out by getValue
		// see the change.
		value.copyFrom (v);
	}


	@Override
	public final String toIntegerString () {
		NumericValue v = getValue ();
		// With no linked question the raw numeric text is returned; with one, a value that matches
		// no label gives an empty string.
		if (question != null)
			return question.labelFor (v);
		return v.toString ();
	}


	@Override
	public final String getDisplayText () {
		return value.toString ();
	}


	@Override
	public final void setTitle (String text) {
		// A title is parsed as the new numeric value rather than kept as text.
		value.parseValue (text);
	}


	/**
	 * a SimpleVariable must be linked to a question to display values correctly
	 */
	public final void setQuestion (SingleQuestion2 q) {
		question = q;
	}


	/**
	 * add variable definition for extended data export
	 * 
	 * @return output flags, or null if the variable has no columns
	 */
	@Override
	public final OutputFlags exportTo (Colmap map, LineBuffer writer) {
		OutputFlags rc = null;
		// A variable with no entry in the column map writes nothing and returns null.
		FieldSpec fspc = map.get (name);
		if (fspc == null)
			return null;
		int s = fspc.getStart (), e = fspc.getEnd ();
		String name1 = getExportName ();
		BaseText txt = getTextLabel ();
		BaseText ttl = getTitleLabel ();
		try {
			// valueOf throws for any name that is not a SYSVARS constant; the catch below then
			// writes a plain Variable line, and rc stays null.
			SYSVARS sv = SYSVARS.valueOf (name);
			switch (sv) {
				case _browser:
					// special browser output
					writer.addLine (new StringBuilder ("SingleQ ").append (
							name1).append (" = ").append (s).append (" ")
							.append (e).append (";").toString ());
					if (txt != null)
						writer.addLine (String.format ("text=\"%s\";",
								AesDecryptAction.sanitizeText (txt.toString ())));
					if (ttl != null)
						writer.addLine (String.format ("title=\"%s\";",
								AesDecryptAction.sanitizeText (ttl.toString ())));
					// write labels
					for (String el : BROWSER.getVarIncDescription ()) {
						writer.addLine (el);
					}
					break;
				case _os:
					// special OS output
					writer.addLine (new StringBuilder ("SingleQ ").append (
							name1).append (" = ").append (s).append (" ")
							.append (e).append (";").toString ());
					if (txt != null)
						writer.addLine (String.format ("text=\"%s\";",
								AesDecryptAction.sanitizeText (txt.toString ())));
					if (ttl != null)
						writer.addLine (String.format ("title=\"%s\";",
								AesDecryptAction.sanitizeText (ttl.toString ())));
					// write labels
					for (String el : OS.getVarIncDescription ()) {
						writer.addLine (el);
					}
					break;
				default:
					writer.addLine (new StringBuilder ("Variable ").append (
							name1).append (" = ").append (s).append (" ")
							.append (e).append (";").toString ());
					if (txt != null)
						writer.addLine (String.format ("text=\"%s\";",
								AesDecryptAction.sanitizeText (txt.toString ())));
					if (ttl != null)
						writer.addLine (String.format ("title=\"%s\";",
								AesDecryptAction.sanitizeText (ttl.toString ())));
			}
			// Only system variables reach this point, and each adds its export name to the lists
			// its SYSVARS flags select.
			rc = new OutputFlags ();
			if (sv.isForcount ())
				rc.getForCounts ().add (name1);
			if (sv.isForheader ())
				rc.getForHeaders ().add (name1);
			if (sv.isFormean ())
				rc.getForMeans ().add (name1);
		} catch (Exception ex) {
			// custom variable detected
			writer.addLine (new StringBuilder ("Variable ").append (name1)
					.append (" = ").append (s).append (" ").append (e).append (
							";").toString ());
		}
		return rc;
	}


	@Override
	public final boolean isMultiValued () {
		return true;
	}
}
