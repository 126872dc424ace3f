/*
 * Builds and runs a tree of survey nodes, where each node either holds child nodes in an index
 * order or is a final node wrapping one screen. The public constructor parses a block from a name
 * list or an "A to B" question range, then reads the command lines that follow until one is not
 * recognized. prepare binds the tree to the run state. render walks forward, entering the first
 * child of each container that passes its filter and stopping at a screen that still has missing
 * values; renderNext checks assertions and moves to the next sibling or up to the parent.
 * navigateBackward and navigateForward walk the same sibling links in reverse, and relinkChildren
 * rebuilds those links from the order array or, for sorted nodes, from a sort source.
 */
package quabedex.base;

import de.jalvivan.q.translation.controller.DatabaseAccess;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.NODE_POSITIONING;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.export.ElementList;
import quabedex.base.json.reporting.JAbstractBlock;
import quabedex.base.json.reporting.JBlock;
import quabedex.base.json.reporting.JFinalBlock;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;
import quabedex.base.tokenizer.TokenizerException;

/**
 * A node of the survey's block tree: either a block of child nodes or a final node
 * that wraps a single screen.
 */
public final class Block implements Labeled, ScriptSource
{
	// node positioning
	private static final int QT_FIXED = 1;
	/**
	 * Values of positioning; QT_FINAL marks a node that wraps a screen and has no children, and
	 * getPositioning reports it as unspecified.
	 */
	private static final int QT_RANDOM = 2;
	private static final int QT_SORTED = 3;
	private static final int QT_FINAL = 4;
	// token types
	private static final int SUBLIST = 4;
	/**
	 * Token kinds compared with Token.getKind(): sortorder and sortid need EQUALS as the second
	 * token, and pre_setdata needs a SUBLIST.
	 */
	private static final int EQUALS = 8;

	/**
	 * Set by the backactionblock, initactionblock and continueactionblock commands and executed
	 * once in prepare; initAction is reset on entering the node, continueAction runs when its last
	 * child is left, and backAction runs when walking backward through it.
	 */
	private ActionBlock2 backAction, initAction, continueAction;
	/**
	 * Only the parsing constructor sets this to true; nodes built by the screen constructor keep
	 * false.
	 */
	private boolean enabled;
	private String name;
	private int positioning;
	/**
	 * Set by the followup command; such a block is reported and left out when named as a child,
	 * and its value is only stored or returned while this flag is set.
	 */
	private boolean followUp;
	private Double followUpValue;
	/**
	 * Screen name recorded when an exit diverts into this follow-up block; navigateBackward uses
	 * it to return there.
	 */
	private String gotoId;
	// counter value of the parent when this node was entered
	private int savedCounter;
	/**
	 * Registered with the compiler as "count_" plus the node name; reset on entering the node, and
	 * set by children to savedCounter + 1 when they move on.
	 */
	private CounterVariable counter;
	// links within the parent's current order
	private Block prevSibling, nextSibling, parent;
	// this is the filter
	private Expression              filter;
	/**
	 * Named after the node plus "_bassert_" plus a running index; checkAssertions runs scope 2
	 * before scope 3.
	 */
	private LinkedList<Assertion>	assertions;
	// this is the question
	private QScreen                 question;
	private SurveyContext           context;
	// these are the block's children
	private Block[]		children;
	// simply indexes into the children array
	private int[]			order;
	/**
	 * Null until relinkChildren runs; they head and end the sibling chain built from order or from
	 * the sort source.
	 */
	private Block			firstChild, lastChild;
	/**
	 * Resolved in prepare from sortOrder, so it is null before prepare or when no sortorder
	 * command was given.
	 */
	private ScriptSource	sortSource;
	/**
	 * For a final node sortId is the screen's help text, which a sorted parent matches against the
	 * lines of its sort source.
	 */
	private String			sortId, sortOrder;
	/**
	 * Applied in order each time the node is entered going forward.
	 */
	private LinkedList<VariableAssignment> preSetData;
	/**
	 * Disabled compiler entry named "json." plus the node name, holding the text assigned by the
	 * json command.
	 */
	private BaseText jsonField;

	/**
	 * Main block parser.
	 */
	public Block(String blockName, Token[] tokens, SurveyScriptCompiler compiler, Map<String, Block> blocks,
			TokenProvider provider, SurveyContext context, MessageReporter reporter, ElementList eList)
			throws IOException, TokenizerException
	{
		boolean handled;

		this.name = blockName;
		this.context = context;
		sortId = null;
		positioning = QT_FIXED;
		sortOrder = null;
		preSetData = null;
		assertions = new LinkedList<>();
		enabled = true;
		// maxIndex only marks that the range form was taken: 1 means children were already built
		// from the range, so the name-list parsing below is skipped.
		int i, maxIndex = 0;

		List<Block>		kids;

		// Created before any children are parsed, so every container has its own count variable,
		// even an empty one.
		counter = new CounterVariable("count_" + this.name, compiler);
		compiler.addVariable(counter);

		// check for range
		if (tokens.length == 3 && tokens[1].equalsText("to"))
		{
			// Three tokens with "to" in the middle form a range; children come from the question
			// map in its iteration order, starting at whichever end is met first and ending at the
			// other, both included.
			maxIndex = 1;
			kids = new LinkedList<>();
			Map<?, ?> qList = compiler.getQuestionMap();

			if (qList.containsKey(tokens[0].getText()) && qList.containsKey(tokens[2].getText()))
			{
				boolean seen = false;
				for (AbstractQuestion question : (Collection<AbstractQuestion>) qList.values())
				{
					// just try to create a variable block
					boolean end = question.getName().equals(tokens[0].getText()) || question.getName().equals(tokens[2].getText());
					// The first match opens the range and is not treated as its end; for a map
					// ordered q1, q2, q3, q4 and "q3 to q2", q2 opens the range, q3 closes it, and
					// the children are q2 and q3.
					if (!seen && end)
					{
						seen = true;
						end = false;
					}
					if (seen)
					{
						// Each question is wrapped into a generated screen and a final node; both
						// are registered by name, so later lookups in the screen and block maps
						// find them.
						QScreen screen = reporter.createVariableCommand(question, compiler);
						compiler.getScreenMap().put(screen.getName(), screen);

						Block b = new Block(question.getName(), screen, this.context);
						blocks.put(b.getName(), b);
						kids.add(b);
						if (end)
							break;
					}
				}

				children = kids.toArray(new Block[kids.size()]);
			}
			else
			{
				// If either end is not a known question, only an error is reported and the block
				// has no children; maxIndex stays 1, so the token list is not parsed as names.
				reporter.reportDebugError("invalid block content in block " + this.name);
				children = new Block[0];
			}
		}

		if (maxIndex == 0)
		{
			if (!eList.isEmpty())
			{
				// Tokens naming any question, screen or block of the element list are dropped
				// before the names are resolved.
				LinkedList<Token> cleanList = new LinkedList<>();
				for (i = 0; i < tokens.length; i++)
				{
					final String name = tokens[i].getText();
					if (!eList.hasQuestion(name) && !eList.hasScreen(name) && !eList.hasBlock(name))
						cleanList.add(tokens[i]);
				}
				tokens = cleanList.toArray(new Token[0]);
			}

			kids = new LinkedList<>();
			for (i = 0; i < tokens.length; i++)
			{
				final String name = tokens[i].getText();
				handled = false;
				Block b;

				// A name resolves first to an existing block and only then to a question; a
				// follow-up block named here is reported and not added, since it is attached
				// elsewhere.
				if ((b = blocks.get(name)) != null)
				{
					if (b.followUp)
						reporter.reportDebugWarning(String.format("Follow-Up block [%s] is added automatically at the end of your main block.", b.name));
					else
						kids.add(b);
					handled = true;
				}
				if (!handled)
				{
					AbstractQuestion question;
					if ((question = compiler.getQuestionMap().get(name)) != null)
					{
						handled = true;
						// Reached only when no block of this name exists, so blocks.put adds a new
						// final node and replaces nothing.
						QScreen screen = reporter.createVariableCommand(question, compiler);
						compiler.getScreenMap().put(screen.getName(), screen);

						b = new Block(question.getName(), screen, this.context);
						blocks.put(b.getName(), b);
						kids.add(b);
					}
					// An unknown name is only reported; the block is built from the names that did
					// resolve.
					if (!handled)
						reporter.reportDebugError("block/question " + name + " not found!");
				}
			}
			children = kids.toArray(new Block[kids.size()]);
		}
		Token[] cmds;
		String kw;
		// leading command lines belong to the block; stop at the first line that is not a block command
		while (provider.hasNext())
		{
			// A line without a token array is skipped and does not end the command section.
			if ((cmds = provider.nextToken().getTokenArray()) == null)
				continue;
			handled = false;
			// act based on the instruction
			if (cmds.length > 0)
				switch (kw = cmds[0].getText().toLowerCase())
				{
					case "flt":
						// When CATI is allowed the line counts as handled but only an error is
						// reported and no filter is set; otherwise a flt line with two or fewer
						// tokens stays unhandled and ends the command section.
						if (compiler.isCatiAllowed())
						{
							reporter.reportDebugError("block " + blockName + ": " + Ressources.resourceMap.getText("ERR_SETFILTERONLY"));
							handled = true;
						}
						else
						{
							QuestionSource.checkDuplicate(reporter, kw, filter);
							if (cmds.length > 2)
							{
								// A second flt line replaces the first filter; the error about it
								// is reported only in debug mode.
								if (reporter.isDebug() && filter != null)
									reporter.reportError("block " + blockName + ": multiple filters not allowed");
								filter = new Expression(cmds);
								handled = true;
							}
						}
						break;
					case "if":
						if (cmds.length > 4)
						{
							// For a block named B1 that already holds two assertions, the new one
							// is named "B1_bassert_2".
							String assertName = this.name + "_bassert_" + assertions.size();
							// Only the form "if ... assert ..." with more than four tokens is a
							// block command; any other if line ends the command section.
							if (cmds[2].getText().toLowerCase().equals("assert"))
							{
								assertions.add(new ConditionalItem(assertName, cmds, compiler, 3, this.name, 2));
								handled = true;
							}
						}
						break;
					case "assert":
						if (cmds.length > 2)
						{
							String assertName = this.name + "_bassert_" + assertions.size();
							cmds = Token.tokensAfter(cmds, 0);
							assertions.add(new Assertion(assertName, cmds, compiler, 3, this.name, 2));
							handled = true;
						}
						break;
					case "random":
						// Only the bare keyword is accepted; random with arguments is unhandled
						// and ends the command section.
						if (cmds.length == 1)
						{
							positioning = QT_RANDOM;
							handled = true;
						}
						break;
					case "followup":
						if (cmds.length == 1)
						{
							followUp = true;
							handled = true;
						}
						break;
					case "sortorder":
						// checkDuplicate runs before the line is validated, and a valid sortorder
						// switches the node to sorted positioning.
						QuestionSource.checkDuplicate(reporter, kw, sortOrder);
						if (cmds.length == 3 && cmds[1].getKind() == EQUALS)
						{
							positioning = QT_SORTED;
							sortOrder = cmds[2].getText();
							handled = true;
						}
						break;
					case "sortid":
						QuestionSource.checkDuplicate(reporter, kw, sortId);
						if (cmds.length == 3 && cmds[1].getKind() == EQUALS)
						{
							sortId = cmds[2].getText();
							handled = true;
						}
						break;
					case "pre_setdata":
						// Expects a sublist of exactly two tokens, a variable name and a value; an
						// unknown variable leaves the line unhandled, although the list has
						// already been created.
						if (cmds.length == 2 && cmds[1].getKind() == SUBLIST)
							if ((cmds = ((TokenList)cmds[1]).getTokenArray()).length == 2)
							{
								if (preSetData == null)
									preSetData = new LinkedList<>();
								Question var = compiler.getVariable(cmds[0].getText());
								if (var != null)
								{
									preSetData.add(new VariableAssignment(var, cmds[1].getText()));
									handled = true;
								}
							}
						break;
					case "json":
						// The content is parsed as a JSON map only to warn on failure; the line
						// counts as handled even when no name was assigned.
						QuestionSource.checkDuplicate(reporter, kw, jsonField);
						String jsonName = AesDecryptAction.getAssignedName(cmds, reporter);
						if (jsonName != null)
						{
							jsonField = compiler.addEntry("json." + this.name, jsonName);
							jsonField.setEnabled(false);
						}
						try
						{
							DataUtils.fromJson(jsonName, Map.class);
						} catch (Exception e)
						{
							reporter.reportDebugWarning("Invalid Json content: " + jsonName);
						}
						handled = true;
						break;
					case "initactionblock":
						QuestionSource.checkDuplicate(reporter, kw, this.initAction);
						// For each action block, a null result from buildActionBlock leaves the
						// line unhandled.
						initAction = AesDecryptAction.buildActionBlock(cmds, compiler);
						if (initAction != null)
							handled = true;
						break;
					case "continueactionblock":
						QuestionSource.checkDuplicate(reporter, kw, this.continueAction);
						continueAction = AesDecryptAction.buildActionBlock(cmds, compiler);
						if (continueAction != null)
							handled = true;
						break;
					case "backactionblock":
						QuestionSource.checkDuplicate(reporter, kw, this.backAction);
						backAction = AesDecryptAction.buildActionBlock(cmds, compiler);
						if (backAction != null)
							handled = true;
						break;
				}
			// handled is the only way to stay in the loop besides an exhausted provider, so a
			// known keyword with wrong arguments also ends the command section here.
			if (!handled)
			{
				provider.reset();
				break;
			}
		}
		// now let's assign content filters to the block
		List<FilterSpec> filters;
		// Compiler-wide filter specs are merged with this block's own filter, which is initialized
		// first so it can take part in the combined expression.
		if (!(filters = compiler.getFilters()).isEmpty())
		{
			if (filter != null)
				filter.initialize(compiler);
			filter = FilterSpec.buildFilter(filters, filter);
		}
		// order starts as the identity, so three children give {0, 1, 2} until shuffleOrder or
		// setSortOrder changes it.
		order = new int[children.length];
		if (children.length != 0)
			for (i = 0; i < children.length; i++)
				order[i] = i;
		else
			reporter.reportDebugWarning("block " + this.name + " is empty");
		clearLinks();
	}

	/**
	 * A final block that wraps a single screen.
	 */
	Block(String name, QScreen question, SurveyContext context)
	{
		this.name = name;
		this.context = context;
		this.question = question;
		// A null screen is allowed; otherwise the screen gets a back reference to this node and
		// its help text becomes the sortId that sorted parents match against.
		if (this.question != null)
		{
			this.question.setBlock(this);
			this.sortId = this.question.getHelpText();
		}
		sortOrder = null;
		// Final nodes keep children and order null; the methods that walk children test for the
		// final case first.
		positioning = QT_FINAL;
		filter = null;
		assertions = new LinkedList<>();
		preSetData = null;
		clearLinks();
	}

	/**
	 * Call this to decouple block from rest of hierarchy.
	 */
	public final void clearLinks()
	{
		prevSibling = nextSibling = parent = null;
	}

	/**
	 * Add a child at the end.
	 * @param child
	 */
	public final void addChild(Block child)
	{
		// Both arrays are copied one longer; the new child's index is appended after the current
		// permutation, so order {2, 0, 1} becomes {2, 0, 1, 3}. Sibling links stay unchanged until
		// relinkChildren runs.
		Block[] kids = children;
		children = new Block[kids.length + 1];
		for (int i = 0; i < kids.length; i++)
			children[i] = kids[i];
		children[kids.length] = child;
		int[] ind = order;
		order = new int[ind.length + 1];
		for (int i = 0; i < ind.length; i++)
			order[i] = ind[i];
		order[ind.length] = ind.length;
	}

	@Override
	public final String getName()
	{
		return name;
	}

	@Override
	public final LineBuffer getWriter()
	{
		LineBuffer writer = new LineBuffer();
		Set<String> seen = new HashSet<>();
		// lists the sort ids of the children in their current order
		for (int i = 0; i < order.length; i++)
		{
			// Lists children's sort ids in the current order, skipping empty ones and logging
			// repeats as errors, so one block can serve as the sort source of another.
			String data = children[order[i]].sortId;
			if (!DataUtils.isAnyEmpty(data))
				if (seen.contains(data))
					getRunState().log(LOGLEVEL.ERROR, String.format("Duplicate value [%s] in sortorder at node [%s]", data, name));
				else
				{
					seen.add(data);
					writer.addLine(data);
				}
		}
		return writer;
	}

	@Override
	public final String getLabel()
	{
		return sortId;
	}

	/**
	 * Collect the order of data in the tree.
	 * @param list
	 */
	public final void collectOrder(LinkedList<DataEntity> list)
	{
		// Random nodes record their order as 1-based indexes joined by spaces, so order {2, 0, 1}
		// is stored as "3 1 2"; setSortOrder reads that form back.
		if (positioning == QT_RANDOM)
		{
			String data = "";
			for (int i = 0; i < order.length; i++)
			{
				data += Integer.toString(order[i] + 1);
				if (i < order.length - 1)
					data += " ";
			}
			list.add(new DataEntity(name, data));
		}

		if (positioning == QT_FINAL)
			return;

		// Recursion follows the children array, not the current order, so every subtree is
		// reported whatever the shuffle.
		for (int i = 0; i < children.length; i++)
			if (children[i] != null)
				children[i].collectOrder(list);
	}

	@Override
	public final String toString()
	{
		StringBuilder data = new StringBuilder(this.name + " (Block, ");
		String kind = "";
		if (positioning == QT_FIXED)
			kind = "fixed";
		else if (positioning == QT_RANDOM)
			kind = "random";
		else if (positioning == QT_SORTED)
			kind = "ordered";
		else if (positioning == QT_FINAL)
			kind = "final";
		data.append(kind);
		data.append(")");
		return data.toString();
	}

	public final boolean isFinal()
	{
		return positioning == QT_FINAL;
	}

	public final boolean isFollowUp()
	{
		return followUp;
	}

	public final Double getFollowUpValue()
	{
		// A follow-up block returns null until a value is set; any other block returns 0.
		if (followUp)
			return followUpValue;
		return 0d;
	}

	public final void setFollowUpValue(double d)
	{
		if (followUp)
			followUpValue = d;
	}

	public final String getGotoId()
	{
		return gotoId;
	}

	public final void setGotoId(String gotoId)
	{
		this.gotoId = gotoId;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final NODE_POSITIONING getPositioning()
	{
		switch (this.positioning)
		{
			case QT_FIXED:
				return NODE_POSITIONING.fixed;
			case QT_RANDOM:
				return NODE_POSITIONING.random;
			case QT_SORTED:
				return NODE_POSITIONING.sorted;
			default:
				return NODE_POSITIONING.unspecified;
		}

	}

	public final void shuffleOrder()
	{
		// Children are shuffled first, so nested random blocks are reordered even when this node
		// is fixed or sorted.
		if (positioning == QT_FINAL)
			return;

		for (int i = 0; i < children.length; i++)
			if (children[i] != null)
				children[i].shuffleOrder();

		if (this.positioning != QT_RANDOM)
			return;

		int[] control = new int[order.length];
		for (int i = 0; i < order.length; i++)
			control[i] = i;
		// Draws without replacement: control holds the indexes not yet taken in its first mod
		// slots. For three children, drawing val 1, then 1, then 0 gives order {1, 2, 0}, because
		// after the first draw the last remaining index 2 is moved into slot 1.
		for (int i = 0; i < order.length; i++)
		{
			// draw one of the remaining indexes without replacement
			int mod = order.length - i;
			int val = (int) (Math.random() * mod);
			order[i] = control[val];
			control[val] = control[mod - 1];
		}
	}

	private void relinkChildren()
	{
		if (this.positioning == QT_FINAL)
			return;

		// Sorted nodes follow the sort ids delivered by sortSource, which prepare must have
		// resolved; ids that match no child are skipped, and children whose ids are not listed are
		// left out of the chain. With filters ignored, the order array is used instead.
		if (this.positioning == QT_SORTED && !getRunState().isIgnoreFilter())
		{
			// order the children according to the sort ids delivered by the sort source
			Block cur, prev = null;
			firstChild = lastChild = null;
			LineBuffer buffer = sortSource.getWriter();
			buffer.rewind();
			while (buffer.hasNext())
			{
				String id = buffer.next();
				cur = null;
				for (int i = 0; i < children.length; i++)
					if (children[i].sortId != null && children[i].sortId.equals(id))
					{
						cur = children[i];
						break;
					}
				if (cur != null)
				{
					if (firstChild == null)
						firstChild = cur;
					if (prev != null)
						prev.nextSibling = cur;
					cur.nextSibling = null;
					cur.prevSibling = prev;
					cur.parent = this;
					prev = cur;
					lastChild = cur;
				}
			}
		}
		else
		{
			// link the children in the order of the index array
			Block cur, prev = null;
			firstChild = lastChild = null;
			for (int i = 0; i < order.length; i++)
			{
				cur = children[order[i]];
				if (firstChild == null)
					firstChild = cur;
				if (prev != null)
					prev.nextSibling = cur;
				cur.nextSibling = null;
				cur.prevSibling = prev;
				cur.parent = this;
				prev = cur;
				lastChild = cur;
			}
		}
	}

	/**
	 * Sets only parent references, recursively when addChildren is true; sibling and child chains
	 * are left to relinkChildren.
	 */
	public final void setParentRecursive(Block parent, boolean addChildren)
	{
		this.parent = parent;
		if (addChildren && this.children != null)
			for (Block e : this.children)
				e.setParentRecursive(this, addChildren);
	}

	public final Expression getFilter()
	{
		return filter;
	}

	/**
	 * A node without a filter passes; a final node also needs its screen to be renderable, and a
	 * filtered-out node in CATI mode adds its subtree's screen count to the viewing timer.
	 */
	private boolean passesFilter()
	{
		boolean pass = true;
		if (filter != null)
			pass = filter.evaluate();

		if (pass)
		{
			if (isFinal())
				pass = question.canRender();
		}
		else if (getRunState().isCatiSet())
		{
			Counter timer = getRunState().getViewingTimer();
			timer.add(getQuestionMap().size());
		}
		return pass;
	}

	/**
	 * Main block render.
	 */
	public final void render(PrintWriter writer, QScreen header, boolean forward, MessageReporter reporter, DatabaseAccess access, RequestParams params)
	{
		SurveyScriptCompiler runState = getRunState();
		// Request parameters go into the run state before anything reads it.
		runState.applyRequestParams(params);
		// if we have run a follow up, collect value
		if (followUp)
			followUpValue = runState.getFinishedValue();

		// A pending exit code takes over before any navigation, continuing in the follow-up block
		// or rendering the exit page.
		if (renderSkipped(writer, header, reporter, params, access))
			return;

		Block cur = this;
		String gotoTarget = runState.getSurveyName();
		// A non-null survey name in the run state is used as a target node name and cleared so it
		// applies once; the target's ancestors are relinked so that walking siblings from it
		// follows their current order.
		if (gotoTarget != null)
		{
			runState.setSurveyName(null);
			Block go = runState.mainBlock.findBlock(gotoTarget);
			if (go != null)
			{
				cur = go;
				go = go.parent;
				while (go != null)
				{
					go.relinkChildren();
					go = go.parent;
				}
			}
		}

		boolean iterate = true;
		// cur moves down to a first child or across to a next sibling; the loop ends by rendering
		// a screen or handing control to renderNext.
		while (iterate)
		{
			iterate = false;
			// check filter
			boolean ignoreFilter;
			// With filters ignored, evaluation is skipped, and any final node reached is rendered.
			if ((ignoreFilter = cur.getRunState().isIgnoreFilter()) || cur.passesFilter())
			{
				if (forward)
				{
					// remember last counter value if entering subblocks
					if (cur.parent != null)
						cur.savedCounter = cur.parent.getCounter();
					if (cur.preSetData != null)
						for (VariableAssignment va : cur.preSetData)
							va.apply();
				}
				if (cur.positioning == QT_FINAL)
				{
					// update current screen
					cur.context.getScript().setCurrentScreen(cur.question.getName());
					cur.context.log(cur.question.getName());
					// vertical scroll position
					String data = params.getParameter("yOffset");
					if (data != null)
						try
						{
							cur.question.setElementCount(Integer.parseInt(data));
						}
						catch (Exception ex)
						{
						}
					Set<String> missing = new HashSet<>();
					cur.question.collectMissing(missing);

					// A complete screen is passed over unless filters are ignored; only screens
					// with missing values are shown.
					if (ignoreFilter || missing.size() > 0)
					{
						SCREENRENDERREASON reason = forward ? SCREENRENDERREASON.proceed : SCREENRENDERREASON.backwards;
						cur.question.render(writer, null, reason, null);
						return;
					}
				}
				else
				{
					// Entering a container resets initAction and the counter, then relinks; with
					// no linked child, for example a sorted node whose source lists no matching
					// id, the container is left at once.
					if (cur.initAction != null)
						cur.initAction.reset();
					cur.counter.resetToDefault();
					cur.counter.update();
					// then get the block entered
					cur.relinkChildren();
					if (cur.firstChild != null)
					{
						iterate = true;
						cur = cur.firstChild;
					}
				}
			}

			// else we are supposed to be leaving a screen/block
			if (!iterate)
			{
				// When sending is allowed, values in the subtree being left are cleared; its
				// screens are then marked as not rendered.
				if (this.context.getScript().isSendAllowed())
					cur.resetAll();
				cur.updateState(false);
				if (cur.nextSibling != null)
				{
					iterate = true;
					cur = cur.nextSibling;
				}
				else if (cur.parent != null)
				{
					// After the last sibling, the parent's continue action runs and is reset, then
					// the parent's renderNext checks the parent's assertions and moves on from
					// there.
					if (cur.parent.continueAction != null)
					{
						cur.parent.continueAction.execute(cur.getRunState());
						cur.parent.continueAction.reset();
					}
					cur.parent.renderNext(writer, header, reporter, access, params);
					return;
				}
				else
				{
					cur.renderNext(writer, header, reporter, access, params);
					return;
				}
			}
		}
	}

	/**
	 * Bind blocks to runState.
	 * @param script
	 */
	public final void prepare(SurveyScriptCompiler script)
	{
		// Resolves the sort source and binds filters and assertions; render and relinkChildren
		// rely on this having run for the whole tree.
		if (sortOrder != null)
			sortSource = script.findSortSource(sortOrder);

		if (filter != null)
			filter.initialize(script);

		if (assertions != null)
			for (Assertion as : assertions)
				as.bindContext(script);

		// Each action block is executed once here against the script.
		if (backAction != null)
			backAction.execute(script);
		if (continueAction != null)
			continueAction.execute(script);
		if (initAction != null)
			initAction.execute(script);

		if (positioning == QT_FINAL)
		{
			if (question != null)
				question.initialize();
		}
		else if (children != null)
		{
			String data;
			Set<String> seen = new HashSet<>();
			for (int i = 0; i < children.length; i++)
			{
				Block kid;
				if ((kid = children[i]) != null)
				{
					// Children are prepared depth first; repeated sort ids among siblings are
					// reported, because relinkChildren links only the first child with a given id.
					kid.prepare(script);
					if (!DataUtils.isAnyEmpty((data = kid.sortId)))
						if (seen.contains(data))
							script.getLogger().reportDebugError(String.format("Duplicate sortId [%s] within node [%s]", data, name));
						else
							seen.add(data);
				}
			}
		}
	}

	public final AssertionResult checkAssertions()
	{
		AssertionResult result = new AssertionResult();
		// perform the scoped assertions
		if (positioning != QT_FINAL)
		{
			for (Assertion a : assertions)
				if (a.getScope() == 2)
					a.report(result);
			if (result.active)
			{
				for (Assertion a : assertions)
					if (a.getScope() == 3)
						a.report(result);
			}
		}
		else
		{
			question.prepareCheck();
			if (!getRunState().isIgnoreNoMissing())
				question.applyAssertions(result, 1);
			if (result.active && !getRunState().isIgnoreAssert())
			{
				question.applyAssertions(result, 2);
				if (result.active)
					question.applyAssertions(result, 3);
			}
		}
		return result;
	}

	private boolean renderSkipped(PrintWriter writer, QScreen header, MessageReporter reporter, RequestParams params, DatabaseAccess access)
	{
		return renderSkippedAt(writer, header, reporter, params, access, null);
	}

	/**
	 * Handles a pending exit: continues with the follow-up block or renders the exit page.
	 */
	private boolean renderSkippedAt(PrintWriter writer, QScreen header, MessageReporter reporter, RequestParams params, DatabaseAccess access, Integer assert_result)
	{
		SurveyScriptCompiler runState = getRunState();
		Integer follow;
		Block goTo;
		AssertionResult result;

		// The exit code comes from the caller's assertion result, else from the run state; with
		// neither there is nothing to do.
		if ((follow = assert_result) == null)
			if ((follow = runState.getExitCode()) == null)
				return false;

		goTo = runState.followUpBlock;

		// A follow-up block that is neither this node nor one of its ancestors receives the code
		// as finished value and the current screen as its return target, then is rendered forward.
		if (goTo != null && !hasFollowUpAncestor())
		{
			runState.setFinishedValue((double) follow);
			goTo.gotoId = runState.getCurrentScreen();
			goTo.render(writer, header, true, reporter, access, params);
			return true;
		}
		else if (assert_result == null)
		{
			(result = new AssertionResult()).exitCode = follow;
			result.exitRequested = true;
			result.active = false;
			result.messages.add(new Message2("", 5, "exitAction"));
			renderExit(writer, result);
			return true;
		}
		return false;
	}

	public final void advance()
	{
		SurveyScriptCompiler state = getRunState();
		// Outside a follow-up subtree the finished value is cleared; inside one, the follow-up
		// block's value is copied back into the run state.
		if (!hasFollowUpAncestor())
			state.resetFinished();
		else
		{
			Double data = state.followUpBlock.getFollowUpValue();
			if (data != null)
				state.setFinishedValue((double) data);
		}
	}

	private boolean hasFollowUpAncestor()
	{
		// The walk starts at this node, so a follow-up block counts as its own ancestor.
		Block cur = this;
		while (true)
		{
			if (cur.followUp)
				return true;
			else if (cur.parent == null)
				return false;
			cur = cur.parent;
		}
	}

	public final boolean renderNext(PrintWriter writer, QScreen header, MessageReporter reporter, DatabaseAccess access, RequestParams params)
	{
		AssertionResult result;
		// active marks passed checks; the assertion exit code is passed on only when the checks
		// failed and requested an exit, otherwise null lets a run-state exit code apply.
		boolean backwards = (result = checkAssertions()).active;
		boolean equal = result.exitRequested;
		Block goTo = nextSibling;

		if (renderSkippedAt(writer, header, reporter, params, access, backwards || !equal ? null : result.exitCode))
			return false;

		// For sorted nodes, children missing from the current chain are treated as skipped and
		// advance the viewing timer by their screen count in CATI mode plus their progress bar
		// indexes.
		if (positioning == QT_SORTED)
		{
			int index = 0;

			for (Block kid : children)
			{
				// skip children that are linked into the current order
				boolean ignore = false;
				Block seek = firstChild;
				while (seek != null && !ignore)
				{
					if (seek == kid)
						ignore = true;
					seek = seek.nextSibling;
				}

				if (!ignore)
				{
					if (getRunState().isCatiSet())
						index += kid.getQuestionMap().size();

					Expression filter = kid.filter;
					if (kid.isFinal())
					{
						// For a final child, a help timing expression takes the place of the
						// child's filter; without one, the progress bar indexes of its questions'
						// filters are summed instead.
						if ((filter = kid.question.getHelpTiming()) == null)
							for (AbstractQuestion Q : kid.question.getQuestions())
								if (Q.getFilter() != null && Q.getFilter().getProgressBar() != null)
									index += Q.getFilter().getProgressBar().getIndex();
					}
					if (filter != null && filter.getProgressBar() != null)
						index += filter.getProgressBar().getIndex();
				}
			}
			getRunState().getViewingTimer().add(index);
		}

		// assertions passed: move on
		if (backwards)
		{
			// Only final nodes have a screen; a jump target set by the screen replaces the next
			// sibling, is looked up from the root, has its ancestors relinked, and is cleared so
			// it applies once.
			if (question != null)
			{
				question.onContinue();
				String jump;
				if ((jump = question.getJumpTarget()) != null)
				{
					goTo = getRoot().findBlock(jump);
					// relink the tree above the target
					if (goTo != null)
						for (Block up = goTo.parent; up != null; up = up.parent)
							up.relinkChildren();
					question.setJumpTarget(null);
				}
				if (renderSkipped(writer, header, reporter, params, access))
					return false;
			}
			if (goTo != null)
			{
				// The parent's counter becomes one past the value saved when this node was
				// entered, so it tracks the position of the node being moved to.
				this.parent.setCounter(savedCounter + 1);
				goTo.render(writer, header, true, reporter, access, params);
			}
			else if (this.parent != null)
			{
				if (this.parent.continueAction != null)
				{
					this.parent.continueAction.execute(getRunState());
					this.parent.continueAction.reset();
				}
				backwards = this.parent.renderNext(writer, header, reporter, access, params);
			}
			else
				this.context.render(true, result, true, false, true, false, writer);
		}
		else
		{
			// Failed checks are reported through the header screen, and false is returned.
			header.reportAssertion(result, writer);
		}
		return backwards;
	}

	public final void renderExit(PrintWriter writer, AssertionResult result)
	{
		this.context.render(true, result, true, false, true, false, writer);
	}

	public final boolean navigateBackward(PrintWriter writer, QScreen header, MessageReporter reporter, DatabaseAccess access, RequestParams params)
	{
		// Walks up the tree: the current screen gets onBack, a passing container runs its back
		// action, and a pending exit is handled first.
		Block cur = this;
		boolean backwards = false;

		while (true)
		{
			SurveyScriptCompiler runState = cur.getRunState();
			String kid = runState.getCurrentScreen();
			if (cur.positioning == QT_FINAL)
			{
				if (kid.equals(cur.question.getName()))
					cur.question.onBack();
			}
			else if (cur.passesFilter())
				if (cur.backAction != null)
				{
					cur.backAction.execute(cur.getRunState());
					cur.backAction.reset();
				}
			if (cur.renderSkipped(writer, header, reporter, params, access))
				return true;
			// Leaving a follow-up block backward clears its value and the finished value and
			// returns to the screen recorded in gotoId.
			if (cur.followUp)
			{
				runState.resetFinished();
				cur.followUpValue = null;
				Block go = cur.getRoot().findBlock(cur.gotoId);
				if (go != null)
				{
					cur.gotoId = null;
					return go.navigateForward(writer, header, reporter, access, params);
				}
			}

			// A previous sibling is entered at its last screen through navigateForward; otherwise
			// the parent's counter is reset to 0 and the walk continues one level up, returning
			// false at the root.
			if (cur.prevSibling != null)
			{
				backwards = cur.prevSibling.navigateForward(writer, header, reporter, access, params);
				break;
			}
			else if (cur.parent != null)
			{
				cur.parent.setCounter(0);
				cur = cur.parent;
			}
			else
				break;
		}
		return backwards;
	}

	private boolean navigateForward(PrintWriter writer, QScreen header, MessageReporter reporter, DatabaseAccess access, RequestParams data)
	{
		// Descends to the last screen of this subtree; a complete screen or a node failing its
		// filter hands off to navigateBackward, so such nodes are passed over going back.
		Block cur = this;

		while (true)
		{
			if (cur.positioning == QT_FINAL)
				cur.context.getScript().popScreenStack();
			if (cur.passesFilter())
			{
				// Restores the parent's counter saved when this node was entered; the node must
				// have a parent here.
				cur.parent.setCounter(cur.savedCounter);
				if (cur.positioning == QT_FINAL)
				{
					Set<String> missing = new HashSet<>();
					cur.question.collectMissing(missing);
					if (missing.size() > 0)
					{
						// A screen with missing values is shown with forward set to false, so the
						// render reason is backwards.
						cur.render(writer, header, false, reporter, access, data);
						return true;
					}
				}
				else
				{
					// update new elements by init action
					if (cur.initAction != null)
						cur.initAction.reset();
					// An existing chain is kept and only relinked when missing, so going back
					// follows the order the node had when it was entered.
					if (cur.lastChild == null)
						cur.relinkChildren();
					if (cur.lastChild != null)
					{
						cur = cur.lastChild;
						continue;
					}
				}
			}
			return cur.navigateBackward(writer, header, reporter, access, data);
		}
	}

	/**
	 * Finds the screen with the given name in this subtree.
	 */
	public final QScreen findScreen(String name)
	{
		// Searches depth first in children array order and returns the first screen with a
		// matching name.
		if (!isFinal())
		{
			for (Block kid : children)
			{
				QScreen screen;
				if ((screen = kid.findScreen(name)) != null)
					return screen;
			}
			return null;
		}
		if (question.getName().equals(name))
			return question;
		return null;
	}

	/**
	 * Finds the node with the given name in this subtree.
	 * @param name
	 * @return
	 */
	public final Block findBlock(String name)
	{
		Block re = null;
		// An empty name never matches; this node itself is checked before its children.
		if (DataUtils.isAnyEmpty(name))
			return null;
		if (this.name.equals(name))
			re = this;
		else if (positioning != QT_FINAL && children != null)
			for (int i = 0; i < children.length; i++)
				if ((re = children[i].findBlock(name)) != null)
					break;
		return re;
	}

	public final void setSortOrder(String order)
	{
		Token[] ids = Token.tokenize(order);
		for (int i = 0; i < ids.length; i++)
		{
			// Tokens are 1-based, so "3 1 2" gives order {2, 0, 1}, the reverse of collectOrder.
			int index = AesDecryptAction.parseIntSafe(ids[i].getText()) - 1;
			this.order[i] = index;
		}
	}

	public final ScriptSource getSortSource()
	{
		return sortSource;
	}

	public final ScriptSource findNode(String name)
	{
		ScriptSource source = null;
		// Final nodes are never returned, even when their name matches.
		if (positioning != QT_FINAL)
		{
			if (!this.name.equals(name))
			{
				for (int i = 0; i < children.length; i++)
					if (children[i] != null && (source = children[i].findNode(name)) != null)
						break;
			}
			else
				source = this;
		}
		return source;
	}

	public final String getTitle()
	{
		return context.getName();
	}

	public final SurveyContext getContext()
	{
		return context;
	}

	public final SurveyScriptCompiler getRunState()
	{
		return context.getScript();
	}

	public final String getJson(boolean raw)
	{
		if (jsonField == null)
			return "";
		String data;
		// raw selects the entry body, otherwise its string form; an absent entry or null text
		// gives an empty string.
		if ((data = raw ? jsonField.getBody() : jsonField.toString()) == null)
			return "";
		return data;
	}

	public final String getPath()
	{
		// Names from the root down, separated by spaces, for example "main part1 q5".
		String data = this.name;
		if (parent != null)
			data = parent.getPath() + " " + data;
		return data;
	}

	public final void applyArguments(Token[] arguments)
	{
		// Relinks this node and saves the parent's counter, then passes the remaining arguments to
		// every child named by the first one; arguments "part1 q5" reach part1 with "q5".
		relinkChildren();
		if (parent != null)
			savedCounter = parent.getCounter();

		if (arguments.length > 0)
		{
			String name = arguments[0].getText();
			arguments = Token.tokensAfter(arguments, 0);

			for (int i = 0; i < children.length; i++)
				if (children[i].name.equals(name))
					children[i].applyArguments(arguments);
		}
	}

	/**
	 * Clears values of every screen in this subtree, whatever the filters.
	 */
	private void resetAll()
	{
		if (isFinal())
			question.clearValues();
		else
			for (Block node : children)
				node.resetAll();

	}

	/**
	 * Marks every screen in the subtree as rendered or not according to enter.
	 */
	private void updateState(boolean enter)
	{
		if (isFinal())
		{
			question.setRendered(enter);
		}
		else for (Block child : children)
			child.updateState(enter);
	}

	public final void collectMappings(Map<String, Style> styleHash)
	{
		if (!isFinal())
		{
			for (int i = 0; i < children.length; i++)
				children[i].collectMappings(styleHash);
		}
		else
			question.collectMappings(styleHash);
	}

	public final List<AbstractQuestion> getQuestions()
	{
		List<AbstractQuestion> rc = new LinkedList<>();
		if (!isFinal())
		{
			for (Block kid : children)
				rc.addAll(kid.getQuestions());
		} else rc.addAll(question.getQuestions());
		return rc;
	}

	public final LinkedHashMap<String, QScreen> getQuestionMap()
	{
		// Keyed by screen name; a later screen with the same name replaces the earlier one but
		// keeps its position.
		LinkedHashMap<String, QScreen> map = new LinkedHashMap<>();
		if (!isFinal())
		{
			for (int i = 0; i < children.length; i++)
				map.putAll(children[i].getQuestionMap());
		} else map.put(question.name, question);
		return map;
	}

	public final int countQuestions()
	{
		// Counts distinct screen names in the subtree, not questions.
		return getQuestionMap().size();
	}

	public final JAbstractBlock toJson()
	{
		JAbstractBlock block;
		// Containers become a JBlock with their children in array order; final nodes become a
		// JFinalBlock carrying the screen's report.
		if (!isFinal())
		{
			JBlock jBlock = new JBlock();
			for (int i = 0; i < children.length; i++)
				jBlock.getChildren().add(children[i].toJson());
			block = jBlock;
		} else
		{
			JFinalBlock jFinalBlock = new JFinalBlock();
			block = jFinalBlock;
			jFinalBlock.setScreen(question.createReport());
		}
		block.setName(name);
		return block;
	}

	private Block getRoot()
	{
		Block look = this;
		while (look.parent != null)
			look = look.parent;
		return look;
	}

	private int getCounter()
	{
		// The counter's value is cast to int, so any fraction is dropped.
		return (int) counter.getValue().value;
	}

	private void setCounter(int index)
	{
		counter.setCounter(index);
	}

	public final List<Assertion> getAssertions()
	{
		// The list itself is returned, so changes by the caller affect later assertion checks.
		return assertions;
	}

	public final Block[] getChildren()
	{
		return children;
	}

	public final QScreen getQuestion()
	{
		return question;
	}
}
