/*
 * Renders a multiple-choice question as a layered picture. Item labels are split into groups
 * placed in table cells above, left of, right of or below a central image area, and clicking a
 * label fades that item's picture into its group's layer. renderContent reads the pg_* view
 * properties, assigns each item a group and side, sorts the entries and fills a GroupScriptWriter
 * that renderBefore emits; renderAfter replays saved choices. Each item travels as a hidden input
 * named <question>_<code>m, which processInput reads back. renderBefore and renderAfter use fields
 * set in renderContent, so renderContent must run first.
 */
package quabedex.html.qview.graphical;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.AesDecryptAction;
import quabedex.base.AssertionResult;
import quabedex.base.BaseText;
import quabedex.base.DataEntityMap;
import quabedex.base.IndexedVariable3;
import quabedex.base.LineBuffer;
import quabedex.base.Message2;
import quabedex.base.MultiQuestion;
import quabedex.base.NumericValue;
import quabedex.base.Element2;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.ValueLabelGroup;
import quabedex.base.misc.DataUtils;
import quabedex.html.qview.QuestionnaireView;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.HTMLTools.HTMLTag;
import quabedex.html.qview.QuestionView;
import quabedex.html.qview.QViewSettings;

public final class PageGroupLayout
extends QuestionView {
   /**
    * Created only in renderContent and null until then, so renderBefore depends on renderContent
    * having run.
    */
   private GroupScriptWriter scriptWriter;
   private MultiQuestion form;
   private String idPrefix;
   private String mediaPath;
   /**
    * One entry per item, sorted in renderContent. takeGroupItems marks entries used as their
    * labels are written, and renderAfter walks the same list.
    */
   private LinkedList<LayoutEntry> groups;


   public PageGroupLayout(MultiQuestion form, ScreenType view) {
      super(form, (QViewSettings)view);
      this.groups = new LinkedList();
   }

   /**
    * Rebuilds the selection from the submitted form: each value label looks up the field
    * <name>_<index>m written by renderContent, and each non-empty one adds its parsed number. For
    * labels 1, 2 and 3 where only q_2m holds "2", the question ends up with the single value 2.
    */
   @Override
   protected final void processInput(DataEntityMap data, SurveyScriptCompiler compiler) {
      ((MultiQuestion)this.question).clearValues();
      ValueLabelGroup getLabels = ((MultiQuestion)this.question).getLabels();
      String baseQName = this.question.getName();
      LinkedList iv = getLabels.getValueLabels();
      Iterator i = iv.iterator();

      while(i.hasNext()) {
         IndexedVariable3 var;
         int index = (var = (IndexedVariable3)i.next()).getIndex();
         String v = data.firstValue(baseQName + "_" + (new Integer(index)).toString() + "m");
         if(!DataUtils.isAnyEmpty(new String[]{v})) {
            ((MultiQuestion)this.question).addValue(new NumericValue(AesDecryptAction.parseIntSafe(v)));
         }
      }

      this.bindVariables(data, getLabels);
   }

   /**
    * After the inherited checks, rejects a selection that mixes an exclusive item with any other.
    * Selected items are counted in label order, and the check fails once an exclusive one has been
    * seen and the count exceeds 1. With labels 1, 2, 3, item 3 exclusive and items 1 and 3
    * selected: item 1 gives count 1, item 3 sets the flag and count 2, so the error is raised.
    */
   @Override
   public final void applyAssertions(AssertionResult assertionResult, int pos) {
      super.applyAssertions(assertionResult, pos);
      int excl = 0;
      int nItems = 0;
      boolean exists;
      if(assertionResult.active) {
         LinkedList iv = ((MultiQuestion)this.question).getLabels().getValueLabels();
         Iterator i = iv.iterator();

         while(i.hasNext()) {
            IndexedVariable3 var = (IndexedVariable3)i.next();
            if(exists = ((MultiQuestion)this.question).containsValue(new NumericValue(var.getIndex()))) {
               if(var.isExclusive()) {
                  excl = 1;
               }

               ++nItems;
               if(excl != 0 && nItems > 1) {
                  String msg = ((MultiQuestion)this.question).getExclusiveErrorText();
                  assertionResult.active = false;
                  assertionResult.messages.add(new Message2(msg, 1, this.question.getName()));
                  // Stops here so that later selected items do not add the same message again.
                  break;
               }
            }
         }

      }
   }

   /**
    * Emits the arrays and functions that renderContent prepared in scriptWriter.
    */
   @Override
   public final void renderBefore(LineBuffer sb) {
      this.scriptWriter.writeScript(sb);
   }

   @Override
   protected final void renderContent(LineBuffer sb, boolean mandCheck, boolean errMsg, SurveyScriptCompiler compiler) {
      // Form, prefix and media path are kept in fields because renderAfter needs them too.
      this.form = (MultiQuestion)this.question;
      this.idPrefix = this.form.getName();
      // All picture paths are relative: ./media/<environment name>/ followed by the file name from
      // the entry or property.
      this.mediaPath = "./media/" + compiler.environment.getName() + "/";
      LinkedList iv = this.form.getLabels().getValueLabels();
      // Items that survive the filter and label limit. An item missing here gets shape position -1
      // and is left out of the label cells.
      LinkedList ni = this.form.getLabels().collectItems(compiler.isIgnoreFilter(), this.form.getMaxLabels());
      QViewSettings viewSettings = (QViewSettings)this.question.getScreenType();
      int qindex = this.question.getTypeIndex();
      String arrangement = viewSettings.getProperty("pg_grouping", qindex);
      String pg_orientations = viewSettings.getProperty("pg_orientations", qindex);
      String pg_visibilities = viewSettings.getProperty("pg_visibility", qindex);
      String pg_group_names = viewSettings.getProperty("pg_group_names", qindex);
      int[] arrv = null;
      String[] orientations = null;
      String[] visibilities = null;
      String[] group_names = null;
      int i;
      String[] n;
      // pg_grouping is a list of group sizes split on single spaces. A double space therefore
      // yields an empty token, which, like any non-number, becomes 0.
      if(arrangement != null) {
         n = arrangement.trim().split(" ");
         arrv = new int[n.length];

         for(i = 0; i < n.length; ++i) {
            try {
               arrv[i] = Integer.parseInt(n[i].trim());
            } catch (NumberFormatException e) {
               arrv[i] = 0;
            }
         }
      }

      // Any token other than top, bottom or right counts as left.
      if(pg_orientations != null) {
         n = pg_orientations.trim().split(" ");
         orientations = new String[n.length];

         for(i = 0; i < n.length; ++i) {
            if(n[i].trim().toLowerCase().equals("top")) {
               orientations[i] = "top";
            } else if(n[i].trim().toLowerCase().equals("bottom")) {
               orientations[i] = "bottom";
            } else if(n[i].trim().toLowerCase().equals("right")) {
               orientations[i] = "right";
            } else {
               orientations[i] = "left";
            }
         }
      }

      // Only "hidden" hides a group; every other token reads as visible.
      if(pg_visibilities != null) {
         n = pg_visibilities.trim().split(" ");
         visibilities = new String[n.length];

         for(i = 0; i < n.length; ++i) {
            if(n[i].trim().toLowerCase().equals("hidden")) {
               visibilities[i] = "hidden";
            } else {
               visibilities[i] = "visible";
            }
         }
      }

      // Names are split on spaces too, so one menu name cannot contain a space.
      if(pg_group_names != null) {
         n = pg_group_names.trim().split(" ");
         group_names = new String[n.length];

         for(i = 0; i < n.length; ++i) {
            group_names[i] = n[i];
         }
      }

      boolean hasCorpus = false;
      String corpusImage = viewSettings.getProperty("pg_corpus", qindex);
      if(corpusImage != null) {
         hasCorpus = true;
         corpusImage = corpusImage.trim();
      }

      // Integer.parseInt also throws NumberFormatException for null, so a missing property falls
      // back to the default just like a malformed one. The defaults are 300, 300, 10 and 0.
      int pg_width;
      try {
         pg_width = Integer.parseInt(viewSettings.getProperty("pg_width", qindex));
      } catch (NumberFormatException e) {
         pg_width = 300;
      }

      int pg_height;
      try {
         pg_height = Integer.parseInt(viewSettings.getProperty("pg_height", qindex));
      } catch (NumberFormatException e) {
         pg_height = 300;
      }

      int pg_corpus_padding;
      try {
         pg_corpus_padding = Integer.parseInt(viewSettings.getProperty("pg_corpus_padding", qindex));
      } catch (NumberFormatException e) {
         pg_corpus_padding = 10;
      }

      int pg_fading;
      try {
         pg_fading = Integer.parseInt(viewSettings.getProperty("pg_fading", qindex));
      } catch (NumberFormatException e) {
         pg_fading = 0;
      }

      boolean hasMenu = false;
      String pg_visibility_menu = viewSettings.getProperty("pg_visibility_menu", qindex);
      if(pg_visibility_menu != null && pg_visibility_menu.toLowerCase().trim().equals("yes")) {
         hasMenu = true;
      }

      // An absent or unknown menu orientation means top.
      String pg_visibility_menu_orientation = null;
      String s_tmp2;
      if((s_tmp2 = viewSettings.getProperty("pg_visibility_menu_orientation", qindex)) != null) {
         s_tmp2 = s_tmp2.trim().toLowerCase();
         if(s_tmp2.equals("left")) {
            pg_visibility_menu_orientation = "left";
         } else if(s_tmp2.equals("bottom")) {
            pg_visibility_menu_orientation = "bottom";
         } else if(s_tmp2.equals("right")) {
            pg_visibility_menu_orientation = "right";
         } else {
            pg_visibility_menu_orientation = "top";
         }
      } else {
         pg_visibility_menu_orientation = "top";
      }

      sb.addLine("  <div>");

      // One hidden input per value label, named as processInput expects. It carries the item code
      // when that code is selected and is empty otherwise; the page script later overwrites it.
      for(i = 0; i < iv.size(); ++i) {
         IndexedVariable3 item = (IndexedVariable3)iv.get(i);
         int ranking = item.getIndex();
         if(this.form.containsValue(new NumericValue(ranking))) {
            sb.addLine("    <input qvariable qtype=\"multi\" varname=\"" + this.idPrefix + "\" label=\"" + ranking + "\" type=\"hidden\" name=\"" + this.idPrefix + "_" + ranking + "m\" value=\"" + ranking + "\">");
         } else {
            sb.addLine("    <input qvariable qtype=\"multi\" varname=\"" + this.idPrefix + "\" label=\"" + ranking + "\" type=\"hidden\" name=\"" + this.idPrefix + "_" + ranking + "m\" value=\"\">");
         }
      }

      sb.addLine("  </div>");
      int remaining = 0;
      int groupCount = 0;
      String orientation = null;
      String visibility = null;

      // pg_grouping gives the number of items per group; groups of size 0 are skipped
      for(i = 0; i < iv.size(); ++i) {
         // When the current group is full, the next size is taken from arrv. Zero sizes loop on
         // without taking an item but still advance groupCount, so group numbers follow positions
         // in pg_grouping. Once arrv is exhausted, remaining becomes -1; it is only decremented
         // further and never returns to 0, so all leftover items share one last group. With
         // pg_grouping "2" and four items, items 1–2 form group 1 and items 3–4 group 2.
         if(remaining == 0) {
            if(arrv != null) {
               while(remaining == 0) {
                  if(arrv.length > groupCount) {
                     remaining = arrv[groupCount];
                     if(orientations != null && orientations.length > groupCount) {
                        orientation = orientations[groupCount];
                     } else {
                        orientation = "left";
                     }

                     if(visibilities == null) {
                        visibility = "visible";
                     } else if(visibilities.length > groupCount) {
                        visibility = visibilities[groupCount];
                     } else {
                        visibility = "visible";
                     }
                  } else {
                     remaining = -1;
                  }

                  ++groupCount;
               }
            } else {
               // Without pg_grouping, every item falls into group 1.
               remaining = -1;
               ++groupCount;
            }
         }

         // This is true only for the first leftover item. Later ones keep "left" and "visible"
         // because nothing reassigns the two variables.
         if(remaining == -1) {
            orientation = "left";
            visibility = "visible";
         }

         IndexedVariable3 variable = (IndexedVariable3)iv.get(i);
         int code = variable.getIndex();
         int shapePosition = findIndex(ni, variable);
         this.groups.add(new LayoutEntry(groupCount, orientation, visibility, variable.getText(), code, shapePosition, false));
         --remaining;
      }

      // The loop below and countGroupsOnSide treat consecutive entries with equal group numbers as
      // one group, so they rely on this sort keeping each group together.
      Collections.sort(this.groups);
      this.scriptWriter = new GroupScriptWriter(this.idPrefix, pg_fading);
      LineBuffer groupNames = new LineBuffer();

      // Cuts the sorted entries into runs of equal group number and hands each run's input names
      // to the writer. The last run is added when count reaches the end of the list.
      for(int count = 0; count < this.groups.size(); ++count) {
         groupNames.addLine(this.idPrefix + "_" + this.groups.get(count).getLevel() + "m");
         if(count + 1 == this.groups.size()) {
            this.scriptWriter.addGroup(groupNames);
         } else if(this.groups.get(count).getGroup() != this.groups.get(count + 1).getGroup()) {
            this.scriptWriter.addGroup(groupNames);
            groupNames = new LineBuffer();
         }
      }

      boolean writeTitle;
      String s = "";
      BaseText dialog;
      if(writeTitle = viewSettings.isWriteTitle(qindex)) {
         if((dialog = this.form.getTitleValue()) != null) {
            s = dialog.toString();
         }

         if(s.length() > 0) {
            sb.addLine("  " + QuestionnaireView.wrapInTag(HTMLTag.SPAN, s, CSSClass.QTITLE) + "<br>\n");
         }
      }

      String menudiv = "";
      int g;
      // Adds one clickable entry per group number from 1 to groupCount, each calling the generated
      // _fade. Names come from pg_group_names by position and fall back to "Gruppe n".
      if(hasMenu) {
         menudiv = menudiv + "<div class=\"" + this.idPrefix + "_menu\">\n";

         for(g = 0; g < groupCount; ++g) {
            menudiv = menudiv + "<div class=\"" + this.idPrefix + "_menu_item\" style=\"cursor:pointer;\" onclick=\"javascript:" + this.idPrefix + "_fade(" + (g + 1) + ");\">";
            if(group_names != null) {
               if(group_names.length > g) {
                  menudiv = menudiv + group_names[g];
               } else {
                  menudiv = menudiv + "Gruppe " + (g + 1);
               }
            } else {
               menudiv = menudiv + "Gruppe " + (g + 1);
            }

            menudiv = menudiv + "</div>\n";
         }

         menudiv = menudiv + "</div>";
      }

      // g is reused from here on as the number of groups on the left.
      g = countGroupsOnSide(this.groups, "left");
      int bottomGroups = countGroupsOnSide(this.groups, "bottom");
      int rightGroups = countGroupsOnSide(this.groups, "right");
      int topGroups = countGroupsOnSide(this.groups, "top");
      // Column count of the middle row: left groups, the central picture cell, right groups, plus
      // one for a side menu. Full-width rows use it as colspan; 2 left, 1 right and a left menu
      // give 5.
      int val = g + (1 + rightGroups);
      if(hasMenu && (pg_visibility_menu_orientation.equals("left") || pg_visibility_menu_orientation.equals("right"))) {
         ++val;
      }

      sb.addLine("<table style=\"width:100%; border-collapse:collapse; text-align:center;\" border=\"0\">");
      if(hasMenu && pg_visibility_menu_orientation.equals("top")) {
         sb.addLine("  <tr>");
         sb.addLine("    <td colspan=\"" + val + "\">");
         sb.addLine("      " + menudiv);
         sb.addLine("    </td>");
         sb.addLine("  </tr>");
      }

      LinkedList<LayoutEntry> left;
      int groupIndex;
      int j;
      String display;
      int f;
      // Each top group gets its own full-width row; takeGroupItems supplies the next unrendered
      // group for that side.
      for(f = 0; f < topGroups; ++f) {
         sb.addLine("  <tr>");
         left = this.takeGroupItems("top");
         // A group whose items were all filtered out comes back empty, so its div is hidden and
         // gets index 0.
         display = groupDisplayStyle(left);
         groupIndex = firstGroupIndex(left);
         sb.addLine("    <td colspan=\"" + val + "\" class=\"" + this.idPrefix + "_top_groups\">");
         sb.addLine("      <div id=\"" + this.idPrefix + "_div_group_" + groupIndex + "\" style=\"position:relative; " + display + "\">");

         for(j = 0; j < left.size(); ++j) {
            LayoutEntry entry = left.get(j);
            // Each label passes its group's layer id, its picture path, its hidden input name, its
            // code and its group number to the generated _showPackageItem. Top and bottom labels
            // float left to line up in a row.
            sb.addLine("        <div class=\"" + this.idPrefix + "_labels_group_" + entry.getGroup() + "\" style=\"position:relative; cursor:pointer; float:left;\" onclick=\"" + this.idPrefix + "_showPackageItem(\'" + this.idPrefix + "_group_" + entry.getGroup() + "\', \'" + this.mediaPath + entry.getTarget() + "\', \'" + this.idPrefix + "_" + entry.getLevel() + "m" + "\', " + entry.getLevel() + ", " + entry.getGroup() + ")\">" + entry.getLabel() + "</div>");
         }

         sb.addLine("      </div>");
         sb.addLine("    </td>");
         sb.addLine("  </tr>");
      }

      sb.addLine("  <tr>");
      if(hasMenu && pg_visibility_menu_orientation.equals("left")) {
         sb.addLine("    <td>");
         sb.addLine("      " + menudiv);
         sb.addLine("    </td>");
      }

      // Each left group becomes one cell before the picture cell, with its labels stacked.
      for(f = 0; f < g; ++f) {
         left = this.takeGroupItems("left");
         display = groupDisplayStyle(left);
         groupIndex = firstGroupIndex(left);
         sb.addLine("    <td class=\"" + this.idPrefix + "_left_groups\">");
         sb.addLine("      <div id=\"" + this.idPrefix + "_div_group_" + groupIndex + "\" style=\"position:relative; " + display + "\">");

         for(j = 0; j < left.size(); ++j) {
            LayoutEntry entry = left.get(j);
            sb.addLine("        <div class=\"" + this.idPrefix + "_labels_group_" + entry.getGroup() + "\" style=\"position:relative; cursor:pointer;\" onclick=\"" + this.idPrefix + "_showPackageItem(\'" + this.idPrefix + "_group_" + entry.getGroup() + "\', \'" + this.mediaPath + entry.getTarget() + "\', \'" + this.idPrefix + "_" + entry.getLevel() + "m" + "\', " + entry.getLevel() + ", " + entry.getGroup() + ")\">" + entry.getLabel() + "</div>");
         }

         sb.addLine("      </div>");
         sb.addLine("    </td>");
      }

      sb.addLine("    <td>");
      // The container adds the padding on each side: width 300 with padding 10 gives 320 px. The
      // corpus image sits at z-index 9 and each group layer at 10 + f, so later groups draw over
      // earlier ones and over the corpus.
      sb.addLine("      <div align=\"center\" style=\"position:relative; margin:0px auto 0px; width:" + (pg_width + 2 * pg_corpus_padding) + "px; height:" + (pg_height + 2 * pg_corpus_padding) + "px;\">");
      if(hasCorpus) {
         sb.addLine("        <div id=\"" + this.idPrefix + "_corpus\" style=\"position:absolute; top:" + pg_corpus_padding + "px; left:" + pg_corpus_padding + "px; width:" + pg_width + "px; height:" + pg_height + "px; background:url(" + this.mediaPath + corpusImage + ") center no-repeat; z-index:9;\"></div>");
      }

      for(f = 0; f < groupCount; ++f) {
         // These empty layers are the targets _showPackageItem fills, found by their _group_n ids.
         sb.addLine("        <div id=\"" + this.idPrefix + "_group_" + (f + 1) + "\" style=\"position:absolute; top:" + pg_corpus_padding + "px; left:" + pg_corpus_padding + "px; width:" + pg_width + "px; height:" + pg_height + "px; background:center no-repeat; z-index:" + (f + 10) + ";\"></div>");
      }

      sb.addLine("      </div>");
      sb.addLine("    </td>");

      for(f = 0; f < rightGroups; ++f) {
         left = this.takeGroupItems("right");
         display = groupDisplayStyle(left);
         groupIndex = firstGroupIndex(left);
         sb.addLine("    <td class=\"" + this.idPrefix + "_right_groups\">");
         sb.addLine("      <div id=\"" + this.idPrefix + "_div_group_" + groupIndex + "\" style=\"position:relative; " + display + "\">");

         for(j = 0; j < left.size(); ++j) {
            LayoutEntry entry = left.get(j);
            sb.addLine("        <div class=\"" + this.idPrefix + "_labels_group_" + entry.getGroup() + "\" style=\"position:relative; cursor:pointer;\" onclick=\"" + this.idPrefix + "_showPackageItem(\'" + this.idPrefix + "_group_" + entry.getGroup() + "\', \'" + this.mediaPath + entry.getTarget() + "\', \'" + this.idPrefix + "_" + entry.getLevel() + "m" + "\', " + entry.getLevel() + ", " + entry.getGroup() + ")\">" + entry.getLabel() + "</div>");
         }

         sb.addLine("      </div>");
         sb.addLine("    </td>");
      }

      if(hasMenu && pg_visibility_menu_orientation.equals("right")) {
         sb.addLine("    <td>");
         sb.addLine("      " + menudiv);
         sb.addLine("    </td>");
      }

      sb.addLine("  </tr>");
      if(hasMenu && pg_visibility_menu_orientation.equals("bottom")) {
         sb.addLine("  <tr>");
         sb.addLine("    <td colspan=\"" + val + "\">");
         sb.addLine("      " + menudiv);
         sb.addLine("    </td>");
         sb.addLine("  </tr>");
      }

      for(f = 0; f < bottomGroups; ++f) {
         sb.addLine("  <tr>");
         left = this.takeGroupItems("bottom");
         display = groupDisplayStyle(left);
         groupIndex = firstGroupIndex(left);
         sb.addLine("    <td colspan=\"" + val + "\" class=\"" + this.idPrefix + "_bottom_groups\">");
         sb.addLine("      <div id=\"" + this.idPrefix + "_div_group_" + groupIndex + "\" style=\"position:relative; " + display + "\">");

         for(j = 0; j < left.size(); ++j) {
            LayoutEntry entry = left.get(j);
            sb.addLine("      <div class=\"" + this.idPrefix + "_labels_group_" + entry.getGroup() + "\" style=\"position:relative; cursor:pointer; float:left;\" onclick=\"" + this.idPrefix + "_showPackageItem(\'" + this.idPrefix + "_group_" + entry.getGroup() + "\', \'" + this.mediaPath + entry.getTarget() + "\', \'" + this.idPrefix + "_" + entry.getLevel() + "m" + "\', " + entry.getLevel() + ", " + entry.getGroup() + ")\">" + entry.getLabel() + "</div>");
         }

         sb.addLine("      </div>");
         sb.addLine("    </td>");
         sb.addLine("  </tr>");
      }

      sb.addLine("</table>");
   }

   @Override
   public final void renderAfter(SurveyScriptCompiler compiler, LineBuffer sb) {
      sb.addLine("<script type=\"text/javascript\">");
      Iterator it = this.groups.iterator();

      while(it.hasNext()) {
         LayoutEntry entry;
         if(this.form.containsValue(new NumericValue((entry = (LayoutEntry)it.next()).getLevel()))) {
            sb.addLine(this.idPrefix + "_showPackageItem(\'" + this.idPrefix + "_group_" + entry.getGroup() + "\', \'" + this.mediaPath + entry.getTarget() + "\', \'" + this.idPrefix + "_" + entry.getLevel() + "m" + "\', " + entry.getLevel() + ", " + entry.getGroup() + ")");
         }
      }

      sb.addLine("</script>");
   }

   /**
    * Returns the position in nodes of the last type-2 element whose index equals the variable's,
    * or -1 when there is none.
    */
   private static int findIndex(LinkedList<Element2> nodes, IndexedVariable3 variable) {
      int lg = -1;

      for(int i = 0; i < nodes.size(); ++i) {
         if(nodes.get(i).getType() == 2) {
            IndexedVariable3 candidate = (IndexedVariable3)nodes.get(i);
            if(candidate.getIndex() == variable.getIndex()) {
               lg = i;
            }
         }
      }

      return lg;
   }

   /**
    * Picks the first unused entry on the given side with a non-negative shape position, then
    * collects and marks used every such entry of that group. Each call thus yields the next group
    * for the side, and an empty list once none remain.
    */
   private LinkedList<LayoutEntry> takeGroupItems(String viewType) {
      LinkedList result = new LinkedList();
      int curgroup = -1;
      boolean groupIsSet = false;

      for(int i = 0; i < this.groups.size(); ++i) {
         if(this.groups.get(i).getView().equals(viewType) && !this.groups.get(i).isUsed() && this.groups.get(i).getShapePosition() >= 0) {
            if(!groupIsSet) {
               curgroup = this.groups.get(i).getGroup();
               groupIsSet = true;
            }

            if(curgroup == this.groups.get(i).getGroup()) {
               result.add(this.groups.get(i));
               this.groups.get(i).markUsed(true);
            }
         }
      }

      return result;
   }

   /**
    * Counts runs of equal group number whose first entry is on the given side. It ignores shape
    * position and used flags, so it may count a group that yields no labels.
    */
   private static int countGroupsOnSide(LinkedList<LayoutEntry> le, String side) {
      int groupCount = 0;
      int lastGroup = -1;

      for(int i = 0; i < le.size(); ++i) {
         LayoutEntry ilt;
         if((ilt = le.get(i)).getGroup() != lastGroup) {
            lastGroup = ilt.getGroup();
            if(ilt.getView().equals(side)) {
               ++groupCount;
            }
         }
      }

      return groupCount;
   }

   /**
    * Hides the container when the list is empty or its first entry's orientation is "hidden";
    * otherwise it uses inline-block, as _fade does.
    */
   private static String groupDisplayStyle(LinkedList<LayoutEntry> al3) {
      String display = "display:inline-block;";
      if(al3.size() <= 0 || al3.getFirst().getOrientation().equals("hidden")) {
         display = "display:none;";
      }

      return display;
   }

   /**
    * Returns the first entry's group number, or 0 for an empty list; it forms the container id
    * that _fade looks up.
    */
   private static int firstGroupIndex(LinkedList<LayoutEntry> al3) {
      int groupIndex = 0;
      if(al3.size() > 0) {
         groupIndex = al3.getFirst().getGroup();
      }

      return groupIndex;
   }
}
