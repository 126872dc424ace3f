/*
 * Represents a question without input whose only body is an optional informational text,
 * registered with the compiler under the question name plus "_st". The constructor also has the
 * logger create the screen assignment processor for the source's screen type; resetting clears
 * nothing and the reported JSON type is "text".
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.reporting.JQuestion;

/**
 * Represents a non-input question
 */
public final class TextQuestion extends AbstractQuestion {

	/** used for informational texts */
	private BaseText editor;
	
	public TextQuestion(QuestionSource q) {
		super(q);
		
		MessageReporter mr = compiler.getLogger();
		String txt;
		// Without source text, editor stays null and collectBody returns an empty list.
		if((txt=q.getText())!=null) {
			editor=compiler.addEntry(getName()+"_st",q.getText());
		}
		
		processor=mr.createAssignment(this, q.getScreenType());
	}
	
	@Override
	public final void resetValues() {
		// nothing to clear
	}
	
	@Override
	public final JQuestion toJQuestion() {
		JQuestion question = super.toJQuestion(); 
		question.setType("text");
		return question;
	}

	@Override
	public final void onScreenRender(SCREENRENDERREASON sro) {
		super.onScreenRender(sro);
	}
	
	public final BaseText getEditor() {
		return editor;
	}
	
	@Override
	public final List<String> toLatexLines() {
		return super.toLatexLines();
	}
	
	@Override
	final List<BaseText> collectBody() {
		List<BaseText> list = new LinkedList<BaseText>();
		addIfPresent(editor,list);
		return list;
	}
	
}
