/*
 * Generates JavaScript for one group of checkboxes, split into exclusive options and the rest. The
 * view registers each checkbox element id in one of two buffers and then asks for script. The
 * script is either toggle functions that clear other boxes on click, or disable logic that greys
 * out options conflicting with the current choice. Each writer rewinds the buffers before every
 * pass, so both can be called repeatedly. writeDisableLogic numbers its script variables across
 * every group in a list and stores each group's end counters in that group.
 */
package quabedex.html.qview;

import java.util.LinkedList;

import quabedex.base.LineBuffer;

public final class CheckGroupScript {
    /**
     * Element ids of the non-exclusive options. The cursor of each buffer is shared by all
     * writers, which is why every loop rewinds first.
     */
    private LineBuffer uncheckedIds = new LineBuffer();
    private LineBuffer checkedIds = new LineBuffer();
    /**
     * Next free number for s_ and n_ variables after this group. Only writeDisableLogic sets
     * these, and it reads them back as the start for the following group.
     */
    private int sCounter;
    private int nCounter;

    // IDs der exklusiven Optionen
    public final void addCheckedId(String id) {
        checkedIds.addLine(id);
    }

    // IDs der nicht exklusiven Optionen
    public final void addUncheckedId(String id) {
        uncheckedIds.addLine(id);
    }

    /**
     * Emits two functions suffixed with n. checks_ clears every box in the group, including the
     * clicked one. checkn_ clears only the exclusive boxes. Both save the clicked box's state in b
     * before clearing, then set the box to !b.
     */
    public final void writeToggleFunctions(LineBuffer lb, String n) {
        // exklusive Option: alle anderen Optionen abwählen
        lb.addLine("function checks_" + n + "(buttonId)");
        lb.addLine("{");
        lb.addLine("   b=document.getElementById(buttonId).checked;");
        uncheckedIds.rewind();

        while (uncheckedIds.hasNext()) {
            lb.addLine("   document.getElementById(\"" + uncheckedIds.next() + "\").checked=false;");
        }

        checkedIds.rewind();

        while (checkedIds.hasNext()) {
            lb.addLine("   document.getElementById(\"" + checkedIds.next() + "\").checked=false;");
        }

        lb.addLine("   document.getElementById(buttonId).checked=!b;");
        lb.addLine("}");

        // nicht exklusive Option: nur die exklusiven Optionen abwählen
        lb.addLine("function checkn_" + n + "(buttonId)");
        lb.addLine("{");
        lb.addLine("   b=document.getElementById(buttonId).checked;");
        checkedIds.rewind();

        while (checkedIds.hasNext()) {
            lb.addLine("   document.getElementById(\"" + checkedIds.next() + "\").checked=false;");
        }

        lb.addLine("   document.getElementById(buttonId).checked=!b;");
        lb.addLine("}");
    }

    public static void writeDisableLogic(LineBuffer lb, LinkedList<CheckGroupScript> list) {
        // Numbering starts at 1 and continues across groups. A group with 2 exclusive and 3 other
        // ids uses s_1, s_2 and n_1 to n_3, so the next group starts at s_3 and n_4.
        int s = 1;
        int n = 1;

        for (CheckGroupScript cs : list) {
                cs.sCounter = s;
                cs.nCounter = n;
                int ac = cs.checkedIds.count();
                int bc = cs.uncheckedIds.count();

                // nur nötig, wenn es exklusive und nicht exklusive Optionen gibt
                if ((ac > 0) && (bc > 0)) {
                    String[] sa = new String[ac];
                    cs.checkedIds.rewind();

                    for (int k = 0; k < ac; k++) {
                        sa[k] = "s_" + cs.sCounter;
                        lb.addLine("   " + sa[k] + "=document.getElementById(\""
                                + cs.checkedIds.next() + "\");");
                        cs.sCounter++;
                    }

                    String[] naa = new String[bc];
                    cs.uncheckedIds.rewind();

                    for (int k = 0; k < bc; k++) {
                        naa[k] = "n_" + cs.nCounter;
                        lb
                                .addLine("   " + naa[k]
                                        + "=document.getElementById(\""
                                        + cs.uncheckedIds.next() + "\");");
                        cs.nCounter++;
                    }

                    // Builds a test such as "if(s_1.checked || s_2.checked)". The separator is
                    // left off after the last term.
                    String s2 = "if(";

                    for (int k = 0; k < ac; k++) {
                        s2 += sa[k] + ".checked";

                        if (k < (ac - 1)) {
                            s2 += " || ";
                        }
                    }

                    s2 += ")";
                    lb.addLine("   " + s2);
                    lb.addLine("   {");

                    // If any exclusive box is checked, every box is disabled and then the checked
                    // exclusive ones are enabled again. That leaves only those boxes enabled.
                    // Otherwise all boxes are enabled.
                    for (int k = 0; k < bc; k++) {
                        lb.addLine("      " + naa[k] + ".disabled=true;");
                    }

                    for (int k = 0; k < ac; k++) {
                        lb.addLine("      " + sa[k] + ".disabled=true;");
                    }

                    for (int k = 0; k < ac; k++) {
                        lb.addLine("      if(" + sa[k] + ".checked)");
                        lb.addLine("         {   " + sa[k] + ".disabled=false;   };");
                    }

                    lb.addLine("   }");
                    lb.addLine("   else");
                    lb.addLine("   {");

                    for (int k = 0; k < bc; k++) {
                        lb.addLine("      " + naa[k] + ".disabled=false;");
                    }

                    for (int k = 0; k < ac; k++) {
                        lb.addLine("      " + sa[k] + ".disabled=false;");
                    }

                    lb.addLine("   };");

                    // ist eine nicht exklusive Option gewählt, exklusive Optionen sperren
                    String s3 = "";

                    for (int k = 0; k < bc; k++) {
                        s3 += naa[k] + ".checked";

                        if (k < (bc - 1)) {
                            s3 += " || ";
                        }
                    }

                    // This test comes after the if/else, so a checked non-exclusive box overrides
                    // the enabling above and disables every exclusive box.
                    lb.addLine("   if(" + s3 + ")");
                    lb.addLine("   {");

                    for (int k = 0; k < ac; k++) {
                        lb.addLine("         " + sa[k] + ".disabled=true;");
                    }

                    lb.addLine("   }");
                }

                // Carry this group's end counters into the next group.
                s = cs.sCounter;
                n = cs.nCounter;
            }
    }
}
