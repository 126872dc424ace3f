package quabedex.base;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.DATATYPE;
import quabedex.base.enums.SCRIPT_COMMAND;
import quabedex.base.json.data.JsonDataEntity;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;
import quabedex.base.tokenizer.TokenizerException;

/****************************************************************************
 * This class represents a group of labels, or responses marked using their
 * respective labels.
 */
public final class LabelGroup extends Question {

	/** The first item */
	private GroupItem firstItem;

	/** The otherwise item */
	private GroupItem elseItem;

	/** The text separator */
	private BaseText separatorText;

	/** The text conclusion */
	private BaseText conclusionText;

	/** The finalized. */
	private boolean finalized;

	/*********************************************************************************
	 * Constructs a LabelGroup object from a script
	 *
	 * @param qname        name of the group
	 * @param stk          the token source
	 * @param compiler     the compiler
	 * @throws IOException         on I/O error
	 * @throws TokenizerException  on tokenizer error
	 */
	LabelGroup(String qname, TokenProvider stk, SurveyScriptCompiler compiler)
			throws IOException, TokenizerException {
		super(qname, compiler);
		varType = Variable.VARTYPE.GROUP;

		this.finalized = false;
		this.firstItem = null;
		MessageReporter logger = compiler.getLogger();

		boolean withElse = false;

		// Reads statements while they are "labels" or "insert". The first statement that is
		// neither is pushed back with reset, and the loop ends, so the caller reads it next.
		while (stk.hasNext()) {
			boolean inUse = false;
			Token ar[] = stk.nextToken().getTokenArray();

			if (ar == null)
				continue;
			if (ar.length <= 0)
				continue;

			// Label group definition
			Token comp1 = ar[0];
			String cmd = comp1.getText().toLowerCase();

			if (cmd.equals("labels")) {
				// Only this form of the second token is accepted. Item tokens start at index 2.
				if (ar[1].getKind() == 8) {
					int labelValue = -1;
					Token flt[] = null;
					String labelName = null;
					int loc = 2;
					int len = ar.length;
					String json = null;

					String tk = null;
					// Attributes (name, filter, json, else) build up a pending item. Each code
					// token first flushes the pending item and then starts a new one, and the last
					// item is flushed after the loop.
					while (loc < len) {
						tk = ar[loc].getText();
						// A later name string in the same item replaces an earlier one.
						if (ar[loc].getKind() == 3) {
							labelName = tk;
							loc++;

						} else if ((ar[loc].getKind() == 2) && (tk.equalsIgnoreCase("flt"))) {

							// After "flt", one optional kind-8 token may come before the filter
							// list.
							loc++;
							if (ar[loc].getKind() == 8)
								loc++;

							if (ar[loc].getKind() == 4) {
								// The first filter given for an item is kept. Later ones are
								// ignored and reported only in debug mode.
								if (flt != null) {
									if (logger.isDebug())
										logger.reportError(qname + "." + labelValue + ": Overriding flt statements.");
								} else
									flt = ((TokenList) ar[loc]).getTokenArray();
								loc++;
							} else {
								if (logger.isDebug())
									logger.reportError("invalid group flt statement");
							}

						} else if (ar[loc].getKind() == 4) {
							if (flt != null) {
								if (logger.isDebug())
									logger.reportError(qname + "." + labelValue + ": Overriding flt statements.");
							} else
								flt = ((TokenList) ar[loc]).getTokenArray();
							loc++;

						} else if ((ar[loc].getKind() == 2) && (tk.equals(SCRIPT_COMMAND.json.name()))) {
							loc++;
							if (ar[loc].getKind() == 8) {

								loc++;

								json = ar[loc].getText();
								loc++;
								try {
									// The json is parsed only to check it. The raw text is kept
									// even when parsing fails.
									DataUtils.fromJson(json, Map.class);
								} catch (Exception ex) {

									if (logger.isDebug())
										logger.reportWarning(qname + "." + labelValue + ": Invalid Json content: "
												+ json);
								}
							} else {
								if (logger.isDebug())
									logger.reportWarning(qname + "." + labelValue + ": Json attribute missing '='");
							}

						} else if ((ar[loc].getKind() == 2) && (tk.equals("else"))) {
							loc++;
							// "else" turns the pending item into the else item. Unless a filter
							// was already given, it gets the always-true filter "1 eq 1".
							withElse = true;
							if (flt != null) {
								if (logger.isDebug())
									logger.reportError(qname + "." + labelValue + ": Overriding flt statements.");
							} else
								flt = Token.tokenize("1 eq 1");

							// addItem replaces an earlier else item with the new one. This is
							// reported only in debug mode.
							if (elseItem != null) {
								if (logger.isDebug()) {
									logger.reportError(qname + "." + labelValue + ": Overriding else-label.");
								}
							}

						} else {
							// A kind-10 token before the code is skipped, and the next token is
							// parsed as the code.
							if (ar[loc].getKind() == 10) {
								loc++;

								tk = ar[loc].getText();
								if (logger.isDebug())
									logger.reportError(
											String.format("group [%s]: Negative labelcodes are not allowed", name));
							}

							// At the first code, loc is still 2 and nothing is pending. After
							// that, each code flushes the item collected before it.
							if (loc > 2) {
								addItem(labelValue, labelName, flt, withElse, json);

							}
							boolean fail = false;
							try {
								// If parsing fails, labelValue keeps its previous value. The
								// failure is reported only in debug mode.
								labelValue = Integer.parseInt(tk);
							} catch (Exception e) {
								fail = true;
							}

							if (logger.isDebug()) {
								if (fail || labelValue < 0)
									logger.reportError(String.format("invalid group definition [%s]", name));

								// The duplicate check runs against items already in the chain,
								// before the new code is added. Else items are not checked.
								if (this.firstItem != null && hasLabelValue(labelValue)) {
									logger.reportError(
											String.format("duplicate label value %d in group %s", labelValue, name));
								}
							}

							// Resets the per-item state; the name becomes "" rather than null.
							withElse = false;
							labelName = "";
							flt = null;
							json = null;
							loc++;
						}
					}

					addItem(labelValue, labelName, flt, withElse, json);
					inUse = true;
				} else {
					if (logger.isDebug())
						logger.reportError(ar[0].getText());
				}
			}

			// Handle the insert-statement
			if (cmd.equals("insert")) {
				// insert needs exactly five tokens of the listed kinds; anything else leaves both
				// texts unchanged.
				boolean error = true;
				// insert = "Total: " , "No one."
				if ((ar.length == 5) && (ar[1].getKind() == 8) && (ar[2].getKind() == 3)
						&& (ar[3].getKind() == 7) && (ar[4].getKind() == 3)) {

					separatorText = compiler.addEntry(qname + "_ti_separator", ar[2].getText());
					conclusionText = compiler.addEntry(qname + "_ti_conclusion", ar[4].getText());
					error = false;
					inUse = true;
				}
				if (logger.isDebug() && error) {
					logger.reportError("Bad syntax 'insert' at group " + name);
				}
			}

			// A statement that was not used ends the group and is handed back to the caller
			// through reset.
			if (!inUse) {
				stk.reset();
				break;
			}
		}

		setSpec(null);
		setVarIncFactory(null);
	}

	/***********************************************************************
	 * Finalize.
	 */
	@Override
	public final void dispose() {
		// Validation runs at most once; later calls do nothing.
		if (!finalized) {
			finalized = true;

			if (firstItem != null) {
				GroupItem item = firstItem;
				while (item != null) {
					item.validate(context);
					item = item.getNext();
				}
			}
			if (elseItem != null)
				elseItem.validate(context);
		}
	}

	/**********************************************************************
	 * Adds an item.
	 *
	 * @param labelValue   the label value
	 * @param labelName    the label name
	 * @param condition    the filter condition
	 * @param withElse     flag for else-item
	 * @param jsonLabel    optional json label
	 */
	private void addItem(int labelValue, String labelName,
			Token[] condition, boolean withElse, String jsonLabel) {

		// The else item is kept outside the chain, and a later one replaces an earlier one.
		if (withElse == true) {
			elseItem = new GroupItem(this, labelValue, labelName, condition, jsonLabel, this.context);
			return;
		}

		if (this.firstItem == null) {
			this.firstItem = new GroupItem(this, labelValue, labelName, condition, jsonLabel, this.context);
			return;
		}

		// Appends at the tail, so items keep their definition order. getLabel, join and the export
		// rely on that order.
		GroupItem item = this.firstItem;
		while (item.hasNext())
			item = item.getNext();

		item.setNext(new GroupItem(this, labelValue, labelName, condition, jsonLabel, context));
	}

	/**********************************************************************
	 * Gets the value, or the else-item's code if there are no input labels
	 * at this point
	 *
	 * @return the value
	 */
	@Override
	public final NumericValue getValue() {
		// The else item stands in only when no regular item is active. Its own filter is not
		// checked here.
		if (elseItem != null && ((firstItem == null) || (countActiveItems() == 0))) {
			NumericValue fh = new NumericValue(elseItem.getCode());
			return fh;
		}

		// Adds the codes of all active items, e.g. active codes 1 and 4 give 5. With no item
		// active and no else item, the value is 0.
		int value = 0;
		GroupItem item = firstItem;

		while (item != null) {
			if (item.getCondition().evaluate())
				value += item.getCode();
			item = item.getNext();
		}
		NumericValue fh = new NumericValue(value);
		return fh;
	}

	/*********************************************************************
	 * Check if the group contains this value.
	 *
	 * @param fh1  the value
	 * @return true, if successful
	 */
	@Override
	public final boolean contains(NumericValue fh1) {
		// Unset values never match.
		if (!fh1.isSet())
			return false;

		// The cast drops any fraction, e.g. 2.7 is tested as code 2.
		int value = (int) fh1.value;
		if (elseItem != null && ((firstItem == null) || (countActiveItems() == 0))) {
			if (elseItem.getCode() == value)
				return true;
			return false;
		}

		GroupItem item = this.firstItem;
		while (item != null) {
			if (item.matchesCode(value)) {
				return true;
			}
			item = item.getNext();
		}

		return false;
	}

	/********************************************************************
	 * Checks for match with a range of values, that is, fh1<=value<=fh2.
	 *
	 * @param fh1  the lower bound value
	 * @param fh2  the upper bound value
	 * @return true, if successful
	 */
	@Override
	public final boolean containsInRange(NumericValue fh1, NumericValue fh2) {
		// The else item's range test also applies the inverted missing-bounds rule.
		if (elseItem != null && ((firstItem == null) || (countActiveItems() == 0)))
			return elseItem.matchesRange(fh1, fh2);

		GroupItem item = this.firstItem;
		while (item != null) {
			if (item.matchesRange(fh1, fh2)) {
				return true;
			}

			item = item.getNext();
		}
		return false;
	}

	/**********************************************************************
	 * Count active items.
	 *
	 * @return the number of items whose respective filter statements are true
	 */
	private int countActiveItems() {
		int count = 0;
		GroupItem item = this.firstItem;
		while (item != null) {
			if (item.getCondition().evaluate())
				count++;
			item = item.getNext();
		}
		return count;
	}

	/********************************************************************
	 * Gets the active count.
	 *
	 * @return the active codes
	 */
	@Override
	public final int countFilled() {
		int count = 0;
		GroupItem item = firstItem;
		while (item != null) {
			if (item.getCondition().evaluate())
				count++;
			item = item.getNext();
		}

		// The else item counts as one filled value when no other item is active, without checking
		// its filter.
		if (count == 0 && elseItem != null)
			count = 1;
		return count;
	}

	/********************************************************************
	 * Returns a string with all the active label names in this group
	 *
	 * @return the label name
	 */
	@Override
	public final String getLabel() {
		if (elseItem != null && ((firstItem == null) || (countActiveItems() == 0))) {
			String s = elseItem.getLabelName();
			// The else item's label can still be empty if its own filter is false.
			if (s == null)
				return "";
			return s;
		}

		List<String> list = new LinkedList<String>();
		GroupItem item = firstItem;

		while (item != null) {
			String label;
			label = item.getLabelName();
			if (label != null)
				list.add(label);
			item = item.getNext();
		}

		String s = "";
		int co = list.size();
		// co counts the labels left after this one. It adds a separator while more than one
		// remains and the conclusion before the last. For example, A, B and C with ", " and " and
		// " give "A, B and C". Both default to ", ".
		for (int i = 0; i < list.size(); i++) {
			co--;
			s = s.concat(list.get(i));
			if (co > 1) {
				s = (separatorText == null ? s.concat(", ") : s.concat(separatorText.getFormatted(false, false)));
			} else if (co > 0) {
				s = (conclusionText == null ? s.concat(", ") : s.concat(conclusionText.getFormatted(false, false)));
			}
		}

		return s;
	}

	/********************************************************************
	 * Returns a string with all the active label values joined with spaces.
	 *
	 * @return the label values
	 */
	@Override
	public final String join() {
		String labelsText = "";
		GroupItem item = this.firstItem;

		while (item != null) {
			String s;

			if (!(s = item.getValueText()).isEmpty()) {
				if (!labelsText.isEmpty())
					labelsText = labelsText.concat(" ");
				labelsText = labelsText.concat(s);
			}
			item = item.getNext();
		}
		if (elseItem != null) {
			// The else code is added only when no regular item is active.
			String s = (firstItem == null || countActiveItems() == 0 ? elseItem.getValueText() : "");

			if (!s.isEmpty()) {
				if (!labelsText.isEmpty())
					labelsText = labelsText.concat(" ");
				labelsText = labelsText.concat(s);
			}
		}
		return labelsText;
	}

	/*********************************************************************
	 * Gets the item count.
	 *
	 * @return the item count
	 */
	@Override
	public final int size() {
		int count = 0;
		GroupItem item = firstItem;
		while (item != null) {
			count++;
			item = item.getNext();
		}
		if (elseItem != null)
			count++;
		return count;
	}

	/*********************************************************************
	 * Checks for label value.
	 *
	 * @param labelCode  the label code
	 * @return true, if successful
	 */
	private boolean hasLabelValue(int labelCode) {
		GroupItem item = firstItem;
		while (item != null) {
			if (item.getCode() == labelCode)
				return true;
			item = item.getNext();
		}
		return false;
	}

	/*******************************************************************
	 * Returns a list of label values.
	 */
	private List<Integer> getLabelValues() {
		List<Integer> list = new LinkedList<Integer>();
		GroupItem item = firstItem;
		while (item != null) {
			list.add(new Integer(item.getCode()));
			item = item.getNext();
		}
		if (elseItem != null)
			list.add(new Integer(elseItem.getCode()));
		return list;
	}

	/*********************************************************************
	 * Returns the number of digits required for the variable..
	 *
	 * @return the max digits
	 */
	private int getMaxDigits() {
		// Width is the widest code, else item included, e.g. codes 1, 12 and 99 need 2 digits.
		int maxDigits = 0;
		if (elseItem != null)
			maxDigits = elseItem.getDigits();

		int d;

		GroupItem item = this.firstItem;
		while (item != null) {
			if ((d = item.getDigits()) > maxDigits)
				maxDigits = d;
			item = item.getNext();
		}
		return maxDigits;
	}

	/*********************************************************************
	 * Returns a string array with variable names..
	 *
	 * @return the variable names
	 */
	@Override
	public final String[] getJsonNames() {
		// Names are numbered from 1, e.g. export name "q5" with 3 items gives $Mq5_1 to $Mq5_3.
		String str[] = new String[size()];
		for (int i = 1; i <= size(); i++)
			str[i - 1] = "$M" + getExportName() + "_" + i;
		return str;
	}

	/*********************************************************************
	 * Parses values for export.
	 *
	 * @param values the values
	 * @return the string[]
	 */
	@Override
	public final String[] toJsonArray(String values) {

		List<Integer> codes = getLabelValues();
		String result[] = new String[size()];
		// There is one slot per item, filled from the space-separated values. A missing value or
		// one that is not a group code becomes "". For example, "1 4" with 3 items and codes 1 and
		// 4 gives "1", "4", "".
		String[] vals = values.split(" ");

		for (int i = 0; i < size(); i++) {

			NumericValue fh = NumericValue.missing();

			if (vals.length > i)
				fh.parseValue(vals[i]);

			if (!codes.contains(new Integer((int) fh.value)))
				fh = NumericValue.missing();
			
			result[i] = (fh.isSet()?Variable.DECIMAL_FORMAT.format(fh.value):"");
		}
		return result;
	}

	/**********************************************************************
	 * Parses values to Json entities
	 *
	 * @return the Json entities
	 */
	@Override
	public final List<JsonDataEntity> toJsonEntities() {
		List<JsonDataEntity> entities = new LinkedList<JsonDataEntity>();

		List<Integer> codes = getLabelValues();
		// Uses join(), so the result shows the current filter state: active codes in chain order.
		String[] vals = join().split(" ");

		for (int i = 0; i < size(); i++) {

			NumericValue fh = NumericValue.missing();

			if (vals.length > i)
				fh.parseValue(vals[i]);

			if (!codes.contains(new Integer((int) fh.value)))
				fh = NumericValue.missing();

			String entityName = getExportName() + "_" + (i + 1);
			String s = (fh.isSet() ? Variable.DECIMAL_FORMAT.format(fh.value) : null);

			JsonDataEntity entity = new JsonDataEntity(DATATYPE.m, entityName, s);
			entities.add(entity);
		}
		return entities;
	}

	/**********************************************************************
	 * Gets the first item.
	 *
	 * @return the first item
	 */
	public final GroupItem getFirstItem() {
		return firstItem;
	}

	/**********************************************************************
	 * Gets the else item.
	 *
	 * @return the else item
	 */
	public final GroupItem getElseItem() {
		return elseItem;
	}

	/********************************************************************
	 * Gets the max value.
	 */
	@Override
	public final NumericValue max() {
		if (this.elseItem != null && ((firstItem == null) || (countActiveItems() == 0))) {

			NumericValue fh = new NumericValue(elseItem.getCode());
			return fh;
		}

		Integer max = null;
		GroupItem item = firstItem;

		while (item != null) {
			// The code is compared first, so evaluate runs only for codes that would raise the
			// maximum. A null max means no item is active.
			if ((max == null || item.getCode() > max) && item.getCondition().evaluate()) {
				max = item.getCode();
			}
			item = item.getNext();
		}

		NumericValue fh = new NumericValue();
		if (max != null)
			fh.value = max;
		return fh;
	}

	/*********************************************************************
	 * Returns the var defintion.
	 */
	@Override
	public final QuestionSpec createDefaultFormat() {
		return new QuestionSpec(size(), getMaxDigits(), "0", DATATYPE.m);
	}

	/**********************************************************************
	 * Writes this group to a writer, i.e. a colmap file under construction.
	 */
	@Override
	public final OutputFlags exportTo(Colmap cmd, LineBuffer setWriter) {
		// A group with no field spec in the colmap is not exported, and null is returned.
		FieldSpec fs = cmd.get(name);
		if (fs == null)
			return null;

		int start = fs.getStart();
		int width = fs.getEnd();
		int n = fs.getCount();

		setWriter.addLine("");
		String varName = context.getColmapName(this.name);
		// The span is the per-value width times the count, e.g. width 2 and count 5 give 10.
		setWriter.addLine("MultiQ " + varName + " = " +
				start + " " + width * n + " " + width + ";");

		if (this.text != null)
			setWriter.addLine(String.format("text=\"%s\";", AesDecryptAction.sanitizeText(this.text.toString())));
		if (this.title != null)
			setWriter.addLine(String.format("title=\"%s\";", AesDecryptAction.sanitizeText(this.title.toString())));

		setWriter.addLine("labels=");
		GroupItem item = firstItem;
		while (item != null) {
			setWriter.addLine(item.toScriptString());
			item = item.getNext();
		}
		// The else item is written last, after the chain.
		if (elseItem != null)
			setWriter.addLine(elseItem.toScriptString());

		setWriter.addLine(";");

		OutputFlags fl = new OutputFlags();
		fl.getValueLabels().put(varName, valueLabels);
		fl.getForCounts().add(varName);
		fl.getForHeaders().add(varName);

		return fl;
	}

	/************************************************************************
	 * Set the reversed flag at all named measures, values, labels etc for this
	 * object.
	 */
	@Override
	public final void setActive(boolean flag) {

		// Toggles the separator, the conclusion and each item name. Json texts are not touched.
		if (separatorText != null)
			separatorText.setEnabled(flag);

		if (conclusionText != null)
			conclusionText.setEnabled(flag);

		if (elseItem != null)
			elseItem.setReversed(flag);
		GroupItem item = this.firstItem;
		while (item != null) {
			item.setReversed(flag);
			item = item.getNext();
		}
	}

}
