/*
 * Renders a kind 5 table cell as an HTML radio button in a centered td. All variants of one group
 * and section share the name ending in "sg", so the browser lets only one of them be checked.
 */
package quabedex.html.qview;

import quabedex.base.CellStyle;
import quabedex.base.SwapPair;
import quabedex.base.SwapPairWithId;

/**
 * Zeichnerklasse fuer Radiobuttons.
 *
 *
 */
public final class RadioCellRenderer extends AbstractTableRenderer {

	@Override
	protected final String renderCell(SwapPair pair, boolean interactive, CellStyle styleBean) {
		String highlightRow = "";
		String bgColor = styleBean.bgColor;
		SwapPairWithId c = (SwapPairWithId)pair;
		String extraArg = styleBean.extraClickArg;
		// An optional extra script from the style runs after the click call, separated by "; ".
		String extraJSOnClick = (extraArg!=null)?"; "+extraArg:"";
		if (c.flagC && styleBean.highlightEnabled) {
			bgColor = styleBean.highlightColor;
			highlightRow = "bgcolor=\""+bgColor+"\"";
		}
		String groupName = idPrefix+"_"+c.groupId+"_"+c.sectionId+"sg";
		String inputId = "id_"+groupName+"_"+c.variantId;
		String labelId = 'b'+inputId;
		String mouseOver = "";
		// Handlers go only on the td; the radio input itself gets none.
		if (interactive && bgColor!=null) {
			if (styleBean.hoverValue != null) {
				mouseOver = "id=\""+inputId+"\" "+"onMouseOver=\""+styleBean.hoverFunc+"('"+inputId+"', '"+styleBean.hoverValue+"')\" "+
	                        "onMouseOut=\""+styleBean.hoverFunc+"('"+inputId+"', '"+bgColor+"')\" onClick=\""+styleBean.clickFunc+"('"+labelId+"')"+extraJSOnClick+"\"";
			}
		}		
		String checked = "";
		// flagB marks the variant that starts checked.
		if (c.flagB)
			checked = " checked";
		
		String input = "<td align=\"center\" "+mouseOver+" "+highlightRow+">" +
				"<input type='radio' name='"+groupName+"' id='"+labelId+"' " +
					"value='"+c.variantId+"'"+checked+">"+
		        "</td>";
		
		return input;
	}
}
