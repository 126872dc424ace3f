package quabedex.html.qview;

import de.jalvivan.q.translation.controller.DatabaseAccess;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.AbstractQuestion;
import quabedex.base.AssertionResult;
import quabedex.base.BaseText;
import quabedex.base.BuildConfig;
import quabedex.base.ColumnFormatter;
import quabedex.base.DataEntity;
import quabedex.base.DataEntityMap;
import quabedex.base.Element2;
import quabedex.base.Expression;
import quabedex.base.LineBuffer;
import quabedex.base.Logger;
import quabedex.base.Message2;
import quabedex.base.NamedExpression;
import quabedex.base.NumericValue;
import quabedex.base.QScreen;
import quabedex.base.QuestionSource;
import quabedex.base.RequestParams;
import quabedex.base.RessourceAccess;
import quabedex.base.Ressources;
import quabedex.base.ScreenType;
import quabedex.base.StringValue;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.TemplateData;
import quabedex.base.TextElement;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.misc.TextUtil;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.HTMLTools.HTMLTag;
import quabedex.html.qview.graphical.SliderHtmlBuilder;

public final class SurveyScreen extends QScreen {

    private boolean showContinueButton;
    private boolean showBackButton;
    private boolean showCancelButton;
    private boolean showQuestionText;

    private BaseText continueButtonLabel;
    private BaseText backButtonLabel;
    private BaseText cancelButtonLabel;

    private Expression continueCondition;
    private Expression backCondition;
    private Expression cancelCondition;

    private Logger
            logger;

    public SurveyScreen(AbstractQuestion orgQuestion, SurveyScriptCompiler compiler) {
        super(orgQuestion, compiler);
        logger = compiler.getLogger();
        if (orgQuestion != null) {
            loadSettings();
        }
    }

    public SurveyScreen(final String qscreenLine,
                        QuestionSource source,
                        Token[] trackedVariables,
                        Map<String, AbstractQuestion> uniqueQuestions,
                        final SurveyScriptCompiler pp,
                        RessourceAccess access,
                        ScreenType parent) {

        super(qscreenLine, source, trackedVariables, uniqueQuestions, pp, parent);
        loadSettings();
    }


    private void loadSettings() {

        QViewSettings settings = (QViewSettings) config;

        // Set some default attributes...
        showQuestionText = settings.showQuestionText(scope);
        showContinueButton = settings.showContinueButton(scope);
        showBackButton = settings.showBackButton(scope);
        showCancelButton = settings.showCancelButton(scope);

        // Prepare some screen-specific labels
        continueButtonLabel = survey.getLabel(screenName + "_qscr_cont", settings.getContinueLabel(scope));
        backButtonLabel = survey.getLabel(screenName + "_qscr_back", settings.getBackLabel(scope));
        cancelButtonLabel = survey.getLabel(screenName + "_qscr_cancel", settings.getCancelLabel(scope));

        // condition for buttons.
        continueCondition = null;
        backCondition = null;
        cancelCondition = null;


        // check condition for continue button
        String cond = settings.getContinueCondition(scope);
        if (cond != null) {
            continueCondition = new Expression(cond);
            continueCondition.bind(survey);
        }

        // check condition for back button
        cond = settings.getBackCondition(scope);
        if (cond != null) {
            backCondition = new Expression(cond);
            backCondition.bind(survey);
        }

        // check condition for cancel button
        cond = settings.getCancelCondition(scope);
        if (cond != null) {
            cancelCondition = new Expression(cond);
            cancelCondition.bind(survey);
        }
    }

    @Override
    public final void render(final AssertionResult result, PrintWriter writer) {

        if (!result.exitRequested) {
            renderPage(writer, result, SCREENRENDERREASON.error, null);
        } else {
            controller.writeResult(writer, result);
        }

    }

    private boolean renderExitActionIfRequested(PrintWriter out) {

        Integer exitat = survey.getExitCode();
        if (exitat != null) {

            AssertionResult exit = new AssertionResult();
            exit.exitCode = exitat;
            exit.exitRequested = true;
            exit.active = false;
            exit.messages.add(new Message2("", 5, "exitAction"));
            controller.writeResult(out, exit);
            return true;
        }


        return false;

    }


    @Override
    public final void renderPage(PrintWriter writer, AssertionResult result, SCREENRENDERREASON renderReason, NumericValue completeCode) {


        if (renderExitActionIfRequested(writer)) {
            return;
        }

        super.renderPage(writer, result, renderReason, completeCode);

        if (renderExitActionIfRequested(writer)) {
            return;
        }


        String type = "next";

        int hidebackbutton = 0;
        int hidecancelbutton = 0;
        int harvestInput = 0;

        String formString = "<form action=\"SurveyServlet\" enctype=\"multipart/form-data\" onsubmit=\"return QDot.preSubmit();\" method=\"POST\" name=\"test\" novalidate>";
        switch (renderReason) {
            case postedit:
                type = "postedit";
                hidebackbutton = 1;
                hidecancelbutton = 1;
                harvestInput = 1;
                break;
            case cobrowse: // bara readonly...
                formString = "";
                break;
            default:
                break;
        }

        // Template fetches screen attributes...
        QViewSettings settings = (QViewSettings) config;
        ScreenTemplate template = settings.getTemplate();

        TemplateData data = new TemplateData();

        DataEntity guru = new DataEntity("@form", "");

        LineBuffer guruincl = new LineBuffer();

        if (survey.isFeedbackEnabled() && !BuildConfig.isStandalone() && !BuildConfig.isOffline()) {
            String buttonStr = "<div id='gess-q-feedback-button' send='%s' cancel='%s' title='%s'></div>";
            String buttonJs = String.format(buttonStr, Ressources.instance.get("TXT_SEND"), Ressources.instance.get("TXT_CANCEL"), Ressources.instance.get("TXT_FEEDBACK_INFO"));
            guruincl.addLine(buttonJs);
        }

        guruincl.addLine(formString);

        if (harvestInput != 0) {
            guruincl.addLine("<input type=\"hidden\" name=\"client\" value=\"webcati\">");
        }

        guruincl.addLine("<input type=\"hidden\" name=\"action\" value=\"" + type + "\">");
        guruincl.addLine("<input type=\"hidden\" name=\"qname\" value=\"" + screenName + "\">");
        guruincl.addLine("<input type=\"hidden\" name=\"survey\" value=\"" + getSurveyId() + "\">");
        guruincl.addLine("<input type=\"hidden\" name=\"respid\" value=\"" + getRespondentId() + "\">");
        guruincl.addLine("<input type=\"hidden\" name=\"lfd\" value=\"" + getSequenceNumber() + "\">");

        guruincl.addLine("<input type=\"hidden\" name=\"_rpass\" value=\"" + survey.getRandomPass() + "\">");
        guruincl.addLine("<input type=\"hidden\" name=\"yOffset\" id=\"yOffset\" value=\"" + getScrollOffset() + "\">");

        guruincl.addLine("<input type=\"hidden\" id=\"_mode\" value=\"" + SurveyScriptCompiler.getMode() + "\">");
        guruincl.addLine("<input type=\"hidden\" id=\"_interviewer\" value=\"" + survey.getInterviewer() + "\">");
        guruincl.addLine("<input type=\"hidden\" id=\"_language\" value=\"" + String.join(" ", survey.getLanguages()) + "\">");
        guru.setValue(guruincl.toString());
        data.add(guru);

        // add all predefined templates as datafield
        for (int i = 1; i <= 20; i++) {
            TextElement template2 = (TextElement) survey.findElement("template" + i);
            data.add(new DataEntity("@tt" + i, template2.getText()));
        }


        /* InfoText: HTML| PreHelpText */
        {
            boolean pre_help = survey.showHelpTexts();
            boolean pre_intervieweronly_help = survey.showInterviewerHelpTexts();
            HELPTEXT_POSITION helptextpos = survey.getHelpTextPosition();

            // Infotexterna...
            String pre_helptext = "";
            {
                String pre_jshelptext = getPreHelpText();
                String pre_jsinterviewerhelptext = getPreInterviewerHelpText();
                if (pre_help && !TextUtil.isEmpty(new String[]{pre_jshelptext})) {
                    pre_helptext += HtmlElements.wrap(HTMLTag.DIV, pre_jshelptext, CSSClass.QPREHELPTEXT, CSSClass.QHELPTEXT);
                }
                if (pre_intervieweronly_help && !TextUtil.isEmpty(new String[]{pre_jsinterviewerhelptext})) {
                    pre_helptext += HtmlElements.wrap(HTMLTag.DIV, pre_jsinterviewerhelptext, CSSClass.QPREINTERVIEWERHELPTEXT, CSSClass.QHELPTEXT);
                }
            }

            String post_helptext = "";
            {
                String post_jshelptext = getPostHelpText();
                String post_jsinterviewerhelptext = getPostInterviewerHelpText();
                if (pre_help && !TextUtil.isEmpty(new String[]{post_jshelptext})) {
                    post_helptext += HtmlElements.wrap(HTMLTag.DIV, post_jshelptext, CSSClass.QPOSTHELPTEXT, CSSClass.QHELPTEXT);
                }
                if (pre_intervieweronly_help && !TextUtil.isEmpty(new String[]{post_jsinterviewerhelptext})) {
                    post_helptext += HtmlElements.wrap(HTMLTag.DIV, post_jsinterviewerhelptext, CSSClass.QPOSTINTERVIEWERHELPTEXT, CSSClass.QHELPTEXT);
                }
            }

            if (showQuestionText) {
                String text = getQuestionText();
                String html = text == null ? "" : HtmlElements.wrap(HTMLTag.DIV, text, CSSClass.QTEXT);
                if (helptextpos == HELPTEXT_POSITION.text) {
                    html = pre_helptext.concat(html).concat(post_helptext);
                }

                if (!html.isEmpty()) {
                    data.add(new DataEntity("@qtext", html));
                    data.add(new DataEntity("@end_qtext", ""));
                }
            }

            if (helptextpos == HELPTEXT_POSITION.template) {
                if (!pre_helptext.isEmpty()) {
                    data.add(new DataEntity("@prehelptext", pre_helptext));
                    data.add(new DataEntity("@end_prehelptext", ""));
                }

                if (!post_helptext.isEmpty()) {
                    data.add(new DataEntity("@posthelptext", post_helptext));
                    data.add(new DataEntity("@end_posthelptext", ""));
                }
            }
        }

        // Felmeddelanden
        boolean showLeafErrors = settings.showLeafErrors(scope);

        List<Message2> queryResult;
        if (result != null && (queryResult = showLeafErrors ?
                result.findMessages(2, screenName)
                : result.findMessages(4, screenName)).size() > 0) {

            String err = "";
            Iterator<Message2> itr = queryResult.iterator();
            while (itr.hasNext()) {
                Message2 next = itr.next();
                err += HtmlElements.wrap(HTMLTag.DIV, next.message, CSSClass.QERROR);
                if (itr.hasNext()) {
                    err += "<br>";
                }
            }
            data.add(new DataEntity("@error", err));
            data.add(new DataEntity("@end_error", ""));
        }

        boolean hasResult = result != null;
        AssertionResult showLeafErrorsAssertion = (null != result && showLeafErrors) ? result : null;

        if (container instanceof TableContainerView) {
            // nullställ warning-status
            List<AbstractQuestion> list = new LinkedList<>();
            container.collectElements(list);
            for (AbstractQuestion q : list) {
                if (!q.isProtected()) {
                    if (getRuntime().resetsQuestions()) {
                        q.reset();
                    }
                    q.setWarning(false);
                }
            }
        }

        LineBuffer html = new LineBuffer();

        if (renderReason == SCREENRENDERREASON.finished && completeCode != null) {
            html.addLine("<input type='hidden' name='qfinishcode' value='" + completeCode + "'>");
        }

        ((BaseContainerView) container).renderInput(html, showLeafErrorsAssertion, hasResult, survey);

        if (getPreInputHtml() != null) {
            html.addLine(getPreInputHtml());
        }

        if (getPostInputHtml() != null) {
            html.addLine(getPostInputHtml());
        }
        if (html.lineCount() > 0) {
            data.add(new DataEntity("@input", html.toString()));
            data.add(new DataEntity("@end_input", ""));
        }


        LineBuffer js = new LineBuffer();

        String autocomplete = settings.getAttribute("ki_autoComplete", scope);
        String autofocus = settings.getAttribute("ki_autoFocus", scope);
        String autocheck = settings.getAttribute("ki_autoCheck", scope);

        String jsAttributetString = "";
        if (autocomplete != null && autocomplete.equalsIgnoreCase("yes")) {
            jsAttributetString += "\n  keyboard.setAutoComplete(true);";
        }
        if (autofocus != null && autofocus.equalsIgnoreCase("yes")) {
            jsAttributetString += "\n  keyboard.setAutoFocus(true);";
        }
        if (autocheck != null && autocheck.equalsIgnoreCase("yes")) {
            jsAttributetString += "\n  keyboard.setAutoCheck(true);";
        }

        js.addLine(jsAttributetString);

        ((BaseContainerView) container).renderScript(survey, js);

        js.addLine("jQuery(document).ready(function() {");

        // Save the current scroll position in a hidden field
        // every time the user scrolls up or down.
        js.addLine("  jQuery(window).scroll(function() {");
        js.addLine("    jQuery(\"#yOffset\").val(window.pageYOffset);");
        js.addLine("  });");

        if (renderReason == SCREENRENDERREASON.cobrowse) {
            js.addLine("  $(\"*\").off(\"click mousedown mouseup mouseover keypress keydown keyup\").not('link').removeAttr('href');");
            js.addLine("  $(\"input, textarea\").attr(\"disabled\", \"disabled\");");
        } else {
            if (SliderHtmlBuilder.isKeyboardActivationEnabled(settings, scope)) {
                js.addLine("  keyboard.handleKeyBoardActivation();");
            }
            if (survey.isKeyboardEnabled()) {
                js.addLine("  QDot.keyboard.activate();");
            }
            if (survey.isFeedbackEnabled()) {
                js.addLine("  QDot.feedback.init();");
            }

            if (survey.isChangeLoggerEnabled()) {
                js.addLine("  QDot.logger.changeLogger.start();");
            }

        }
        js.addLine("});");
        data.add(new DataEntity("@javascript", js.toString()));

        // Collect the header fragments of all elements on this screen...
        LinkedList<NamedExpression> expressions = new LinkedList<>();
        container.collectElements(expressions);

        LineBuffer onlyNeededExternals = new LineBuffer();
        // Ensure no duplicate calls to same oject are added...

        Set<String> saved = new HashSet<>();
        for (NamedExpression fragment : expressions) {
            if (!saved.contains(fragment.getId())) {
                saved.add(fragment.getId());
                onlyNeededExternals.addLine(fragment.getHtml());
            }
        }
        data.add(new DataEntity("@header", onlyNeededExternals.toString()));

        DataEntity body = new DataEntity("@body", "");
        LineBuffer bodyContent = new LineBuffer();
        ((BaseContainerView) container).renderBody(survey, bodyContent);
        body.setValue(bodyContent.toString());
        data.add(body);


        if (showContinueButton && (continueCondition == null || continueCondition.evaluate())) {

            String cont = "<input type=submit name=\"qcontinue\" value=\"" + continueButtonLabel + "\" id=\"continuebutton\">";
            String custombutton = settings.getCustomContinueButton(scope);
            if (!TextUtil.isEmpty(new String[]{custombutton})) {
                cont = custombutton;
            }

            data.add(new DataEntity("@submit", cont));
            data.add(new DataEntity("@end_submit", ""));
        }

        if (showBackButton && hidebackbutton == 0 && (backCondition == null || backCondition.evaluate())) {
            String back = "<input type=submit name=\"qback\" value=\"" + backButtonLabel + "\" id=\"backbutton\">";
            String custombutton = settings.getCustomBackButton(scope);
            if (!TextUtil.isEmpty(new String[]{custombutton})) {
                back = custombutton;
            }
            data.add(new DataEntity("@back", back));
            data.add(new DataEntity("@end_back", ""));
        }
        if (showCancelButton && hidecancelbutton == 0 && (cancelCondition == null || cancelCondition.evaluate())) {
            String cancel = "";

            List<BaseText> cancelcodes;
            if ((cancelcodes = settings.getCancelCodes(scope)) != null) {
                String dontknow = settings.getCancelMenuDefault();

                cancel = "<select name=\"cancelmenu\"><option value=\"99999\">" + dontknow;
                int index = 1;
                for (BaseText bt : cancelcodes) {
                    cancel += "<option value=\"" + (index++) + "\">" + bt.toString();
                }
                cancel += "</select>";
            }
            String cancelbutton = "<input type=submit name=\"qcancel\" value=\"" + cancelButtonLabel + "\" id=\"cancelbutton\">";
            String custombutton = settings.getCustomCancelButton(scope);
            if (!TextUtil.isEmpty(new String[]{custombutton})) {
                cancelbutton = custombutton;
            }
            cancel += cancelbutton;

            data.add(new DataEntity("@cancel", cancel));
            data.add(new DataEntity("@end_cancel", ""));
        }


        String pb;
        if (renderReason == SCREENRENDERREASON.finished) {
            pb = (new Integer(settings.getProgress(scope))).toString();
        } else {
            TableContainerView.setProgressTotal(settings.getProgress(scope));
            pb = (new Integer((int) (progressPosition * TableContainerView.getProgressFactor()))).toString();
        }
        data.add(new DataEntity("@pbar", pb));
        data.add(new DataEntity("@end_pbar", ""));

        if (source1 != null) data.add(new DataEntity("@src1", resolveOutput(source1)));
        if (source2 != null) data.add(new DataEntity("@src2", resolveOutput(source2)));
        if (source3 != null) data.add(new DataEntity("@src3", resolveOutput(source3)));
        if (this.source4 != null) data.add(new DataEntity("@src4", resolveOutput(this.source4)));

        if (labels != null) {
            LineBuffer labels2 = new LineBuffer();
            if (this.labelsHeader != null) {
                labels2.addLine(this.labelsHeader.toString());
            }

            for (Element2 rete : labels.getItems(survey.getLabelScope(), Integer.MAX_VALUE)) {
                labels2.addLine(rete.toHtml());
            }

            if (labelsFooter != null) labels2.addLine(labelsFooter.toString());
            data.add(new DataEntity("@htmllabels", labels2.toString()));
        }

        data.add(new DataEntity("@language", languageLinks()));
        data.add(new DataEntity("@end_language", ""));
        data.add(new DataEntity("@surveyname", controller.getSurveyName()));

        data.add(new DataEntity("@dummy", ""));

        LineBuffer tplr = template.fill(data);


        ColumnFormatter rpl = new ColumnFormatter("$surveyname", new StringValue(null, this.
                controller.getSurveyName()));
        TemplateData data2 = new TemplateData();
        data2.addReplacement(rpl);

        // apply $ variables to the completed screen...
        tplr.replace(data2).writeTo(writer);
    }

    /**
     * Fetches all configured languages to provide multilanguage links in screen.
     *
     * @return html for a list of links (one per language) that will change the
     * current language of the runtime.
     */
    private String languageLinks() {

        LineBuffer result = new LineBuffer();
        QViewSettings settings = (QViewSettings) config;

        for (String language : settings.getLanguages().keySet()) {
            result.addLine("<br><a "
                    + "href=\"javascript:changeLanguage('" + language + "')\">"
                    + settings.getLanguages().get(language)
                    + "</a>");
        }

        return result.toString();
    }


    private String resolveOutput(LineBuffer lo) {
        LineBuffer result = lo;

        if (sourceData.size() > 0) {
            result = lo.replace(sourceData);
        }
        return result.toString();
    }

    /**
     * Renders an error screen if the posted screen name is not the name of this screen.
     */
    private boolean checkSurveyName(String fromScreen, PrintWriter writer) {
        boolean result = true;
        if (!screenName.equals(fromScreen)) {
            result = false;

            AssertionResult empty = new AssertionResult();
            empty.active = false;
            empty.exitRequested = false;
            empty.messages.add(new Message2(getRuntime().getWrongScreenText().format(false, true), 1, screenName));
            resetState();
            render(empty, writer);
        }
        return result;
    }

    @Override
    public final void onLoad() {
        TableContainerView.setProgressPosition(progressPosition);
    }


    @Override
    public final void handlePost(PrintWriter writer, DataEntityMap params, DatabaseAccess access, RequestParams props) {
        super.handlePost(writer, params, access, props);
        onLoad();

        if (checkSurveyName(params.get("qname"), writer))
        {
            String clntpass = params.get("_rpass");
            if (survey.getRandomPass().equals(clntpass)) {

                applyParams(params);
                processInput(writer, logger, access, props);
            } else {
                logger.log("\n-- random pass check failed --");
                // Abbruch, ohne Meldung
                try {
                    writer.close();
                } catch (Exception ex) {
                    logger.error(ex);
                }
            }
        }
    }

    @Override
    public final void handleGet(PrintWriter writer, DataEntityMap params, DatabaseAccess access,
                                RequestParams props) {

        if (checkSurveyName(params.get("qname"), writer)) {
            String clntpass = params.get("_rpass");
            if (!survey.getRandomPass().equals(clntpass)) {
                logger.log("\n-- random check failed --");
                return;
            }

            if (keepInputOnGet) {
                applyParams(params);
            }

            showScreen(writer, access, props);
        }
    }

    /**
     * Adds the button labels of this screen to the entities collected by the base screen.
     *
     * @return the collected entities
     */
    @Override
    public final List<BaseText> collectEntities() {
        List<BaseText> newEntities = super.collectEntities();

        addEntity(cancelButtonLabel, newEntities);
        addEntity(backButtonLabel, newEntities);
        addEntity(continueButtonLabel, newEntities);

        return newEntities;
    }
}
