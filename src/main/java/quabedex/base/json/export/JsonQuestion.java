/*
 * Turns one survey question into a flat, export-ready object whose fields are mostly inherited
 * from JsonQElement. The constructor first copies the question type, then reads texts and settings
 * through independent instanceof checks, and flattens every formatted text to a single trimmed
 * line. Help and interviewer-help texts are read only when the owning screen's context enables
 * them. It then calls populateFromElement, which gathers the current values of the question's
 * variables and builds the label lists chosen by the question type.
 */
package quabedex.base.json.export;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.AbstractQuestion;
import quabedex.base.BaseText;
import quabedex.base.Expression;
import quabedex.base.GridQuestion;
import quabedex.base.MultiQuestion;
import quabedex.base.NumDatalistQuestion;
import quabedex.base.NumericValue;
import quabedex.base.QArray;
import quabedex.base.QScreen;
import quabedex.base.Question;
import quabedex.base.QuestionBase;
import quabedex.base.QuestionBase2;
import quabedex.base.ScreenType;
import quabedex.base.ScriptSource;
import quabedex.base.SimpleVariable;
import quabedex.base.SingleQuestion2;
import quabedex.base.StringVariable;
import quabedex.base.ValueLabelGroup;
import quabedex.base.misc.DataUtils;
import quabedex.html.qview.QViewSettings;

/**
 * Json implementation for {@link quabedex.base.AbstractQuestion}.
 */
public class JsonQuestion extends JsonQElement {

    /**
     * Formatted CSS value on one line, or null when the question has none.
     */
    private String css;

    private boolean srandom;

    /**
     * Crea el objeto.
     */
    public JsonQuestion(AbstractQuestion question, QScreen screen, boolean fullmarkup) {
        super(question, fullmarkup);
        // The type must be set here, before populateFromElement runs, because its switch picks the
        // label building from it.
        type = question.getQuestionType();

        // Runs of CR/LF collapse to one space and the ends are trimmed, so "a\r\n\nb " becomes "a
        // b"; every text below is flattened the same way.
        css = question.getCssValue() == null ? null
                : question.getCssValue().getFormatted(fullmarkup, true).replaceAll("[\\r\\n]+", " ").trim();
        srandom = question.isRandomized();

        // These instanceof checks are not exclusive, so a question that matches several of them
        // gets the fields of each block.
        if (question instanceof QuestionBase) {
            QuestionBase qbase = (QuestionBase) question;

            // sortTemplate is the name of the label source and stays unset when there is no
            // source.
            ScriptSource source = qbase.getLabels().getLabelSource();
            if (source != null) {
                sortTemplate = source.getName();
            }
            Expression sett = qbase.getSettings();
            if (sett != null) {
                restrict = sett.getTextWithoutChangepbar();
            }

        }
        if (question instanceof QuestionBase2) {
            noMissing = ((QuestionBase2) question).isRequired();
        }

        if (question instanceof NumDatalistQuestion) {
            noAnswerLabel = ((NumDatalistQuestion) question).getNaName();
        }

        if (question instanceof GridQuestion) {
            GridQuestion gq = (GridQuestion) question;
            anchor = gq.getAnchor() == null ? null
                    : gq.getAnchor().getFormatted(fullmarkup, true).replaceAll("[\\r\\n]+", " ").trim();

            List<BaseText> list;
            // The header list is created only when headers exist, and null entries become empty
            // strings so positions stay aligned: [h1, null, h3] gives ["h1", "", "h3"].
            if ((list = gq.getHeaders()) != null && !list.isEmpty()) {
                header = new LinkedList<>();
                for (BaseText bt : list) {
                    header.add(bt == null ? "" : bt.getFormatted(fullmarkup, true).replaceAll("[\\r\\n]+", " ").trim());
                }
            }
            if ((list = gq.getFooters()) != null && !list.isEmpty()) {
                footer = new LinkedList<>();
                for (BaseText bt : list) {
                    footer.add(bt == null ? "" : bt.getFormatted(fullmarkup, true).replaceAll("[\\r\\n]+", " ").trim());
                }
            }

            // These flags are either Boolean.TRUE or null, never FALSE, so a false setting shows
            // up as an absent value.
            isTransposed = gq.isSortable() ? Boolean.TRUE : null;
            isBipolar = gq.isSplitLabels() ? Boolean.TRUE : null;

            // labelRepeat stays null unless the column count is positive.
            labelRepeat = gq.getColumnCount() > 0 ? Integer.valueOf(gq.getColumnCount()) : null;

            anchorRepeat = gq.isShowText() ? Boolean.TRUE : null;

            // The list is created when the answers are non-empty, but null expressions are
            // skipped, so it can end up empty.
            if (!gq.getAnswers().isEmpty()) {
                gridLabelRestrict = new LinkedList<>();
                for (Expression expr : gq.getAnswers()) {
                    if (expr != null) {
                        gridLabelRestrict.add(expr.getTextWithoutChangepbar());
                    }
                }
            }
        }

        this.text = question.getTextValue() == null ? null
                : question.getTextValue().getFormatted(fullmarkup, true).replaceAll("[\\r\\n]+", " ").trim();
        this.title = question.getTitleValue() == null ? null
                : question.getTitleValue().getFormatted(fullmarkup, true).replaceAll("[\\r\\n]+", " ").trim();

        // Without the context flag the help fields are not touched here and keep whatever the
        // superclass set.
        if (screen.getContext().isShowHelp()) {
            preHelptext = question.getPreHelpValue() == null ? null
                    : question.getPreHelpValue().getFormatted(fullmarkup, true).replaceAll("[\\r\\n]+", " ").trim();
            postHelptext = question.getPostHelpValue() == null ? null
                    : question.getPostHelpValue().getFormatted(fullmarkup, true).replaceAll("[\\r\\n]+", " ").trim();

        }
        if (screen.getContext().isShowInterviewerHelp()) {
            preInterviewerHelptext = question.getPreInterviewerHelpValue() == null ? null
                    : question.getPreInterviewerHelpValue().getFormatted(fullmarkup, true).replaceAll(
                            "[\\r\\n]+", " ").trim();
            postInterviewerHelptext = question.getPostInterviewerHelpValue() == null ? null
                    : question.getPostInterviewerHelpValue().getFormatted(fullmarkup, true).replaceAll(
                            "[\\r\\n]+", " ").trim();
        }

        // The HTML pre and post texts go through no null check; a result that is blank after
        // trimming is turned into null just below.
        htmlPreText = question.getHtmlPreText(fullmarkup).replaceAll("[\\r\\n]+", " ").trim();
        htmlPostText = question.getHtmlPostText(fullmarkup).replaceAll("[\\r\\n]+", " ").trim();

        if (htmlPreText.length() == 0) {
            htmlPreText = null;
        }
        if (htmlPostText.length() == 0) {
            htmlPostText = null;
        }

        // This runs last, after type and the texts are in place.
        populateFromElement(question, fullmarkup);
    }

    /**
     * Transfiere los valores y labels del {@link AbstractQuestion}.
     */
    private void populateFromElement(AbstractQuestion question, boolean fullmarkup) {
        // View settings are used only when the screen type is a QViewSettings; otherwise maxRows
        // stays null.
        QViewSettings qvsets = null;
        ScreenType ksettings;
        if ((ksettings = question.getScreenType()) instanceof QViewSettings) {
            qvsets = (QViewSettings) ksettings;
        }

        Question item;

        List<Question> valuelist = new LinkedList<>();
        // collectQuestions fills the list with the variables that belong to this question.
        question.collectQuestions(valuelist);

        for (Question var : valuelist) {
            // A simple variable contributes a one-element list, and only when its value is set.
            if ((item = var) instanceof SimpleVariable) {

                NumericValue value = ((SimpleVariable) item).getValue();
                if (value.isSet()) {
                    List<Double> vals = new LinkedList<>();
                    vals.add(value.value);
                    putValues(item.getName(), vals);
                }

            } else if (item instanceof QArray) {
                // An array contributes its filled values in order, for example [1.0, 3.0], and
                // nothing at all when none are filled.
                List<NumericValue> items = ((QArray) item).getFilledValues();

                List<Double> vals = new LinkedList<>();
                for (NumericValue nv : items) {
                    vals.add(nv.value);
                }
                if (!items.isEmpty()) {
                    putValues(item.getName(), vals);
                }

            } else if (item instanceof StringVariable) {
                String val;
                // A string variable goes into openvalues only when DataUtils.isAnyEmpty rejects it
                // as empty; the map is created on first use.
                if (!DataUtils.isAnyEmpty(new String[] {val = ((StringVariable) item).getValueString()})) {
                    if (openvalues == null) {
                        openvalues = new HashMap<>();
                    }
                    openvalues.put(item.getName(), val);
                }
            } else {
                // Any other variable type is printed to standard output and skipped.
                System.out.println("unexpected vartype: " + item.getName() + " " + item.getClass());
            }
        }

        // singleq, numq and multiq build a flat label list and take maxRows from the view settings
        // by type index; the two grid types fill items from the shared label group plus one label
        // group per row; every other type adds no labels.
        switch (type) {
            case singleq:
                SingleQuestion2 sq = (SingleQuestion2) question;
                buildLabels(sq.getLabels(), fullmarkup);

                maxRows = qvsets != null ? Integer.valueOf(qvsets.getMaxLabelsPerCol(sq.getTypeIndex())) : null;

                break;
            case numq:
                NumDatalistQuestion q = (NumDatalistQuestion) question;
                buildLabels(q.getLabels(), fullmarkup);

                maxRows = qvsets != null ? Integer.valueOf(qvsets.getMaxLabelsPerCol(q.getTypeIndex())) : null;

                break;
            case multiq:
                MultiQuestion q2 = (MultiQuestion) question;
                buildLabels(q2.getLabels(), fullmarkup);

                maxRows = qvsets != null ? Integer.valueOf(qvsets.getMaxLabelsPerCol(q2.getTypeIndex())) : null;
                break;
            case multigridq:
            case singlegridq:
                GridQuestion g = (GridQuestion) question;

                ValueLabelGroup labelgroup = g.getLabels();

                if (labelgroup != null && labelgroup.itemCount() > 0) {
                    items = new LinkedList<>();
                    JsonLabelgroup.collectEntries(labelgroup, items, fullmarkup);

                    // An empty collection result is stored as null rather than as an empty list.
                    if (items.isEmpty()) {
                        items = null;
                    }
                }

                buildGridLabels(g.rows, fullmarkup);
                break;

            default:
                break;
        }

        // Integer.MAX_VALUE from getMaxLabelsPerCol is dropped to null, so only finite limits such
        // as 12 are exported.
        maxRows = maxRows != null && maxRows.intValue() == Integer.MAX_VALUE ? null : maxRows;
    }

    /**
     * Crea las labels para un {@link ValueLabelGroup}.
     */
    private void buildLabels(ValueLabelGroup labelgroup, boolean fullmarkup) {
        // labels is left null unless at least one entry is collected.
        if (labelgroup != null && labelgroup.itemCount() > 0) {
            labels = new LinkedList<>();
            JsonLabelgroup.collectEntries(labelgroup, labels, fullmarkup);

            if (labels.isEmpty()) {
                labels = null;
            }
        }
    }

    /**
     * Crea las labels de cada fila de la grilla.
     */
    private void buildGridLabels(List<ValueLabelGroup> rows, boolean fullmarkup) {
        // Rows that yield no entries are skipped, so rows with 3, 0 and 2 entries give only two
        // groups and group indices can drift from row indices.
        if (rows != null && !rows.isEmpty()) {
            gridLabelGroups = new LinkedList<>();

            for (ValueLabelGroup o : rows) {
                List<JsonLabelEntity> rowLabels = new LinkedList<>();
                JsonLabelgroup.collectEntries(o, rowLabels, fullmarkup);

                if (!rowLabels.isEmpty()) {
                    gridLabelGroups.add(rowLabels);
                }
            }
        }
    }

    /**
     * Pone un valor en map.
     */
    private void putValues(String name, List<Double> vals) {
        // The map is created on first use, and storing the same name again replaces the earlier
        // list.
        if (values == null) {
            values = new HashMap<>();
        }

        values.put(name, vals);
    }

}
