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
		MessageReporter msgs = context.getLogger ();
		String name = getName ();

		width = context.getAutoSubmitDelay ();
		height = context.getMinNumAnswers ();
		String assertText = height > 0 ? String.format ("(num(%s) ge 1)", name)
				: "";
		if (assertText.length () > 0) {
			String atext = String.format ("(%s) \"%s\"", assertText, context
					.getMissingText ());
			String aname = new StringBuilder (String.valueOf (name))
					.append ("_num_answ_assrt").toString ();
			assertions.add (new Assertion (aname, atext, context,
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
					.append ("_assrt_nomiss").toString (), required, context,
					1, name, 1));
		}
		// compile script
		expression = msgs.createExpression (this, src.getExpressionText (),
				context);
		// and create the field (even if nothing is selected)
		variable = new SimpleVariable (name, context);
		((SimpleVariable) variable).setQuestion(this);
		// value range from the labels
		if (labels != null)
			variable.addConstant (new QuestionSpec (1, labels.getCount (), "0"));
		// register this question as the variable's owner
		variable.setOwner (this);
		// and finally store in context
		context.addVariable (variable, true);
	}


	@Override
	public final void refreshOpenVariables () {
		super.refreshOpenVariables ();
		variable.resetToDefault ();
	}


	@Override
	public final OutputFlags create (VarIncSettings settings, LineBuffer writer,
			Colmap map, String prefix, String indent,
			boolean created) {
		FieldSpec fs = map.get (prefix);
		if (fs == null)
			return null;
		int start = fs.getStart ();
		int e = fs.getEnd ();
		String name = exportName (prefix);
		writer.appendLine (String.format ("%sSingleQ %s = %d %d;", indent, name,
				start, e));
		BaseText txt = getTextLabel ();
		BaseText ttl = getTitleLabel ();
		if (txt != null)
			writer.appendLine (String.format ("%stext=\"%s\";", indent,
					AesDecryptAction.sanitizeText (txt.toString ())));
		if (ttl != null)
			writer.appendLine (String.format ("%stitle=\"%s\";", indent,
					AesDecryptAction.sanitizeText (ttl.toString ())));
		writer.appendLine (new StringBuilder (String.valueOf (indent)).append ("labels=")
				.toString ());
		labels.writeLabels (writer, indent);
		writer.appendLine (new StringBuilder (String.valueOf (indent)).append (";").toString ());
		OutputFlags rc = new OutputFlags ();
		// counts are always written for questions
		rc.getForCounts ().add (name);
		// header needed
		rc.getForHeaders ().add (name);
		// value labels
		rc.getValueLabels ().put (name, getExportFlags ());
		// and children as well
		if (items != null)
			for (Question q : items) {

				Question.writeQuestion (writer, indent, exportName (q.name), rc,
						getExportFlags ());
			}
		return rc;
	}


	@Override
	public final JQuestion toQuestion () {
		JQuestion rc = super.toQuestion ();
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
		NumericValue v = variable.getValue ();
		if (!v.isMissing ()) {
			JLabelAnswer answer = new JLabelAnswer ();
			answer.setQuestionName (getName ());
			answer.setLabelValue ((int) v.value);
			GridItem gi = getLabels ().findByValue (v);
			if (gi != null && gi.isLabelled ()) {
				// consult variable
				String n = labelNameFor ((int) v.value);
				Variable ov = context.getVariable (n);
				if (ov != null)
					answer.setOpenText (ov.toIntegerString ());
			}
			matrix.add (answer);
		}
	}


	public final void setAnswer (NumericValue v) {
		variable.setValue (v);
	}


	public final String labelFor (NumericValue selection) {
		GridItem it = labels.findByValue (selection);
		return it == null ? "" : it.getLabelText ();
	}


	/**
	 * rendering the control as a select
	 */
	@Override
	public final String renderSelect () {
		LineBuffer rc = new LineBuffer ();
		NumericValue v = variable.getValue ();
		// open the select statement
		rc.appendLine (new StringBuilder ("<select name=\"").append (getName ())
				.append ("s\" >").toString ());
		// loop over all label elements
		LinkedList<Element> labs = super.getLabels ().findAll (context
				.isIgnoreFilter (), Integer.MAX_VALUE);
		for (Element el : labs) {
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
					it.getLabelText ()).append ("</option>").toString ();
			rc.appendLine (line);
		}
		rc.appendLine ("</select>");
		return rc.toString ();
	}


	/**
	 * add LaTeX code
	 */
	@Override
	public final List<String> toLatex () {
		List<String> rc = super.toLatex ();
		NumericValue v = variable.getValue ();
		rc.add ("\\begin{small}");
		rc.add ("\\arrayrulecolor{colBorder}");
		rc.add ("\\begin{tabularx}{\\linewidth}{|C{7mm}X|}");
		rc.add ("  \\hline");
		// process the items
		List<Element> el = labels.getElements (true);
		for (Element e : el) {
			if (e instanceof GridItem) {
				GridItem it = (GridItem) e;
				// select proper image
				String image = LatexExporter.radioImagePath (it.getIndex () == v.value);
				// get our openlabel, if any
				String ol = "";
				if (it.isLabelled ()) {
					String on = labelNameFor (it.getIndex ());
					Variable var = getContext ().getVariable (on);
					String gl = LatexExporter.toLatex (var.toIntegerString ());
					if (gl.isEmpty ())
				    	gl = "-";
					ol = new StringBuilder ("\\qopenlabel{").append (gl).append (
							"}").toString ();
				}
				// add the line
				rc.add (String.format (
						"  \\includegraphics[align=c,width=3mm]{%s} & %s %s\\\\",
				// no newline. We are inside a table
						image, LatexExporter.toLatex (it.getLabelText ()), ol));
				rc.add ("  \\hline");
				// mixed in table cells?
			} else if (e instanceof TableCell) {
				TableCell tc = (TableCell) e;
				rc.add (String
						.format (
								"  \\multicolumn{2}{|L{\\the\\dimexpr \\linewidth - 2mm \\relax}|}{\\qtextlabel{%s}}\\\\",
								LatexExporter.toLatex (tc.getCaption ())));
				rc.add ("  \\hline");
			}
		}
		rc.add ("\\end{tabularx}");
		rc.add ("\\end{small}");
		rc.add ("");
		return rc;
	}
}
