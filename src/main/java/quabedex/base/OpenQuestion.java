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
		
		MessageReporter logger = survey.getLogger();
		binding = logger.createLoop(this,qs.getRandomId());
		initField(qs);	
        if ((survey.getPostEdit()==POSTEDIT.opens)&&(!(this instanceof ResultField)))
        {
            postEditOpens=true;
        }
    }
	
	public final boolean isPlotted()
	{
		return plotted;
	}

    @Override
    public final void releaseField()
    {
        ((StringVariable)variable).reset();
    }


	@Override
	public final OutputFlags create(VarIncSettings settings, LineBuffer bt, Colmap colmap, String label, String prefix, boolean filters)
	{
		BaseText textField=getTextVar();
		BaseText titleField=getTitleVar();
		OutputFlags llist=new OutputFlags ();
		if (plotted)
		{
			FieldSpec fst = colmap.get (label);
			if (fst==null)
			{
				return null;
			}
			int offset=fst.getStart ();
			int i2=fst.getEnd ();
			int i3 = fst.getCount();
			bt.writeLine(String.format("%sSingleQ %s = %d %d;",prefix,idOf(label+".counter"),offset,i2));
			if (textField!=null)
			{
				bt.writeLine(String.format("%stext=\"%s\";",prefix,AesDecryptAction.sanitizeText(textField.toString())));
			}
			if (titleField!=null)
			{
				bt.writeLine(String.format("%stitle=\"%s\";",prefix,AesDecryptAction.sanitizeText(titleField.toString())));
			}
			// each point is stored as an x and a y column, 4 columns apart
			int i=0;
			for (int i1=1;i1<=(i3/2);i1++)
			{
				String k1=idOf(label+".p"+i1+".x");
				String k2=idOf(label+".p"+i1+".y");
				i+=4;
				bt.writeLine(String.format("%sSingleQ %s = %d %d;",prefix,k1,offset + i,i2));
				i+=4;
				bt.writeLine(String.format("%sSingleQ %s = %d %d;",prefix,k2,offset + i,i2));
				llist.getForMeans ().add (k1);
				llist.getForMeans ().add (k2);
                llist.getValueLabels().put (k1,getLabelArray());
                llist.getValueLabels().put (k2,getLabelArray());
			}
			return llist;
		}

		Question.writeOpen(bt,prefix,idOf(label),llist,getLabelArray());
		if (textField!=null)
		{
			bt.writeLine(String.format("%stext=\"%s\";",prefix,AesDecryptAction.sanitizeText(textField.toString())));
		}
		if (titleField!=null)
		{
			bt.writeLine(String.format("%stitle=\"%s\";",prefix,AesDecryptAction.sanitizeText(titleField.toString())));
		}
		return llist;
	}
	
	@Override
	public final JQuestion toJson()
	{
		JQuestion q=super.toJson();
		q.setType("open");
		return q;
	}
	
	@Override
	public final void addAnswers(List<JAnswer> l)
	{
		JOpenAnswer ja=new JOpenAnswer();
		ja.setQuestionName(getName());
		ja.setText(variable.getValueString());
		l.add(ja);		
	}
	
	
	protected void initField(QuestionSource qs)
	{
		String name = getName();
		if (qs.isAllowMissing ())
		{
			String message = "num(" + name + ") ge 1 \"" + qs.getMissingMessage () + "\"";
			assertions.addFirst(new Assertion(name+"_assrt_nomiss", message, survey, 1, name, 1));
		}

		variable=new StringVariable(name,survey);
		if (plotted)
		{
			int count=(plotPoints<<1)+1;
			variable.setConstant (new Constant(count, 4, "plot", DATATYPE.m));
			survey.addVariable(variable);
			survey.registerVariable(name+".counter");
			for (int i=1;i<=(count/2);i++)
			{
				survey.registerVariable(String.format("%s.p%d.x",name,i));
				survey.registerVariable(String.format("%s.p%d.y",name,i));
			}
		}
		else
		{
			survey.addVariable(variable,true);
		}
		variable.attach (this);
        
	}
	
	@Override
	public final List<String> toLatexLines()
	{
		List<String> l=super.toLatexLines();
		l.add("\\qopenfield{"+LatexExporter.toLatex(variable.getValueString())+"}");
		l.add("");
		return l;
	}	
	
	public final String getValueText()
	{
		return variable.getValueString();
	}
	
	public final void setValue(String s)
	{
		((StringVariable)variable).setValue(s);
	}
	
	@Override
	final List<BaseText> collectTexts()
	{
		return new LinkedList<>();
	}	
	
}
