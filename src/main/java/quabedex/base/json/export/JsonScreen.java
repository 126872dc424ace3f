/*
 * Builds the JSON form of one survey screen. The constructor resolves the screen's texts,
 * navigation labels, table layout and question list, turning blank texts into null.
 * populateNavigation is called afterwards to add button texts, form parameters, template
 * placeholders and progress, or only the finished flag. The public setters attach a message,
 * autoforward data, errors, an exception trace or a finish code. Most optional fields are created
 * on first use and stay null otherwise.
 */
package quabedex.base.json.export;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.AbstractQuestion;
import quabedex.base.BaseText;
import quabedex.base.Expression;
import quabedex.base.NumericValue;
import quabedex.base.QScreen;
import quabedex.base.SurveyScriptCompiler;
import quabedex.base.TextElement;
import quabedex.base.ValueLabelGroup;
import quabedex.html.qview.QViewSettings;
import quabedex.html.server.SurveyServer;
import quabedex.html.qview.RenderState;
import quabedex.html.qview.TableContainerView;

/**
 * Json-Implementation for {@link QScreen}. Die Struktur ist so ausgelegt, dass sie die eigentliche Survey enthält.
 */
public class JsonScreen extends JsonQElement {

    /**
     * Set only by populateNavigation, and only to true for a finished screen.
     */
    private Boolean isFinishedScreen;

    private List<JsonQuestion> screenContent = new LinkedList<>();

    private Double finishCode;

    /**
     * The key 99999 holds the default entry; menu items use keys 1 to n.
     */
    private Map<Integer, String> cancelmenu;

    /**
     * Filled with the template1 to template8 texts.
     */
    private Map<String, String> placeholder;

    private String message;

    private String servlet;
    private String method;

    private String autoforwardUrl;
    /**
     * Form parameters sent with the POST to the servlet.
     */
    private Map<String, String> params;

    private String continuebutton;

    private String backbutton;

    private String cancelbutton;

    private Integer autoforward;
    private List<String> exception;

    private List<String> errorMessages;

    /**
     * Progress value from the viewing timer, based on the screen's visit count.
     */
    private Integer process;

    /**
     * One inner list for each entry of the layout map, in map order.
     */
    private List<List<JsonScreenElement>> screenLayout;
    /**
     *  html template
     */
    protected String htmlPreLabels;

    /**
     * html template
     */
    protected String htmlPostLabels;

    /**
     * html template
     */
    protected List<JsonLabelEntity> htmlLabels;

    /**
     * Crea el objeto.
     */
    public JsonScreen(QScreen kscreen, boolean fullMarkup) {
        super(kscreen, fullMarkup);

        screenLayout = new LinkedList<>();

        // A blank resolved text becomes null; the help and HTML texts below follow the same rule.
        this.text = kscreen.resolveQuestionText(fullMarkup).replaceAll("[\\r\\n]+", " ").trim();

        if (this.text.length() == 0) {
            this.text = null;
        }

        if (kscreen.getContext().isShowHelp()) {
            preHelptext = kscreen.resolvePreHelp(fullMarkup).replaceAll("[\\r\\n]+", " ").trim();

            if (preHelptext.length() == 0) {
                preHelptext = null;
            }

            postHelptext = kscreen.resolvePostHelp(fullMarkup).replaceAll("[\\r\\n]+", " ").trim();

            if (postHelptext.length() == 0) {
                postHelptext = null;
            }
        }

        if (kscreen.getContext().isShowInterviewerHelp()) {
            preInterviewerHelptext = kscreen.resolvePreInterviewerHelp(fullMarkup).replaceAll("[\\r\\n]+", " ").trim();

            if (preInterviewerHelptext.length() == 0) {
                preInterviewerHelptext = null;
            }
            postInterviewerHelptext = kscreen.resolvePostInterviewerHelp(fullMarkup).replaceAll("[\\r\\n]+", " ").trim();

            if (postInterviewerHelptext.length() == 0) {
                postInterviewerHelptext = null;
            }
        }

        htmlPreLabels = kscreen.resolveHtmlPre(fullMarkup).replaceAll("[\\r\\n]+", " ").trim();
        if (htmlPreLabels.length() == 0) {
            htmlPreLabels = null;
        }
        ValueLabelGroup labels;
        // Navigation labels are collected only when the group has items; an empty result becomes
        // null.
        if ((labels = kscreen.getNavigation()) != null && labels.itemCount() > 0) {
            htmlLabels = new LinkedList<>();
            JsonLabelgroup.collectEntries(labels, htmlLabels, fullMarkup);

            if (htmlLabels.isEmpty()) {
                htmlLabels = null;
            }
        }

        htmlPostLabels = kscreen.resolveHtmlPost(fullMarkup).replaceAll("[\\r\\n]+", " ").trim();
        if (htmlPostLabels.length() == 0) {
            htmlPostLabels = null;
        }

        // Layout is built only for a TableContainerView root; otherwise screenLayout stays an
        // empty list, not null.
        if (kscreen.getRootElement() instanceof TableContainerView) {
            TableContainerView view = (TableContainerView) kscreen.getRootElement();

            LinkedHashMap<Integer, LinkedList<RenderState>> layouts = new LinkedHashMap<>();

            // layoutCells fills the LinkedHashMap from start value 0 and the view's measured size,
            // and insertion order decides the order of the exported rows.
            view.layoutCells(layouts, 0, view.measure(), false);

            for (LinkedList<RenderState> list : layouts.values()) {
                LinkedList<JsonScreenElement> elements = new LinkedList<>();
                for (RenderState f : list) {
                    // Each element carries its view's question name and its column count.
                    elements.add(new JsonScreenElement(f.getView().getQuestion().getName(), f.getColumns(), f.getView()));
                }
                this.screenLayout.add(elements);
            }

        }

        for (AbstractQuestion q : kscreen.getQuestions()) {
            // A question is included when fullMarkup is on, the context ignores filters, or the
            // question is answerable; with all three false it is left out.
            if (fullMarkup || kscreen.getContext().isIgnoreFilter() || q.isAnswerable()) {
                this.screenContent.add(new JsonQuestion(q, kscreen, fullMarkup));
            }
        }

    }

    /**
     * Rellena los datos de navegación de la pantalla.
     */
    public final void populateNavigation(QScreen screen, boolean finished) {

        // A finished screen gets only the flag and none of the buttons, parameters or
        // placeholders.
        if (finished) {
            this.isFinishedScreen = finished;
            return;
        }

        SurveyScriptCompiler ctx = screen.getContext();
        // The cast requires the screen type to be a QViewSettings, otherwise a ClassCastException
        // is thrown.
        QViewSettings vset = (QViewSettings) screen.getScreenType();
        int index = screen.getElementIndex();

        boolean contb = vset.isContinueButtonEnabled(index);
        boolean backb = vset.isBackButtonEnabled(index);

        boolean cancelb = vset.isCancelButtonEnabled(index);

        // Button texts are registered in the context under the screen name plus a suffix, for
        // example "q1_qscr_cont", even when the button is disabled.
        BaseText btncont = ctx.addEntry(name + "_qscr_cont", vset.getContinueButtonText(index));
        BaseText btnback = ctx.addEntry(name + "_qscr_back", vset.getBackButtonText(index));
        BaseText btncancel = ctx.addEntry(name + "_qscr_cancel", vset.getCancelButtonText(index));

        Expression cont = null;
        Expression prev = null;
        Expression canc = null;

        String contBtnCnd;
        // A condition is built only when one is configured, and it is initialized against the
        // context before it is evaluated further down.
        if ((contBtnCnd = vset.getContinueButtonCnd(index)) != null) {
            cont = new Expression(contBtnCnd);
            cont.initialize(ctx);
        }

        String backBtnCnd;
        if ((backBtnCnd = vset.getBackButtonCnd(index)) != null) {
            prev = new Expression(backBtnCnd);
            prev.initialize(ctx);
        }

        String cancCnd;
        if ((cancCnd = vset.getCancelButtonCnd(index)) != null) {
            canc = new Expression(cancCnd);
            canc.initialize(ctx);
        }

        this.method = "POST";
        this.servlet = "SurveyServlet";

        putParam("action", "next");
        putParam("qname", name);
        putParam("survey", ctx.getSurveyId());
        putParam("respid", ctx.getStudyId());
        // lfd is derived from the study and survey ids through SurveyServer.transformLfd.
        putParam("lfd", SurveyServer.transformLfd(ctx.getStudyId(), ctx.getSurveyId()));
        putParam("_rpass", ctx.getRandomPass());
        putParam("yOffset", "" + screen.getElementCount());

        // i runs from 1 to 8, and each templateN variable must be a TextElement or the cast fails.
        for (int i = 1; i < 9; i++) {
            String parm = "template" + i;
            String val = ((TextElement) screen.getContext().getVariable(parm)).getText();

            if (this.placeholder == null) {
                this.placeholder = new HashMap<>();
            }

            this.placeholder.put(parm, val);
        }

        // A button text is exported when the button is enabled and either has no condition or its
        // condition evaluates true.
        if (contb && (cont == null || cont.evaluate())) {
            this.continuebutton = btncont.toString();
        }

        if (backb && (prev == null || prev.evaluate())) {
            this.backbutton = btnback.toString();
        }

        if (cancelb && (canc == null || canc.evaluate())) {
            this.cancelbutton = btncancel.toString();

            /**
             * Menü.
             */
            List<BaseText> cancelmenuitems;
            // The menu is exported only together with a shown cancel button and a configured menu
            // list; with two items the keys are 99999, 1 and 2.
            if ((cancelmenuitems = vset.getCancelMenu(index)) != null) {

                this.putCancelMenuItem(99999, vset.getCancelMenuDefault());
                for (int i = 0; i < cancelmenuitems.size(); i++) {
                    this.putCancelMenuItem(i + 1, cancelmenuitems.get(i).toString());
                }
            }
        }

        this.process = ctx.getViewingTimer().percentOf(screen.getVisitCount());
    }

    /**
     * Seteo de la URL de autoforward.
     *
     * @param jsonstring
     */
    public final void parseJson(String jsonstring) {
        // The string is stored as the autoforward URL as it is, without parsing.
        this.autoforwardUrl = jsonstring;
    }

    public final void setMessage(String mssg) {
        this.message = mssg;
    }

    public final void setAutoforward(Integer timer) {
        this.autoforward = timer;
    }

    /**
     * Crea un parametro.
     *
     * @param key
     * @param value
     */
    private void putParam(String key, String value) {
        if (this.params == null) {
            this.params = new HashMap<>();
        }

        this.params.put(key, value);
    }

    /**
     * Agrega un mensaje de error.
     */
    public final void addErrorMessage(String mssg) {
        // Messages accumulate in the order they are added.
        if (this.errorMessages == null) {
            this.errorMessages = new LinkedList<>();
        }

        this.errorMessages.add(mssg);
    }

    /**
     * Crea un item en el menú de cancelación.
     */
    private void putCancelMenuItem(int index, String item) {
        if (this.cancelmenu == null) {
            this.cancelmenu = new HashMap<>();
        }

        this.cancelmenu.put(index, item);
    }

    /**
     * Guarda la traza de una exception.
     *
     * @param elements
     */
    public final void setException(StackTraceElement[] elements) {
        // This replaces any earlier trace and stores each stack frame as its toString text.
        this.exception = new LinkedList<>();

        for (StackTraceElement st : elements) {
            this.exception.add(st.toString());
        }
    }

    /**
     * finish code.
     *
     * @param finishCode
     */
    public final void setFinishCode(NumericValue finishCode) {
        // Resetting to null first means a null or unset argument clears an earlier finish code.
        this.finishCode = null;
        if (finishCode != null && finishCode.isSet()) {
            this.finishCode = finishCode.value;
        }
    }

}
