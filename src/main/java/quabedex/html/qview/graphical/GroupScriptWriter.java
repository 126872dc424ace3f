/*
 * Collects, per group, the names of the hidden inputs that belong to it, and turns them into page
 * JavaScript. The output is one name array per group, an array of those arrays, and two functions
 * that the rendered markup calls on clicks. Groups are numbered 1, 2, … in the order addGroup
 * received them.
 */
package quabedex.html.qview.graphical;

import java.util.LinkedList;

import quabedex.base.LineBuffer;

final class GroupScriptWriter {
   /**
    * Starts every generated JavaScript name, so the arrays and functions of different questions on
    * one page get distinct names.
    */
   private String idPrefix;
   private LinkedList<LineBuffer> groups;
   /**
    * Inserted as is into jQuery's fadeIn, so it is a duration in milliseconds.
    */
   private int fadeDuration;


   GroupScriptWriter(String idPrefix, int fadeDuration) {
      this.idPrefix = idPrefix;
      this.groups = new LinkedList();
      this.fadeDuration = fadeDuration;
   }

   public final void addGroup(LineBuffer groupNames) {
      this.groups.add(groupNames);
   }

   /**
    * Writes bare script lines with no script element of their own, so the caller must place them
    * inside one. Two groups give arrays <prefix>_group_1 and <prefix>_group_2, then
    * <prefix>_groups = new Array(<prefix>_group_1, <prefix>_group_2).
    */
   public final void writeScript(LineBuffer script) {
      String output = "  var " + this.idPrefix + "_groups = new Array(";

      int i;
      for(i = 0; i < this.groups.size(); ++i) {
         LineBuffer s = this.groups.get(i);
         String groupNaming = "  var " + this.idPrefix + "_group_" + (i + 1) + " = new Array(";
         s.rewind();

         while(s.hasNext()) {
            groupNaming = groupNaming + "\"" + s.next() + "\"";
            if(s.hasNext()) {
               groupNaming = groupNaming + ", ";
            }
         }

         groupNaming = groupNaming + ");";
         script.addLine(groupNaming);
         output = output + this.idPrefix + "_group_" + (i + 1);
         if(i + 1 < this.groups.size()) {
            output = output + ", ";
         }
      }

      output = output + ");";
      script.addLine(output);
      // grp is 1-based and picks _groups[grp-1], so the nth array must belong to group number n.
      // The function zeroes every input of that group, keeping at most one choice per group, then
      // fades picture pic into layer id and stores val in input hiInp.
      script.addLine("  function " + this.idPrefix + "_showPackageItem(" + "id" + ", " + "pic" + ", " + "hiInp" + ", " + "val" + ", " + "grp" + "){");
      script.addLine("    var group = " + this.idPrefix + "_groups[grp-1];");
      script.addLine("    for(var i=0; i < group.length; i++){");
      script.addLine("      document.getElementsByName(group[i])[0].value = 0;");
      script.addLine("    }");
      script.addLine("    $(\"#\"+id)[0].style.display = \"none\";");
      script.addLine("    $(\"#\"+id)[0].style.backgroundImage = \"url(\"+pic+\")\";");
      script.addLine("    $(\"#\"+id).fadeIn(" + this.fadeDuration + ");");
      script.addLine("    document.getElementsByName(hiInp)[0].value = val;");
      script.addLine("  }");
      // Hides the label container of every group number from 1 to the array length, then shows
      // only the chosen one and fades its labels in over 500 ms.
      script.addLine("  function " + this.idPrefix + "_fade(group){");
      script.addLine("    for(var i=1; i<=" + this.idPrefix + "_groups.length; i++){");
      script.addLine("      document.getElementById(\"" + this.idPrefix + "_div_group_\"+i).style.display = \"none\";");
      script.addLine("    }");
      script.addLine("    $(\"." + this.idPrefix + "_labels_group_\"+group).css(\"display\",\"none\");");
      script.addLine("    $(\"#" + this.idPrefix + "_div_group_\"+group)[0].style.display = \"inline-block\";");
      script.addLine("    $(\"." + this.idPrefix + "_labels_group_\"+group).fadeIn(500);");
      script.addLine("  }");
   }
}
