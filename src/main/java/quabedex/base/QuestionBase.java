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

    public QuestionBase(QuestionDefinition qd)
    {
        this(qd, true);
    }

    public QuestionBase(QuestionDefinition qd, boolean openvars)
    {
        super(qd);

        MessageReporter c = context.getLogger();
        labels = qd.getLabelGroup();
        String src = qd.getSourceName();

        if (labels == null && src != null)
        {
            AbstractQuestion aq = context.getQuestion(src);
            if (aq != null)
            {
                labels = ((QuestionBase) aq).labels;
            }
        }

        if (labels == null)
        {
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
                labels.setCollectMode(true,true);
            }
        }

        String s;
        if ((s = qd.getPreText()) != null)
        {
            preHtml = context.addEntry(getName() + "_htmlpre", s);
        }

        if ((s = qd.getPostText()) != null)
        {
            postHtml = context.addEntry(getName() + "_htmlpost", s);
        }

        extraLabels = qd.getExtraLabelGroup();
        settings = qd.getSettingsExpression();

        if ((s = qd.getLabelSourceName()) != null)
        {
            labels.setLabelSource(s);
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

        if (context.getPostEdit() == POSTEDIT.opens
                && (items != null && !items.isEmpty()))
        {
            opensOnPostEdit = true;
        }
    }

    /**
     * Variablen (und ggf. Assertions) für offene Antwortkategorien anlegen
     */
    public final void createOpenVariables()
    {
        if (labels != null)
        {
            LinkedList ll = labels.getItemList();
            for (Object o : ll)
            {
                GridItem gi = (GridItem) o;
                if (gi.isOpen())
                {
                    if (items == null)
                    {
                        items = new LinkedList<Question>();
                    }
                    String vn = getName() + "." + gi.getCode() + ".open";
                    TextVariable v = new TextVariable(vn, context);
                    v.type = Variable.VARTYPE.OPENLABEL;
                    v.setSource((ValueSource) null);
                    context.addVariable(v, true);
                    items.add(v);
                    if (context.hasOpenAssertion())
                    {
                        String text = context.getOpenAssertionText();
                        int idx;
                        if ((idx = text.indexOf("@value")) >= 0)
                        {
                            String pre = "";
                            String post = "";
                            if (idx > 0)
                            {
                                pre = text.substring(0, idx);
                            }
                            if (text.length() > idx + 5)
                            {
                                post = text.substring(idx + 6);
                            }
                            text = pre + gi.getCode() + post;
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
                            text = pre + gi.getCode() + post;
                        }
                        addAssertion(text, vn, gi.getCode());
                    }
                }
            }
        }
    }

    @Override
    public void resetValues()
    {
        if (items != null)
        {
            for (Question q : items)
            {
                ((TextVariable) q).clear();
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
    public void addLabels(LinkedList<NamedExpression> ll)
    {
        labels.export(ll);
    }

    @Override
    public void attach()
    {
        super.attach();
        if (labels != null)
        {
            labels.resolve(context);
        }

        if (settings != null)
        {
            settings.initialize(context);
        }

        if (extraLabels != null)
        {
            extraLabels.resolve(context);
        }
    }

    @Override
    public final void applyText(String name, MessageReporter c)
    {
        labels.loadOrder(name, c);
    }

    @Override
    public void reset()
    {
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

    /*
     * Bearbeitung der Fragentexte vorbereiten
     */
    @Override
    public void prepareRender(quabedex.base.enums.SCREENRENDERREASON xr)
    {
        super.prepareRender(xr);
        labels.countMatches(settings);
        labels.reorderBySource();
        if (extraLabels != null)
        {
            extraLabels.countMatches(settings);
            extraLabels.reorderBySource();
        }

    }

    /**
     * Gruppe für Ausdrücke weitergeben
     * @param stl aktuelle Token
     * @return passende Elemente aus Textgruppe
     */
    @Override
    public final ScriptSource buildExpression(Token[] stl)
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

        labels.countMatches(settings);
        LinkedList<Element2> ll = labels.collectItems(
                context.isIgnoreFilter(),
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
    public final String getTitle()
    {
        return labels.toSpecString();
    }

    /**
     * exklusives Item angegeben?
     */
    @Override
    public final boolean isFlagged()
    {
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
        String script = String.format("(strlen(%s) ge 1) xor (not(%d in %s)) \"%s\"", on,idx,getName(),text);
        String name = on+"_qopnassrt";
        assertions.add(new Assertion(name,script,context,1,getName(),2));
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
    public JQuestion toQuestion() {
        JQuestion jq = super.toQuestion();
        List ll = jq.getLabels();
        ll.addAll(labels.toJsonLabels());
        return jq;
    }
    
    /*
     * Wert für Open-Item setzen, Item-Nummer vorausgesetzt.
     */
    public final void setVariableValue(int id, String text) {
        String vn = getOpenKey(id);
        Variable v = context.getVariable(vn);
        if ( v != null) {
            v.setText(text);
        }
    }

    /**
     * Items in Liste sammeln
     */
    @Override
    public void collectItems(List<Question> l) {
        super.collectItems(l);
        if (items != null) {
            l.addAll(items);
        }
    }

    public final Expression getSettings()
    {
        return settings;
    }
    
    @Override
    List<BaseText> collectTexts() {
        LinkedList<BaseText> ll = new LinkedList<BaseText>();
        for (BaseText e: labels.getExportItems()) {
            addText(e,ll);
        };
        
        addText(preHtml,ll);

        if (extraLabels != null) for (BaseText i: extraLabels.getExportItems()) {
            addText(i,ll);
        }

        addText(postHtml,ll);
        
        return ll;
    }
}
