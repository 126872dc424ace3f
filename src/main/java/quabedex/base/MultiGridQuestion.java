/*
 * Models a grid question in which every cell takes several answers. For each row group and each
 * column label, the constructor creates a QArray cell named name.label.group and registers it with
 * the compiler. It collects each group's cells in a ReferenceArray and can add no-missing
 * assertions. Answers come in through applyValue and leave through getValue, addAnswers and the
 * script, JSON and LaTeX exports; resetValues and onUpdate clear the cells. Only the constructor
 * fills the cells map, which keeps creation order for collectQuestions and isAnswerComplete.
 */
package quabedex.base;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.DATATYPE;
import quabedex.base.json.reporting.JAnswer;
import quabedex.base.json.reporting.JLabelAnswer;
import quabedex.base.json.reporting.JMultiAnswer;
import quabedex.base.json.reporting.JMultiGridLabelAnswer;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.misc.LatexTableBuilder;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenBuilder;
import quabedex.base.tokenizer.TokenizerException;

/**
 * Realization of a multi grid question
 * 
 * 
 */
public final class MultiGridQuestion extends GridQuestion {
    /**
     * mapping from internal names to variables on top of the ones from the
     * grid.
     */
    private HashMap<String, QArray> cells = new LinkedHashMap<String, QArray>();

    /**
     * Constructor
     * 
     * @param spec
     *            Fragedefinition
     * @throws TokenizerException
     */
    MultiGridQuestion(final QuestionSource spec)
        throws IOException, TokenizerException {
        super(spec);
        MessageReporter output = compiler.getLogger();
        String bName = getName();
        // The processor block is created before the label check, so it exists even for a question
        // that gets no cells.
        processor = output.createBlock(this, spec.getScreenType(), compiler);
        // Without column labels the constructor stops here. The cells map stays empty, so onUpdate
        // has nothing to reset and isAnswerComplete returns true.
        if (this.labels == null) {
            return;
        }
        int blockIndex = 0;
        // The loop variable labels is one row group and hides the field, which this.labels names
        // below. blockIndex starts at 1, so a question Q with two groups gets ReferenceArrays Q.1
        // and Q.2.
        for (ValueLabelGroup labels : rows) {
            blockIndex++;
            String blockName = String.format("%s.%d", bName, blockIndex);
            /** create group array variable */
            ReferenceArray group;
            group = new ReferenceArray(blockName, compiler, true);
            /** calculate the available number of columns */
            int columns = labels.getValueLabels().size();
            int cNum = columns;
            if (cNum > spec.getExportLimit()) {
                cNum = spec.getExportLimit();
                String reason = Ressources.resourceMap.get("MSG_MULTIEXPORTLIMIT");
                String msg = String.format("%s (%s)", reason, bName);
                output.reportDebugWarning(msg);
            }
            int width = labels.getWidth();
            Constant c = new Constant(cNum, width, "0", DATATYPE.m);
            /** calculate the new cells */
            for (IndexedVariable3 item : this.labels.getValueLabels()) {
                // The label index comes first and the group index second, so label 3 in group 2 of
                // Q gives cell Q.3.2. The same QArray object goes into cells and into the group
                // under its label index.
                String cellName = String.format("%s.%d.%d", bName,
                    item.getIndex(), Integer.valueOf(blockIndex));
                QArray cellArray = new QArray(cellName, columns, compiler, true);
                cellArray.setConstant(c);
                cellArray.attach(this);
                compiler.addVariable(cellArray, true);
                cells.put(cellName, cellArray);
                group.addCell(item.getIndex(), cellArray);
            }
            compiler.addVariable(group);
        }

        /** create assertions for no missings */
        if (spec.isNoMissingAssert()) {
            // i counts groups from 0, so i + 1 matches the blockIndex used in the cell names built
            // above.
            for (int i = 0; i < rows.size(); i++) {
                for (IndexedVariable3 item : this.labels.getValueLabels()) {
                    String cellName = String.format("%s.%d.%d", bName,
                        item.getIndex(), Integer.valueOf(i + 1));
                    String cond = getShownName(item.getIndex()) + " eq 1";
                    Token[] exe = new TokenBuilder(cond, null).getTokens();
                    String condition = "num(" + cellName + ") gt 0";
                    String msg = compiler.getInvalidIdText();
                    // Only the first @item in the text is replaced by the label index; pos + 5
                    // skips its five characters. For label 4, "Check @item" becomes "Check 4", and
                    // a text without the placeholder stays unchanged.
                    int pos = msg.indexOf("@item");
                    if (pos >= 0) {
						msg = msg.substring(0, pos) + item.getIndex()
								+ msg.substring(pos + 5);
					}
                    String assertId = cellName + "_assrt_nomiss";
                    // addFirst places each new assertion ahead of everything already in the list,
                    // so these assertions end up in reverse creation order, before any earlier
                    // ones.
                    assertions.addFirst(new ConditionalItem(assertId, exe, condition, msg,
                        compiler, 1, bName, 1));
                    /** create conditional assertion for open variable as well */
                    if (spec.isOpenAssert() && i == 0 && item.isOpen()) {
                        cellName = String.format("%s.%d.open", bName,
                            Integer.valueOf(item.getIndex()));
                        condition = String.format("(num(%s) gt 0)", cellName);
                        assertions.addFirst(new ConditionalItem(
                            cellName + "_assrt_nomiss", exe,
                            condition, msg, compiler,
                            1, bName, 1));
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void addAssertion(final String condition, final String text, final int column) {
        // Adds one assertion per group, appended at the end, on cell name.column.group. text
        // serves as the variable inside strlen and as the name prefix, and condition becomes the
        // quoted string. With text Q.3.open, column 3 and two groups, the result is
        // Q.3.open.1_qopnassrt on Q.3.1 and Q.3.open.2_qopnassrt on Q.3.2.
        for (int i = 1; i <= rows.size(); i++) {
            String cellName = String.format("%s.%d.%d", getName(), column, i);
            String cond = String.format("(strlen(%s) gt 0 xor num(%s) eq 0) \"%s\"",
                    text, cellName, condition);
            String vName = text + "." + i + "_qopnassrt";
            assertions.add(new Assertion(vName, cond, compiler, 1, getName(),
                2));
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void resetValues() {
        super.resetValues();
        // After the superclass reset, every extra cell is also returned to its default.
        onUpdate();
    }

    /** {@inheritDoc} */
    @Override
    public final void onUpdate() {
        for (QArray cellVar : cells.values()) {
            cellVar.resetToDefault();
        }
    }

    /** {@inheritDoc} */
    @Override
    public final OutputFlags create(final VarIncSettings settings, final LineBuffer buffer,
        final Colmap labels, final String prefix, final String indent, final boolean writeFilters) {
        String questionText = getText(false);
        /** skript columns */
        int rowIndex = 0;
        OutputFlags flags = new OutputFlags();
        // The parameter labels is a Colmap that hides the labels field, so this.labels gives the
        // column labels inside this loop.
        for (ValueLabelGroup group : rows) {
            rowIndex++;
            LinkedList<IndexedVariable3> items = this.labels.getValueLabels();
            IndexedVariable3 firstOne = items.getFirst();
            String cellName = String.format("%s.%d.%d", getName(),
                firstOne.getIndex(), Integer.valueOf(rowIndex));
            // A group is written only if the column map holds a spec for its first cell; otherwise
            // only a blank line follows. getFirst throws on an empty label list.
            FieldSpec aSpec = labels.get(cellName);
            /** groups without column spec get no macro */
            if (aSpec != null) {
                int start = aSpec.getStart();
                int width = aSpec.getEnd();
                int itms = aSpec.getCount();
                buffer.addLine(String.format(
                    "%s#macro #%s.%d(&name &title &col)", indent, this.getName(),
                    rowIndex));
                // width comes from the spec's getEnd, so with a count of 3 and an end of 2 the
                // line reads 6 2.
                buffer.addLine(String.format("%s  MultiQ &name = &col %d %d;",
                    indent, itms * width, width));
                buffer.addLine(String.format("%s  text = \"%s\";", indent,
                    AesDecryptAction.sanitizeText(questionText)));
                buffer.addLine(String.format("%s  title = \"&title\";", indent));
                buffer.addLine(String.format("%s  labels =", indent));
                group.fillSortOrder(buffer, indent + "  ");
                buffer.addLine(String.format("%s  ;", indent));
                buffer.addLine("");
                /** list of SPSS-variables */
                for (IndexedVariable3 l : group.getValueLabels()) {
                    int index = l.getIndex();
                    buffer.addLine(String
                            .format("%s  if(%d in &name) then &name.spss.%d = 1 else &name.spss.%d = 0;",
                                indent,
                                Integer.valueOf(index), Integer.valueOf(index),
                                Integer.valueOf(index)));
                    buffer.addLine(String.format("%s  title &name.spss.%d = \"%s\";",
                        indent, Integer.valueOf(index),
                        AesDecryptAction.sanitizeText(l.getLabel2().toString())));
                }
                buffer.addLine(String.format("%s#endmacro", indent));
                buffer.addLine("");
                /** cell list */
                int index = 0;
                // Only the first call gets a numeric column; since index is 0 there, the product
                // adds nothing and the column is just start. Later calls pass *.
                for (IndexedVariable3 item : items) {
                    boolean hasFilter = false;
                    cellName = String.format("%s.%d.%d", getName(),
                        Integer.valueOf(item.getIndex()), Integer.valueOf(rowIndex));
                    Expression fCon = item.getCondition();
                    // A filter needs writeFilters and a label condition. The call then sits
                    // between setfilter and endfilter, indented two more spaces, and the filter
                    // text appears only if one is present.
                    if (writeFilters && fCon != null) {
                        hasFilter = true;
                        String filterText = fCon.getFilterText() == null ? "" :
                            " text \"" + fCon.getFilterText() + "\"";
                        buffer.addLine(String.format("%ssetfilter %s%s = %s;",
                            indent, cellName, filterText, fCon.getConditionText()));
                    }
                    String vname = mapExport(cellName);
                    String col;
                    if (index > 0) {
                        col = "*";
                    } else {
                        col = "" + (start + index * itms * width);
                    }
                    buffer.addLine(String.format("%s#%s.%d(\"%s\" \"%s\" %s)",
                        hasFilter ? indent + "  " : indent, getName(), rowIndex,
                        vname,
                        AesDecryptAction.sanitizeText(item.getLabel2().toString()), col));
                    flags.getForCounts().add(vname);
                    flags.getForHeaders().add(vname);
                    flags.getValueLabels().put(vname, getLabelArray());
                    flags.addNoSpss(vname, settings.isSpssExcludeMulti());
                    // With the dicho setting, every per-answer name vname.spss.<index> is excluded
                    // from SPSS as well.
                    if (settings.isSpssExcludeDicho()) {
                        /** for each single SPSS-variable */
                        for (IndexedVariable3 l : group.getValueLabels()) {
                            int idx = l.getIndex();
                            flags.getNoSpss().add(String.format("%s.spss.%d",
                                vname, Integer.valueOf(idx)));
                        }
                    }
                    if (hasFilter) {
                        buffer.addLine(String.format("%sendfilter %s;", indent,
                            cellName));
                    }
                    index++;
                }
            }
            buffer.addLine("");
            /** write extra questions after the first block */
            if (rowIndex == 1 && items != null) {
                for (Question add : this.items) {
                    Question.writeVariableHeader(buffer, indent, mapExport(add.name),
                            flags, getLabelArray());
                }
                buffer.addLine("");
            }
        }
        return flags;
    }

    /** {@inheritDoc} */
    @Override
    public final void applyValue(final int code, final int item,
        final NumericValue value) {
        // item is the column label index and code the group, so item 3 with code 2 fills the first
        // empty slot of Q.3.2. An unknown name is ignored.
        String cellName = getName() + "." + item + "." + code;
        QArray arr = cells.get(cellName);
        if (arr != null) {
            arr.setFirstEmpty(value);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final boolean validateValue(final int code, final int item,
        final NumericValue value) {
        String cellName = getName() + "." + item + "." + code;
        QArray arr = cells.get(cellName);
        // Unlike applyValue there is no null check, so the cell must exist.
        return arr.contains(value);
    }

    /** {@inheritDoc} */
    @Override
    public final void collectQuestions(final List<Question> items) {
        super.collectQuestions(items);
        if (cells != null) {
            // Cells follow the superclass questions in creation order: all labels of group 1, then
            // those of group 2.
            items.addAll(cells.values());
        }
    }

    /**
     * @return true if every cell of the grid holds at least one answer
     */
    public final boolean isAnswerComplete() {
        for (QArray arr : cells.values()) {
            // Returns false at the first cell with no filled slot.
            if (arr.countFilled() == 0) {
                return false;
            }
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public final int getValue(final int code, final int item) {
        String cellName = getName() + "." + item + "." + code;
        QArray arr = cells.get(cellName);
        // Returns the number of filled slots, not an answer value, and the cell must exist.
        return arr.countFilled();
    }

    /** {@inheritDoc} */
    @Override
    public final JQuestion toJQuestion() {
        JQuestion base = super.toJQuestion();
        base.setType("multigrid");
        return base;
    }

    /** {@inheritDoc} */
    @Override
    public final List<String> toLatexLines() {
        List<String> lines = super.toLatexLines();
        // The local rows below hides the rows field.
        TableLayout table = buildTable(false);
        LatexTableBuilder builder = new LatexTableBuilder();
        List<String> rows = builder.buildLatexTable(table, compiler, isSortable());
        lines.addAll(rows);
        lines.add("");
        return lines;
    }

    /** {@inheritDoc} */
    @Override
    public final void addAnswers(final List<JAnswer> result) {
        // Builds one JMultiAnswer for the whole grid, with one entry per group and label. Each
        // entry holds the label code, the open text if the label is open, and the matching answers
        // from cell name.code.group.
        JMultiAnswer out = new JMultiAnswer();
        out.setQuestionName(getName());
        List<IndexedVariable3> labels = getLabels().getValueLabels();
        int labelIndex = 1;
        for (ValueLabelGroup group : rows) {
            for (IndexedVariable3 mainLabel : labels) {
                int code = mainLabel.getIndex();
                JMultiGridLabelAnswer label = new JMultiGridLabelAnswer();
                label.setItemLabelValue(code);
                if (mainLabel.isOpen()) {
                    String openName = getOpenKey(code);
                    Variable var = compiler.getVariable(openName);
                    if (var != null) {
                        label.setOpenText(var.toIntegerString());
                    }
                }
                String cellName = getName() + "." + code + "." + labelIndex;
                QArray arr = cells.get(cellName);
                int vnum = arr.countFilled();
                // Slots 1 to countFilled are read and missing values are skipped. A value counts
                // only if the group's labels contain it, and only then is the group index set; the
                // entry is added either way.
                for (int i = 0; i < vnum; i++) {
                    NumericValue value = arr.getValue(i + 1);
                    if (value.isMissing()) {
                        continue;
                    }
                    int itemCode = (int) value.value;
                    /** find single answer that matches */
                    IndexedVariable3 item = group.findLabel(value);
                    if (item != null) {
                    	JLabelAnswer ans = new JLabelAnswer();
                        ans.setLabelValue(itemCode);
                        label.setLabelGroupIndex(labelIndex);
                        label.getItemAnswers().add(ans);
                    }
                }
                out.getValues().add(label);
            }
            labelIndex++;
        }
        result.add(out);
    }

}
