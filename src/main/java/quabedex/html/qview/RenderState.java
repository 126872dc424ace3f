package quabedex.html.qview;

/**
 * Holds a question view together with its column and row span
 */

public final class RenderState
    {
    /**
     * Both spans start at 1, so a state that is never adjusted occupies a single cell.
     */
    private QuestionView view;

    /**
     * Number of columns spanned
     */

    private int columns = 1;

    /**
     * Number of rows spanned
     */

    private int rows = 1;

    /**
     * Creates a render state for a question view
     * @param r question view
     */

    public RenderState(QuestionView r)
        {
        view = r;
        }

    /**
     * Returns question view
     * @return question view
     */

    public final QuestionView getView()
        {
        return(view);
        }

    /**
     * Sets the column span for the cell being rendered.
     * @param c number of columns
     */

    public final void setColumns(int c)
        {
        // Stored as given; this class applies no range check to the column span.
        columns = c;
        }

    /**
     * Returns the column span for the cell being rendered.
     * @return number of columns
     */

    public final int getColumns()
        {
        return(columns);
        }

    /**
     * Sets the row span for the cell being rendered.
     * @param r number of rows
     */

    public final void setRows(int r)
        {
        // Stored as given, like the column span.
        rows = r;
        }

    /**
     * Returns the row span for the cell being rendered.
     * @return number of rows
     */

    public final int getRows()
        {
        return(rows);
        }
    }
