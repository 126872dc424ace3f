/*
 * Writes a TableLayout as an HTML table into a LineBuffer, one line per tag or cell. renderTable
 * first emits a colgroup from the layout's column width codes. It then writes one row for each y
 * from 0 to maxY and one cell for each x from 0 to maxX, choosing the markup by the cell's kind.
 * Only kind 5 cells go to the subclass through renderCell, which reads the row colour from the
 * shared CellStyle and the layout name from idPrefix. Each call overwrites idPrefix and settings.
 */
package quabedex.html.qview;

import quabedex.base.CellStyle;
import quabedex.base.ReusableCounterItem;
import quabedex.base.ReusableItem;
import quabedex.base.NumericItem;
import quabedex.base.OptionalValueItem;
import quabedex.base.SwapPair;
import quabedex.base.TableLayout;
import quabedex.base.TextCell;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.LineBuffer;

public abstract class AbstractTableRenderer {
	
	/**
	 * Layout name of the table being drawn; subclasses build element ids from it.
	 */
	protected String idPrefix;
    /**
     * Settings of the current call, used to build open inputs in kind 6 cells.
     */
    private SurveyScriptCompiler settings;
	
	/**
	 * qCWidth, qBWidth and qSWidth are the widths for column codes 1, 2 and 3; rW is the height
	 * for rows with code 2; round is an optional list of row colours.
	 */
	public final void renderTable(LineBuffer sb, TableLayout layout, int qCWidth, int qBWidth, int qSWidth, int rW, LineBuffer round, boolean interactive, CellStyle styleBean, SurveyScriptCompiler settings) {
	   idPrefix = layout.getName();
	   // maxX and maxY are inclusive, since the loops run from 0 up to each of them.
	   int maxX = layout.getMaxX();
	   int maxY = layout.getMaxY();
       this.settings = settings;
       
	   // Rows take colours from this buffer in turn and rewind it when it runs out, so three
	   // colours over five rows give colours 1, 2, 3, 1, 2.
	   LineBuffer colors = round;

        sb.addLine(tableTag(true));
        String colgroup = "<colgroup>";
        int[] colWidths = layout.getColWidths();
        for (int i = 0; i < colWidths.length; i++) {

            int l = 0;
            // Width codes 1, 2 and 3 map to qCWidth, qBWidth and qSWidth; any other code gives
            // width 0.
            if (colWidths[i] == 1)
                l = qCWidth;
            else
                if (colWidths[i] == 2)
                    l = qBWidth;
                else
                    if (colWidths[i] == 3)
                        l = qSWidth;

            colgroup += "<col width=" + l + ">";
        }

        colgroup += "</colgroup>";
        sb.addLine(colgroup);

        int[] rowHeights = layout.getRowHeights();
        for (int r = 0; r <= maxY; r++) {
            String style = "";
            // Only rows with height code 2 get an explicit height.
            if (rowHeights[r] == 2)
                style = " height=" + rW;
			String bgColor = null;
			if (colors!=null) {
				if (colors.hasNext()==false)
					colors.rewind();
				bgColor = colors.next();
				style += " bgcolor=\""+bgColor+"\"";
			}
			// Stored in the shared style so renderCell can restore this colour on mouse-out; it is
			// null when no colours are given.
			styleBean.bgColor = bgColor;
            sb.addLine(rowTag(style, true));
            for (int col = 0; col <= maxX; col++) {
                String html = "";
                // Every position in range is looked up, so the layout must return a cell for each
                // x and y.
                SwapPair cell = layout.getCell(col, r);
                // cell.kind bestimmt die Darstellung der Zelle; Art 5 zeichnet die Unterklasse
                if (cell.kind == 1) {
                    html += "<td>" + ((NumericItem) cell).getText() + "</td>";
                }
                else
                    if (cell.kind == 2) {
                        html += "<td>&nbsp;</td>";
                    }
                    else
                        if (cell.kind == 11) {
                            // Kinds 11 and 3 are spanning cells: current gives the column span and
                            // previous the row span.
                            html += "<td align=\"center\" colspan=\"" +
                                ((ReusableItem) cell).current +
                                "\" " +
                                "rowspan=\"" +
                                ((ReusableItem) cell).previous +
                                "\">" +
                                ((ReusableItem) cell).getText() +
                                "</td>";
                        }
                        else
                            if (cell.kind == 3) {
                                html += "<td align=\"center\" colspan=\"" +
                                    ((ReusableCounterItem) cell).current +
                                    "\" " +
                                    "rowspan=\"" +
                                    ((ReusableCounterItem) cell).previous +
                                    "\">" +
                                    ((ReusableCounterItem) cell).getText() +
                                    "</td>";
                            }
                            else
                                if (cell.kind == 4) {
                                    // Kind 4 writes an empty line and no td element.
                                    html += "";
                                }
                                else
                                    if (cell.kind == 5) {
                                        html += renderCell(cell, interactive, styleBean);
                                    }
									else
										if (cell.kind == 6) {
											String open = "";
											// Kind 6 text is centered when swapped, while kind 7
											// is centered when not swapped.
											if (cell.swapped)
												open = " align=\"center\"";
											String inputText = ((OptionalValueItem)cell).getText2();
											String openInput = "";
											// An open input field follows the text only when the
											// item has a second text; it uses the style's
											// open-input format, size and mode.
											if (inputText != null)
												openInput = QuestionnaireView.createOpenInput(this.settings, inputText, styleBean.openInputFormat, styleBean.openInputSize, styleBean.openInputMode);
											html += "<td"+open+"><span class=\"gitext\">"+((TextCell)cell).getText()+"</span>"+openInput+"</td>";
										}
									else
										if (cell.kind == 7) {
											String open = "";
											if (cell.swapped==false)
												open = " align=\"center\"";
											html += "<td"+open+"><span"+
												" class=\"gltext\">"+((TextCell)cell).getText()+"</span></td>";
										}
										else
											if (cell.kind == 8) {
												html += "<td>&nbsp;</td>";
											}
										else
											if (cell.kind == 9) {
												html += "<td>"+((TextCell)cell).getText()+"</td>";
											}
                // A kind not matched above leaves html empty, so an empty line is written.
                sb.addLine(html);
            }
            sb.addLine(rowTag("", false));
        }
        sb.addLine(tableTag(false));
	}
	
    
	protected abstract String renderCell(SwapPair pair, boolean interactive, CellStyle style);

    private static String tableTag(boolean opening) {
        String s = "<table border=0>";
        if (!opening)
            s = "</table>";
        return s;
    }
    
    private static String rowTag(String style, boolean opening) {
        String s = "<tr"+style+">";
        if (!opening)
            s = "</tr>";
        return s;
    }

}
