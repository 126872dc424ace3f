/*
 * Renders a kind 5 table cell as an HTML checkbox inside a centered td. Ids combine the layout
 * name, group and section ids, an "mg" suffix and the variant id. E.g. prefix "q1", group 2,
 * section 0 and variant 3 give input name "q1_2_0mg3" and checkbox id "bid_q1_2_0mg_3".
 */
package quabedex.html.qview;

import quabedex.base.CellStyle;
import quabedex.base.SwapPair;
import quabedex.base.SwapPairWithId;

/**
 * Zeichnerklasse fuer Checkboxen.
 *
 *
 */
public final class CheckboxCellRenderer extends AbstractTableRenderer {

	@Override
	protected final String renderCell(SwapPair pair, boolean interactive, CellStyle styleBean) {
		String bgColor = styleBean.bgColor;
		SwapPairWithId c = (SwapPairWithId)pair;
		String highlightRow = "";
		// flagC with highlighting on replaces the row colour, both for the cell background and for
		// the mouse-out restore.
		if (c.flagC && styleBean.highlightEnabled) {
			bgColor = styleBean.highlightColor;
			highlightRow = "bgcolor=\""+bgColor+"\"";
		}
		String groupName = idPrefix+"_"+c.groupId+"_"+c.sectionId+"mg";
		String inputId = "id_"+groupName+"_"+c.variantId;
		String inputName = groupName+c.variantId;
		String labelId = 'b'+inputId;
		String mouseOver = "";
		// Hover and click handlers go on the td only in interactive mode with a known colour and a
		// hover value; flagA selects the inverted click function.
		if (interactive && bgColor!=null) {
			if (styleBean.hoverValue != null) {
				String clickFunc = (c.flagA)?styleBean.clickFuncInverted:styleBean.clickFunc;
				mouseOver = "id=\""+inputId+"\" "+"onMouseOver=\""+styleBean.hoverFunc+"('"+inputId+"', '"+styleBean.hoverValue+"')\" "+
		                    "onMouseOut=\""+styleBean.hoverFunc+"('"+inputId+"', '"+bgColor+"')\" onClick=\""+clickFunc+"('"+labelId+"')\"";
			}
		}
		String checked = "";
		if (c.flagB)
			checked = " checked";
		String clickFunc = "";
		// In interactive mode the checkbox always gets its own click handler, whatever the
		// colours.
		if (interactive) {
			if (c.flagA)
				clickFunc = " onClick=\""+styleBean.clickFuncInverted+"('"+labelId+"')\"";
			else
				clickFunc = " onClick=\""+styleBean.clickFunc+"('"+labelId+"')\"";
		}
        String input = "<td align=\"center\" "+mouseOver+" "+highlightRow+">" +
                "<input type='checkbox' name='"+inputName+"' id='"+labelId+"' " +
                "value='"+c.variantId+"'"+checked+clickFunc+">"+"</td>";
		return input;
	}
}
