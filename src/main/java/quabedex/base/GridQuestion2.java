package quabedex.base;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JSingleGridLabelAnswer;
import quabedex.base.misc.LatexTableBuilder;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenBuilder;
import quabedex.base.tokenizer.TokenizerException;

/**
 * GridQuestion with a new implementation
 * Implementation: Transform each row to a question with a numeric variable for each category
 *
 */
public final class GridQuestion2 extends GridQuestion
{
	/**
	 * Keys are "question.category.row". The LinkedHashMap keeps creation order: rows outside,
	 * categories inside.
	 */
	private HashMap<String, SimpleVariable> entries;

	GridQuestion2(QuestionSource source) throws IOException, TokenizerException
	{
		super(source);

		String questionName = getName();
		this.entries = new LinkedHashMap<String, SimpleVariable>();
		
		// set up an independent block
		this.processor = this.compiler.getLogger().createStatement(this, source.getScreenType(), this.compiler);

		// Without labels no cell variables or row arrays are created, and entries stays empty.
		if (this.labels == null)
			return;
		
		// build the variables
		LinkedList<Element2> elements = this.labels.collectItems(true, Integer.MAX_VALUE);
		// Question "q", category index 3 and row 2 give the row array "q.2" and the cell "q.3.2".
		// Rows are numbered from 1.
		for (int c = 0; c < rows.size(); c++)
		{
			// one reference array for each row
			String rowName = String.format("%s.%d", questionName, c + 1);
			ReferenceArray rowValues = new ReferenceArray(rowName, this.compiler, false);
			for (Element2 element: elements)
			{
				// Only type 2 elements are cells, and the cast below relies on this check.
				if (element.getType() != 2)
					continue;
				IndexedVariable3 thisVariable = (IndexedVariable3) element;
				int variableIndex = thisVariable.getIndex();

				String variableName = String.format("%s.%d.%d", questionName, variableIndex, c + 1);
				SimpleVariable innerVar = new SimpleVariable(variableName, this.compiler);
				if (this.labels != null)
					innerVar.setSpec(new QuestionSpec(1, this.rows.get(c).countLabels(), "0"));
				innerVar.attach(this);
				this.compiler.addVariable(innerVar, true);

				this.entries.put(variableName, innerVar);
				rowValues.addCell(variableIndex, innerVar);

				// generate one non-missing assertion for each cell
				if (source.isForced())
				{
					String condition = getShownName(variableIndex) + " eq 1";
					Token[] cond = new TokenBuilder(condition, null).getTokens();
					String assertExpression = "(" + variableName + " ne _missing)";
					String message = this.compiler.getInvalidIdText();
					// Only the first "@item" is replaced by the cell's item text. Without the
					// placeholder the message is used unchanged.
					int idx = message.indexOf("@item");
					if (idx >= 0)
						message = message.substring(0, idx) + element.getText() + message.substring(idx + "@item".length());
					ConditionalItem assertion = new ConditionalItem(variableName + "_assrt_nomiss", cond, assertExpression, message, this.compiler, 1, questionName, 1);
					// addFirst puts each new assertion ahead of all earlier ones, so they end up
					// in reverse creation order.
					this.assertions.addFirst(assertion);
					
					// There is one open variable per category ("q.3.open"), shared by all rows, so
					// its assertion is only made for the first row.
					if (source.isOpenForced() && (c == 0) && element.isOpen())
					{
						String varName = String.format("%s.%d.open", questionName, variableIndex);
						String cond2 = String.format("(num(%s) gt 0)", varName);
						ConditionalItem assert2 = new ConditionalItem(varName + "_assrt_nomiss", cond, cond2, message, this.compiler, 1, questionName, 1);
						this.assertions.addFirst(assert2);
					}
				}
			}
			this.compiler.addReferenceArray(rowValues);
		}
	}
	
	/**
	 * to be called from another question type to add an assertion which fires if the text variable <varName> is empty but the constraint array is not missing
	 * @param message an arbitrary message
	 * @param varName the name of the text variable
	 * @param qopnnumber the index of the condition
	 */
	@Override
	public final void addAssertion(String message, String varName, int qopnnumber)
	{
		// One assertion per row, added at the end of the list.
		for (int i = 1; i <= rows.size(); i++)
		{
			String field = String.format("%s.%d.%d", this.getName(), qopnnumber, i);
			// The xor holds only if non-empty text goes with an answered cell, or empty text with
			// a missing cell.
			String assertion = String.format("(strlen(%s) gt 0 xor %s eq %s) \"%s\"", varName, field, "_missing", message);

			Assertion a = new Assertion(varName + "." + i + "_qopnassrt", assertion, this.compiler, 1, this.getName(), 2);
			this.assertions.add(a);
		}
	}
	
	/**
	 * returns code to represent this variable set
	 */
	@Override
	public final OutputFlags create(VarIncSettings settings, LineBuffer script, Colmap cm, String inc, String showeif, boolean count0)
	{
		String questionText = getText(false);
		
		OutputFlags flags = new OutputFlags();
		
		// for each row: one individual macro
		for (int r = 1; r <= entries.size(); r++)
		{
			int c = 1;
			for (IndexedVariable3 expand : this.labels.getValueLabels())
			{
				String qname = String.format("%s.%d.%d", this.getName(), expand.getIndex(), r);
				FieldSpec field = cm.get(qname);
				// A cell without a column mapping is skipped and does not advance c. The first
				// mapped cell of a row then defines the macro and gets the record number, and
				// later calls get "*".
				if (field == null)
				{
					continue;
				}

				int recordnr = field.getStart();
				int columns = field.getEnd();
				if (c == 1)
				{
					// we have to define the macro the first time we encounter it
					script.addLine(String.format("%s#macro #%s.%d(&name &title &col)", inc, this.getName(), r));
					script.addLine(String.format("%s  SingleQ &name = &col %d;", inc, columns));
					script.addLine(String.format("%s  text = \"%s\";", inc, AesDecryptAction.sanitizeText(questionText)));
					script.addLine(String.format("%s  title = \"&title\";", inc));
					script.addLine(String.format("%s  labels =", inc));
					rows.get(r - 1).writeLabels(script, inc + "  ");
					script.addLine(String.format("%s  ;", inc));
					script.addLine(String.format("%s#endmacro", inc));
					script.addLine("");
				}

				boolean nfilter = false;
				Expression filter;
				// A filter is only written when count0 is set and the category has a condition.
				// The macro call is then indented between setfilter and endfilter.
				if (count0 && (filter = expand.getCondition()) != null)
				{
					nfilter = true;
					String info = filter.getFilterText() == null ? "" : " text \"" + filter.getFilterText() + "\"";
					script.addLine(String.format("%ssetfilter %s%s = %s;", inc, qname, info, filter.getConditionText()));
				}
				String pagetext = c == 1 ? String.valueOf(recordnr) : "*";
				String qshortName = mapExport(qname);
				script.addLine(String.format("%s#%s.%d(\"%s\" \"%s\" %s)", (nfilter ? inc + "  " : inc), this.getName(), r, qshortName, AesDecryptAction.sanitizeText(expand.getLabel2().toString()),
						pagetext));

				// add to the codebook
				flags.getForCounts().add(qshortName);
				flags.getForHeaders().add(qshortName);
				flags.getValueLabels().put(qshortName, getLabelArray());

				if (nfilter)
				{
					// endfilter fieldname;
					script.addLine(String.format("%sendfilter %s;", inc, qname));
				}
				c++;
			}
			script.addLine("");

			// export text columns for the first tie only
			if (r == 1)
			{
				if (this.items != null)
				{
					for (Question sub : this.items)
					{
						Question.writeVariableHeader(script, inc, mapExport(sub.variableName), flags, getLabelArray()); 
					}
					script.addLine("");
				}
			}
		}
		return(flags);
	}
	
	/**
	 * refreshes open variables that might be in the tuple, must be called if any values change
	 */
	@Override
	public final void resetValues()
	{
		// The base reset runs first so the modified flags are refreshed on the reset values.
		super.resetValues();
		
		// every item should be processed here
		onUpdate();
	}

	/**
	 * called when any value may have changed
	 */
	@Override
	public final void onUpdate()
	{
		// force update of modified flags
		for (SimpleVariable sv: entries.values())
			sv.refreshModified();
	}

	/**
	 * Sets the value of a cell
	 * @param rating row number
	 * @param column category index
	 * @param num value to set
	 */
	@Override
	public final void applyValue(int rating, int column, NumericValue num)
	{
		// The key puts the category before the row. Both must exist, because a missing key gives
		// null and setValue then fails.
		String variableName = String.format("%s.%d.%d", getName(), column, rating);
		SimpleVariable col = entries.get(variableName);
		col.setValue(num);
	}

	/**
	 * checks whether the stored result matches
	 * @param rating row number
	 * @param column column number
	 * @param num value to compare to
	 */
	@Override
	public final boolean validateValue(int rating, int column, NumericValue num)
	{
		String variableName = String.format("%s.%d.%d", getName(), column, rating);
		SimpleVariable col = entries.get(variableName);
		return(col.getValue().equals(num));
	}

	/**
	 * gets the values of this cell
	 * @param column row number
	 * @param tie category index
	 * @return 0 if the cell is missing, 1 otherwise
	 */
	@Override
	public final int getValue(int column, int tie)
	{
		// Here column is the row number and tie the category index, as in the key order
		// category.row.
		String variableName = String.format("%s.%d.%d", getName(), tie, column);
		SimpleVariable col = entries.get(variableName);
		return col.getValue().isMissing() ? 0 : 1;
	}

	/**
	 * gets all "questions" this set is dependend from
	 * @param items target vector
	 */
	@Override
	public final void collectQuestions(List<Question> items)
	{
		super.collectQuestions(items);
		if (this.entries != null)
			items.addAll(this.entries.values());
	}
	
	/**
	 * a grid that need not be answered may be answered in part
	 * @return true if rows may stay without answer
	 */
	public final boolean allowsPartial()
	{
		return !isRequired();
	}

	/**
	 * returns the cell variables by name
	 * @return the individual cell variables
	 */
	public final Map<String, SimpleVariable> buildHeaders()
	{
		// The live map is returned, so changes to it change this grid's cells.
		return this.entries;
	}

	@Override
	public final List<String> toLatexLines()
	{
		List<String> result = super.toLatexLines();
		TableLayout layout = this.buildTable(false);
		
		// put table into latex code
		LatexTableBuilder builder = new LatexTableBuilder();
		List<String> tableText = builder.buildLatexTable(layout, this.compiler, this.isSortable());
		result.addAll(tableText);
		result.add("");
		
		return(result);
	}

	/**
	 * called after client completion, fills in the data and stores
	 * the generated item list into the given parameter
	 * @param nresult the item list to be updated
	 */
	@Override
	public final void addAnswers(List<JAnswer> nresult)
	{
		String varName = this.getName();
		JMultiAnswer ja = new JMultiAnswer();
		ja.setQuestionName(varName);

		LinkedList<IndexedVariable3> vars = this.labels.getValueLabels();

		for (int row = 1; row <= rows.size(); row++)
		{
			for (IndexedVariable3 iv : vars)
			{
				int indexNumber = iv.getIndex();
				String varName1 = String.format("%s.%d.%d", this.getName(), indexNumber, row);
				SimpleVariable value = entries.get(varName1);
				NumericValue js = value.getValue();
				
				// Missing cells are left out of the answer.
				if (js.isMissing())
					continue;
				// if element is non-missing -> item was displayed -> value was selected
							
				int labelValue = (int) js.value;
				JSingleGridLabelAnswer jGridAnswer = new JSingleGridLabelAnswer();
				jGridAnswer.setLabelValue(labelValue);
				jGridAnswer.setItemLabelValue(indexNumber);
				jGridAnswer.setLabelGroupIndex(row);
				
				if (iv.isOpen())
				{
					// The open text key depends only on the category, so every row answered in an
					// open category carries the same text.
					String openVarName = this.getOpenKey(indexNumber);
					Variable openVar = compiler.getVariable(openVarName);
					if (openVar != null)
					{
						String txt = openVar.toIntegerString();
						jGridAnswer.setOpenText(txt);
					}
				}
				ja.getValues().add(jGridAnswer);
			}
		}
		
		nresult.add(ja);
	}
}
