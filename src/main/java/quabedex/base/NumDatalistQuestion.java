/*
 * Models a question with one numeric entry per value label. The constructor creates a
 * SimpleVariable for each label that has a NumFormat, keyed "name.id", and registers it with the
 * compiler and as a cell of a ReferenceArray. validateAnswer checks typed text against a format,
 * stores the parsed value and records the first error text; runAssertions then reports that text
 * in place of the normal assertions, and reset2 clears this state before a new round. create
 * writes export macro and column lines, while addAnswers and toLatexLines render the stored values
 * for JSON and LaTeX output.
 */
package quabedex.base;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JNumLabelAnswer;
import quabedex.base.json.reporting.JQuestion;

public final class NumDatalistQuestion extends QuestionBase implements VarIncFactory

{
	/**
	 * Per-label numeric variables keyed "questionName.labelIndex". Labels without a NumFormat get
	 * no entry, so a lookup for them yields null.
	 */
	private HashMap<String, SimpleVariable> labels2;
	private boolean allowMissing;
	/**
	 * Only reset2 sets this to true; any failed validateAnswer call sets it to false until the
	 * next reset2.
	 */
	private boolean valid;
	private String errorText;
	private BaseText naVariable;
	

	public NumDatalistQuestion(QuestionSource qs)
	{
		super(qs);
		String name=getName();

		labels2 = new HashMap<>();
		MessageReporter logger = compiler.getLogger();
		processor = logger.createOutput(this, qs.getScreenType(), compiler);
		allowMissing = qs.isAllowMissing();
		// The NA text entry is registered before the labels check, so it exists even when the
		// question has no labels.
		naVariable = compiler.addEntry("_num_" + name + "_na", compiler.getLabelText ());
		if (labels == null)
		{
			return;
		}
		if (qs.getNaVar() != null)
		{
			// The NA option is added to the labels before the value labels are read below.
			labels.addEntry(qs.getNaVar(), true);
		}
		LinkedList<IndexedVariable3> li = labels.getValueLabels();
		
		// The array is registered with the compiler before any cells are added; each label with a
		// format then adds one cell under its own label index.
		cell = new ReferenceArray(name, compiler, false);
		cell.attach(this);
		compiler.addVariable(cell);
		
		for (IndexedVariable3 fi : li)
		{
			int id = fi.getIndex();
			String key=name + "." + id;
				SimpleVariable v = new SimpleVariable(key, compiler);
				NumFormat nf = fi.getNumFormat();
				// A label without a format is reported and skipped, so it gets no variable, no map
				// entry and no array cell.
				if (nf == null)
				{
					logger.reportDebugError("Question " + name + ", label [" + fi.toString() + "]: num format missing");
					continue;
				}
				// The constant's width and pattern come from the label's format; for example,
				// bounds {1,3,0,2} with min 0 give width 3+2+1 = 6.
				v.setConstant(new Constant(1, nf.getWidth(), nf.getFormat().toPattern()));
				compiler.addVariable(v, true);
				labels2.put(key, v);
				((ReferenceArray)cell).addCell(id, v);
		}
	}
	
	@Override
	public final void bindAll()
	{
		super.bindAll();
		MessageReporter logger = compiler.getLogger();
		if (!logger.isDebug())
		{
			return;
		}
		// The check runs only in debug mode and only when dlFlag2 is set.
		if (!dlFlag2)
		{
			return;
		}
		// a simple datalist needs exactly one label, and that one open
		boolean error=false;
		if (labels==null)
		{
			error=true;
		}
		else
		{
			List<Element2> list=labels.getItems(false);
			if (list.size()!=1)
			{
				error=true;
			}
			else
			{
				// With exactly one item, the result depends only on whether that item is open.
				error=!list.get(0).isOpen();
			}
		}
		if (error)
		{
			logger.reportError("Datalist[simple] requires exactly 1 label with 'open'");
		}
	}

	@Override
    public final void resetValues ()
    {
		super.resetValues ();
		for (SimpleVariable v:labels2.values())
		{
			v.resetToDefault();
		}
    }

	@Override
	public final void addAssertion(String errmsg, String name, int i)
	{
		// The assertion holds when exactly one of two things is true: the open text is non-empty,
		// or cell name.i is missing. For example, name "q5_o3", question "q5" and i=3 compare
		// strlen(q5_o3) with q5.3. The suffix is appended only after the message is built, so the
		// message uses the plain name while the assertion id ends in "_qopnassrt".
		String message=String.format("(strlen(%s) ge 1) xor (%s.%d eq _missing) \"%s\"", name,getName(),i,errmsg);
		name+="_qopnassrt";
		assertions.add(new Assertion(name, message, compiler, 1, getName(), 2));
	}
	
	@Override
	public final void runAssertions(AssertionResult result, int timer)
	{
		// A failed validation replaces every normal assertion with one message that carries the
		// first recorded error text.
		if (!valid)
		{
			result.active = false;
			result.messages.add(new Message2(errorText,1,getName()));
			return;
		}
		super.runAssertions(result, timer);
	}
	
	@Override
	public final OutputFlags create(VarIncSettings settings, LineBuffer bt, Colmap colmap, String label, String prefix, boolean filters)
	{
		String title=getText(false);
		// Defines one macro for the question. Each label line below calls it with its export id,
		// its label text, its start column or "*", and the field's end value as the width
		// argument.
		bt.addLine(String.format("%s#macro #%s(&name, &title, &col, &width)",prefix,label));
		bt.addLine(String.format("%s  SingleQ &name = &col &width;",prefix));
		bt.addLine(String.format("%s  text = \"%s\";",prefix,AesDecryptAction.sanitizeText(title)));
		bt.addLine(String.format("%s  title = \"&title\";",prefix));
		bt.addLine(String.format("%s#endmacro",prefix));
		bt.addLine("");
		
		OutputFlags flagList=new OutputFlags ();
		// i2 counts every label visited, including those skipped for lacking a column mapping. If
		// the first label has no mapping, no later label gets a fixed start column.
		int i2 = -1;
		for (IndexedVariable3 en:labels.getValueLabels())
		{
			i2++;
			int i = en.getIndex ();
			String qid2=String.format("%s.%d",label,i);
			String qid3=mapExport(qid2);
			FieldSpec fst=colmap.get(qid2);
			if (fst==null)
			{
				continue;
			}
			int offset=fst.getStart ();
			int i3=fst.getEnd ();
			boolean disabled = false;
			Expression xpn=null;
			// With filters on, a label that has a condition is wrapped in a setfilter/endfilter
			// pair, and its line is indented by two more spaces.
			if (filters)
			{
				xpn = en.getCondition();
				if (xpn != null)
				{
					disabled = true;
					String s2;
					if (xpn.getFilterText() == null)
					{
						s2 = "";
					}
					else
					{
						s2 = " text \"" + xpn.getFilterText() + "\"";
					}
					bt.addLine(String.format("%ssetfilter %s%s = %s;", prefix, qid3, s2, xpn.getConditionText()));
				}
			}
			// only the first label gets a fixed column, the others follow on
			String str2;
			if (i2==0)
			{
				str2 = String.valueOf(offset);
			}
			else
			{
				str2 = "*";
			}
			String indent = prefix;
			if (disabled)
			{
				indent = prefix + "  ";
			}
			bt.addLine(String.format("%s#%s(\"%s\" \"%s\" %s %d)",indent,label,qid3,AesDecryptAction.sanitizeText(en.getLabel2().toString()),str2,i3));
			flagList.getForMeans ().add (qid3);
			flagList.getValueLabels ().put (qid3,getLabelArray());
			if (en.isOpen())
			{
				// Open labels also get a variable header for their text, under the id
				// "label.index.open".
				Question.writeVariableHeader (bt,prefix,mapExport(qid2+".open"),flagList,getLabelArray());
			}
			if (disabled)
			{
				bt.addLine(String.format("%sendfilter %s;", prefix, qid3));
			}
		}
		return flagList;
	}

	public final void reset2()
	{
		valid=true;
		errorText = null;
		((ReferenceArray)cell).resetToDefault();
	}
	
	public final boolean validateAnswer(int id, String s, NumFormat nf, QuestionValue vartag)
	{
		String key=String.format("%s.%d", getName(),id);
		SimpleVariable v = labels2.get(key);
		boolean b=true;
		// Text the format rejects fails unless missing answers are allowed and the text is empty.
		// isValid("") is false, so an empty answer fails when allowMissing is off but passes when
		// it is on. An accepted empty answer leaves the stored value unchanged.
		if ((!nf.isValid(s))&&((!allowMissing)||(s.length()!=0)))
		{
			valid=false;
			b=false;
		}
		else
		{
			if (s.length()>0)
			{
				s=s.replaceAll(",", ".");
				double d;
				if (s.length()==0)
				{
					d=0;
				}
				else
				{
					d=AesDecryptAction.parseDoubleValue(s);
				}
				v.setValue((new NumericValue(d)));
			}
		}
		// errorText keeps the first failure's message; later failures in the same round do not
		// overwrite it.
		if (!valid)
		{
			if (errorText == null)
			{
				errorText = nf.getOnName();
			}
		}
		// vartag reflects only this answer's result, while valid stays false for the rest of the
		// round once any answer fails.
		vartag.valid=b;
		return b;
	}
	
	public final String getNaName()
	{
		return naVariable.toString();
	}
	
	/**
	 * true if answers may stay missing (allowmissing): a slider start value is then only a preset, not an answer
	 */
	public final boolean isAllowMissing()
	{
		return allowMissing;
	}
	
	public final NumericValue getValue(int id)
	{
		// The id must belong to a label that received a variable in the constructor; otherwise the
		// map lookup yields null.
		String key=String.format("%s.%d", getName(),id);
		SimpleVariable v = labels2.get(key);
		return v.getValue();
	}
	
	@Override
	public final void collectQuestions(List<Question> list)
	{
		super.collectQuestions(list);
		if (labels2!=null)
		{
			list.addAll(labels2.values());
		}
	}
	
	@Override
	public final JQuestion toJQuestion ()
	{
		JQuestion q=super.toJQuestion ();
		q.setType("num");
		return q;
	}
	
	@Override
	public final void addAnswers (List<JAnswer> l)
	{
		JMultiAnswer ja=new JMultiAnswer ();
		ja.setQuestionName (getName());
		QArray table=(QArray)cell;
		// Values are read by position i (1, 2, ...) in label order, but each answer records the
		// label's own index. For labels 5 and 7, positions 1 and 2 are read and reported as labels
		// 5 and 7.
		int i=0;
		List<IndexedVariable3> items=getLabels ().getValueLabels ();
		for (IndexedVariable3 fi:items)
		{
			int i2=fi.getIndex ();
			i++;
			NumericValue v=table.getValue (i);
			// Missing values are left out of the answer entirely, so the list holds only answered
			// labels.
			if (v.isMissing ())
			{
				continue;
			}
			JNumLabelAnswer labelanswer=new JNumLabelAnswer();
			labelanswer.setLabelValue(i2);
			labelanswer.setNumValue (v.value);
			if (fi.isOpen ())
			{
				String idstring=getOpenKey(i2);
				Variable v1=compiler.getVariable (idstring);
				if (v1!=null)
				{
					labelanswer.setOpenText (v1.toIntegerString ());
				}
			}
			ja.getValues ().add (labelanswer);
		}
		l.add(ja);
	}

	public final String getPrompt() {
		return dlPath;
	}

	public final String getHint() {
		return dlName;
	}

	public final int getMaxLength() {
		return dlKind;
	}

	public final boolean isOpen() {
		return dlFlag2;
	}

	public final boolean isHidden() {
		return dlFlag1;
	}

	public final BaseText getTextEntry() {
		return getTextValue();
	}

	public final BaseText getTitleEntry() {
		return getTitleValue();
	}

	public final BaseText getNaVar() {
		return dlNoResult;
	}
	
	@Override
	public final List<String> toLatexLines()
	{
		List<String> l=super.toLatexLines();
		l.add("\\begin{small}");
		l.add("\\arrayrulecolor{colBorder}");
		l.add("\\begin{tabularx}{\\linewidth}{|L{0.7\\linewidth}X|}");
	    l.add("  \\hline");
		for (Element2 el:labels.getItems(true))
		{
			if (el instanceof IndexedVariable3)
			{
				IndexedVariable3 fi=(IndexedVariable3)el;
				// Input markers become an empty box and open markers are removed, both matched
				// without regard to case, before the label is escaped for LaTeX.
				String label=fi.getText().replaceAll("\\@[iI][nN][pP][uU][tT]","[ ]");
				label=label.replaceAll("\\@[oO][pP][eE][nN]", "");
				label=label.trim();
				String s1="";
				if (fi.isOpen ())
				{
					Variable il=compiler.getVariable (getOpenKey(fi.getIndex()));
					String v=il==null ? "" : il.toIntegerString ();
					String v1=LatexExporter.toLatex(v);
					// An open label with no text shows a dash so the LaTeX cell is never empty.
					if (v1.isEmpty())
					{
						v1="-";
					}
					s1="\\qopenlabel{"+v1+"}";
				}
				SimpleVariable s=labels2.get(getName()+"."+fi.getIndex());
				NumericValue v=s.getValue();
				String s2="";
				if (v.isSet())
				{
					NumFormat nf=fi.getNumFormat();
					s2=nf.getFormat().format(v.value);
					// the special value is shown as the compiler's label text
					if ((nf.hasSpecial())&&(v.value==nf.getSpecialValue()))
					{
						s2=LatexExporter.toLatex(compiler.getLabelText());
					}
				}				
				String s0=String.format("  %s %s & \\qnuminput{%s}\\\\",LatexExporter.toLatex(label),s1,s2);
				l.add(s0);
	            l.add("  \\hline");
			}
			else if (el instanceof TableCell)
			{
				TableCell tc=(TableCell)el;
				String s0=String.format("  \\multicolumn{2}{|L{\\the\\dimexpr \\linewidth - 2mm \\relax}|}{\\qtextlabel{%s}}\\\\",LatexExporter.toLatex(tc.getText()));
				l.add(s0);
	            l.add("  \\hline");
			}
		}
		l.add("\\end{tabularx}");
		l.add("\\end{small}");
		l.add("");
		return l;
	}
	
	@Override
	final List<BaseText> collectBody ()
	{
		List<BaseText> list=new LinkedList<>();
		// NA texts are listed ahead of the inherited body entries.
		addIfPresent(dlNoResult,list);
		addIfPresent(naVariable,list);
		list.addAll(super.collectBody());
		return list;
	}	
	
}
