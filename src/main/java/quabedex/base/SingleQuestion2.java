/*
 * Builds a single-choice question. The constructor adds validation assertions, compiles the screen
 * script, and creates and registers a SimpleVariable cell that holds the chosen label index.
 * Reading and writing the answer go through that cell. Each output path (SingleQ export
 * definition, JSON answers, HTML select, LaTeX radio table) matches the cell's value against the
 * label items by index. A labelled item can have an open-text variable, found through getOpenKey,
 * whose text is added to the JSON and LaTeX output.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JLabelAnswer;
import quabedex.base.json.reporting.JQuestion;

/**
 * single-choice question
 */

public final class SingleQuestion2 extends QuestionBase implements VarIncFactory {
	private int width, height;

	SingleQuestion2 (QuestionSource src) {
		super (src);
		MessageReporter msgs = compiler.getLogger ();
		String name = getName ();

		// height is the compiler's minimum answer count; any positive value adds an assertion
		// requiring num(name) ge 1, with the compiler's missing text as its message.
		width = compiler.getAutoSubmitDelay ();
		height = compiler.getMinNumAnswers ();
		String assertText = height > 0 ? String.format ("(num(%s) ge 1)", name)
				: "";
		if (assertText.length () > 0) {
			String atext = String.format ("(%s) \"%s\"", assertText, compiler
					.getMissingText ());
			// For a question named q this assertion is named q_num_answ_assrt.
			String aname = new StringBuilder (String.valueOf (name))
					.append ("_num_answ_assrt").toString ();
			assertions.add (new Assertion (aname, atext, compiler,
					1, name, 2));
		}
		// store any explicit assertion for not missing
		if (src.isRequired () && src.getMissingCode () != null && name != null) {
			// so if the required flag is set, add an assertion to the queue
			String required = new StringBuilder ("num(")
					.append (name.toString ()).append (") ge 1 \"").append (
							src.getMissingCode ()).append ("\"").toString ();
			// and make it the first in the list
			assertions.addFirst (new Assertion (new StringBuilder (name)
					.append ("_assrt_nomiss").toString (), required, compiler,
					1, name, 1));
		}
		// compile script
		processor = msgs.createExpression (this, src.getScreenType (),
				compiler);
		// and create the field (even if nothing is selected)
		cell = new SimpleVariable (name, compiler);
		((SimpleVariable) cell).setQuestion(this);
		// value range from the labels
		if (labels != null)
			cell.setSpec (new QuestionSpec (1, labels.getWidth (), "0"));
		// register this question as the cell's owner
		cell.attach (this);
		// and finally store in compiler
		compiler.addVariable (cell, true);
	}


	@Override
	public final void resetValues () {
		super.resetValues ();
		// The cell is reset too, so a cleared question reports its value as missing.
		cell.resetToDefault ();
	}


	@Override
	public final OutputFlags create (VarIncSettings settings, LineBuffer writer,
			Colmap map, String prefix, String indent,
			boolean created) {
		// With no column map entry for the prefix, nothing is written and null is returned.
		FieldSpec fs = map.get (prefix);
		if (fs == null)
			return null;
		int start = fs.getStart ();
		int e = fs.getEnd ();
		String name = mapExport (prefix);
		writer.addLine (String.format ("%sSingleQ %s = %d %d;", indent, name,
				start, e));
		BaseText txt = getTextValue ();
		BaseText ttl = getTitleValue ();
		if (txt != null)
			writer.addLine (String.format ("%stext=\"%s\";", indent,
					AesDecryptAction.sanitizeText (txt.toString ())));
		if (ttl != null)
			writer.addLine (String.format ("%stitle=\"%s\";", indent,
					AesDecryptAction.sanitizeText (ttl.toString ())));
		writer.addLine (new StringBuilder (String.valueOf (indent)).append ("labels=")
				.toString ());
		// The label lines go between the labels= line and the closing semicolon, using the same
		// indent.
		labels.writeLabels (writer, indent);
		writer.addLine (new StringBuilder (String.valueOf (indent)).append (";").toString ());
		// The flags mark the question for counts and headers and attach its label array; each
		// child item gets a variable header that shares that label array.
		OutputFlags rc = new OutputFlags ();
		// counts are always written for questions
		rc.getForCounts ().add (name);
		// header needed
		rc.getForHeaders ().add (name);
		// value labels
		rc.getValueLabels ().put (name, getLabelArray ());
		// and children as well
		if (items != null)
			for (Question q : items) {

				Question.writeVariableHeader (writer, indent, mapExport (q.name), rc,
						getLabelArray ());
			}
		return rc;
	}


	@Override
	public final JQuestion toJQuestion () {
		JQuestion rc = super.toJQuestion ();
		rc.setType ("single");
		return rc;
	}


	public final int getWidth () {
		return width;
	}


	public final int getHeight () {
		return height;
	}


	@Override
	public final void addAnswers (List<JAnswer> matrix) {
		// A missing cell adds nothing to the matrix; otherwise the value is truncated to int to
		// give the label value.
		NumericValue v = cell.getValue ();
		if (!v.isMissing ()) {
			JLabelAnswer answer = new JLabelAnswer ();
			answer.setQuestionName (getName ());
			answer.setLabelValue ((int) v.value);
			GridItem gi = getLabels ().findLabel (v);
			// Only a labelled item has an open-text variable; it is looked up under getOpenKey of
			// the chosen index, and its text is attached when it is found.
			if (gi != null && gi.isLabelled ()) {
				// consult cell
				String n = getOpenKey ((int) v.value);
				Variable ov = compiler.getVariable (n);
				if (ov != null)
					answer.setOpenText (ov.toIntegerString ());
			}
			matrix.add (answer);
		}
	}


	public final void setAnswer (NumericValue v) {
		cell.setValue (v);
	}


	public final String labelFor (NumericValue selection) {
		// Returns an empty string when no label matches the selection.
		GridItem it = labels.findLabel (selection);
		return it == null ? "" : it.getText ();
	}


	/**
	 * rendering the control as a select
	 */
	public final String renderSelect () {
		// The select element is named after the question with an s appended, so q1 gives q1s.
		LineBuffer rc = new LineBuffer ();
		NumericValue v = cell.getValue ();
		// open the select statement
		rc.addLine (new StringBuilder ("<select name=\"").append (getName ())
				.append ("s\" >").toString ());
		// loop over all label elements
		LinkedList<Element2> labs = super.getLabels ().collectItems (compiler
				.isIgnoreFilter (), Integer.MAX_VALUE);
		// Only elements of type 2 become options; for example, a GridItem with index 3 is marked
		// selected while the cell holds 3.0.
		for (Element2 el : labs) {
			// only grid items become options
			if (el.getType () != 2)
				continue;
			GridItem it = (GridItem) el;
			String line = new StringBuilder ("<option value=\"").append (
					it.getIndex ()).append ("\"").toString ();
			if (it.getIndex () == (int) v.value)
				line = new StringBuilder (line).append (" selected").toString ();
			// the close and display text
			line = new StringBuilder (line).append (">").append (
					it.getText ()).append ("</option>").toString ();
			rc.addLine (line);
		}
		rc.addLine ("</select>");
		return rc.toString ();
	}


	/**
	 * add LaTeX code
	 */
	@Override
	public final List<String> toLatexLines () {
		// Appends a small bordered tabularx to the base lines. Each GridItem becomes a row with a
		// radio image that is checked when its index equals the cell value, and each TableCell
		// becomes a text row spanning both columns.
		List<String> rc = super.toLatexLines ();
		NumericValue v = cell.getValue ();
		rc.add ("\\begin{small}");
		rc.add ("\\arrayrulecolor{colBorder}");
		rc.add ("\\begin{tabularx}{\\linewidth}{|C{7mm}X|}");
		rc.add ("  \\hline");
		// process the items
		List<Element2> el = labels.getItems (true);
		for (Element2 e : el) {
			if (e instanceof GridItem) {
				GridItem it = (GridItem) e;
				// select proper image
				String image = LatexExporter.radioImagePath (it.getIndex () == v.value);
				// get our openlabel, if any
				String ol = "";
				// An open-text row shows the linked variable's text, or a dash when the variable
				// is absent or its text is empty.
				if (it.isLabelled ()) {
					String on = getOpenKey (it.getIndex ());
					Variable var = getCompiler ().getVariable (on);
					String gl = var == null ? "" : LatexExporter.toLatex (var.toIntegerString ());
					if (gl.isEmpty ())
				    	gl = "-";
					ol = new StringBuilder ("\\qopenlabel{").append (gl).append (
							"}").toString ();
				}
				// add the line
				rc.add (String.format (
						"  \\includegraphics[align=c,width=3mm]{%s} & %s %s\\\\",
				// no newline. We are inside a table
						image, LatexExporter.toLatex (it.getText ()), ol));
				rc.add ("  \\hline");
				// mixed in table cells?
			} else if (e instanceof TableCell) {
				TableCell tc = (TableCell) e;
				rc.add (String
						.format (
								"  \\multicolumn{2}{|L{\\the\\dimexpr \\linewidth - 2mm \\relax}|}{\\qtextlabel{%s}}\\\\",
								LatexExporter.toLatex (tc.getText ())));
				rc.add ("  \\hline");
			}
		}
		rc.add ("\\end{tabularx}");
		rc.add ("\\end{small}");
		rc.add ("");
		return rc;
	}
}
