/*
 * Splits a template into fragments at lines beginning with '@', each holding the lines before its
 * marker and keyed by the whole marker line; trailing lines form a final fragment with an empty
 * key. render outputs a keyed fragment, followed by its data value, only when that key is present,
 * and always outputs the trailing fragment's lines.
 */
package quabedex.html.qview;

import java.util.LinkedList;

import quabedex.base.DataEntity;
import quabedex.base.LineBuffer;
import quabedex.base.TemplateData;

public final class SectionTemplate {
   
   private LinkedList<PageFragment> entries=new LinkedList<PageFragment>();
   
   public SectionTemplate(LineBuffer buf) {
      LineBuffer current=new LineBuffer();
      buf.rewind();
      while (buf.hasNext()) {
         String line=buf.next();
         // Empty lines are dropped from the template.
         if (line.length()>0) {
            // a line starting with '@' closes the current fragment and names its entry
            if (line.charAt(0)=='@') {
               PageFragment pf=new PageFragment();
               pf.content=current;
               pf.text=line;
               entries.add(pf);
               current=new LineBuffer();
            } else {
               current.addLine(line);
            }
         }
      }
      
      PageFragment pf=new PageFragment();
      pf.content=current;
      pf.text="";
      entries.add(pf);           
   }
  
   public LineBuffer render(TemplateData tdata) {
     LineBuffer ret=new LineBuffer();
     Object obj;
      
     for (PageFragment item : entries) {
        if ((obj=tdata.get(item.text))!=null) {
          DataEntity de=(DataEntity) obj;
          ret.addAll(item.content);
          ret.addLine(de.getValue());
        } else if (item.text.length()==0) {
          ret.addAll(item.content);
        }
     }
     return ret;
   }
   
   @Override
   public String toString() {
      String str="";
      for (PageFragment item : entries) {
         str+=item.toString();
      }
      return str;
   }
   
}
