/*
 * Renders one questionnaire screen as an HTML form and handles the form when it is posted back.
 * Construction reads this screen's settings from the screen type: which buttons to show, their
 * labels (registered in the context) and optional display conditions compiled into Expressions.
 * The rendering `render` fills a TemplateData with named entities (the form header, help texts,
 * errors, body, scripts, header includes, buttons, progress bar, extra buffers), passes them
 * through the section template from the settings, replaces `$surveyname` and prints the result.
 * The request-handling `render` checks the posted `qname` and `_rpass` before it applies posted
 * data and moves backward or forward. An exit code set in the context replaces the normal page
 * with the exit output.
 */
package quabedex.html.qview;

import de.jalvivan.q.translation.controller.DatabaseAccess;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import quabedex.base.MessageReporter;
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
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;
import quabedex.html.qview.HTMLTools.CSSClass;
import quabedex.html.qview.HTMLTools.HTMLTag;
import quabedex.html.qview.graphical.SliderHtmlBuilder;
import quabedex.html.server.SurveyServer;

/**
 * A single screen whose settings come from a QViewSettings screen type and whose content comes
 * from the root container view of the base screen.
 */
public final class SurveyScreen extends QScreen {

    /**
     * Visibility flags read per elementIndex in loadSettings; render combines them with the button
     * conditions and with the hiding that depends on the render reason.
     */
    private boolean showContinueButton;
    private boolean showBackButton;
    private boolean showCancelButton;
    private boolean showQuestionText;

    /**
     * Entries registered in the context under the screen name plus a suffix; render writes them
     * into the value attribute of the default buttons, and collectTexts returns them.
     */
    private BaseText continueButtonLabel;
    private BaseText backButtonLabel;
    private BaseText cancelButtonLabel;

    /**
     * A null condition means the button depends only on its flag; otherwise the expression is
     * evaluated on each render and the button appears only when it is true.
     */
    private Expression continueCondition;
    private Expression backCondition;
    private Expression cancelCondition;

    private MessageReporter
            logger;

    /**
     * Settings are loaded only when a question is given; with a null question the three flags stay
     * false, so render emits no buttons.
     */
    public SurveyScreen(AbstractQuestion orgQuestion, SurveyScriptCompiler compiler) {
        super(orgQuestion, compiler);
        logger = compiler.getLogger();
        if (orgQuestion != null) {
            loadSettings();
        }
    }

    /**
     * Builds the screen from its script line through the base constructor and then always loads
     * the settings, so the base must already have set screenType, context, name and elementIndex.
     */
    public SurveyScreen(final String qscreenLine,
                        QuestionSource source,
                        Token[] trackedVariables,
                        Map<String, AbstractQuestion> uniqueQuestions,
                        final SurveyScriptCompiler pp,
                        RessourceAccess access,
                        ScreenType parent) {

        super(qscreenLine, source, trackedVariables, uniqueQuestions, pp, parent);
        logger = pp.getLogger();
        loadSettings();
    }


    /**
     * The cast requires the screen type to be a QViewSettings; any other type throws
     * ClassCastException. Every value is looked up by this screen's elementIndex.
     */
    private void loadSettings() {

        QViewSettings settings = (QViewSettings) screenType;

        // Set some default attributes...
        showQuestionText = settings.isWriteQText(elementIndex);
        showContinueButton = settings.isContinueButtonEnabled(elementIndex);
        showBackButton = settings.isBackButtonEnabled(elementIndex);
        showCancelButton = settings.isCancelButtonEnabled(elementIndex);

        // Prepare some screen-specific labels
        continueButtonLabel = context.addEntry(name + "_qscr_cont", settings.getContinueButtonText(elementIndex));
        backButtonLabel = context.addEntry(name + "_qscr_back", settings.getBackButtonText(elementIndex));
        cancelButtonLabel = context.addEntry(name + "_qscr_cancel", settings.getCancelButtonText(elementIndex));

        // condition for buttons.
        continueCondition = null;
        backCondition = null;
        cancelCondition = null;


        // check condition for continue button
        String cond = settings.getContinueButtonCnd(elementIndex);
        if (cond != null) {
            continueCondition = new Expression(cond);
            continueCondition.initialize(context);
        }

        // check condition for back button
        cond = settings.getBackButtonCnd(elementIndex);
        if (cond != null) {
            backCondition = new Expression(cond);
            backCondition.initialize(context);
        }

        // check condition for cancel button
        cond = settings.getCancelButtonCnd(elementIndex);
        if (cond != null) {
            cancelCondition = new Expression(cond);
            cancelCondition.initialize(context);
        }
    }

    @Override
    public final void reportAssertion(final AssertionResult result, PrintWriter writer) {

        if (!result.exitRequested) {
            render(writer, result, SCREENRENDERREASON.error, null);
        } else {
            template.renderExit(writer, result);
        }

    }

    /**
     * Returns true once the exit page has been written, and the caller must then stop writing. The
     * synthetic result is inactive, carries the context's exit code and holds one exitAction
     * message.
     */
    private boolean renderExitActionIfRequested(PrintWriter out) {

        Integer exitat = context.getExitCode();
        if (exitat != null) {

            AssertionResult exit = new AssertionResult();
            exit.exitCode = exitat;
            exit.exitRequested = true;
            exit.active = false;
            exit.messages.add(new Message2("", 5, "exitAction"));
            template.renderExit(out, exit);
            return true;
        }


        return false;

    }


    @Override
    public final void render(PrintWriter writer, AssertionResult result, SCREENRENDERREASON renderReason, NumericValue completeCode) {


        // Checked before the base rendering and again after it, so that an exit code set during
        // super.render also stops the screen output.
        if (renderExitActionIfRequested(writer)) {
            return;
        }

        super.render(writer, result, renderReason, completeCode);

        if (renderExitActionIfRequested(writer)) {
            return;
        }


        // The hidden action field defaults to next. For postedit it becomes postedit, the back and
        // cancel buttons are hidden and a client field is added; for cobrowse the form tag is
        // dropped and the page is only shown.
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
        QViewSettings settings = (QViewSettings) screenType;
        // This local template, taken from the settings, shadows the template used by the exit
        // paths for the rest of this method.
        SectionTemplate template = settings.getHandler();

        TemplateData data = new TemplateData();

        DataEntity guru = new DataEntity("@form", "");

        LineBuffer guruincl = new LineBuffer();

        // The feedback button is added only outside client and CAPI builds; the three resource
        // texts fill its send, cancel and title placeholders in that order.
        if (context.isFeedbackEnabled() && !BuildConfig.isClientBuild() && !BuildConfig.isCapiBuild()) {
            String buttonStr = "<div id='gess-q-feedback-button' send='%s' cancel='%s' title='%s'></div>";
            String buttonJs = String.format(buttonStr, Ressources.resourceMap.get("TXT_SEND"), Ressources.resourceMap.get("TXT_CANCEL"), Ressources.resourceMap.get("TXT_FEEDBACK_INFO"));
            guruincl.addLine(buttonJs);
        }

        // In cobrowse mode formString is empty, so this adds an empty line and no form element.
        guruincl.addLine(formString);

        if (harvestInput != 0) {
            guruincl.addLine("<input type=\"hidden\" name=\"client\" value=\"webcati\">");
        }

        guruincl.addLine("<input type=\"hidden\" name=\"action\" value=\"" + type + "\">");
        guruincl.addLine("<input type=\"hidden\" name=\"qname\" value=\"" + name + "\">");
        guruincl.addLine("<input type=\"hidden\" name=\"survey\" value=\"" + context.getSurveyId() + "\">");
        // The respondent id is the environment path, or an empty value when the path is null.
        guruincl.addLine("<input type=\"hidden\" name=\"respid\" value=\"" + Objects.toString(context.environment.getPath(), "") + "\">");
        guruincl.addLine("<input type=\"hidden\" name=\"lfd\" value=\"" + context.getStudyId() + "\">");

        guruincl.addLine("<input type=\"hidden\" name=\"_rpass\" value=\"" + context.getRandomPass() + "\">");
        // Starts with the element count; the scroll handler added below overwrites it with the
        // page offset.
        guruincl.addLine("<input type=\"hidden\" name=\"yOffset\" id=\"yOffset\" value=\"" + getElementCount() + "\">");

        guruincl.addLine("<input type=\"hidden\" id=\"_mode\" value=\"" + SurveyScriptCompiler.getMode() + "\">");
        guruincl.addLine("<input type=\"hidden\" id=\"_interviewer\" value=\"" + context.getInterviewer() + "\">");
        guruincl.addLine("<input type=\"hidden\" id=\"_language\" value=\"" + String.join(" ", context.getLanguages()) + "\">");
        guru.setValue(guruincl.toString());
        data.add(guru);

        // add all predefined templates as datafield
        for (int i = 1; i <= 20; i++) {
            // Adds entities @tt1 to @tt20. The cast needs each variable template1 to template20 to
            // be a TextElement, and a missing variable makes getText fail.
            TextElement template2 = (TextElement) context.getVariable("template" + i);
            data.add(new DataEntity("@tt" + i, template2.getText()));
        }


        /* InfoText: HTML| PreHelpText */
        {
            // The context decides whether respondent help and interviewer help are shown and where
            // help goes: inside the question text or in separate template slots.
            boolean pre_help = context.isShowHelp();
            boolean pre_intervieweronly_help = context.isShowInterviewerHelp();
            HELPTEXT_POSITION helptextpos = context.getHelpTextPosition();

            // Infotexterna...
            String pre_helptext = "";
            {
                String pre_jshelptext = getPreHelp();
                String pre_jsinterviewerhelptext = getPreInterviewerHelp();
                // The check wraps the single text in an array, so a help text that isEmpty counts
                // as empty is left out.
                if (pre_help && !DataUtils.isAnyEmpty(new String[]{pre_jshelptext})) {
                    pre_helptext += QuestionnaireView.wrapInTag(HTMLTag.DIV, pre_jshelptext, CSSClass.QPREHELPTEXT, CSSClass.QHELPTEXT);
                }
                if (pre_intervieweronly_help && !DataUtils.isAnyEmpty(new String[]{pre_jsinterviewerhelptext})) {
                    pre_helptext += QuestionnaireView.wrapInTag(HTMLTag.DIV, pre_jsinterviewerhelptext, CSSClass.QPREINTERVIEWERHELPTEXT, CSSClass.QHELPTEXT);
                }
            }

            String post_helptext = "";
            {
                String post_jshelptext = getPostHelp();
                String post_jsinterviewerhelptext = getPostInterviewerHelp();
                // Post help uses the same two flags as pre help, so one setting governs both
                // positions.
                if (pre_help && !DataUtils.isAnyEmpty(new String[]{post_jshelptext})) {
                    post_helptext += QuestionnaireView.wrapInTag(HTMLTag.DIV, post_jshelptext, CSSClass.QPOSTHELPTEXT, CSSClass.QHELPTEXT);
                }
                if (pre_intervieweronly_help && !DataUtils.isAnyEmpty(new String[]{post_jsinterviewerhelptext})) {
                    post_helptext += QuestionnaireView.wrapInTag(HTMLTag.DIV, post_jsinterviewerhelptext, CSSClass.QPOSTINTERVIEWERHELPTEXT, CSSClass.QHELPTEXT);
                }
            }

            // With the text position the help divs wrap the question text inside @qtext, for
            // example pre-help, question, post-help. With the template position they go into their
            // own entities. With any other position neither branch adds them.
            if (showQuestionText) {
                String text = getQuestionText();
                String html = text == null ? "" : QuestionnaireView.wrapInTag(HTMLTag.DIV, text, CSSClass.QTEXT);
                if (helptextpos == HELPTEXT_POSITION.text) {
                    html = pre_helptext.concat(html).concat(post_helptext);
                }

                // Each content entity is paired with an empty @end_ entity, and both are added
                // only when there is content.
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
        boolean showLeafErrors = settings.isShowIndividualErrors(elementIndex);

        // With individual errors enabled the messages are looked up with level 2 for this screen's
        // name, otherwise with level 4; the entities are added only when at least one is found.
        List<Message2> queryResult;
        if (result != null && (queryResult = showLeafErrors ?
                result.findMessages(2, name)
                : result.findMessages(4, name)).size() > 0) {

            // The error divs are joined with a br between neighbours and none after the last one.
            String err = "";
            Iterator<Message2> itr = queryResult.iterator();
            while (itr.hasNext()) {
                Message2 next = itr.next();
                err += QuestionnaireView.wrapInTag(HTMLTag.DIV, next.text, CSSClass.QERROR);
                if (itr.hasNext()) {
                    err += "<br>";
                }
            }
            data.add(new DataEntity("@error", err));
            data.add(new DataEntity("@end_error", ""));
        }

        boolean hasResult = result != null;
        // The full result goes to the body rendering only when individual errors are shown;
        // otherwise only hasResult tells it that a check took place.
        AssertionResult showLeafErrorsAssertion = (null != result && showLeafErrors) ? result : null;

        // Before the body is rendered, every non-special question on the screen has its warning
        // cleared, and its value is reset when the context asks for it, so the body shows that
        // state.
        if (rootElement instanceof TableContainerView) {
            // nullställ warning-status
            List<AbstractQuestion> list = new LinkedList<>();
            rootElement.collectQuestions(list);
            for (AbstractQuestion q : list) {
                if (!q.isSpecial()) {
                    if (context.resetsQuestions()) {
                        q.reset();
                    }
                    q.setWarning(false);
                }
            }
        }

        LineBuffer html = new LineBuffer();

        // A finished screen carries its completion code in a hidden field inside the input area.
        if (renderReason == SCREENRENDERREASON.finished && completeCode != null) {
            html.addLine("<input type='hidden' name='qfinishcode' value='" + completeCode + "'>");
        }

        ((BaseContainerView) rootElement).renderBody(html, showLeafErrorsAssertion, hasResult, context);

        // resolveHtmlPre is called once for the test and again for the value, so the resolution
        // runs twice.
        if (resolveHtmlPre(false) != null) {
            html.addLine(resolveHtmlPre(false));
        }

        if (resolveHtmlPost(false) != null) {
            html.addLine(resolveHtmlPost(false));
        }
        // @input is added only when the body, finish code or pre and post HTML produced at least
        // one line.
        if (html.count() > 0) {
            data.add(new DataEntity("@input", html.toString()));
            data.add(new DataEntity("@end_input", ""));
        }


        LineBuffer js = new LineBuffer();

        // Each keyboard property enables its keyboard call only when its value equals yes in any
        // case; a missing property leaves it off.
        String autocomplete = settings.getProperty("ki_autoComplete", elementIndex);
        String autofocus = settings.getProperty("ki_autoFocus", elementIndex);
        String autocheck = settings.getProperty("ki_autoCheck", elementIndex);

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

        ((BaseContainerView) rootElement).renderPrefix(context, js);

        // Everything added from here to the closing line runs when the document is ready.
        js.addLine("jQuery(document).ready(function() {");

        // Save the current scroll position in a hidden field
        // every time the user scrolls up or down.
        js.addLine("  jQuery(window).scroll(function() {");
        js.addLine("    jQuery(\"#yOffset\").val(window.pageYOffset);");
        js.addLine("  });");

        // Cobrowse removes the common mouse and key handlers, strips href from all elements except
        // link elements and disables inputs and textareas, leaving the page read-only.
        if (renderReason == SCREENRENDERREASON.cobrowse) {
            js.addLine("  $(\"*\").off(\"click mousedown mouseup mouseover keypress keydown keyup\").not('link').removeAttr('href');");
            js.addLine("  $(\"input, textarea\").attr(\"disabled\", \"disabled\");");
        } else {
            if (SliderHtmlBuilder.isKiActive(settings, elementIndex)) {
                js.addLine("  keyboard.handleKeyBoardActivation();");
            }
            if (context.isKeyboardEnabled()) {
                js.addLine("  QDot.keyboard.activate();");
            }
            if (context.isFeedbackEnabled()) {
                js.addLine("  QDot.feedback.init();");
            }

            if (context.isChangeLoggerEnabled()) {
                js.addLine("  QDot.logger.changeLogger.start();");
            }

        }
        js.addLine("});");
        data.add(new DataEntity("@javascript", js.toString()));

        // Collect the header fragments of all elements on this screen...
        LinkedList<NamedExpression> expressions = new LinkedList<>();
        // Header fragments from all elements are gathered and then deduplicated by name, keeping
        // the first value; for example two fragments named slider produce only one header line.
        rootElement.setQuestionReferences(expressions);

        LineBuffer onlyNeededExternals = new LineBuffer();
        // Ensure no duplicate calls to same oject are added...

        Set<String> saved = new HashSet<>();
        for (NamedExpression fragment : expressions) {
            if (!saved.contains(fragment.getName())) {
                saved.add(fragment.getName());
                onlyNeededExternals.addLine(fragment.getValue());
            }
        }
        data.add(new DataEntity("@header", onlyNeededExternals.toString()));

        // The footer output of the root container goes into @body.
        DataEntity body = new DataEntity("@body", "");
        LineBuffer bodyContent = new LineBuffer();
        ((BaseContainerView) rootElement).renderFooter(context, bodyContent);
        body.setValue(bodyContent.toString());
        data.add(body);


        // A custom button source from the settings replaces the whole default submit input, label
        // included.
        if (showContinueButton && (continueCondition == null || continueCondition.evaluate())) {

            String cont = "<input type=submit name=\"qcontinue\" value=\"" + continueButtonLabel + "\" id=\"continuebutton\">";
            String custombutton = settings.getContinueButtonSrc(elementIndex);
            if (!DataUtils.isAnyEmpty(new String[]{custombutton})) {
                cont = custombutton;
            }

            data.add(new DataEntity("@submit", cont));
            data.add(new DataEntity("@end_submit", ""));
        }

        // The back button is also hidden whenever the render reason is postedit.
        if (showBackButton && hidebackbutton == 0 && (backCondition == null || backCondition.evaluate())) {
            String back = "<input type=submit name=\"qback\" value=\"" + backButtonLabel + "\" id=\"backbutton\">";
            String custombutton = settings.getBackButtonSrc(elementIndex);
            if (!DataUtils.isAnyEmpty(new String[]{custombutton})) {
                back = custombutton;
            }
            data.add(new DataEntity("@back", back));
            data.add(new DataEntity("@end_back", ""));
        }
        // When a cancel menu is configured, a select comes before the cancel button. Its first
        // option has value 99999 and shows the default text, and the menu texts follow with values
        // 1 to n; for two entries they are 99999, 1 and 2.
        if (showCancelButton && hidecancelbutton == 0 && (cancelCondition == null || cancelCondition.evaluate())) {
            String cancel = "";

            List<BaseText> cancelcodes;
            if ((cancelcodes = settings.getCancelMenu(elementIndex)) != null) {
                String dontknow = settings.getCancelMenuDefault();

                cancel = "<select name=\"cancelmenu\"><option value=\"99999\">" + dontknow;
                int index = 1;
                for (BaseText bt : cancelcodes) {
                    cancel += "<option value=\"" + (index++) + "\">" + bt.toString();
                }
                cancel += "</select>";
            }
            String cancelbutton = "<input type=submit name=\"qcancel\" value=\"" + cancelButtonLabel + "\" id=\"cancelbutton\">";
            String custombutton = settings.getCancelButtonSrc(elementIndex);
            if (!DataUtils.isAnyEmpty(new String[]{custombutton})) {
                cancelbutton = custombutton;
            }
            cancel += cancelbutton;

            data.add(new DataEntity("@cancel", cancel));
            data.add(new DataEntity("@end_cancel", ""));
        }


        // A finished screen shows the full configured width. Otherwise the width is set as the
        // progress total and lastCount is scaled by the progress factor, with the fraction cut off
        // by the int cast.
        String pb;
        if (renderReason == SCREENRENDERREASON.finished) {
            pb = (new Integer(settings.getPbarWidth(elementIndex))).toString();
        } else {
            TableContainerView.setProgressTotal(settings.getPbarWidth(elementIndex));
            pb = (new Integer((int) (lastCount * TableContainerView.getProgressFactor()))).toString();
        }
        data.add(new DataEntity("@pbar", pb));
        data.add(new DataEntity("@end_pbar", ""));

        // Each extra buffer is added only when present, after template data substitution in
        // resolveOutput.
        if (headerBuffer != null) data.add(new DataEntity("@src1", resolveOutput(headerBuffer)));
        if (footerBuffer != null) data.add(new DataEntity("@src2", resolveOutput(footerBuffer)));
        if (sidebarBuffer != null) data.add(new DataEntity("@src3", resolveOutput(sidebarBuffer)));
        if (this.positioning != null) data.add(new DataEntity("@src4", resolveOutput(this.positioning)));

        // The navigation labels are collected with the context's filter setting and no item limit,
        // one line each.
        if (navigation != null) {
            LineBuffer labels2 = new LineBuffer();

            for (Element2 rete : navigation.collectItems(context.isIgnoreFilter(), Integer.MAX_VALUE)) {
                labels2.addLine(rete.getText());
            }

            data.add(new DataEntity("@htmllabels", labels2.toString()));
        }

        data.add(new DataEntity("@language", languageLinks()));
        data.add(new DataEntity("@end_language", ""));
        data.add(new DataEntity("@surveyname", context.getSurveyId()));

        data.add(new DataEntity("@dummy", ""));

        // The template merges the entities; afterwards only the $surveyname placeholder is
        // replaced, on the finished output.
        LineBuffer tplr = template.render(data);


        ColumnFormatter rpl = new ColumnFormatter("$surveyname", new StringValue(null, this.
                context.getSurveyId()));
        TemplateData data2 = new TemplateData();
        data2.add(rpl);

        // apply $ variables to the completed screen...
        tplr.filterBy(data2).printTo(writer);
    }

    /**
     * Fetches all configured languages to provide multilanguage links in screen.
     *
     * @return html for a list of links (one per language) that will change the
     * current language of the runtime.
     */
    private String languageLinks() {

        // Builds one link per configured language, each preceded by a br, which calls
        // changeLanguage with that language.
        LineBuffer result = new LineBuffer();
        for (String language : context.getLanguages()) {
            result.addLine("<br><a "
                    + "href=\"javascript:changeLanguage('" + language + "')\">"
                    + language
                    + "</a>");
        }

        return result.toString();
    }


    /**
     * Returns the buffer as it is when there is no template data; otherwise returns a filtered
     * result.
     */
    private String resolveOutput(LineBuffer lo) {
        LineBuffer result = lo;

        if (templateData != null && templateData.size() > 0) {
            result = lo.filterBy(templateData);
        }
        return result.toString();
    }

    /**
     * Renders an error screen if the posted screen name is not the name of this screen.
     */
    private boolean checkSurveyName(String fromScreen, PrintWriter writer) {
        // A posted name that differs from this screen's name, null included, renders this screen
        // again with the browser message at level 1 and returns false.
        boolean result = true;
        if (!name.equals(fromScreen)) {
            result = false;

            AssertionResult empty = new AssertionResult();
            empty.active = false;
            empty.exitRequested = false;
            empty.messages.add(new Message2(getContext().getBrowserMessage().getFormatted(false, true), 1, name));
            reportAssertion(empty, writer);
        }
        return result;
    }

    @Override
    public final void onLoad() {
        TableContainerView.setProgressPosition(lastCount);
    }


    @Override
    public final void render(PrintWriter writer, DataEntityMap params, DatabaseAccess access, RequestParams props) {
        super.render(writer, params, access, props);
        onLoad();

        if (checkSurveyName(params.firstValue("qname"), writer))
        {
            String clntpass = params.firstValue("_rpass");
            if (context.getRandomPass().equals(clntpass)) {

                // A present qback field chooses the backward path; its posted input is kept only
                // when saveOnBack is set.
                if (params.firstValue("qback") != null) {
                    // back button: the input is kept only with saveonback
                    if (saveOnBack) {
                        applyJsonData(params);
                    }
                    renderBackward(writer, access, props);
                    return;
                }
                // The forward path always applies the posted data before it moves to the next
                // step.
                applyJsonData(params);
                renderNextStep(writer, logger, access, props);
            } else {
                // A pass mismatch is only logged, and the response is closed without any output.
                logger.printObject("\n-- random pass check failed --");
                // Abbruch, ohne Meldung
                try {
                    writer.close();
                } catch (Exception ex) {
                    logger.printException(ex);
                }
            }
        }
    }

    @Override
    public final void renderAfter(PrintWriter writer, DataEntityMap params, DatabaseAccess access,
                                RequestParams props) {

        if (checkSurveyName(params.firstValue("qname"), writer)) {
            String clntpass = params.firstValue("_rpass");
            if (!context.getRandomPass().equals(clntpass)) {
                logger.printObject("\n-- random check failed --");
                return;
            }

            if (saveOnBack) {
                applyJsonData(params);
            }

            render(writer, null, SCREENRENDERREASON.other, null);
        }
    }

    /**
     * Adds the button labels of this screen to the entities collected by the base screen.
     *
     * @return the collected entities
     */
    @Override
    public final List<BaseText> collectTexts() {
        // The three button labels are added after the texts the base screen collects.
        List<BaseText> newEntities = super.collectTexts();

        addValue(cancelButtonLabel, newEntities);
        addValue(backButtonLabel, newEntities);
        addValue(continueButtonLabel, newEntities);

        return newEntities;
    }
}
