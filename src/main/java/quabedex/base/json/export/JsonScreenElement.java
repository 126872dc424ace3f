package quabedex.base.json.export;

import quabedex.html.qview.QuestionView;

/**
 * Class for export/import to json format
 * One cell of the screen layout: a question and the columns and rows it spans
 */
@SuppressWarnings("unused")
public class JsonScreenElement
{
    private String name;

    private Integer columns;

    private Integer rows;

    /**
     * Constructor used for export
     * 
     * @param questionName name of the question shown in the cell
     * @param columns number of columns spanned
     * @param view view of the question; gives the rows spanned
     */
    public JsonScreenElement(String questionName, int columns, QuestionView view)
    {
        this.name = questionName;
        this.columns = columns;
        this.rows = view.getFlags() > 0 ? view.getFlags() : 1;
    }
}
