/*
 * Parses a question's tokenized value-label script into a tree of items (numeric labels, nested
 * groups, text cells and split columns), applying each modifier keyword to the item created just
 * before it and dropping labels the survey whitelist rejects. Each group keeps its children twice:
 * items in definition order and orderedItems in display order, which start as the same list until
 * loadOrder, shuffleItems or reorderBySource build a new one. Lookups, counts and collection
 * recurse through sub-groups, and running ids come from the root group's counter via nextId.
 * initialize must run before reorderBySource, because it turns the sortorder name into the label
 * source that reordering reads and that stops shuffleItems from shuffling this group. The tree can
 * be written back as script text, as the id order string that loadOrder reads, as sort-order lines
 * and as JSON labels.
 */
package quabedex.base;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.export.ElementListQuestion;
import quabedex.base.json.reporting.JValueLabel;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * Represents a list of value labels or sub-lists of possible labels
 *
 */
public final class ValueLabelGroup extends Element2 implements ScriptSource {

    /**
     * Running counter used only on the root group by nextId; reset sets it back to 0.
     */
    private int idCounter;
    /**
     * Direct children in definition order; after parsing they carry ids 1..n in this order.
     */
    private LinkedList<Element2> items;
    /**
     * Direct children in display order; it is the same list object as items until a reorder
     * replaces it, which is why addEntry and insertGroup compare the two by identity before adding
     * to both.
     */
    private LinkedList<Element2> orderedItems;
    /**
     * Sort source resolved from sourceName in initialize; while it is set, shuffleItems leaves
     * this group's own order alone.
     */
    private ScriptSource labelSource;
    /**
     * Name given by a sortorder attribute through setLabelSource; it is resolved only in
     * initialize.
     */
    private String sourceName;
    /**
     * Kept for logging in getWriter and for building new labels in addEntry.
     */
    private SurveyScriptCompiler survey;
    /**
     * name of the owning question
     */
    private String questionName;

    /**
     * Load a list of value labels with their possible sub-lists.
     * @param name group name
     * @param tokens list of tokenized value labels as provided by the script
     * @param question Name of the owning question
     * @param survey The survey script
     * @param parent Parent element
     * @param whitelistMode true to check the whitelist by item, otherwise by label
     */
    ValueLabelGroup(String name, Token[] tokens, String question,
		    SurveyScriptCompiler survey, Element2 parent,
                    boolean whitelistMode) {
        super(parent, name);
        this.survey = survey;
        this.questionName = question;
        // Passed to every label this parse creates; addEntry passes false instead.
        boolean noMissingIgnored = survey.isIgnoreNoMissing();
	ElementList whitelist = survey.getWhitelist();
        type = 1; // value label group
        MessageReporter logger = survey.getLogger();
        label = name;
	// Creates the empty items list the loop below appends to, so it must come first.
	reset();
        // Most recently created item; modifier keywords such as random, fixed, flt or sortid apply
        // to it, so a modifier before any item has no target.
        Element2 last = null;
        // token types: 2 keyword, 3 quoted string, 4 bracketed token list, 8 '='
        for (int i=0; i<tokens.length; i++) {
            // A bracketed list right after an item is taken as that item's filter, the same as
            // after the flt keyword.
            if (tokens[i].getKind() == 4 && last != null) {
                applyFilter(tokens, i, survey, last, question);
            } else if( tokens[i].getKind() == 2 ) {
                String keyword = tokens[i].getText().toLowerCase();
                if( keyword.equals("splitcolumn")) {
                    last = new SplitColumn();
                    items.add(last);
                } else if( keyword.equals("group")) {
                    // Syntax is group, an optional quoted name, then a bracketed list that is
                    // parsed recursively with this group as parent; if no list follows, no group
                    // is added.
                    i++;
                    String group_name = "";
                    if( tokens[i].getKind() == 3) {
                        group_name = tokens[i].getText();
                        i++;
                    }
                    if( tokens[i].getKind() == 4 ) {
                        Token[] param_tokens = ((TokenList)tokens[i]).getTokenArray();
                        last = new ValueLabelGroup(group_name, param_tokens,
                                question, survey, this, whitelistMode);
                        items.add(last);
                    }
                } else if( keyword.equals("text")) {
                    // The token after text becomes the cell's content, whatever its kind.
                    i++;
                    last = new TableCell(tokens[i].getText(), survey, this);
                    items.add(last);
                } else if( keyword.equals("random")) {
                    last.setRandom(true);
                } else if( keyword.equals("fixed")) {
                    last.setFixed(true);
                } else if( keyword.equals("single")) {
                    last.setExclusive(true);
		} else if( keyword.equals("always")) {
                    last.setAlways(true);
		} else if( keyword.equals("open")) {
                    last.setOpen();
                } else if( keyword.equals("format")) {
                    // An unknown format name is logged and the item keeps no format; parsing
                    // continues.
                    i++;
                    String format_name = tokens[i].getText();
                    NumFormat format;
                    if( (format = survey.getNumFormat(format_name)) != null) {
                        last.setNumFormat(format);
                    } else {
                        logger.reportDebugError("OpenNumFormat " + format_name +
                                                " undefined");
                    }
                } else if( keyword.equals("flt")) {
                    // The '=' after flt is optional.
                    i++;
                    if( tokens[i].getKind() == 8) {
                        i++;
                    }
                    applyFilter(tokens, i, survey, last, question);
                } else if( keyword.equals("sortid")) {
                    // A sort id is set only when '=' follows; it becomes the item's label, which
                    // initialize checks for duplicates and reorderBySource matches against.
                    i++;
                    if( tokens[i].getKind() == 8 ) {
                        i++;
                        last.setLabel(tokens[i].getText());
                    }
                } else if( keyword.equals("json")) {
                    i++;
                    if( tokens[i].getKind() == 8) {
                        i++;
                        String content = tokens[i].getText();
                        try {
                            // Parsing into a Map only validates the content; invalid JSON is
                            // logged as a warning but still stored on the item.
                            DataUtils.fromJson(content, Map.class);
                        } catch(Exception e) {
                            logger.reportDebugWarning("Invalid Json content: " +
                                                      content);
                        }
                        last.setJsonData(content, survey);
                    } else {
                        logger.reportDebugWarning("Json attribute missing '='");
                    }
                } else if( keyword.equals("exportlabel") && last instanceof IndexedVariable3) {
                    i++;
                    // Needs '=' followed by a quoted string; on bad syntax the index stays on the
                    // token after the keyword.
                    if( tokens[i].getKind() == 8
                        && tokens[i+1].getKind() == 3) {
                        i++;
                        ((IndexedVariable3)last).setExportLabel(tokens[i].getText(), survey);
                    } else {
                        logger.reportDebugWarning("ExportLabel bad syntax");
                    }
                } else if( keyword.equals("sortorder")) {
                    i++;
                    if( tokens[i].getKind() == 8) {
                        i++;
                        // On a group this only records the source name; initialize resolves it to
                        // a ScriptSource.
                        last.setLabelSource(tokens[i].getText());
                    }
                } else if( keyword.equals("restrict")) {
                    i++;
                    // The token after restrict is cast to a list, so it must be bracketed.
                    last.setVariableSets(((TokenList)tokens[i]).getTokenArray(), survey);
                } else {
                    // Any other keyword must be a non-negative integer label value: "3" gives 3,
                    // "007" gives 7, while "-1" or "abc" stay below 0 and are reported.
                    int label_id = -1;
                    try {
                        label_id = Integer.parseInt(keyword);
                    } catch( NumberFormatException e ) {
                        // ignore
                    }
                    if( label_id < 0 ) {
                        logger.reportDebugError("\"" + keyword +
                                                "\" is not a valid label value");
                    } else {
                        i++;
                        // A value as the last token, with no text after it, is skipped without a
                        // message.
                        if( i < tokens.length ) {
                            if( logger.isDebug()) {
				// Only in debug mode, the value is looked up both in this group and in the whole
				// tree from the root, so duplicates across sibling groups are caught too.
				if((findLabel(new NumericValue(label_id)) != null) 
				   || (getRoot().findLabel(new NumericValue(label_id)) != null)) {
				    logger.reportWarning("duplicate value label: "+label_id);
				}
                            }
                            if( tokens[i].getKind() == 3 ) {
				boolean include = true;
				// With whitelistMode the question must have a whitelist entry containing the item,
				// so a question absent from the whitelist loses all its labels; otherwise the
				// question and label pair is checked.
				if (whitelist != null) {
				    if (whitelistMode) {
                                        ElementListQuestion element = whitelist.getQuestion(question);
					if ((element != null) &&
					    (element.hasItem(label_id))) {
					    // ok
                                        } else {
                                            include = false;
                                            logger.reportDebugWarning(String.format("Question %s item %d removed due to whitelist",
                                                                                    question,
                                                                                    label_id));
                                        }
				    }
				    
				    // normal mode
				    if(!whitelistMode) {
				    if (whitelist.hasQuestionLabel(question, label_id)) {
					// ok
				    } else {
                                        include = false;
                                        logger.reportDebugWarning(String.format("Question %s label %d removed due to whitelist",
                                                                                question, label_id));
                                    }
				    }
				}
				// The label is created even when excluded and becomes last, so following modifiers
				// still apply to it, but it is never added to items.
				last = new IndexedVariable3(label_id,
							    tokens[i].getText(),
							    this,
							    survey,
							    noMissingIgnored);
				if( include ) {
				    items.add(last);
                                }
                            } else {
                                logger.reportDebugError("invalid label definifion: double quotes expected");
                            }
                        }
                    }
                }
            } else {
                // Stray tokens, such as a quoted string or '=' in an unexpected place, are
                // reported only in debug mode and otherwise ignored.
                if( logger.isDebug()) {
                    String extra = last == null ? "" :
                        " after " + last.toString();
                    logger.reportError(String.format("[%s] invalid content \"%s\"%s",
                            question, tokens[i].getText(), extra));
                }
            }
        }
        // Ids number only this group's direct items from 1; each sub-group numbered its own items
        // when it was parsed, and loadOrder and toSpecString rely on this numbering.
        int id = 1;
        for( Element2 item : items) {
            item.setId(id);
            id++;
        }
        // Display order starts as the same list as definition order.
        orderedItems = items;
    }

    /**
     * Copy constructor.
     * @param questionName Name passed on to copied sub-groups
     * @param copy Value label group to copy from
     * @param question Name of the owning question
     * @param parent Parent element
     * @param survey The survey script
     * @param whitelistMode passed on to copied sub-groups
     */
    ValueLabelGroup(String questionName, ValueLabelGroup copy, String question,
		    Element2 parent,
                    SurveyScriptCompiler survey,
		    boolean whitelistMode) {
        // Rebuilds each child by its type code: groups are copied recursively with questionName
        // passed down, while this group stores question as its own questionName.
        super(parent, copy);
        this.survey = survey;
        this.questionName = question;
        MessageReporter logger = survey.getLogger();
	ElementList whitelist = survey.getWhitelist();
	reset();
        for( Element2 item : copy.items) {
            Element2 add = null;
            boolean include = true;
            if (item.getType() == 1) {
                add = new ValueLabelGroup(questionName, (ValueLabelGroup) item, question, this, survey, whitelistMode);
            } else if( item.getType() == 2) {
                add = new IndexedVariable3((IndexedVariable3)item, this);
		int labelValue = ((IndexedVariable3)add).getIndex();
		// Copied labels are checked by question and label only; whitelistMode is merely passed on
		// to copied sub-groups.
		if( whitelist != null && !whitelist.hasQuestionLabel(question, labelValue)) { 
		    include = false; 
                    logger.reportDebugWarning(String.format("Question %s label %d removed due to whitelist", question, labelValue));
		}
            } else if( item.getType() == 3 ) {
                add = new TableCell((TableCell)item, this);
            } else if( item.getType() == 4 ) {
                add = new SplitColumn();
            }
            if( include ) {
                items.add(add);
	    }
        }
        orderedItems = items;
        // The resolved source is carried over directly; sourceName stays null after reset, so
        // initialize on the copy does not resolve it again.
        labelSource = copy.labelSource;
    }

    /**
     * Starts an empty child list and clears the sort source name, the resolved source and the id
     * counter; both constructors call it before filling items.
     */
    public final void reset() {
        items = new LinkedList<Element2>();
        labelSource = null;
        sourceName = null;
	idCounter = 0;
    }

    /**
     * Find label with the specified value.
     * @param value The value to search
     * @return returns an IndexedVariable3 if found, otherwise null
     */
    public final IndexedVariable3 findLabel(NumericValue value) {
	// An unset value matches no label.
	if (!value.isSet()) {
	    return null;
	}
        // Depth-first search in definition order, so the first label with the value wins even if a
        // later sub-group holds the same value.
        for( Element2 item : items) {
            if( item.getType() == 2) {
                IndexedVariable3 var = (IndexedVariable3)item;
                if( var.getIndex() == value.value) {
                    return var;
                }
                continue;
            }
            IndexedVariable3 found;
            if( item.getType() == 1
                && (found = ((ValueLabelGroup)item).findLabel(value)) != null ) {
                return found;
            }
        }
        return null;
    }

    /**
     * After the inherited check, a group that passes stays matched only if at least one child
     * matches; for example children returning 1, 0 and 2 give 3 and keep it matched, while a group
     * that fails returns 0 without checking its children.
     */
    @Override
    public final int checkFilter(Expression exp) {
        super.checkFilter(exp);
        int matches = 0;
        if( conditionMet ) {
            for( Element2 item : items) {
                matches += item.checkFilter(exp);
            }
            conditionMet = matches > 0;
        }
        return matches;
    }

    /**
     * Collect the items contained in this group and its sub-groups.
     * @param whitelistMode true to collect all items regardless of the matched state
     * @param txlabelCount maximum number of labels, 0 or less for no limit
     * @return List of elements that have been collected
     */
    public final LinkedList<Element2> collectItems(boolean whitelistMode, int txlabelCount) {
	// Zero or a negative count means no limit.
	if (txlabelCount <= 0) {
	    txlabelCount = Integer.MAX_VALUE;
	}
        LinkedList<Element2> collected = new LinkedList<Element2>();
        collect(collected, whitelistMode, txlabelCount);
        return collected;
    }

    /**
     * Takes every item regardless of filter state, in display order, and maps each to its base
     * text.
     */
    public final List<BaseText> getExportItems() {
        List<BaseText> result = new LinkedList<BaseText>();
        for( Element2 item : collectItems(true, 0) ) {
            result.add(item.getBaseText());
        }
        return result;
    }

    /**
     * Builds a token array "flt=" plus the bracketed list plus up to two following tokens that are
     * quoted strings or the keyword noexport, e.g. (x) "msg" noexport; i is a local copy, so the
     * caller's index does not move.
     */
    private static void applyFilter(Token[] tokens, int i, SurveyScriptCompiler survey,
            Element2 last, String context) {
        MessageReporter logger = survey.getLogger();
        // An existing filter is replaced; the override is reported only in debug mode.
        if( last.getCondition() != null
            && logger.isDebug() ) {
            logger.reportError(String.format("[%s] overriding label flt \"%s\"",
                            context, tokens[i].getText()));
        }
        if( tokens[i].getKind() != 4 ) {
            if( logger.isDebug() ) {
                logger.reportError(String.format("[%s] invalid label flt \"%s\"",
                                context, tokens[i].getText()));
            }
        } else {
            List<Token> filter = new LinkedList<Token>();
            for( Token t : Token.tokenize("flt=") ) {
                filter.add(t);
            }
            filter.add(tokens[i]);
            for( int count=0; count<2; count++) {
                // && binds tighter than ||, so a token qualifies if it is a quoted string, or a
                // keyword equal to noexport.
                if( tokens.length > i+1
                    && ( tokens[i+1].getKind() == 3
                         || tokens[i+1].getKind() == 2
                         && tokens[i+1].getText().equalsIgnoreCase("noexport"))) {
                    filter.add(tokens[i+1]);
                    i++;
                }
            }
            // The list always holds the "flt=" tokens plus the filter list, so the array passed
            // only sets the element type.
            last.setCondition(filter.toArray(new Token[1]));
        }
    }

    /**
     * Set the items order in this group from an order string.
     * Set the order recursively.
     * @param order The order string
     * @param logger The message reporter.
     */
    public final void loadOrder(String order, MessageReporter logger) {
        // Reads the format toSpecString writes, e.g. "2 1 (3 (2 1))": a plain number selects the
        // direct item with that id, and a bracketed pair selects group 3 and orders its own
        // children as "2 1".
        Token[] tokens = Token.tokenize(order);
        // Items whose id is missing from the string are left out of the display order.
        orderedItems = new LinkedList<Element2>();
        for( int i=0; i<tokens.length; i++) {
            int id = -1;
            String subset = null;
            if( tokens[i].getKind() == 2 ) {
                id = Integer.parseInt(tokens[i].getText());
            } else if( tokens[i].getKind() == 4 ) {
                Token[] inner;
                // The bracketed token's text is tokenized again and must give a single list whose
                // first token is the group id and whose second token is the nested order list.
                if( (inner = Token.tokenize(tokens[i].getText())).length == 1 ) {
                    Token[] sub = ((TokenList)inner[0]).getTokenArray();
                    id = Integer.parseInt(sub[0].getText());
                    subset = Token.join(((TokenList)sub[1]).getTokenArray());
                }
            }
            // An id with no matching item, including -1 for unparsed entries, adds nothing.
            for( Element2 item : items) {
                if( item.getId() == id ) {
                    orderedItems.add(item);
                    if( subset != null ) {
                        ((ValueLabelGroup)item).loadOrder(subset, logger);
                    }
                    break;
                }
            }
        }
    }

    public final void shuffleItems() {
        // A resolved sort source takes priority, so the group is not shuffled when one is set.
        if( labelSource == null ) {
            ArrayList<Element2> tempList = new ArrayList<>();
            for( Element2 e : items) {
                // Builds the pool of items that may move: random and not fixed.
                if( e.isRandom() && !e.isFixed()) {
                    tempList.add(e);
                }
            }
            
            orderedItems = new LinkedList<>();
            // Non-random or fixed items keep their definition positions, and each random slot
            // takes an item drawn from the pool; with A(random) B C(random) D(random), B stays
            // second and the other three slots get some order of A, C and D. The result is built
            // from items, so any loadOrder order is replaced.
            for( Element2 e : items ) {
                if( e.isRandom() && !e.isFixed()) {
                    int index = AesDecryptAction.randomInt(0, tempList.size() -1);
                    orderedItems.add(tempList.get(index));
                    tempList.remove(index);
                } else {
                    orderedItems.add(e);
                }
            }
        }
        // Sub-groups are shuffled whether or not this group was.
        for( Element2 item : items) {
            if( item.getType() == 1 ) {
                ValueLabelGroup vlg = (ValueLabelGroup)item;
                vlg.shuffleItems();
            }
        }        
    }
    
    public final void reorderBySource() {
        // Walks the source's lines and, for each, takes the first item whose label equals it;
        // items named by no line drop out of the display order.
        if( labelSource != null) {
            LinkedList<Element2> toTransform = items;
            ScriptSource source = labelSource;
            LineBuffer lb = source.getWriter();
            LinkedList<Element2> transformed = new LinkedList<>();
            for( lb.rewind(); lb.hasNext(); ) {
                String varName = lb.next();
                for( Element2 item : toTransform ) {
                    // Every item is cast to Labeled, so all children must implement it.
                    Labeled lab = (Labeled)item;
                    String lName = lab.getLabel();
                    if( lName != null && lab.getLabel().equals(varName)) {
                        transformed.add((Element2)lab);
                        break;
                    }
                }
            }
            orderedItems = transformed;
        }
        // Sub-groups are reordered by their own sources, independent of this group's.
        for( Element2 item : items ) {
            if( item.getType() == 1 ) {
                ValueLabelGroup vlg = (ValueLabelGroup)item;
                vlg.reorderBySource();
            }
        }
    }
    
    /**
     * Collect all visible item recursively
     * @param collect Destination for collect items
     * @param all If true, don't check for matched state
     * @param txlabelCount maximum number of labels to collect
     */
    @Override
    public final void collect(LinkedList<Element2> collect,
                        boolean all, int txlabelCount) {
        // Unless all items are requested, an unmatched group contributes nothing, not even its
        // children.
        if( !all ) {
            if(!conditionMet) {
                return;
            }
        }
        for( Element2 item : orderedItems) {
            // Collects in display order and passes the limit down unchanged, leaving the counting
            // to the children.
            item.collect(collect, all, txlabelCount);
        }
    }
         
    @Override
    public final void initialize(SurveyScriptCompiler survey) {
        super.initialize(survey);
        // Resolves the sortorder name; this must happen before reorderBySource for the order to
        // take effect.
        if( sourceName != null ) {
            labelSource = survey.findSortSource(sourceName);
        }
        if( items != null ) {
	    // Sort ids must be unique among the direct children only; a duplicate is reported but that
	    // item is still initialized.
	    Set<String> sortIds = new HashSet<>();
            for( Element2 item : items) {
		String sortId = item.getLabel();
		if( !DataUtils.isAnyEmpty(new String[]{sortId}) ) {
		    if( sortIds.contains(sortId) ) {
			survey.getLogger().reportDebugError(String.format("Duplicate sortId [%s] within question [%s]", 
								       sortId, questionName));
		    } else {
			sortIds.add(sortId);
		    }
		}
                item.initialize(survey);
            }
        }
    }

    @Override
    public final void load(SurveyScriptCompiler survey) {
        // Every child is loaded, groups recursively.
        for( Element2 item : items) {
            if( item.getType() == 1 ) {
                ((ValueLabelGroup)item).load(survey);
            } else {
                item.load(survey);
            }
        }
    }

    /**
     * Counts only value labels (type 2), recursing into groups; text cells and split columns are
     * not counted.
     */
    public final int countLabels() {
        int labelCount = 0;
        for( Element2 item : items) {
            if( item.getType() == 2) {
                labelCount++;
            } else if( item.getType() == 1 ) {
                labelCount += ((ValueLabelGroup)item).countLabels();
            }
        }
        return labelCount;
    }

    @Override
    public final int getWidth() {
        // Nested groups use their parent's width, so every group in a tree shares the root's
        // width.
        if( parent != null ) {
            return parent.getWidth();
        } else {
            // Width is the digit count of the largest label value in the tree, e.g. a maximum of
            // 105 gives 3.
            int maxId = maxLabelValue();
            if( items.size() == 1 && maxId == 0 ) {
                return 1;
            } else {
                return String.valueOf(maxId).length();
            }
        }
    }

    /**
     * Returns the largest label value here or in any sub-group, or 0 when there are no labels.
     */
    private int maxLabelValue() {
        int value;
        int max = 0;
        for( Element2 item : items) {
            value = 0;
            if( item.getType() == 1 ) {
                value = ((ValueLabelGroup)item).maxLabelValue();
            } else if( item.getType() == 2 ) {
                value = ((IndexedVariable3)item).getIndex();
            }
            if( value > max ) {
                max = value;
            }
        }
        return max;
    }

    public final LinkedList<IndexedVariable3> getValueLabels() {
        LinkedList<IndexedVariable3> vLabels = new LinkedList<IndexedVariable3>();
        collectLabels(vLabels);
        return vLabels;
    }

    /**
     * Create a map from item id to item
     * @return The map with a TreeMap implementation
     */
    public final Map<Integer, IndexedVariable3> getLabelMap() {
	// Keyed by label value in ascending order; if two labels share a value, the later one in
	// definition order is kept.
	Map<Integer, IndexedVariable3> result = new TreeMap<>();
	for (IndexedVariable3 var : this.getValueLabels()) {
	    result.put(var.getIndex(), var);
	}
	return result;
    }

    /**
     * Depth-first in definition order, ignoring display order and filter state.
     */
    private void collectLabels(LinkedList<IndexedVariable3> vLabels) {
        for( Element2 e : items ) {
            if( e.getType() == 1 ) {
                ((ValueLabelGroup)e).collectLabels(vLabels);
            } else if( e.getType() == 2 ){
                vLabels.add((IndexedVariable3)e);
            }
        }
    }
    
    @Override
    public final void fillSortOrder(LineBuffer lb, String questionName) {
        // Uses definition order, not display order.
        for( Element2 e : items ) {
            e.fillSortOrder(lb, questionName);
        }
    }

    public final int itemCount() {
        return items.size();
    }

    @Override
    public final void setLabelSource(String name) {
        sourceName = name;
    }

    @Override
    public final LineBuffer getWriter() {
        // Writes one line per distinct non-empty item name in display order; this is what
        // reorderBySource reads when this group is another group's sort source.
        LineBuffer result = new LineBuffer();
	Set<String> duplicates = new HashSet<>();
	for( Element2 item : orderedItems) {
	    String value = item.name;
	    if( !DataUtils.isAnyEmpty(new String[]{value}) ) {
		// A repeated name is logged as an error and written only once.
		if( duplicates.contains(value) ) {
		    survey.log(LOGLEVEL.ERROR, 
			       String.format("Duplicate value [%s] in labels sortorder at variable [%s]", 
					     value, questionName));
		} else {
		    duplicates.add(value);
		    result.addLine(value);
		}
	    }
	}
        return result;
    }

    @Override
    public final String getName() {
        return name;
    }
    
    public final ScriptSource getLabelSource() {
        return labelSource;
    }

    /**
     * Only the last part of the path is compared with a name; with a.b this group's own name is
     * not checked and the first sub-group named b found depth-first is returned, or null.
     */
    public final ScriptSource findSubGroup(Token[] ids) {
	ScriptSource result = null;
	// For "x.y.z", drop the first part and search the sub-groups for "y.z"
	if( ids.length != 1 ) {
	    Token[] newTokens = new Token[ids.length-1];
	    for(int i=0; i<newTokens.length; i++) {
		newTokens[i] = ids[i+1];
	    }
	    for( Iterator<Element2> it=items.iterator(); 
		 it.hasNext(); ) {
		Element2 e = it.next();
		if( e.type == 1) {
		    ValueLabelGroup vlg = (ValueLabelGroup)e;
		    if( (result = vlg.findSubGroup(newTokens)) != null ) {
			break;
		    }
		}
	    }
	} else {
	    if( this.name != null ) {
		if( this.name.equals(ids[0].getText()) ) {
		    result = this;
		}
	    }
	}
	return result;
    }

    public final String toSpecString() {
        // Writes the direct items' ids in display order, with sub-groups as "(id (inner))"; e.g.
        // item 2 then group 3 holding 1 and 2 gives "2 (3 (1 2))", the format loadOrder reads.
        String value = "";
	for( Iterator<Element2> it=orderedItems.iterator();
	     it.hasNext() ; ) {
	    Element2 e = it.next();
	    int id = e.getId();
            if( e.getType() == 1 ) {
                ValueLabelGroup vlg = (ValueLabelGroup)e;
                value += "(" + id + " (" + vlg.toSpecString() + "))";
            } else {
                value += id;
            }
        if( it.hasNext()) {
            value += " ";
        }
        }
	return value;
    }

    /**
     * Write the labels in script syntax, one item per line.
     * @param output where to write
     * @param prefix indentation
     */
    public final void writeLabels(LineBuffer output, String prefix) {
        // Writes in display order; group names are sanitized, a missing name is written as an
        // empty string, and nested content is indented two more spaces.
        for( Element2 item : orderedItems ) {
            if( item.getType() == 1 ) {
                output.addLine(prefix + "group \"" + AesDecryptAction.sanitizeText(((ValueLabelGroup)item).getName() == null ? "" : ((ValueLabelGroup)item).getName()) + "\" (");
                ((ValueLabelGroup)item).writeLabels(output, prefix + "  ");
                output.addLine(prefix + ")");
            } else if( item.getType() == 4 ) {
                output.addLine(prefix + "splitcolumn");
            } else {
                item.write(output, prefix);
            }
        }
    }

    /**
     * True if any direct item, a group itself included, is exclusive, or if any nested group holds
     * an exclusive item.
     */
    public final boolean hasExclusiveItem() {
        boolean result = false;
        for(Element2 item : items) {
            if( item.exclusive ) {
                result = true;
                break;
            }
            if( item.getType() != 1) {
                continue;
            }
            ValueLabelGroup vlg = (ValueLabelGroup) item;
            result |= vlg.hasExclusiveItem();
            if( result )
                break;
        }
        return result;
    }

    /**
     * true if this group or one of its sub-groups holds an item that is shuffled
     */
    public final boolean hasRandomItem() {
        // An item counts only if it is random and not fixed, the same rule shuffleItems uses.
        for(Element2 item : items) {
            if( item.isRandom() && !item.isFixed() )
                return true;
            if( item.getType() == 1 && ((ValueLabelGroup) item).hasRandomItem() )
                return true;
        }
        return false;
    }

    /**
     * Get the index of the specified value within the value lists
     * @param value The label value to search
     * @return Value index or -1
     */
    public final int indexOfValue(int value) {
        // Counts only labels in display order over all items; e.g. for text, 5, 3 the value 3
        // gives 1, and a missing value gives -1.
        int idx = 0;
        int result = -1;
        for( Element2 item : collectItems(true, Integer.MAX_VALUE) ) {
            if( item.getType() == 2) {
                IndexedVariable3 indexed = (IndexedVariable3)item;
                if( indexed.getIndex() == value ) {
                    result = idx;
                    break;
                }
                idx += 1;
            }
        }
        return result;
    }

    /**
     * Next running id, taken from the parent if there is one
     * @return the id
     */
    @Override
    public final int nextId() {
        // Ids are handed out by the root only, starting at 0 and growing by one per call across
        // the whole tree.
        int id;
        if (parent != null)
            id = parent.nextId();
        else {
            id = idCounter;
            idCounter++;
	}
	return id;
    }

   @Override
    public final String getTypeName() {
        return null;
    }
   
   public final void addItemsFrom(ValueLabelGroup vlg) {
       // Appends the same item objects without changing their parent or id; orderedItems sees them
       // only while it is still the same list as items.
       for (Element2 item : vlg.items) {
           items.add(item);
       }
   }

   /**
    * Append a label with the next free value, e.g. the "not applicable" entry of a question.
    * @param text label text
    * @param open true if the label has an open text field
    * @return the new label
    */
   public final IndexedVariable3 addEntry(BaseText text, boolean open) {
       // The new value is one above the largest label in this group's subtree, e.g. 10 when the
       // maximum is 9.
       IndexedVariable3 entry = new IndexedVariable3(maxLabelValue() + 1, text.toString(), this, survey, false);
       if (open) {
           entry.setOpen();
       }
       // Continues the 1..n id numbering of the direct items.
       entry.setId(items.size() + 1);
       items.add(entry);
       // While the two lists are the same object, adding once already puts the entry in both.
       if (orderedItems != items) {
           orderedItems.add(entry);
       }
       return entry;
   }

   /**
    * Each key is the label value after which that group's items are spliced in.
    */
   public final void insertGroups(Map<Integer, ValueLabelGroup> groups, boolean whitelistMode) {
       for (Map.Entry<Integer, ValueLabelGroup> e : groups.entrySet()) {
           insertGroup(e.getKey(), e.getValue(), whitelistMode);
       }
   }

   /**
    * Searches depth-first for the label whose value is id and splices vlgroup's items right after
    * it, sharing the same objects.
    */
   private boolean insertGroup(int id, ValueLabelGroup vlgroup, boolean whitelistMode) {
       IndexedVariable3 iv;
       boolean result = false;
       boolean found = false;
       int prevId = 0;
       for (Element2 item : items) {
           if (item.getType() == 1) {
               ValueLabelGroup vlg = (ValueLabelGroup)item;
               // A sub-group applies its own fallback, so a sub-group holding any lower value
               // takes the insertion before later items here are checked.
               if (result = vlg.insertGroup(id, vlgroup, whitelistMode)) {
                   found = true;
                   break;
               }
           } else if (item.getType() == 2) {
               iv = (IndexedVariable3)item;
               int value = iv.getIndex();
               // Tracks the largest label value below id among the direct labels scanned so far.
               if (value > prevId && value < id) {
                   prevId = value;
               }
               if (value == id) {
                   // insert new element
                   int pos = items.indexOf(iv) + 1;
                   items.addAll(pos, vlgroup.items);
                   found = true;
                   result = true;
                   break;
               }
           }
       }
       if (found) {
           // In whitelist mode the display order is left unchanged; otherwise the same splice is
           // made after the matching label there.
           if (!whitelistMode && orderedItems != items) {
               for (Element2 item : orderedItems) {
                   if (item.getType() == 2) {
                        iv = (IndexedVariable3)item;
                        int value = iv.getIndex();
                        if (value == id) {
                            int pos = orderedItems.indexOf(iv)+1;
                            orderedItems.addAll(pos, vlgroup.items);
                            break;
                        }
                    }
               }
           }
       } else if (prevId != id) {
           result = insertGroup(prevId, vlgroup, whitelistMode);
       }
       return result;
   }

   @Override
   public final void export(LinkedList<NamedExpression> expressions) {
       // Exports every item in definition order, regardless of filter state.
       for (Element2 item : items) {
           item.export(expressions);
       }
   }
   
   private ValueLabelGroup getRoot() {
       ValueLabelGroup result;
       // Climbs while the parent is still a value label group, stopping below the question-level
       // parent.
       for (result = this; result.parent instanceof ValueLabelGroup; result = (ValueLabelGroup)result.parent);
       return result;
   }

   public final List<JValueLabel> toJsonLabels() {
       List<JValueLabel> result = new LinkedList<>();
       // One JSON label per value label in definition order, each named after the owning question.
       for (IndexedVariable3 v : this.getValueLabels()) {
           JValueLabel jv = new JValueLabel();
           jv.setValue(v.getIndex());
           jv.setName(questionName);
           jv.setTexts(v.getTexts());
           result.add(jv);
       }
       return result;
   }

    /**
	 * Get either ordered or non-ordered list of items
	 * @param ordered if true, get ordered list of items
	 * @return either ordered or non-ordered list of items
	 */
	public final List<Element2> getItems(boolean ordered) {
		// Returns the live lists, so changes made by the caller affect this group.
		return ordered ? this.orderedItems : this.items;
	}
}
