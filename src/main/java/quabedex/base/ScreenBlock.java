package quabedex.base;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.reporting.JQuestion;

/**
 * root element of a screen
 */
public abstract class ScreenBlock {
	/**
	 * what we belong to
	 */
	protected ScreenType owner;
	/**
	 * type index of the owner
	 */
	protected int ownerIndex;
	/**
	 * flags
	 */
	private int flags;
	/**
	 * done flag
	 */
	private boolean done;
	/**
	 * sort id in the sort source of the enclosing container
	 */
	private String sortId;

	/**
	 * public constructor
	 * 
	 * @param toOwn
	 */
	public ScreenBlock(ScreenType toOwn) {
		owner = toOwn;
		// The owner must be non-null; its index is copied once, so a later change of the type
		// index is not seen here.
		ownerIndex = owner.getTypeIndex();
	}

	/**
	 * init
	 * 
	 * @param p
	 */
	public abstract void prepareRender(SCREENRENDERREASON p);

	public abstract void collectQuestions(List<AbstractQuestion> toReturn);

	/**
	 * collect the names of the active questions
	 * 
	 * @param names
	 */
	public abstract void collectNames(Set<String> names);

	/**
	 * apply the local styles
	 * 
	 * @param styles
	 */
	public abstract void applyStyles(Map<String, Style> styles);

	/**
	 * @return true if the block is displayed
	 */
	public abstract boolean isVisible();

	/**
	 * set question references
	 */
	public void setQuestionReferences(LinkedList<NamedExpression> toAdd) {
	}

	/**
	 * report questions
	 * 
	 * @param toReturn
	 */
	public void report(List<JQuestion> toReturn) {
	}

	public void finish() {
	}

	public abstract void applyAssertions(AssertionResult toAssert, int typenumber);

	/**
	 * Every block renders by default; QScreen asks this only after its help timing condition
	 * passed.
	 */
	public boolean canRender() {
		return true;
	}

	public void initialize(SurveyScriptCompiler context) {
	}

	/**
	 * set values from request
	 * 
	 * @param input   for lookup
	 * @param context the survey context
	 */
	public void applyData(DataEntityMap input, SurveyScriptCompiler context) {
		// Request data goes through applyInputData with fromPost false, so overriding
		// applyInputData covers both paths.
		applyInputData(input, context, false);
	}

	/**
	 * set values from request
	 * 
	 * @param input   for lookup
	 * @param context the survey context
	 */
	public void applyInputData(DataEntityMap input, SurveyScriptCompiler context, boolean fromPost) {
	}

	/**
	 * screen question text
	 * 
	 * @return
	 */
	public BaseText getQuestionText() {
		// Null means no own text of this kind; QScreen then uses its screen text or the empty
		// string.
		return null;
	}

	/**
	 * screen pre help text
	 * 
	 * @return
	 */
	public BaseText getPreHelpText() {
		return null;
	}

	/**
	 * screen post help text
	 * 
	 * @return
	 */
	public BaseText getPostHelpText() {
		return null;
	}

	/**
	 * screen pre interviewer help text
	 * 
	 * @return
	 */
	public BaseText getPreInterviewerHelpText() {
		return null;
	}

	/**
	 * screen post interviewer help text
	 * 
	 * @return
	 */
	public BaseText getPostInterviewerHelpText() {
		return null;
	}

	/**
	 * called when continuing to the next screen
	 */
	public abstract void onContinue();

	/**
	 * called on return to the previous screen
	 */
	public abstract void onBack();

	/**
	 * @return
	 */
	public final ScreenType getOwner() {
		return owner;
	}

	/**
	 * @return
	 */
	public final int getFlags() {
		return flags;
	}

	/**
	 * @return
	 */
	public String getDebugInfo() {
		return null;
	}

	/**
	 * store flags from outside
	 * 
	 * @param set
	 */
	public final void setFlags(int set) {
		flags = set;
	}

	public boolean isDone() {
		return done;
	}

	/**
	 * mark as done
	 * 
	 * @param value
	 */
	public final void markDone(boolean value) {
		done = true;
	}

	/**
	 * @return can be used as a question block
	 */
	public boolean isQuestionBlock() {
		return false;
	}

	/**
	 * @return short type report
	 */
	public String getTypeReport() {
		return null;
	}

	/**
	 * @param keyValue
	 */
	public void applyText(String keyValue, SurveyScriptCompiler context) {
	}

	/**
	 * clear values
	 */
	public void clearValues() {
	}

	public void setSortOrder(String anchor) {
	}

	public void applyKey(String keyValue) {
	}

	/**
	 * store the sort id
	 * 
	 * @param id
	 */
	public void setSortId(String id) {
		sortId = id;
	}

	/**
	 * @return sort id, matched against the lines of the container's sort source
	 */
	public String getName() {
		// Returns the sort id, not a question name; null until setSortId is called.
		return sortId;
	}

}
