/*
 * Output action that adds its text to the compiler context and loads it when executed; buildValue
 * renders that text block, so execute must run before buildValue.
 */
package quabedex.base;

final class PrintTextAction extends AbstractOutputAction {
    private String text;
    private BaseText textBlock;

    PrintTextAction(String text, SurveyScriptCompiler context, RessourceAccess ra) {
        super(context, ra);

        this.text = text;
        setLabel("printtext");
    }

    @Override
    public final void execute(SurveyScriptCompiler context) {
        textBlock = context.addEntry(null, text);

        textBlock.onLoad(context);
    }

    @Override
    public final String buildValue() {
        return textBlock.toString();
    }
}
