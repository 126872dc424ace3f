package quabedex.base;

/**
 * display options for the cells of a grid table (colours, JavaScript handlers, open inputs)
 */
public class CellStyle {
	/** background colour of the current row */
	public String bgColor;
	/** colour of highlighted (faulty) cells */
	public String highlightColor;
	public boolean highlightEnabled;
	/** JavaScript function (cell, colour) called on mouse over and out */
	public String hoverFunc;
	/** colour given to hoverFunc on mouse over */
	public String hoverValue;
	/** JavaScript function (label id) called on click */
	public String clickFunc;
	/** the same for inverted (exclusive) cells */
	public String clickFuncInverted;
	/** further JavaScript appended to the click handler */
	public String extraClickArg;
	/** size, rows and columns of the open input fields (see QuestionnaireView.createOpenInput) */
	public int openInputFormat;
	public int openInputSize;
	public int openInputMode;
}
