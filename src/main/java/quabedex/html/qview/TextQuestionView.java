/*
 * Renders a text question: when isKiActive holds for this view's index, renderBefore writes the
 * rows script tagged "textq", and renderContent writes the title area followed by the editor text.
 */
package quabedex.html.qview;

import quabedex.base.BaseText;
import quabedex.base.LineBuffer;
import quabedex.base.ScreenType;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.TextQuestion;
import quabedex.html.qview.graphical.SliderHtmlBuilder;

public final class TextQuestionView extends QuestionView {

    public TextQuestionView(TextQuestion q, ScreenType ds) {
        super(q,(QViewSettings)ds);    
    }

    @Override
    public void renderBefore(LineBuffer buf) {
        QViewSettings qvset=this.settings;
        if (SliderHtmlBuilder.isKiActive(qvset, ownerIndex)) {
            SliderHtmlBuilder.writeRowsScript(buf, question.getName(), "textq", null);
        }
        
    }

    @Override
    protected void renderContent(LineBuffer buf, boolean edit, boolean print, SurveyScriptCompiler scon) {
        super.renderTitleArea(buf, this.settings);
        TextQuestion tq=(TextQuestion) question;
        BaseText bt=tq.getEditor();
        // Without an editor only the title area is written.
        if (bt!=null) {
            buf.addLine(bt.toString());
        }
    }
}
