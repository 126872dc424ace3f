/*
 * Copies an Assertion into plain fields for JSON export. Each field stays null unless the source
 * supplies a meaningful value, so unset options carry no value.
 */
package quabedex.base.json.export;

import quabedex.base.Assertion;
import quabedex.base.ConditionalItem;
import quabedex.base.Expression;
import quabedex.base.BaseText;

/**
 * Class for export/import to json format
 */
@SuppressWarnings("unused")
public class JsonAssert 
{
    private String condition;
    private Integer exit;
    private Integer attempts;
    private String filter;
    private String message;

    /**
     * Constructor used for export
     * 
     * @param assertion   Source object
     */
    public JsonAssert(Assertion assertion, boolean formatted)
    {
        super();
        
        // The exit code is copied only when exit is enabled on the assertion.
        if (assertion.isExitEnabled())
            this.exit = assertion.getExitCode();

        int count = assertion.getAttempts();
        // Only real limits are kept: a count of 3 is stored, while 0, negatives and
        // Integer.MAX_VALUE leave attempts null.
        if (count > 0 && count != Integer.MAX_VALUE)
            this.attempts = count;
        
        Expression condition = assertion.getCondition();
        if (condition != null)
            this.condition = condition.getTextWithoutChangepbar(); 

        BaseText message = assertion.getText();
        if (message != null)
        {
            // Runs of CR/LF become one space before trimming, so "a\r\n\nb" gives "a b"; an empty
            // result leaves message null.
            String text = message.getFormatted(formatted, true).replaceAll("[\\r\\n]+", " ").trim();
            if (text.length() > 0)
                this.message = text;
        }
        
        /*
         * add filter if item is ConditionalItem
         */
        if (assertion instanceof ConditionalItem)
        {
            // Only a ConditionalItem has a second condition, and it is exported as the filter.
            final ConditionalItem item = (ConditionalItem) assertion;
            final Expression filter = item.getCondition2();
            if (filter != null)
                this.filter = filter.getTextWithoutChangepbar();
        }
    }
}
