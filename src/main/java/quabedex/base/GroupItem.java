package quabedex.base;

import quabedex.base.tokenizer.Token;

/*******************************************************************************
 * This class represents a group item or alternative in a LabelGroup.
 *
 */
public final class GroupItem {

    /** The owner group. */
    private LabelGroup owner;

    /** The next item. */
    private GroupItem next;

    /** The name. */
    private BaseText name;

    /** The Json alternative text . */
    private BaseText jsonText;

    /** The code. */
    private int code;

    /**
     * Filter condition.
     */
    private Expression filter;

    /********************************************************************
     * Creates a GroupItem with a label name, a code value and a
     * filter expression object.
     *
     * @param group  the group
     * @param code   the code
     * @param lname  the label name
     * @param fltAr  the filter condition token array
     * @param json   the json alternative text
     * @param compiler the compiler
     */
    GroupItem(LabelGroup group, int code, String lname, Token fltAr[], String json, SurveyScriptCompiler compiler) {
	this.owner = group;
	this.filter = new Expression(fltAr);
	// The entry key is group name + "_sn_" + code, e.g. group "q5" with code 3 gives "q5_sn_3".
	// Two items with the same code therefore use the same key.
	this.name = compiler.addEntry(group.name + "_sn_" + code, lname);
	this.code = code;
	if (json != null) {
	    // The json key is the name key with a "json." prefix, e.g. "json.q5_sn_3". It starts
	    // disabled, and setReversed changes only the name, not this text.
	    this.jsonText = compiler.addEntry("json." + group.name + "_sn_" + code, json);
	    this.jsonText.setEnabled(false);
	}
    }

    /********************************************************************
     * Validate.
     * 
     * @param compiler the compiler
     */
    public void validate(SurveyScriptCompiler compiler) {
	// An item without condition text is reported, and initialize is not called for it.
	if (this.filter.getText() == null) {
	    compiler.getLogger().reportDebugError(String.format("%s.%d missing condition", owner.name, code));
	    return;
	}

	this.filter.initialize(compiler);
    }

    /********************************************************************
     * Gets the label name. Returns null if the filter does not evaluate
     * to true.
     * 
     * @return the label name
     */
    public String getLabelName() {
	// Inactive items give null, and LabelGroup.getLabel relies on that to leave them out of the
	// joined text.
	if (filter.evaluate()) {
	    return this.name.toString();
	}
	return null;
    }

    /********************************************************************
     * Gets the filter expression.
     * 
     * @return the filter expression
     */
    public Expression getCondition() {
	return filter;
    }

    /********************************************************************
     * Getter for pointer to next group item in chain, or null if this
     * is the last one.
     * 
     * @return the next
     */
    public GroupItem getNext() {
	return next;
    }

    /********************************************************************
     * Set the pointer to the next alternative in chain.
     * 
     * @param item the new next item
     */
    public void setNext(GroupItem item) {
	next = item;
    }

    /********************************************************************
     * Sets the reversed flag for the name text.
     * 
     * @param flag reversed flag
     */
    public void setReversed(boolean flag) {
	if (name != null) {
	    name.setEnabled(flag);
	}
    }

    /********************************************************************
     * Gets the text measure associated with this group item's name
     * text.
     * 
     * @return the name measure
     */
    public BaseText getNameMeasure() {
	return name;
    }

    /********************************************************************
     * Gets the code.
     * 
     * @return the code
     */
    public int getCode() {
	return code;
    }

    /********************************************************************
     * Condition match of code value and range [fh1; fh2].
     * 
     * @param fh1  the from (lower) value
     * @param fh2  the to (upper) value
     * @return true, if successful
     */
    public boolean matchesRange(NumericValue fh1, NumericValue fh2) {
	// A set bound and a missing bound never match, whatever the code.
	if (fh1.state != fh2.state) {
	    return false;
	}

	// With missing bounds the test is inverted: the item matches only when its filter is false.
	if (fh1.isMissing()) {
	    if (filter.evaluate() == false)
		return true;

	} else {
	    // The range is inclusive at both ends, e.g. [2; 5] accepts codes 2, 3, 4 and 5, and only
	    // when the filter is true.
	    if (code >= fh1.value && code <= fh2.value) {
		if (filter.evaluate())
		    return true;
	    }
	}
	return false;
    }

    /********************************************************************
     * Gets the value text, returns an empty string if the filter condition
     * does not evaluate to true.
     * 
     * @return the value text
     */
    public String getValueText() {
	// The empty string for an inactive item is what lets LabelGroup.join skip it.
	if (filter.evaluate() == true)
	    return Variable.DECIMAL_FORMAT.format(code);
	else
	    return "";
    }

    /********************************************************************
     * Condition match of code value
     * 
     * @param value the test value
     * @return true, if successful
     */
    public boolean matchesCode(int value) {

	if (code == value && filter.evaluate()) {
	    return true;
	}
	return false;
    }

    /********************************************************************
     * Gets the number of value digits
     * 
     * @return the digits
     */
    public int getDigits() {
	// log10(0) is negative infinity, so zero is handled first. For example, 7 gives 1, 42 gives 2
	// and 100 gives 3.
	if (code == 0)
	    return 1;
	return (int) Math.log10(code) + 1;
    }

    /********************************************************************
     * Returns this item as a string in a format suitable for saving to a
     * script file
     * 
     * @return a string
     */
    public String toScriptString() {
	// Writes the code, a space and the sanitized name in quotes, e.g. 3 "Yes".
	StringBuilder sb = new StringBuilder().append(code).append(" \"").append(AesDecryptAction.sanitizeText(name.toString()))
		.append("\"");
	return sb.toString();
    }

    /********************************************************************
     * Gets the json text.
     * 
     * @param format the format
     * @return the json text
     */
    public String getJsonText(boolean format) {
	if (jsonText == null)
	    return "";

	String json = null;

	// Either source may return null, and null is returned as "".
	if (format)
	    json = jsonText.getBody();
	else
	    json = jsonText.toString();

	if (json == null)
	    return "";

	return json;
    }

    /********************************************************************
     * Checks for next item.
     * 
     * @return true, if successful
     */
    public boolean hasNext() {
	if (next != null)
	    return true;
	return false;
    }
}
