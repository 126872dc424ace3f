package quabedex.html.qview;

import quabedex.base.TableLayout;
import quabedex.base.GridRenderOptions;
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

        delegate = null;
        String pageType;

        if (!(pageType = RenderConfig.getPageType(RenderConfig.getCurrent())).equals("default"))
            delegate = de.jalvivan.capi.PageRegistry.createInstance(pageType);
        }

    @Override
    protected final void renderQuestion(LineBuffer buffer, boolean isInline, boolean marked, SurveyScriptCompiler compiler)
        {
        int cellWidth;
        int cellHeight;
        int checkboxHeight;
        int checkboxWidth;
        QViewSettings viewSettings;

        super.renderTitle(buffer, (QViewSettings) settings);

        if (!showText)
            return;

        cellWidth = (viewSettings = (QViewSettings) settings).getCellWidth(settingKey);
        checkboxHeight = viewSettings.getCheckboxHeight(settingKey);
        checkboxWidth = viewSettings.getCheckboxWidth(settingKey);
        cellHeight = viewSettings.getCellHeight(settingKey);

        LineBuffer content = viewSettings.getContent(settingKey);

        String errorstyle = viewSettings.getErrorStyle(settingKey);
        String successStyle = viewSettings.getSuccessStyle(settingKey);

        GridRenderOptions gridDesc;

        (gridDesc = new GridRenderOptions()).errorStyle = errorstyle;
        gridDesc.successStyle = successStyle;
        gridDesc.colorFunction = setColorFunction;
        gridDesc.checkFunction = checkFunction;
        gridDesc.questionOptions = question.getRenderOptions();
        gridDesc.layoutOptions = viewSettings.getLayoutOptions(settingKey);
        gridDesc.extraOptions = viewSettings.getExtraOptions(settingKey);

        // Get input field layout

        boolean isInnerTable = (marked || isInline);
        TableLayout layout = ((GridQuestion) question).getLayout(isInnerTable);

        RadioCellRenderer renderer;

        (renderer = new RadioCellRenderer()).renderTable(buffer, layout, cellWidth, checkboxHeight,
                checkboxWidth, cellHeight, content, flag, gridDesc, compiler);
        }
    }
