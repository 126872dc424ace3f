package quabedex.base.json.export;

import com.google.gson.JsonSyntaxException;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.Assertion;
import quabedex.base.Expression;
import quabedex.base.Question;
import quabedex.base.AbstractQuestion;
import quabedex.base.NumericVariable;
import quabedex.base.Block;
import quabedex.base.QScreen;
import quabedex.base.enums.QTYPE;
import quabedex.base.misc.DataUtils;

/**
 * Class for export/import to json format
 * Base class of the json element types
 */
@SuppressWarnings("unused")
public abstract class JsonQElement
{
    protected String name;
    
    protected QTYPE type;
    
    protected String sortTemplate;
    
    protected String sortId;
    
    protected List<String> gridLabelRestrict;
    protected String restrict;
    
    protected String filter;
    
    protected List<JsonAssert> assertions;
    
    /**
     * json content of the element text, null if it is not valid json
     */
    protected Map<String, Object> json;
    
    protected String htmlPreText, htmlPostText;

    protected String preHelptext, postHelptext;
    protected String preInterviewerHelptext, postInterviewerHelptext;

    protected String text;
    
    protected String anchor;

    protected Boolean anchorRepeat;

    protected Boolean isRandom;

    protected Boolean isBipolar;

    protected Boolean noMissing;
    
    protected Boolean postEditable;
    
    protected String noAnswerLabel;
    
    protected Boolean isTransposed;
    
    protected String title;
    
    protected Integer size;
    
    protected List<JsonLabelEntity> labels;
    
    protected List<JsonLabelEntity> items;

    protected List<List<JsonLabelEntity>> gridLabelGroups;
    
    protected List<String> header, footer;

    protected Integer labelRepeat;
    
    protected Integer maxRows;

    protected String initial;
    
    protected Map<String, List<Double>> values;

    protected Map<String, String> openvalues;

    /**
     * element text that could not be parsed as json
     */
    protected String jsonString;
    
    /**
     * true if the element text could not be parsed as json
     */
    protected Boolean jsonError;

    /**
     * Constructor used for import
     * 
     * @param name Element name
     */
    public JsonQElement(String name) 
    {
        super();
        this.name = name;
    }

    /**
     * Constructor used for export
     * 
     * @param block Source object
     */
    public JsonQElement(Block block, boolean formatted)
    {
        super();
        this.name = block.getName();

        this.sortId = block.getLabel();
        
        this.type = block.isFinal() ? QTYPE.screen : QTYPE.block;
        
        List<Assertion> fa = block.getAssertions();
        
        String text = block.getJson(!formatted).replaceAll("[\\r\\n]+", " ").trim();
        parseJson(text);
        applyFilterAndAssertions(block.getFilter(), fa, formatted);
    }
    
    /**
     * Constructor used for export
     * 
     * @param page Source object
     */
    public JsonQElement(QScreen page, boolean formatted) 
    {
        super();
        this.name = page.getName();
        
        this.sortId = page.getHelpText();
        this.type = QTYPE.screen;
        
        List<Assertion> assertions = page.getActions();
        
        String jsonString = page.resolveQuestionText(formatted).replaceAll("[\\r\\n]+", " ").trim();
        parseJson(jsonString);
        applyFilterAndAssertions(page.getHelpTiming(), assertions, formatted);
    }

    /**
     * Constructor used for export
     * 
     * @param question Source object
     */
    public JsonQElement(AbstractQuestion question, boolean formatted) 
    {
        super();
        this.name = question.getName();
        this.sortId = question.getHelpText();
        
        List<Assertion> assertions = question.getAssertions();
        
        String text = question.getText(formatted).replaceAll("[\\r\\n]+", " ").trim();
        parseJson(text);
        
        if (question.isPostEditable())
            this.postEditable = true;

        applyFilterAndAssertions(question.getFilter(), assertions, formatted);
    }
    
    /**
     * Constructor used for export
     * 
     * @param var Source object
     */
    public JsonQElement(NumericVariable var, boolean formatted) 
    {
        super();
        this.name = var.getName();

        applyFilterAndAssertions(var.getExpression(), null, formatted);
    }

    /**
     * Constructor used for export
     * 
     * @param question  the question object that needs to be serialized to JSON
     */
    public JsonQElement(Question question, boolean formatted)  
    {
        super();
        this.name = question.getName();
        
        String text = question.getText(formatted).replaceAll("[\\r\\n]+", " ").trim();
        parseJson(text);
    }

    /**
     * stores the filter and the non-global assertions
     * 
     * @param filter
     * @param assertions
     */
    private void applyFilterAndAssertions(Expression filter, List<Assertion> assertions, boolean formatted)
    {
        if (filter != null)
            this.filter = filter.getTextWithoutChangepbar();
        
        // empty sort ids are stored as null
        if (this.sortId != null && this.sortId.trim().length() == 0)
            this.sortId = null;

        if (assertions != null)
        {
            for (Assertion a : assertions)
            {
                if (a.isGlobal())
                    continue;
                if (this.assertions == null)
                    this.assertions = new LinkedList<>();
                this.assertions.add(new JsonAssert(a, formatted));
            }
        }
    }

    /**
     * parse the text as JSON, keeping the raw text if it is not valid
     */
    private void parseJson(String text)
    {
        if (text.length() > 0)
        {
            try
            {
                this.json = DataUtils.fromJson(text, Map.class);
            }
            catch (JsonSyntaxException je)
            {
                this.jsonError  = true;
                this.jsonString = text;
            }
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof JsonQElement))
            return false;
        
        JsonQElement qe = (JsonQElement) other;
        
        if (this.name == null || qe.name == null)
            return false;
        
        return qe.name.equals(this.name);
    }
}
