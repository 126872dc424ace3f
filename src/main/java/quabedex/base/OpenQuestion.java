/*
 * Models a free-text question whose answer lives in a StringVariable. When plotted, the variable
 * instead carries a plot constant, and the compiler registers a counter plus an x and a y variable
 * for each point. The constructor reads the plot settings before calling initField, which depends
 * on them. It turns on post-editing when the compiler's post-edit mode is opens, unless the object
 * is a ResultField. create writes the export definitions, and the cell's text is passed unchanged
 * to JSON and LaTeX output.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.DATATYPE;
import quabedex.base.enums.POSTEDIT;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JOpenAnswer;
import quabedex.base.json.reporting.JQuestion;

public class OpenQuestion extends QuestionBase2 implements VarIncFactory
{
	private boolean plotted;
	private int plotPoints;
	
	public OpenQuestion(QuestionSource qs)
	{
		super(qs);
		
		plotted=qs.isPlotted();
		plotPoints=qs.getPlotPoints();
		
		MessageReporter logger = compiler.getLogger();
		processor = logger.createLoop(this,qs.getScreenType());
		initField(qs);	
        if ((compiler.getPostEdit()==POSTEDIT.opens)&&(!(this instanceof ResultField)))
        {
            postEdit=true;
        }
    }
	
	public final boolean isPlotted()
	{
		return plotted;
	}

    @Override
    public final void resetValues()
    {
        ((StringVariable)cell).resetToDefault();
    }


	@Override
	public final OutputFlags create(VarIncSettings settings, LineBuffer bt, Colmap colmap, String label, String prefix, boolean filters)
	{
		BaseText textField=getTextValue();
		BaseText titleField=getTitleValue();
		OutputFlags llist=new OutputFlags ();
		if (plotted)
		{
			FieldSpec fst = colmap.get (label);
			if (fst==null)
			{
				// Without a column mapping, a plotted question returns null rather than empty
				// flags; merge ignores a null argument.
				return null;
			}
			int offset=fst.getStart ();
			int i2=fst.getEnd ();
			int i3 = fst.getCount();
			bt.addLine(String.format("%sSingleQ %s = %d %d;",prefix,mapExport(label+".counter"),offset,i2));
			if (textField!=null)
			{
				bt.addLine(String.format("%stext=\"%s\";",prefix,AesDecryptAction.sanitizeText(textField.toString())));
			}
			if (titleField!=null)
			{
				bt.addLine(String.format("%stitle=\"%s\";",prefix,AesDecryptAction.sanitizeText(titleField.toString())));
			}
			// each point is stored as an x and a y column, 4 columns apart
			int i=0;
			// The field count is 2n+1 (the counter plus n pairs), so integer halving yields n. A
			// count of 7 gives 3 points, with columns at offset+4, offset+8, offset+12 and so on.
			for (int i1=1;i1<=(i3/2);i1++)
			{
				String k1=mapExport(label+".p"+i1+".x");
				String k2=mapExport(label+".p"+i1+".y");
				i+=4;
				bt.addLine(String.format("%sSingleQ %s = %d %d;",prefix,k1,offset + i,i2));
				i+=4;
				bt.addLine(String.format("%sSingleQ %s = %d %d;",prefix,k2,offset + i,i2));
				llist.getForMeans ().add (k1);
				llist.getForMeans ().add (k2);
                llist.getValueLabels().put (k1,getLabelArray());
                llist.getValueLabels().put (k2,getLabelArray());
			}
			return llist;
		}

		// Without plotting, the whole answer is one variable written through the shared header
		// helper.
		Question.writeVariableHeader(bt,prefix,mapExport(label),llist,getLabelArray());
		if (textField!=null)
		{
			bt.addLine(String.format("%stext=\"%s\";",prefix,AesDecryptAction.sanitizeText(textField.toString())));
		}
		if (titleField!=null)
		{
			bt.addLine(String.format("%stitle=\"%s\";",prefix,AesDecryptAction.sanitizeText(titleField.toString())));
		}
		return llist;
	}
	
	@Override
	public final JQuestion toJQuestion()
	{
		JQuestion q=super.toJQuestion();
		q.setType("open");
		return q;
	}
	
	@Override
	public final void addAnswers(List<JAnswer> l)
	{
		JOpenAnswer ja=new JOpenAnswer();
		ja.setQuestionName(getName());
		ja.setText(cell.getValueString());
		l.add(ja);		
	}
	
	
	protected void initField(QuestionSource qs)
	{
		String name = getName();
		if (qs.isAllowMissing ())
		{
			// When allowmissing is set, an assertion requiring num(name) to be at least 1 goes to
			// the front of the list, carrying the configured missing message.
			String message = "num(" + name + ") ge 1 \"" + qs.getMissingMessage () + "\"";
			assertions.addFirst(new Assertion(name+"_assrt_nomiss", message, compiler, 1, name, 1));
		}

		cell=new StringVariable(name,compiler);
		if (plotted)
		{
			// Example: 3 plot points give count 7, which is the counter plus an x and a y per
			// point; count/2 brings the loop back to 3.
			int count=(plotPoints<<1)+1;
			cell.setConstant (new Constant(count, 4, "plot", DATATYPE.m));
			compiler.addVariable(cell);
			compiler.registerVariable(name+".counter");
			for (int i=1;i<=(count/2);i++)
			{
				compiler.registerVariable(String.format("%s.p%d.x",name,i));
				compiler.registerVariable(String.format("%s.p%d.y",name,i));
			}
		}
		else
		{
			compiler.addVariable(cell,true);
		}
		cell.attach (this);
        
	}
	
	@Override
	public final List<String> toLatexLines()
	{
		List<String> l=super.toLatexLines();
		l.add("\\qopenfield{"+LatexExporter.toLatex(cell.getValueString())+"}");
		l.add("");
		return l;
	}	
	
	public final String getValueText()
	{
		return cell.getValueString();
	}
	
	public final void setValue(String s)
	{
		((StringVariable)cell).setValue(s);
	}
	
	@Override
	final List<BaseText> collectBody()
	{
		// This question contributes no body texts.
		return new LinkedList<>();
	}	
	
}
