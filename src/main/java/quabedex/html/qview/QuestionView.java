package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.Message2;
import quabedex.base.AssertionResult;
import quabedex.base.MarkerType;
import quabedex.base.Style;
import quabedex.base.Question;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.Element2;
import quabedex.base.ValueLabelGroup;
import quabedex.base.QuestionBase;
import quabedex.base.AbstractQuestion;
import quabedex.base.DataEntityMap;
import quabedex.base.NamedExpression;
import quabedex.base.BaseText;
import quabedex.base.enums.HELPTEXT_POSITION;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.LineBuffer;
import quabedex.base.IndexedVariable3;
import quabedex.base.Variable;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.misc.DataUtils;

/**
 * Renders a question.
 */

public abstract class QuestionView extends BaseContainerView
    {
    /**
     * The question this view renders. Every query and lifecycle call in this class is forwarded to
     * it.
     */
    protected AbstractQuestion question;

    /**
     * Rendered title text
     */

    private String title;

    /**
     * whether the question is rendered with its text
     */

    protected boolean showText;

    /**
     * Set from isInputEnabled for ownerIndex when the view is created. TableView passes it
     * unchanged to the cell renderer.
     */
    protected boolean flag;

    /**
     * whether the question title (with help texts) is displayed
     */

    private boolean decorated;

    /**
     * whether question-specific pre-text is rendered
     */

    private boolean hasPreText;

    /**
     * whether question-specific post-text is rendered
     */

    private boolean hasPostText;

    /**
     * whether the question has been rendered on the current screen
     */

    private boolean rendered;

    /**
     * if not null, the question is not rendered by this view itself
     */

    protected MarkerType delegate;

    /**
     * settings used to render the question
     */

    protected final QViewSettings settings;

    /**
     * Creates an instance used to render a question on the client.
     * @param question question
     * @param viewSettings settings used to render the question
     */

    public QuestionView(AbstractQuestion question, QViewSettings viewSettings)
        {
        super(viewSettings);
        this.question = question;
        this.settings = viewSettings;
        // These display flags are read from the settings only once, for ownerIndex.
        // renderTitleArea rechecks isWriteQText against the settings it is given.
        showText = viewSettings.isWriteQText(ownerIndex);
        flag = viewSettings.isInputEnabled(ownerIndex);
        decorated = viewSettings.isWriteTitle(ownerIndex);
        hasPreText = viewSettings.isWritePreText(ownerIndex);
        hasPostText = viewSettings.isWritePostText(ownerIndex);
        }

    /**
     * Initializes the question
     */

    @Override
    public final void initialize(SurveyScriptCompiler compiler)
        {
        question.bindAll();
        }

    /**
     * Returns the question associated with a view
     * @return the question
     */

    public final AbstractQuestion getQuestion()
        {
        return question;
    }

    @Override
    public final void collectQuestions(List<AbstractQuestion> list)
        {
        list.add(question);
        }


    /**
     * Adds the JSON form of the question to the list
     * @param list list of JSON questions
     */

    @Override
    public final void report(List<JQuestion> list)
        {
        list.add(question.toJQuestion());
    }

    @Override
    public final void collectNames(Set<String> names)
        {
        // Only active questions are listed, and a name already in the set is not added again.
        if (question.isActive() && ! names.contains(question.getName()))
            names.add(question.getName());
        }

    @Override
    public final void applyStyles(Map<String, Style> map)
        {
        question.resetEntry(map);
        }

    @Override
    public final void setQuestionReferences(LinkedList<NamedExpression> list)
        {
        question.collectNamed(list);
    }

    @Override
    public final void prepareRender(SCREENRENDERREASON reason)
        {
        // Cleared for every screen. Only renderBody or markRendered sets it again, so prefix,
        // footer and input handling skip views not shown on this screen.
        rendered = false;
        question.onScreenRender(reason);
    }

    /**
     * Inserts the title of the question, framed by help text and interviewer help text
     * if help texts are placed at the title.
     * @param buffer line buffer
     * @param viewSettings question view settings
     */

    protected final void renderTitleArea(LineBuffer buffer, QViewSettings viewSettings)
        {
        String text;
        String text2;

        // Nothing is written unless the question text is shown and the title is enabled. Help
        // texts then appear only when the compiler places them at the title.
        if (viewSettings.isWriteQText(ownerIndex) && decorated)
            {
            SurveyScriptCompiler compiler;

            // The compiler is captured once and reused for both help flags and both position
            // checks below.
            boolean helpText = (compiler = question.getCompiler()).isShowHelp();
            boolean interviewerHelpText = compiler.isShowInterviewerHelp();

            if (compiler.getHelpTextPosition() == HELPTEXT_POSITION.title)
                {
                // A null help value becomes an empty string before the emptiness check. The text
                // is trimmed first.
                text = question.getPreHelpValue() == null ? "" : question.getPreHelpValue().toString().trim();
                text2 = question.getPreInterviewerHelpValue() == null ? "" : question.getPreInterviewerHelpValue().toString().trim();

                if (helpText && ! DataUtils.isAnyEmpty(new String[]{text}))
                    buffer.addLine(QuestionnaireView.wrapInTag(HTMLTools.HTMLTag.DIV,text,HTMLTools.CSSClass.QPREHELPTEXT,HTMLTools.CSSClass.QHELPTEXT));

                if (interviewerHelpText && ! DataUtils.isAnyEmpty(new String[]{text2}))
                    buffer.addLine(QuestionnaireView.wrapInTag(HTMLTools.HTMLTag.DIV,text2,HTMLTools.CSSClass.QPREINTERVIEWERHELPTEXT,HTMLTools.CSSClass.QHELPTEXT));
                }

            // The title is the one computed by the last renderBody call. It is written between the
            // pre-help and post-help blocks, giving the order pre-help, pre-interviewer help,
            // title, post-help, post-interviewer help.
            if (! DataUtils.isAnyEmpty(new String[]{title}))
                buffer.addLine(QuestionnaireView.wrapInTag(HTMLTools.HTMLTag.DIV,title,HTMLTools.CSSClass.QTITLE));

            // Post texts follow the title and use the same position rule as the pre texts.
            if (compiler.getHelpTextPosition() == HELPTEXT_POSITION.title)
                {
                text = question.getPostHelpValue() == null ? "" : question.getPostHelpValue().toString().trim();
                text2 = question.getPostInterviewerHelpValue() == null ? "" : question.getPostInterviewerHelpValue().toString().trim();

                if (helpText && ! DataUtils.isAnyEmpty(new String[]{text}))
                    buffer.addLine(QuestionnaireView.wrapInTag(HTMLTools.HTMLTag.DIV,text,HTMLTools.CSSClass.QPOSTHELPTEXT,HTMLTools.CSSClass.QHELPTEXT));

                if (interviewerHelpText && ! DataUtils.isAnyEmpty(new String[]{text2}))
                    buffer.addLine(QuestionnaireView.wrapInTag(HTMLTools.HTMLTag.DIV,text2,HTMLTools.CSSClass.QPOSTINTERVIEWERHELPTEXT,HTMLTools.CSSClass.QHELPTEXT));
                }
            }
        }

    /**
     * Returns whether a question is to be displayed in a screen.
     * @return true if the question is displayed
     */

    @Override
    public final boolean isVisible()
        {
        return question.isDisplayed();
        }

    /**
     * Applies an assertion to the question
     * @param result assertion result
     * @param currentTime render time
     */

    @Override
    public void applyAssertions(AssertionResult result, int currentTime)
        {
        question.runAssertions(result, currentTime);
        }

    /**
     * Returns the main text of a question, or null if there is no main text.
     * @return main text, or null if no main text exists
     */

    @Override
    public final BaseText getQuestionText()
        {
        return question.getPrimaryDisplay();
        }

    /**
     * Returns the help text of a question, or null if there is no help text.
     * @return helptext
     */

    @Override
    public final BaseText getPreHelpText()
        {
        return(question.getPreHelpValue());
        }

    /**
     * Returns the post-help text of a question, or null if there is no post-help text.
     * @return post-helptext
     */

    @Override
    public final BaseText getPostHelpText()
        {
        return(question.getPostHelpValue());
        }

    /**
     * Returns the interviewer help text of a question, or null if there is no interviewer
     * help text at all.
     * @return interviewer helptext
     */

    @Override
    public final BaseText getPreInterviewerHelpText()
        {
        return(question.getPreInterviewerHelpValue());
        }

    /**
     * Returns the post-interviewer help text of a question, or null if there is no post
     * interviewer help text.
     * @return interviewer post-helptext
     */

    @Override
    public final BaseText getPostInterviewerHelpText()
        {
        return(question.getPostInterviewerHelpValue());
        }

    public final void evaluate(SurveyScriptCompiler vm)
        {
        question.evaluate();
        }

    public final boolean isActive()
        {
        return question.isActive();
        }

    @Override
    public final void renderPrefix(SurveyScriptCompiler vm, LineBuffer buffer)
        {
        // When a delegate is set, the delegate renders the question, so this view adds no head
        // content. The same holds for renderFooter.
        if (rendered && delegate == null)
            renderBefore(buffer);
        }

    /**
     * Renders the question: the enclosing div, the question name, the value labels
     * (if the question is shown without text), assertion messages, pre/post texts and title.
     *
     * @param buffer line buffer
     * @param assertionResult assertion result (to mark it in the output)
     * @param inline true if the text is placed inside an enclosing text
     * @param vm (rendering) interpreter object
     */

    @Override
    public final void renderBody(LineBuffer buffer, AssertionResult assertionResult, boolean inline, SurveyScriptCompiler vm)
        {
        String checkboxName;
        String text;
        String extra;
        QViewSettings viewSettings;
        QViewSettings pageSettings;

        List<Message2> list;

        BaseText extraText;
        // Inside this method the local question shadows the field. this.question is the field, and
        // question is only set when the field is a QuestionBase.
        QuestionBase question;
        ValueLabelGroup group;

        String qname = this.question.getName();
        boolean isHilighted = false;
        String before = "";
        String after = "";
        String css;
        boolean marked;

        // Set first, so renderPrefix, renderFooter and applyInputData treat this question as shown
        // on the current screen.
        rendered = true;

        // Settings object for rendering

        viewSettings = settings;

        // Initialize layout and style class

        text = viewSettings.getCssLayout(ownerIndex) == null ?
                "" : viewSettings.getCssLayout(ownerIndex);

        css = QuestionnaireView.getQuestionCssClass(this.question);

        // Check whether to display the name of the question, and display the text
        // itself

        marked = viewSettings.isShowQuestionName(ownerIndex);
        // This flag both opens the enclosing div here and closes it further down, so the two tags
        // always balance.
        boolean inputs = viewSettings.isWriteQText(ownerIndex);

        checkboxName = "";

        // Collect the assertion messages for the current question

        if (assertionResult != null)
            {
            list = assertionResult.findMessages(1, qname);
            isHilighted = list.size() > 0;

            // Assertion messages are joined with <br>. For example, messages "A" and "B" become
            // "A<br>B", which later replaces @msg in the error texts.
            for (Iterator<Message2> iterator = list.iterator(); iterator.hasNext(); )
                {
                checkboxName = checkboxName + iterator.next().text;

                if (iterator.hasNext())
                    checkboxName = checkboxName + "<br>";
                }
            }

        // The div carries the question name three times: in its id, in a qname attribute, and as
        // an extra CSS class after the layout and question classes.
        if (inputs)
            buffer.addLine("<div id=\"qdiv_" + qname + "\" qname=\"" + qname + "\" class=\""+text+" " + css + " " + qname + "\">");

        // Display name of the question

        if (marked)
            buffer.addLine("  <div class=\"" + QuestionnaireView.cssClassNames(new HTMLTools.CSSClass[]{HTMLTools.CSSClass.QNAME}) + "\">" + this.question.getName() +
                    "</div>");

        // If the question is shown without text and has a value list, list its labels

        if (! inputs && this.question instanceof QuestionBase && (group = (question = (QuestionBase) this.question).getLabels()) != null)
            {
            before = question.getPreHtml(false);
            after = question.getPostHtml(false);

            // Labels are gathered in a separate buffer and appended as one block. Null pre and
            // post HTML are left out.
            LineBuffer labelBuffer = new LineBuffer();

            if (before != null)
                labelBuffer.addLine(before);

            for (Element2 el: group.collectItems(vm.isIgnoreFilter(), Integer.MAX_VALUE))
                {
                labelBuffer.addLine(el.getText());
                }

            if (after != null)
                labelBuffer.addLine(after);

            buffer.addAll(labelBuffer);
            }

        // Insert text if there are assertion messages

        if (isHilighted)
            {
            text = viewSettings.getErrorPreText();

            // With the error pre text "<p>@msg</p>" and messages "A" and "B", the line written is
            // "<p>A<br>B</p>". Without @msg the text is written unchanged.
            if (text.indexOf("@msg") >= 0)
                text = text.replace("@msg", checkboxName);

            buffer.addLine(text);
            }

        if (hasPreText && (extra = this.question.getHtmlPre()) != null)
            buffer.addLine(extra);

        // Display title

        title = "";

        // The title is reset to an empty string on every render, before renderContent runs.
        // Subclasses call renderTitleArea from renderContent, and it reads this value; an
        // undecorated question therefore never shows a stale title.
        if (decorated)
            {
            if ((extraText = this.question.getSecondaryDisplay()) != null)
                title = extraText.toString();

            pageSettings = vm.getPageRenderer();
            // The page renderer's title pre text and post text wrap the secondary display text.
            // When there is no secondary display, only the wrapping texts remain.
            title = pageSettings.getTitlePreText(ownerIndex) + title +
                        pageSettings.getTitlePostText(ownerIndex);
            }

        // Render the question itself unless a delegate is set

        if (delegate == null)
            renderContent(buffer, isHilighted, inline, vm);

        // Insert text if there are assertion messages

        if (isHilighted)
            {
            // The error post text is written after the content and uses the same @msg substitution
            // as the pre text.
            text = viewSettings.getErrorPostText();

            if (text.indexOf("@msg") >= 0)
                text = text.replace("@msg", checkboxName);

            buffer.addLine(text);
            }

        if (hasPostText && (extra = this.question.getHtmlPost()) != null)
            buffer.addLine(extra);

        // The suffix and extra text below are written after this closing tag, outside the question
        // div.
        if (inputs)
            buffer.addLine("</div>");

        if ((extra = this.question.getSuffix()) != null)
            buffer.addLine(extra);

        if ((extra = this.question.getExtraText()) != null)
            buffer.addLine(extra);
        }

    /**
     * Returns whether a question input (or answer list, in case of a text question) is
     * to be displayed at the current time.
     *
     * @return true if a question input (or answer list, in case of a text question) is
     * to be displayed at the current time
     */

    public final boolean isInputDisplayed()
        {
        return question.isDisplayed();
        }

    /**
     * Sets the question as rendered, but does not output anything
     */

    public final void markRendered()
        {
        rendered = true;
        }

    @Override
    public final void renderFooter(SurveyScriptCompiler i, LineBuffer buffer)
        {
        if (rendered && delegate == null)
            renderAfter(i, buffer);
        }

    @Override
    public final void applyInputData(DataEntityMap staticVars, SurveyScriptCompiler vm, boolean forceupdate)
        {
        // Input is taken only from questions shown on this screen, unless forceupdate is set.
        // Values of questions not on the screen are therefore left as they are.
        if (rendered || forceupdate)
            processInput(staticVars, vm);
        }

    public final String getQuestionId()
        {
        // Returns null for a view without a question instead of failing.
        if (question == null)
            return null;

        return question.getName();
        }

    /**
     * Writes head content of a rendered question. Default implementation does nothing.
     * @param buffer line buffer
     */

    public void renderBefore(LineBuffer buffer) {}

    /**
     * Updates the values of a rendered question. Default implementation does nothing.
     * @param e data entity map
     * @param i interpreter
     */

    protected void processInput(DataEntityMap e, SurveyScriptCompiler i)
        {}

    /**
     * Renders question itself.
     * @param buffer line buffer
     * @param marked true the question is marked
     * @param inline true if the text is nested into other text
     * @param vm the interpreter
     */

     protected void renderContent(LineBuffer buffer, boolean marked, boolean inline, SurveyScriptCompiler vm)
        {}

    /**
     * Writes script content of a rendered question. Default implementation does nothing.
     */

    public void renderAfter(SurveyScriptCompiler vm, LineBuffer buffer)
        {}

    /**
     * Runs the back commands of the question when the screen is left backwards
     */

    @Override
    public final void onBack()
        {
        question.runBack();
        }

    /**
     * Runs the continue commands of the question when the screen is left forwards
     */

    @Override
    public final void onContinue()
        {
        question.runContinue();
        }

    public final void activate()
        {
        question.activate();
        }

    public final void deactivate()
        {
        question.deactivate();
        }

    /**
     * Copies the values of the input fields of the value list from the data entity map
     * into the question.
     * @param entityMap data entity map
     * @param group value list
     */

    public final void bindVariables(DataEntityMap entityMap, ValueLabelGroup group)
        {
        // Requires the question to be a QuestionBase; any other type fails with a
        // ClassCastException.
        QuestionBase question = (QuestionBase) this.question;
        String temp;

        int index;

        LinkedList<IndexedVariable3> items = group.getValueLabels();

        for (IndexedVariable3 item: items)
            {
            index = item.getIndex();

            // Only items with an open input field are copied. Other items are skipped.
            if (item.isOpen())
                {
                // A field missing from the map is stored as an empty string, so the question's
                // open value is cleared rather than kept.
                if ((temp = entityMap.firstValue(question.getOpenKey(index))) == null)
                    temp = "";

                question.setVariableValue(index, temp);
                }
            }
        }

    /**
     * Returns the label of an element, followed by a text field HTML input tag
     * if the element has an input.
     *
     * @param item element being rendered
     * @param size size of the text field
     * @param isBlock true if the label is wrapped in a span
     * @param extraTags additional attributes of the input tag
     * @return HTML tag
     */

    public final String createTextField(IndexedVariable3 item,
                                 int size, boolean isBlock, String extraTags)
        {
        String name;
        String text;
        String temp = "";
        String before = "";
        String after = "";

        Variable variable;
        int index;

        // In block mode the label is wrapped in a span with class vltext. For example, the label
        // "Other" gives <span class="vltext">Other</span>.
        if (isBlock)
            {
            before = "<span class=\"vltext\">";
            after = "</span>";
            }

        name = item.getText();
        text = before + name + after;

        // Add input field if the item has an associated input variable

        if (item.isOpen())
            {
            temp = "";
            // The open key serves both as the input's name and as the name of the compiler
            // variable holding its current value.
            name = this.question.getOpenKey((index = item.getIndex()));

            // When no such variable exists, the input is written with an empty value.
            if ((variable = this.question.getCompiler().getVariable(name)) != null)
                temp = variable.getValueString();

            // Only the value is escaped for the double-quoted attribute. The name and extraTags
            // are inserted as given, and the label always comes before the input.
            text += "<input type=\"text\" name=\"" + name + "\" size=\"" + size +
                    "\" value=\""+escapeAttribute(temp) + "\" " + extraTags + ">";
            }

        return text;
        }

    /**
     * Adds JS code that sets the input fields to the values of the generated questions
     * @param buffer line buffer
     */

    public final void renderScripts(LineBuffer buffer)
        {
        // Only a QuestionBase with a non-empty item list produces script lines; every other case
        // writes nothing.
        if (! (question instanceof QuestionBase))
            return;

        List<Question> list = ((QuestionBase) question).getItems();

        if (list == null || list.isEmpty())
            return;

        String name;
        String value;

        for (Question q: list)
            {
            // Each value is escaped because it lands inside a single-quoted JS string. The name is
            // inserted into the selector as given.
            value = escapeJsString(q.getValueString());
            name = q.getName();

            buffer.addLine("$('input[name=" + name + "]').val('" + value + "');");
            }
        }

    /**
     * Encodes a value for use inside a double-quoted HTML attribute
     * @param s value
     * @return encoded value
     */

    static String escapeAttribute(String s)
        {
        // Null is passed through as null.
        if (s == null)
            return null;

        StringBuilder sb = new StringBuilder(s.length());

        for (char c: s.toCharArray())
            {
            switch (c)
                {
                // For example, Tom & "Jo" becomes Tom &amp; &quot;Jo&quot;. Escaping the single
                // quote as well lets the result sit inside single-quoted attributes too.
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
                }
            }

        return sb.toString();
        }

    /**
     * Encodes a value for use inside a quoted JS string literal
     * @param s value
     * @return encoded value
     */

    static String escapeJsString(String s)
        {
        // Expects a non-null value, since length() is called on it directly.
        StringBuilder sb = new StringBuilder(s.length());

        for (char c: s.toCharArray())
            {
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/'
                    || c < 0x20 || c == 0x2028 || c == 0x2029)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
            }

        return sb.toString();
        }

    /**
     * Turns a string into JS code
     * @param text text
     * @return JS code(try (text) catch (e))
     */

    public static String wrapScript(String text)
        {
        // Errors thrown by the snippet are swallowed, so a failing snippet does not stop the
        // script around it. For example, f() becomes try { f() } catch(e) { }.
        return "try { " + text + " } catch(e) { }";
        }
    }
