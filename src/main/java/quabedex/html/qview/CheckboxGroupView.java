/*
 * Renders a multiple-answer question as a table of checkboxes and reads the answers back from the
 * submitted form. renderContent builds the cell markup and registers each checkbox id, exclusive
 * or not, in a CheckGroupScript. renderBefore turns that group into page script: either toggle
 * functions, or a check routine that disables conflicting options. renderAfter emits a call to
 * that routine after the content. processInput maps the posted fields, named by buildFieldName, to
 * numeric values on the question, and applyAssertions rejects an answer that combines an exclusive
 * option with any other.
 */
package quabedex.html.qview;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import de.jalvivan.capi.CapiRequestHandler;
import quabedex.base.AssertionResult;
import quabedex.base.DataEntityMap;
import quabedex.base.Element2;
import quabedex.base.IndexedVariable3;
import quabedex.base.LineBuffer;
import quabedex.base.Message2;
import quabedex.base.MultiQuestion;
import quabedex.base.NumericValue;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.TableCell;
import quabedex.base.ValueLabelGroup;

final class CheckboxGroupView extends QuestionView {
    /**
     * Filled by renderContent and read by renderBefore, so the content must be rendered before the
     * script block.
     */
    private CheckGroupScript group;
    /**
     * True when the single mode is "deselect". Clicks then call the toggle functions instead of
     * __check3_ and __checkSingle_.
     */
    private boolean deselect;
    /**
     * Name of the generated colour function; it ends in the question name, so it differs between
     * questions.
     */
    private String handlerName;

    public CheckboxGroupView(MultiQuestion q, ScreenType s) {
        super(q, (QViewSettings) s);

        QViewSettings qvset = settings;
        handlerName = "__setColor_" + question.getName();
        deselect = qvset.getJavaScriptSingleMode(ownerIndex).equals("deselect");

        String type = qvset.getMultiQClass(qvset.getTypeIndex());
        // A delegate is created only when the configured multi-question class is something other
        // than "default".
        delegate = null;

        if (!type.equals("default")) {
            delegate = CapiRequestHandler.createInstance(type);

        }
    }

    @Override
    protected final void processInput(DataEntityMap data,
            SurveyScriptCompiler cmp) {
        MultiQuestion q = (MultiQuestion) question;

        // Values are cleared first, so boxes left unchecked on this submit drop their old answers.
        q.clearValues();

        ValueLabelGroup g = q.getLabels();
        String n = question.getName();
        // vmap records the indexes already read, so a label index listed twice adds its value only
        // once. An index whose field is missing or not numeric is not recorded and is tried again
        // if it appears later.
        HashMap<Integer, Integer> vmap = new HashMap<Integer, Integer>();

        LinkedList<IndexedVariable3> list = g.getValueLabels();

        for (IndexedVariable3 ivar : list) {
            IndexedVariable3 ivr = ivar;
            int idx = ivr.getIndex();
            Integer tmp = vmap.get(idx);

            if (tmp == null) {
                String nm = buildFieldName(n, idx);
                String v = data.firstValue(nm);
                try {
                    int value = Integer.parseInt(v);
                    vmap.put(idx, value);
                    q.addValue(new NumericValue(value));
                } catch (NumberFormatException e) {
                    // do nothing
                }
            }
        }

        bindVariables(data, g);

        return;
    }

    @Override
    public final void applyAssertions(AssertionResult r, int vc) {
        super.applyAssertions(r, vc);

        // Runs only if the base assertions left the result active.
        if (r.active) {
            int ecount;
            boolean exc = false;
            ecount = 0;

            MultiQuestion q = (MultiQuestion) question;

            LinkedList<IndexedVariable3> list = q.getLabels()
                    .getValueLabels();

            // Walks the labels in order, counting the selected ones; exc stays true once a
            // selected exclusive label has been seen. The error fires as soon as both conditions
            // hold, in either order. Selected labels 1 (plain) and 4 (exclusive) fail at label 4
            // with ecount 2, while exclusive label 4 alone passes.
            for (IndexedVariable3 ilb : list) {
                IndexedVariable3 l = ilb;
                NumericValue nv = new NumericValue(l.getIndex());

                if (q.containsValue(nv)) {
                    if (l.isExclusive()) {
                        exc = true;
                    }

                    ecount++;

                    // wenn ein exklusiver Kreis gesetzt wurde und ein weiterer
                    // eingetragen wird: Texte holen, Bewertung zurücksetzen,
                    // Meldungsobjekte erzeugen
                    if (exc && (ecount > 1)) {
                        String msg = q.getExclusiveErrorText();
                        r.active = false;
                        r.messages.add(new Message2(msg, 1,
                                question.getName()));
                        // Leaving the loop keeps the messages to one entry per question.
                        break;
                    }
                }
            }
        }

        return;
    }

    @Override
    public final void renderBefore(LineBuffer lb) {
        String n = question.getName();
        LinkedList<CheckGroupScript> scripts = new LinkedList<CheckGroupScript>();
        // The list holds only this view's group, so writeDisableLogic numbers its variables from
        // s_1 and n_1.
        scripts.add(group);

        QViewSettings settings2 = settings;

        // Colours two cells by id; used for hover highlighting and for restoring the row colour.
        lb.addLine("function " + handlerName
                + "(zelle1, zelle2, farbe)");
        lb.addLine("{");
        lb
                .addLine("   document.getElementById(zelle1).style.backgroundColor=farbe;");
        lb
                .addLine("   document.getElementById(zelle2).style.backgroundColor=farbe;");
        lb.addLine("}");

        // In deselect mode only the toggle functions are written. Otherwise __checkSingle_ is
        // always defined so calls to it stay valid, but it contains disable logic only when single
        // check is enabled.
        if (deselect) {
            for (CheckGroupScript cgs : scripts) {
                CheckGroupScript cs = cgs;
                cs.writeToggleFunctions(lb, question.getName());
            }
        } else {
            lb.addLine("function __checkSingle_" + n + "()");
            lb.addLine("{");

            if (settings2.isJavaScriptSingleCheck(ownerIndex)) {
                CheckGroupScript.writeDisableLogic(lb, scripts);
            }

            lb.addLine("}");

            // __check3_ flips the box with the given id only if it is enabled. It then runs
            // __checkSingle_ so the disabled states follow the new choice.
            lb.addLine("function __check3_" + n + "(zelle)");
            lb.addLine("{");
            lb.addLine("   box=document.getElementById(zelle);");

            lb.addLine("   if(box.disabled==false)");
            lb.addLine("   {");
            lb.addLine("      if(box.checked==false)");
            lb.addLine("      {");
            lb.addLine("         box.checked=true;");
            lb.addLine("      }");
            lb.addLine("      else if(box.checked==true)");
            lb.addLine("      {");
            lb.addLine("         box.checked=false;");
            lb.addLine("      }");
            lb.addLine("      __checkSingle_" + n + "();");
            lb.addLine("   }");
            lb.addLine("}");
        }
    }

    @Override
    protected final void renderContent(LineBuffer text, boolean main,
            boolean optional, SurveyScriptCompiler cmp) {
        // A fresh group on each render keeps ids from an earlier render out of the script.
        group = new CheckGroupScript();
        String n = new StringBuilder("id_").append(question.getName())
                .toString();
        MultiQuestion ck = (MultiQuestion) question;
        ValueLabelGroup vg = ck.getLabels();
        LinkedList<Element2> elements = vg.collectItems(cmp.isIgnoreFilter(), ck.getMaxLabels());
        // bc counts only value-label elements (type 2), so text cells (type 3) use no ids. For
        // question q1 the third checkbox gets b_id_q13. The second loop below repeats this
        // numbering, and its ids must match the ones registered here.
        int bc = 1;

        for (Element2 e : elements) {
            if (e.getType() == 2) {
                IndexedVariable3 l = (IndexedVariable3) e;
                String ids = "b_" + n + bc;

                if (l.isExclusive()) {
                    group.addCheckedId(ids);
                } else {
                    group.addUncheckedId(ids);
                }

                bc++;
            }
        }

        if (showText) {
            LineBuffer col3 = new LineBuffer();
            QViewSettings vs = settings;

            int maxOplen = vs.getOpenFieldSize(ownerIndex);

            super.renderTitleArea(text, vs);

            // Background colours cycle: the buffer is rewound when it runs out, and every element
            // takes the next colour.
            LineBuffer colors = vs.getGridBgColors(ownerIndex);

            if (colors != null) {
                colors.rewind();
            }

            n = "id_" + question.getName();
            bc = 1;
            String bgnc = "";
            String hc = vs.getHighlightColor(ownerIndex);
            boolean oplt = vs.isLabelSpan(ownerIndex);

            // Ein wenig komplziert durch die Übersprünge (range event)
            for (Iterator<Element2> iter = elements.iterator(); iter.hasNext();) {
                String bgt = "";

                if (colors != null) {
                    if (!colors.hasNext()) {
                        colors.rewind();
                    }

                    bgnc = colors.next();
                    bgt = " bgcolor=" + bgnc;
                }

                Element2 e = iter.next();
                IndexedVariable3 l;

                if (e.getType() == 2) {
                    l = (IndexedVariable3) e;

                    String ids = "'" + n + bc + "'";
                    String idtext = "'" + n + bc + "_2'";
                    String idc = "b_" + n + bc;
                    String idc2 = "'" + idc + "'";

                    bc++;
                    String nm = question.getName();
                    int id = l.getIndex();
                    nm = buildFieldName(nm.toString(), id);
                    String evh = "";
                    String cs = "";
                    String evh2 = "";
                    String owntt = "";

                    // The click handler matches the mode of renderBefore: checks_ or checkn_ by
                    // exclusiveness in deselect mode, otherwise __check3_.
                    if (deselect) {
                        owntt = l.isExclusive() ? "checks_" : "checkn_";
                        owntt += question.getName();
                    } else {
                        owntt = "__check3_" + question.getName();
                    }

                    // Without flag, evh, evh2 and cs stay empty and no event handlers are
                    // attached.
                    if (flag) {
                        // Hovering sets both cells to the highlight colour, and leaving restores
                        // this row's colour bgnc. A click on the cell runs the same handler as the
                        // checkbox.
                        evh = "onMouseOver=\"" + handlerName
                                + "(" + ids + ", " + idtext + ", '" + hc
                                + "')\" onMouseOut=\"" + handlerName + "("
                                + ids + ", " + idtext + ", '" + bgnc
                                + "')\" onClick=\"" + owntt + "(" + idc2 + ")\"";

                        evh2 = evh + " id=" + idtext;

                        cs = "onClick=\"" + owntt + "(" + idc2 + ")\"";
                    }

                    String c = "";
                    // A value already stored on the question pre-checks its box, so earlier
                    // answers reappear.
                    if (ck.containsValue(new NumericValue(id))) {
                        c = " checked";
                    }

                    // The input closes the first cell and opens the label cell. evh2 gives that
                    // cell the _2 id that the colour function addresses.
                    String csnr = "<input type=\"checkbox\" name=\"" + nm
                            + "\" value=\"" + id + "\" id=" + idc2 + " " + cs
                            + c + "></td>" + "<td" + bgt + " " + evh2 + ">";

                    col3.addLine("<td align=\"center\""
                            + bgt
                            + " "
                            + evh
                            + " id="
                            + ids
                            + ">"
                            + csnr
                            + "<label for=\""
                            + idc2
                            + "\">"
                            + createTextField(l, maxOplen, oplt, cs)
                            + "</label></td>");
                } else if (e.getType() == 3) {
                    String pre = "";
                    String post = "";

                    if (oplt) {
                        pre = "<span class=\"tltext\">";
                        post = "</span>";
                    }

                    TableCell tz = (TableCell) e;
                    String text2 = tz.getText();
                    String lb = "";

                    lb = pre + text2 + post;
                    col3.addLine("<td" + bgt + ">" + "&nbsp;" + "</td>" + "<td" + bgt
                            + ">" + lb + "</td>");
                }
            }

            int lpc = vs.getMaxLabelsPerCol(ownerIndex);
            int padding = vs.getSingleMultiCellPadding(ownerIndex);
            int spacing = vs.getSingleMultiCellSpacing(ownerIndex);
            int col1 = vs.getSingleMultiButtonColWidth(ownerIndex);
            int tableWidth = vs.getSingleMultiTableWidth(ownerIndex);

            String trClass = vs.getSingleMultiTrClass(ownerIndex);
            String width = "";

            // A width of zero or less leaves the table width unset; the column width below follows
            // the same rule.
            if (tableWidth > 0) {
                width = " width=\"" + tableWidth + "%\"";
            }

            text.addLine("<table" + width + " border=\"0\" cellpadding=\"" + padding
                    + "\"" + " cellspacing=\"" + spacing + "\">");

            if (col1 > 0) {
                text.addLine("<colgroup><col width=\"" + col1 + "\"><col></colgroup>");
            }

            QuestionnaireView
                    .appendRows(text, lpc, col3, trClass, elements, 2);

            text.addLine("</table>");
        }
    }

    // entscheidet über HTML Feldnamen
    private static String buildFieldName(String n, int id) {
        // Appends the index and "m": question q1 with index 5 gives q1_5m. The same name is used
        // for the checkbox and for reading the posted value.
        return n + "_" + new Integer(id).toString() + "m";
    }

    @Override
    public final void renderAfter(SurveyScriptCompiler cmp,
            LineBuffer after) {
        // Without the text table no boxes are rendered here. Stored values are re-checked by
        // script through the form named test, using the same field names.
        if (!showText) {
            after.addLine("<script type='text/javascript'>");
            renderScripts(after);
            LinkedList<IndexedVariable3> vals = ((MultiQuestion) question).getLabels()
                    .getValueLabels();

            for (Iterator<IndexedVariable3> iter = vals.iterator(); iter
                    .hasNext();) {
                IndexedVariable3 l = iter.next();
                int l1 = l.getIndex();

                if (((MultiQuestion) question).containsValue(new NumericValue(l1))) {
                    String nm = question.getName();
                    String id = buildFieldName(nm, l1);
                    after.addLine(wrapScript("document.test." + id + ".checked=true;"));
                }
            }

            after.addLine("</script>");
        }

        // 2. script wird nur geschrieben wenn kein Deselect erforderlich ist
        if (!deselect) {
            after.addLine("<script type='text/javascript'>");
            after.addLine("__checkSingle_" + question.getName() + "();");
            after.addLine("</script>");
        }
    }

}
