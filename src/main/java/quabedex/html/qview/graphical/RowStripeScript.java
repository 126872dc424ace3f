/*
 * Writes a jQuery snippet that gives the cells of a graphical grid numbered, alternating row
 * classes. It uses the element name, media path and row class count kept in its helper base class.
 */
package quabedex.html.qview.graphical;

import java.util.LinkedList;

import quabedex.base.LineBuffer;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.QuestionnaireView;

/**
 * Writes the script that adds alternating row classes to the rows of a graphical grid.
 */
final class RowStripeScript extends HTMLGJSHelper {
	private boolean labelMode;
	
	RowStripeScript(String qdivName, String mediaPath, boolean isMulti) {
		this.elementName=qdivName;
		this.imagePath = mediaPath;
		labels=new LinkedList<>();
		eventHandler="";
		// The caller passes the question's sortable flag here; when true, writeScript targets
		// label text cells instead of item text cells.
		labelMode=isMulti;
		initIds();
	}
	
	public final void writeScript(LineBuffer b) {
		String expr1=QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QITEMTEXTCELL});
		if (this.labelMode)
			expr1=QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QLABELTEXTCELL});

		
		b.addLine("  <script type=\"text/javascript\">");
		// A count of zero or less writes an empty script element. Otherwise each matched cell, and
		// its siblings except spacing, text and header cells, gets the row class plus (index %
		// count + 1), e.g. a count of 2 gives the first three rows suffixes 1, 2 and 1.
		if (rowClassCount>0) {
			b.addLine("    jQuery('#"+qdivName+" ."+expr1+"').each(function(index){");
			b.addLine("      jQuery(this).addClass(\""+QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QROWCLASS})+"\"+(index%"+rowClassCount+"+1));");
			b.addLine("      jQuery(this).siblings().not('."+QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QGRIDSPACING})+", ."+QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QTEXTLABELCELL})+", ."+QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QTEXTITEMCELL})+", ."+QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QGRIDHEADER})+"').addClass(\""+QuestionnaireView.cssClassNames(new CSSClass[]{CSSClass.QROWCLASS})+"\"+(index%"+rowClassCount+"+1));");
			b.addLine("    });");
		}
		
		b.addLine("  </script>");
	}

}
