/*
 * Renders a grid question as an HTML table through a radio-cell renderer, unless the grid class in
 * the settings is not "default", in which case the constructor sets a delegate and the base view
 * skips renderContent. renderContent writes the title area, stops when question text is off, then
 * packs sizes, colors and error highlighting into a cell style for the renderer.
 */
package quabedex.html.qview;

import quabedex.base.TableLayout;
import quabedex.base.CellStyle;
import quabedex.base.GridQuestion;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.ScreenType;
import quabedex.base.GridQuestion2;
import quabedex.base.LineBuffer;

/**
 * Renders a grid question as a table
 */

final class TableView extends AbstractGridView
    {
    /**
     * Creates a table view.
     * @param question grid question
     * @param rendererType page renderer type
     * @param compiler interpreter
     */

    public TableView(GridQuestion2 question, ScreenType rendererType, SurveyScriptCompiler compiler)
        {
        super(question, rendererType);

        // A null delegate means this view renders the table itself and runs its before and after
        // hooks.
        delegate = null;
        String pageType;

        // The grid class for this type index must not be null, because equals is called on it.
        if (!(pageType = settings.getSingleGridQClass(settings.getTypeIndex())).equals("default"))
            delegate = de.jalvivan.capi.CapiRequestHandler.createInstance(pageType);
        }

    @Override
    protected final void renderContent(LineBuffer buffer, boolean isInline, boolean marked, SurveyScriptCompiler compiler)
        {
        int cellWidth;
        int cellHeight;
        int checkboxHeight;
        int checkboxWidth;
        QViewSettings viewSettings;

        // The title goes out before the early return; renderTitleArea checks the question-text
        // setting itself.
        super.renderTitleArea(buffer, settings);

        if (!showText)
            return;

        cellWidth = (viewSettings = settings).getGridItemWidth(ownerIndex);
        checkboxHeight = viewSettings.getGridButtonWidth(ownerIndex);
        checkboxWidth = viewSettings.getGridInsetWidth(ownerIndex);
        cellHeight = viewSettings.getGridItemHeight(ownerIndex);

        LineBuffer content = viewSettings.getGridBgColors(ownerIndex);

        String errorstyle = viewSettings.getGridErrorColor(ownerIndex);
        String successStyle = viewSettings.getHighlightColor(ownerIndex);

        CellStyle gridDesc;

        (gridDesc = new CellStyle()).highlightColor = errorstyle;
        gridDesc.hoverValue = successStyle;
        gridDesc.hoverFunc = setColorFunction;
        gridDesc.clickFunc = checkFunction;
        gridDesc.highlightEnabled = viewSettings.isHighlightGridError(ownerIndex);
        gridDesc.openInputSize = viewSettings.getOpenFieldSize(ownerIndex);

        // Get input field layout

        boolean isInnerTable = (marked || isInline);
        // Both flags are ORed, so the table is built as an inner table when either flag is true,
        // whichever order the caller passes them in.
        TableLayout layout = ((GridQuestion) question).buildTable(isInnerTable);

        // The flag field passes the input-enabled setting to the renderer.
        RadioCellRenderer renderer;

        (renderer = new RadioCellRenderer()).renderTable(buffer, layout, cellWidth, checkboxHeight,
                checkboxWidth, cellHeight, content, flag, gridDesc, compiler);
        }
    }
