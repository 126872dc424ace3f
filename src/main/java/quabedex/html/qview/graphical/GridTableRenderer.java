package quabedex.html.qview.graphical;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.GridSpecBase;
import quabedex.base.LineBuffer;
import quabedex.base.NumericItem;
import quabedex.base.OptionalValueItem;
import quabedex.base.ReusableCounterItem;
import quabedex.base.ReusableItem;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.SwapPair;
import quabedex.base.SwapPairWithId;
import quabedex.base.FlaggedItem;
import quabedex.base.TableLayout;
import quabedex.base.TextCell;
import quabedex.html.qview.HTMLTools;
import quabedex.html.qview.QuestionnaireView;

/**
 * Klasse for rendering Grid Tables
 */
public final class GridTableRenderer {
	/**
	 * el id de la grilla, base para los ids de las imagenes
	 */
	private String gridName;
	/**
	 * enlace al compilador del programa
	 */
	private SurveyScriptCompiler context;
	/**
	 * lista de posiciones de celdas de texto, usada para marcar celdas vacias
	 */
	private LinkedList<Integer> leftCellIds = new LinkedList<Integer>();
	/**
	 * lista de posiciones de celdas de texto, usada para marcar celdas vacias
	 */
	private LinkedList<Integer> rightCellIds = new LinkedList<Integer>();

	
	/** Rendiza una TableLayout para una Grilla con una clase CSS definida.
	 * @param linebuffer El buffer a poner el lienzo
	 * @param layout El layout par rendizar
	 * @param properties Los valores y opciones de la grilla
	 * @param context El compilador para suministrar con datos
	 * @param verticalGrid Especifica si la grilla es transpuesta
	 * @param valueLabels Especifica si se muestran los valores junto a los botones
	 */
	public final void renderGrid(LineBuffer linebuffer, TableLayout layout, GridSpecBase properties, 
			SurveyScriptCompiler context, boolean verticalGrid, boolean valueLabels) {
		String curLine;
		String line;
		this.gridName = layout.getName();
		SwapPair curSwapPair;
		int cmx = layout.getMaxX();
		int cmy = layout.getMaxY();
		this.context = context;
		
		//lines:
		line = tableTag(true, verticalGrid);
		linebuffer.addLine(line);
		// Cells are visited row by row, left to right, one output line per cell. Text cells of
		// kind 6 and 7 record a coordinate in leftCellIds or rightCellIds as they are met, and
		// empty cells of kind 2 read those lists. So an empty cell is only marked by text cells
		// visited before it.
		for (int curY = 0; curY <= cmy; curY++) {
			line = rowTag("", true);
			linebuffer.addLine(line);
			for (int curX = 0; curX <= cmx; curX++) {
				//cells, one line each:
				line = "";
				curSwapPair = layout.getCell(curX, curY);
				if (curSwapPair.kind == 1) {
					//anchor text:
					NumericItem curAnsConstLabel = (NumericItem) curSwapPair;
					curLine = QuestionnaireView.buildCell(null, null, 1, 
							curAnsConstLabel.getRank(), curAnsConstLabel.getText(), HTMLTools.CSSClass.QANCHORTEXT);
					line += "  " + curLine;
				} else if (curSwapPair.kind == 2) {
					//empty cell marked by the text cells of its row and column:
					String cssClasses = "";
					// The lists hold coordinates, and which coordinate a text cell records flips
					// with swapped. The classes chosen here flip the same way, so each hit still
					// gives the class of the matching text cell.
					if (curSwapPair.swapped) {
						//normal string swapped
						if (this.leftCellIds.contains(curSwapPair.second)) {
							cssClasses += QuestionnaireView.cssClassNames(HTMLTools.CSSClass.QTEXTLABELCELL) + " ";
						}
						if (this.rightCellIds.contains(curSwapPair.first)) {
							cssClasses += QuestionnaireView.cssClassNames(HTMLTools.CSSClass.QTEXTITEMCELL) + " ";
						}
					} else {
						//normal string not swapped
						if (this.leftCellIds.contains(curSwapPair.second)) {
							cssClasses += QuestionnaireView.cssClassNames(HTMLTools.CSSClass.QTEXTITEMCELL) + " ";
						}
						if (this.rightCellIds.contains(curSwapPair.first)) {
							cssClasses += QuestionnaireView.cssClassNames(HTMLTools.CSSClass.QTEXTLABELCELL) + " ";
						}						
					}
					cssClasses = cssClasses.trim();
					// The class attribute is left out entirely when no class applies.
					if (cssClasses.length() > 0) {
						cssClasses = " class=\"" + cssClasses + "\"";
					}
					curLine = "  <td" + cssClasses + ">&nbsp;</td>";
					line += curLine;
				} else if (curSwapPair.kind == 11) {
					//footer:
					ReusableItem curItem = (ReusableItem) curSwapPair;
					curLine = QuestionnaireView.buildCell(null, null, 
							curItem.current, curItem.previous, curItem.getText(), HTMLTools.CSSClass.QGRIDFOOTER);
					line += "  " + curLine;
				} else if (curSwapPair.kind == 3) {
					//header:
					ReusableCounterItem curItem = (ReusableCounterItem) curSwapPair;
					curLine = QuestionnaireView.buildCell(null, null, 
							curItem.current, curItem.previous, curItem.getText(), HTMLTools.CSSClass.QGRIDHEADER);
					line += "  " + curLine;
				} else if (curSwapPair.kind == 4) {
					// Kind 4 writes no cell. An empty line is still added below, as for any kind
					// not handled here.
					line += "";
				} else if (curSwapPair.kind == 5) {
					//button cell:
					SwapPairWithId curSPID = (SwapPairWithId) curSwapPair;
					List<HTMLTools.CSSClass> cssClasses = new LinkedList<HTMLTools.CSSClass>();
					cssClasses.add(HTMLTools.CSSClass.QBUTTONCELL); 
					if (curSPID.flagC) {
						cssClasses.add(HTMLTools.CSSClass.QGRIDERRORCELL);
					}
					String curId = curSPID.getIdentifier();
					curLine = QuestionnaireView.imageTag(this.gridName + "_b" + curId);
					if (valueLabels) {
						// itemId sets the zero-padded width of the value: itemId 3 and variantId 7
						// put "007" before the image.
						String format = "%0" + curSPID.itemId + "d %s"; 
						curLine = String.format(format, curSPID.variantId, curLine);
						cssClasses.add(HTMLTools.CSSClass.QVLABELCELL);
					}
					
					Map<String, String> dataTags = new HashMap<String, String>();
					dataTags.put("item", "" + curSPID.groupId);
					dataTags.put("value", "" + curSPID.variantId);
					dataTags.put("labelgroup", "" + curSPID.sectionId);
					HTMLTools.CSSClass[] cssClassArray = cssClasses.toArray(new HTMLTools.CSSClass[0]);
					curLine = QuestionnaireView.buildCellWithAttributes(dataTags, curLine, null, cssClassArray);
					line += "  " + curLine;
				} else if (curSwapPair.kind == 6) {
					//item text, optionally with an open input:
					OptionalValueItem curOVI = (OptionalValueItem) curSwapPair;
					String openItem = curOVI.getText2();
					String itemText = curOVI.getText();
					if (openItem != null) {
						String writeOpen = QuestionnaireView.createOpenInput(
								this.context, openItem, properties.otherInputType, 
								properties.showOther, properties.otherWithGivenSpace);
						itemText += " " + writeOpen;
					}
					HTMLTools.CSSClass cssClass;
					// Required items get QRIGHTITEMTEXTCELL. Items without a value are switched to
					// QTEXTITEMCELL below, whatever their flag.
					cssClass = (curOVI.isRequired()) ? HTMLTools.CSSClass.QRIGHTITEMTEXTCELL : HTMLTools.CSSClass.QITEMTEXTCELL;
					Map<String, String> dataTags = new HashMap<String, String>();
					// A text-only item gets no item attribute. It records first in rightCellIds
					// when swapped, otherwise second in leftCellIds, so later empty cells in its
					// line can be marked.
					if (!curOVI.hasValue()) {
						cssClass = HTMLTools.CSSClass.QTEXTITEMCELL;
						//Save cell pos of that text cell
						if (curOVI.swapped) {
							this.rightCellIds.add(curOVI.first);
						} else {
							this.leftCellIds.add(curOVI.second);							
						}
					} else {
						//wenn ein Wert da ist
						dataTags.put("item", "" + curOVI.getValue());			
					}
					curLine = QuestionnaireView.buildCellWithAttributes(dataTags, itemText, null, cssClass);
					line += "  " + curLine;					
				} else if (curSwapPair.kind == 7) {
					//label text:
					FlaggedItem curFlaggedItem = (FlaggedItem) curSwapPair;
					HTMLTools.CSSClass cssClass = HTMLTools.CSSClass.QLABELTEXTCELL;
					// An unflagged label records the opposite coordinate from kind 6: second in
					// leftCellIds when swapped, otherwise first in rightCellIds.
					if (!curFlaggedItem.getFlag()) {
						cssClass = HTMLTools.CSSClass.QTEXTLABELCELL;
						if (curFlaggedItem.swapped) {
							this.leftCellIds.add(curFlaggedItem.second);
						} else {
							this.rightCellIds.add(curFlaggedItem.first);							
						}
					}
					// The same object must also be a TextCell, or this cast throws
					// ClassCastException.
					TextCell curAnsAxisText = (TextCell) curSwapPair;
					curLine = QuestionnaireView.buildCell(null, null, 1, 1, 
							curAnsAxisText.getText(), cssClass);
					line += "  " + curLine;
				} else if (curSwapPair.kind == 8) {
					//Grid spacing
					curLine = QuestionnaireView.buildCell(null, null, 1, 1, 
							"&nbsp;", HTMLTools.CSSClass.QGRIDSPACING);
					line += "  " + curLine;
				} else if (curSwapPair.kind == 9) {
					//plain text cell:
					curLine = "<td>" + ((TextCell) curSwapPair).getText() + "</td>";
					line += curLine;
				}
				linebuffer.addLine(line);
			}
			line = rowTag("", false);
			linebuffer.addLine(line);
		}
		line = tableTag(false, false);
		linebuffer.addLine(line);
	}
	
	/** Escribe una etiqueta de tabla para HTML <TABLE>
	 * @param isStart indica si es la etiqueta de inicio
	 * @param isVertical indica si la grilla es transpuesta
	 * @return la etiqueta de tabla
	 */
	private static String tableTag(boolean isStart, boolean isVertical) {
		if (isStart) {
			String tag, classes;
			classes = isVertical ? QuestionnaireView.cssClassNames(HTMLTools.CSSClass.QTABLE, HTMLTools.CSSClass.TRANSPOSED) : 
				QuestionnaireView.cssClassNames(HTMLTools.CSSClass.QTABLE);
			tag = "<table class=\"" + classes + "\">\n";
			return tag;			
		} else {
			// The closing tag ignores isVertical.
			return "</table>\n";
		}
	}	
	
	/**
	 * Escribe un TR tag de HTML
	 * @param attrs los atributos para poner en la etiqueta TR
	 * @param isStart Indica si es etiqueta de inicio
	 * @return El tag HTML para TR
	 */
	private static String rowTag(String attrs, boolean isStart) {
		// attrs is inserted as is, so a non-empty value needs a leading space. The closing tag
		// ignores it.
		String tag = "<tr" + attrs + ">";
		if (!isStart) {
			tag = "</tr>";
		}
		return tag;
	}
	
}
