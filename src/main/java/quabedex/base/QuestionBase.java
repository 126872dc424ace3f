/*
 * Abstract base for question types built around a value label group. The constructor takes labels
 * from its own definition or from a named source question, merges added items and inserted groups,
 * registers pre- and post-text entries, and creates one text variable for each open label item.
 * Later phases reuse the same groups: bindAll initializes them, reset shuffles them,
 * onScreenRender applies the settings filter and source order, and isAnswerable, export and
 * reporting read the filtered items. Open-item variables sit in items and are reset, collected and
 * checked by generated assertions along with the question. Several methods use labels without a
 * null check, so they need labels to be found.
 */
package quabedex.base;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.POSTEDIT;
import quabedex.base.enums.SCREENRENDERREASON;
import quabedex.base.json.reporting.JQuestion;
import quabedex.base.tokenizer.Token;

/**
 * ***************************************************
 * 
 * Basisklasse für Fragetypen mit Textgruppen (Labels)
 *****************************************************
 */
public abstract class QuestionBase extends QuestionBase2
{
    protected ValueLabelGroup labels;
    protected List<Question> items;
    private Expression settings;
    protected int columns;
    private BaseText preHtml, postHtml;
    private ValueLabelGroup extraLabels;

    public QuestionBase(QuestionSource qd)
    {
        this(qd, true);
    }

    /**
     * With openvars false no open variables are created here, and then postEdit stays unset,
     * because the check at the end needs items to be filled already.
     */
    public QuestionBase(QuestionSource qd, boolean openvars)
    {
        super(qd);

        MessageReporter c = compiler.getLogger();
        labels = qd.getLabelGroup();
        String src = qd.getSourceName();

        // Without its own labels the question reuses the labels of the question named as source.
        // The group object is shared, not copied, so changes made through labels below act on that
        // same object.
        if (labels == null && src != null)
        {
            AbstractQuestion aq = compiler.getQuestion(src);
            if (aq != null)
            {
                // The source question must be a QuestionBase, or this cast throws a
                // ClassCastException.
                labels = ((QuestionBase) aq).labels;
            }
        }

        if (labels == null)
        {
            // A missing label group is only reported. labels stays null, which the null-checking
            // methods handle.
            c.reportDebugError("Question " + getName() + ": no labels defined");
        } else
        {
            
            ValueLabelGroup vlg;
            if ((vlg = qd.getAddItems()) != null)
            {
                labels.addItemsFrom(vlg);
            };
            
            Map aig;
            if ((aig = qd.getInsertGroups()) != null)
            {
                labels.insertGroups(aig,true);
            };
            
                
            if (qd.shouldCollect())
            {
                labels.setExportedRecursive(true,true);
            }
        }

        String s;
        if ((s = qd.getPreText()) != null)
        {
            // Entry names come from the question name, e.g. question q1 registers q1_htmlpre and
            // q1_htmlpost.
            preHtml = compiler.addEntry(getName() + "_htmlpre", s);
        }

        if ((s = qd.getPostText()) != null)
        {
            postHtml = compiler.addEntry(getName() + "_htmlpost", s);
        }

        extraLabels = qd.getExtraLabelGroup();
        settings = qd.getSettingsExpression();

        if ((s = qd.getLabelSourceName()) != null)
        {
            if (labels != null)
            {
                labels.setLabelSource(s);
            }
            if (extraLabels != null)
            {
                extraLabels.setLabelSource(s);
            }
        }

        columns = qd.getColumnCount();
        if (openvars)
        {
            createOpenVariables();
        }

        // This relies on createOpenVariables having run above: postEdit is switched on only when
        // at least one open variable exists.
        if (compiler.getPostEdit() == POSTEDIT.opens
                && (items != null && !items.isEmpty()))
        {
            postEdit = true;
        }
    }

    /**
     * Variablen (und ggf. Assertions) für offene Antwortkategorien anlegen
     */
    public final void createOpenVariables()
    {
        // Each open label item gets a text variable named <question>.<index>.open, e.g. q1.3.open
        // for item 3 of q1. items is created lazily, so it stays null for questions without open
        // items.
        if (labels != null)
        {
            LinkedList ll = labels.getValueLabels();
            for (Object o : ll)
            {
                GridItem gi = (GridItem) o;
                if (gi.isOpen())
                {
                    if (items == null)
                    {
                        items = new LinkedList<Question>();
                    }
                    String vn = getName() + "." + gi.getIndex() + ".open";
                    TextVariable v = new TextVariable(vn, compiler);
                    v.varType = Variable.VARTYPE.OPENLABEL;
                    v.setSource((ValueSource) null);
                    compiler.addVariable(v, true);
                    items.add(v);
                    // If the compiler defines an open assertion text, its first @value is replaced
                    // by the item index, e.g. "fill in @value" becomes "fill in 3" for item 3. The
                    // first @label is then replaced the same way, also with the item index.
                    if (compiler.hasOpenAssertion())
                    {
                        String text = compiler.getOpenAssertionText();
                        int idx;
                        if ((idx = text.indexOf("@value")) >= 0)
                        {
                            String pre = "";
                            String post = "";
                            if (idx > 0)
                            {
                                pre = text.substring(0, idx);
                            }
                            // substring(idx + 6) skips the six characters of the placeholder, so a
                            // placeholder at the very end leaves post empty.
                            if (text.length() > idx + 5)
                            {
                                post = text.substring(idx + 6);
                            }
                            text = pre + gi.getIndex() + post;
                        }
                        int idx2;
                        if ((idx2 = text.indexOf("@label")) >= 0)
                        {
                            String pre = "";
                            String post = "";
                            if (idx2 > 0)
                            {
                                pre = text.substring(0, idx2);
                            }
                            if (text.length() > idx2 + 5)
                            {
                                post = text.substring(idx2 + 6);
                            }
                            text = pre + gi.getIndex() + post;
                        }
                        addAssertion(text, vn, gi.getIndex());
                    }
                }
            }
        }
    }

    @Override
    public void resetValues()
    {
        // In this class items only receives TextVariable objects from createOpenVariables, and the
        // cast depends on that. A null items means there are no open variables.
        if (items != null)
        {
            for (Question q : items)
            {
                ((TextVariable) q).resetToDefault();
            }
        }
    }

    /**
     *
     * Textgruppen weitergeben
     *
     *
     */
    @Override
    public void collectNamed(LinkedList<NamedExpression> ll)
    {
        // labels must be non-null here, since the group adds its named entries to ll directly.
        labels.export(ll);
    }

    @Override
    public void bindAll()
    {
        // The superclass binds first, then each group and the settings expression that is present
        // is initialized against the compiler.
        super.bindAll();
        if (labels != null)
        {
            labels.initialize(compiler);
        }

        if (settings != null)
        {
            settings.initialize(compiler);
        }

        if (extraLabels != null)
        {
            extraLabels.initialize(compiler);
        }
    }

    @Override
    public final void prepare(String name, MessageReporter c)
    {
        // Loads the item order for the given name into the label group. labels must be set.
        labels.loadOrder(name, c);
    }

    @Override
    public void reset()
    {
        // Each group that is present is asked to shuffle its items again on every reset.
        if (labels != null)
        {
            labels.shuffleItems();
        }

        if (extraLabels != null)
        {
            extraLabels.shuffleItems();
        }
    }

    public final ValueLabelGroup getLabels()
    {
        return labels;
    }

    /**
     * true if some value labels are shuffled (keyword random)
     */
    @Override
    public final boolean isRandomized()
    {
        return labels != null && labels.hasRandomItem();
    }

    /*
     * Bearbeitung der Fragentexte vorbereiten
     */
    @Override
    public void onScreenRender(quabedex.base.enums.SCREENRENDERREASON xr)
    {
        super.onScreenRender(xr);
        // The settings expression filters the label items before they are reordered by source.
        // Extra labels get the same two steps when present.
        labels.checkFilter(settings);
        labels.reorderBySource();
        if (extraLabels != null)
        {
            extraLabels.checkFilter(settings);
            extraLabels.reorderBySource();
        }

    }

    /**
     * Gruppe für Ausdrücke weitergeben
     * @param stl aktuelle Token
     * @return passende Elemente aus Textgruppe
     */
    @Override
    public final ScriptSource buildScript(Token[] stl)
    {
        return labels.findSubGroup(stl);
    }

    /**
     * Frage needs an answer?
     */
    @Override
    public boolean isAnswerable()
    {
        if (!super.isAnswerable())
        {
            return false;
        }

        if (labels == null)
        {
            return false;
        }

        // The filter is applied first so that collectItems sees the current visibility. The
        // question is answerable as soon as any collected grid item has no owner or an answerable
        // owner, and otherwise it is not.
        labels.checkFilter(settings);
        LinkedList<Element2> ll = labels.collectItems(
                compiler.isIgnoreFilter(),
                columns);
        for (Element2 e: ll) if (e instanceof GridItem) {
            GridItem gi = (GridItem)e;
            if (gi.owner == null || gi.owner.isAnswerable()) return true;
        } 
        
        return false;
    }

    /**
     * Titel der Frage
     */
    @Override
    public final String getSearchText()
    {
        return labels.toSpecString();
    }

    /**
     * exklusives Item angegeben?
     */
    @Override
    public final boolean isFlagged()
    {
        // Reports whether the label group has an exclusive item, and false when there are no
        // labels.
        boolean b = false;
        if (labels != null)
        {
            b = labels.hasExclusiveItem();
        }
        return b;
    }

    
    /**
     * Assertion anfuegen
     */
    public void addAssertion( String text, String on, int idx) {
        // For open variable q1.3.open, item 3 and question q1, the script is (strlen(q1.3.open) ge
        // 1) xor (not(3 in q1)) followed by the quoted text, and it is stored as assertion
        // q1.3.open_qopnassrt.
        String script = String.format("(strlen(%s) ge 1) xor (not(%d in %s)) \"%s\"", on,idx,getName(),text);
        String name = on+"_qopnassrt";
        assertions.add(new Assertion(name,script,compiler,1,getName(),2));
    };
    
    public final int getColumns()
    {
        return columns;
    }

    public final List<Question> getItems()
    {
        return items;
    }

    public final String getPreHtml(boolean formatted)
    {
        // Without a defined pre-text the result is an empty string.
        if (preHtml == null) {
            return "";
        }
        return preHtml.getFormatted(false, true);
    }

    public final String getPostHtml(boolean formatted)
    {
        if (postHtml == null) {
            return "";
        }
        return postHtml.getFormatted(false, true);
    }

    public final ValueLabelGroup getExtraLabels()
    {
        return extraLabels;
    }
    
    @Override
    public JQuestion toJQuestion() {
        JQuestion jq = super.toJQuestion();
        List ll = jq.getLabels();
        // The JSON labels are appended to the label list of the superclass result. labels must be
        // non-null.
        ll.addAll(labels.toJsonLabels());
        return jq;
    }
    
    /*
     * Wert für Open-Item setzen, Item-Nummer vorausgesetzt.
     */
    public final void setVariableValue(int id, String text) {
        // Looks up the open variable for item id via getOpenKey. An unknown variable is silently
        // ignored.
        String vn = getOpenKey(id);
        Variable v = compiler.getVariable(vn);
        if ( v != null) {
            v.setText(text);
        }
    }

    /**
     * Items in Liste sammeln
     */
    @Override
    public void collectQuestions(List<Question> l) {
        super.collectQuestions(l);
        if (items != null) {
            // Open variables are added after the questions collected by the superclass.
            l.addAll(items);
        }
    }

    /**
     * Wertelabels fuer den Export: "Code Text"
     */
    @Override
    protected final String[] getLabelArray()
    {
        // Each entry is the code followed by its sanitized text in quotes, e.g. item 2 with text
        // Yes gives 2 "Yes". Without labels the result is an empty array.
        if (labels == null)
        {
            return new String[0];
        }
        List<String> l = new LinkedList<String>();
        for (IndexedVariable3 v : labels.getValueLabels())
        {
            l.add(v.getIndex() + " \"" + AesDecryptAction.sanitizeText(v.getText()) + "\"");
        }
        return l.toArray(new String[l.size()]);
    }

    public final Expression getSettings()
    {
        return settings;
    }
    
    @Override
    List<BaseText> collectBody() {
        // Body texts are gathered in a fixed order: label export items, pre-text, extra label
        // items, then post-text, each passed through addIfPresent. labels must be non-null.
        LinkedList<BaseText> ll = new LinkedList<BaseText>();
        for (BaseText e: labels.getExportItems()) {
            addIfPresent(e,ll);
        };
        
        addIfPresent(preHtml,ll);

        if (extraLabels != null) for (BaseText i: extraLabels.getExportItems()) {
            addIfPresent(i,ll);
        }

        addIfPresent(postHtml,ll);
        
        return ll;
    }
}
