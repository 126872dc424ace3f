/*
 * Abstract base for script elements linked into a parent tree; each keeps text and JSON entries
 * registered with a SurveyScriptCompiler, export, lock and display flags, an optional condition
 * and optional variable sets. Level, width and next id are resolved by walking parent links up to
 * the root, while the recursive setters walk down through ValueLabelGroup items. checkFilter
 * stores its outcome in conditionMet, which collect later reads, so filtering should run before
 * collecting. Text and JSON can only be set through a sourceManager.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;
import quabedex.base.tokenizer.Token;

public abstract class Element2 implements Labeled
{
	protected String 							name;
	protected BaseText 							text;
	/**
	 * disabled entry holding the element's JSON, null until setJsonData gets non-null data
	 */
	private BaseText 							jsonData;
	/**
	 * compared against 4 when export state is pushed down the tree
	 */
	protected int 								type;
	/**
	 * outcome of the last checkFilter; false after the name constructor until filtering runs
	 */
	protected boolean 							conditionMet;
	protected boolean 							exported;
	protected boolean 							modified;
	protected boolean 							forced;
	private boolean 							locked;
	protected Expression 						condition;
	private boolean 							marked;
	protected String 							label;
	private int 								index;
	private int									id;
	/**
	 * each array is one set tested against the filter; shared with copies made by the copy
	 * constructor
	 */
	private List<Variable[]>					variableSets;
	/**
	 * null at the root; level, width, next id and qualified name are resolved through it
	 */
	protected Element2 							parent;
	private NumFormat 							numFormat;
	protected boolean							random;				// shuffled with the other random items
	protected boolean							fixed;				// keeps its place when the list is shuffled
	protected boolean							always;				// shown regardless of filters
	protected boolean							exclusive;			// excludes all other answers
	protected boolean							open;				// has an open text field

	Element2(Element2 parent, String name)
	{
		this.modified = false;
		this.forced = false;
		this.locked = false;
		this.numFormat = null;
		this.conditionMet = false;
		this.exported = false;
		this.condition = null;
		this.label = null;
		this.variableSets = null;
		this.parent = parent;
		this.name = name;
	}
	
	/**
	 * builds a copy under a new parent; name, text, JSON data and the random, fixed, always,
	 * exclusive and open flags are not taken from base
	 */
	Element2(Element2 parent, Element2 base)
	{
		this.exported = base.exported;
		this.modified = base.modified;
		this.forced = base.forced;
		this.locked = base.locked;
		this.numFormat = base.numFormat;
		this.conditionMet = true;							// conditions are copied along with the
		this.condition = base.condition;					// respective items 
		this.parent = parent;
		this.type = base.type;
		this.marked = base.marked;
		this.label = base.label;
		this.variableSets = base.variableSets;				// variable sets are shared, not duplicated
		this.index = base.index;
		this.id = base.id;
	}

	/**
	 * leaves every field at its default, so parent is null and getLevel gives -1
	 */
	public Element2()
	{
		
	}
	
	public final void setExportedRecursive(boolean state, boolean subTree)
	{
		this.exported = state;
		// recursion only descends through groups, and a type 4 item's own children are not visited
		// either
		if (subTree && this instanceof ValueLabelGroup)
			for (Element2 item : ((ValueLabelGroup) this).getItems(false))
				if (item.type != 4)								// items of type 4 keep their own state
					item.setExportedRecursive(state, subTree);
	}
	
	public final void setLocked(boolean state)
	{
		this.locked = state;
	}

	public final void setExported(boolean state)
	{
		this.exported = state;
	}
	
	public final void setModified(boolean state)
	{
		this.modified = state;
	}
	
	public final void setForced(boolean state)
	{
		this.forced = state;
	}
	
	public final void setMarked()
	{
		marked = true;
	}
	
	public final void setNumFormat(NumFormat format, boolean subTree)
	{
		setNumFormat(format);
		// elements that are not GridItem ignore the format but their children are still visited
		if (subTree && this instanceof ValueLabelGroup)
			for (Element2 item : ((ValueLabelGroup) this).getItems(false))
				item.setNumFormat(format, subTree);
	}
	
	public final void setNumFormat(NumFormat format)
	{
		// only grid items keep a format; for every other element the call does nothing
		if (this instanceof GridItem)
			numFormat = format;
	}
	
	public final void setCondition(Token[] tokens)
	{
		condition = new Expression(tokens);
	}
	
	public final void setVariableSets(Token[] tokens, SurveyScriptCompiler sourceManager)
	{
		// replaces any earlier sets
		variableSets = AesDecryptAction.parseArgs(tokens, sourceManager);
	}
	
	public final Expression getCondition()
	{
		return condition;
	}

	public final void setLabel(String id)
	{
		label = id;
	}
	
	@Override
	public final String getLabel()
	{
		return label;
	}

	public final void setJsonData(String data, SurveyScriptCompiler sourceManager)
	{
		// null data keeps any earlier entry unchanged
		if (data != null)
		{
			// the key is "json." followed by the type name, so a type name "item" gives
			// "json.item"
			jsonData = sourceManager.addEntry("json." + getTypeName(), data);
			jsonData.setEnabled(false);
		}
	}
	
	public final String getJsonData(boolean body)
	{
		String		json;
		
		if (jsonData == null)
			json = "";
		else
		{
			// body selects the entry's body, otherwise its full string form; a null result is also
			// turned into ""
			json = body ? jsonData.getBody() : jsonData.toString();
			if (json == null)
				json = "";
		}
		
		return json;
	}
	
	public final int getType()
	{
		return type;
	}

	public final String getText()
	{
		// unlike getText(boolean), text must have been set
		return text.toString();
	}
	
	/**
	 * the text, formatted or as written in the script; "" if the element has none
	 */
	public final String getText(boolean formatted)
	{
		if (text == null)
			return "";
		return text.getFormatted(formatted, true);
	}
	
	public final BaseText getBaseText()
	{
		return text;
	}
	
	public void collect(LinkedList<Element2> result, boolean forced, int max)
	{
		// stops once result already holds max entries
		if (result.size() >= max)
			return;
		// forced adds the element whatever the last filter result was
		if (forced || conditionMet)
			result.add(this);
	}
	
	public void initialize(SurveyScriptCompiler sourceManager)
	{
		if (condition != null)
			condition.initialize(sourceManager);
	}
	
	public int getLevel()
	{
		// the root is level -1, its children 0, grandchildren 1
		int l = -1;
		if (parent != null)
			l = parent.getLevel() + 1;
		return l;
	}
	
	/**
	 * running id of the element within its label group
	 */
	public final void setId(int id)
	{
		this.id = id;
	}

	public final int getId()
	{
		return id;
	}

	public final void setIndex(int index)
	{
		this.index = index;
	}
	
	public final int getIndex()
	{
		return index;
	}
	
	protected abstract String getTypeName();
	
	protected final void setText(String text, SurveyScriptCompiler sourceManager)
	{
		this.text = sourceManager.addEntry(getTypeName(), text);
	}

	public int checkFilter(Expression filter)
	{
		int response;
		
		conditionMet = true;
		if (condition != null)
			conditionMet = condition.evaluate();
		
		// with sets [[a],[b,c]] the filter first gets (a,a) and, only if that fails, (b,c); the
		// element passes if any set passes
		if (conditionMet && variableSets != null && filter != null)
		{
			boolean result = false;
			for (Variable[] argset : variableSets)
			{
				if (argset.length > 0)
				{
					Variable arg1 = argset[0];
					// a set of any length other than two uses its first variable for both values
					Variable arg2 = argset[0];
					if (argset.length == 2)
						arg2 = argset[1];
					NumericValue val1 = arg1.getValue();
					NumericValue val2 = arg2.getValue();
					result = result || filter.evaluateWithPair(val1, val2);
				}
				if (result)
					break;
			}
			// if every set is empty nothing is evaluated and the element fails
			conditionMet = result;
		}
		// 1 when met, 0 otherwise
		response = conditionMet ? 1 : 0;
		
		return response;
	}
	
	protected final String getQualifiedName()
	{
		String	qualifiedName = null;
		
		if (name != null)
		{
			qualifiedName = name.toString();
			// a named element with a parent returns the parent's result instead of its own name;
			// an unnamed element gives null
			if (parent != null)
				qualifiedName = parent.getQualifiedName();
		}
		
		return qualifiedName;
	}
	
	public int getCount()
	{
		return 0;
	}
	
	public void export(LinkedList<NamedExpression> collector)
	{
		// text must have been set
		text.collectItems(collector);
	}
	
	public void load(SurveyScriptCompiler sourceManager)
	{
		// elements without text skip loading
		if (text != null)
			text.onLoad(sourceManager);
	}

	public final boolean isMarked()
	{
		return marked;
	}
	
	public final NumFormat getNumFormat()
	{
		return numFormat;
	}

	public void setLabelSource(String filter)
	{
		
	}
	
	public void fillSortOrder(LineBuffer lineBuffer, String tableName)
	{
		
	}

	public final boolean isLocked()
	{
		return locked;
	}
	
	public final boolean isExported()
	{
		return exported;
	}
	
	public final boolean isModified()
	{
		return modified;
	}
	
	public final boolean isForced()
	{
		return forced;
	}

	public final void setRandom(boolean state)
	{
		random = state;
	}

	public final boolean isRandom()
	{
		return random;
	}

	public final void setFixed(boolean state)
	{
		fixed = state;
	}

	public final boolean isFixed()
	{
		return fixed;
	}

	public final void setAlways(boolean state)
	{
		always = state;
	}

	public final boolean isAlways()
	{
		return always;
	}

	public final void setExclusive(boolean state)
	{
		exclusive = state;
	}

	public final boolean isExclusive()
	{
		return exclusive;
	}

	public final void setOpen()
	{
		open = true;
	}

	public final boolean isOpen()
	{
		return open;
	}

	/**
	 * next running id, taken from the root element
	 */
	public int nextId()
	{
		// in this class the root answers 1; the call reaches whichever ancestor overrides it
		return parent == null ? 1 : parent.nextId();
	}

	/**
	 * number of digits of the answer codes
	 */
	public int getWidth()
	{
		// resolved at the root just like nextId
		return parent == null ? 1 : parent.getWidth();
	}

	/**
	 * write the element in script syntax
	 */
	public void write(LineBuffer output, String prefix)
	{
		// text goes through sanitizeText before quoting, so prefix "  " and text Hi give   text
		// "Hi" when sanitizing leaves it unchanged
		output.addLine(prefix + "text \"" + AesDecryptAction.sanitizeText(getText()) + "\"");
	}

};
