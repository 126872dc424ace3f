/*
 * Base for output actions: a subclass supplies buildValue, and run stores that string in the
 * resource as the default under the survey id captured at construction; execute does nothing, and
 * the label stays "print" until setLabel changes it.
 */
package quabedex.base;

/**
 * Handler for output actions.
 *
 */
abstract class AbstractOutputAction implements Action
{
    private String name;
    private RessourceAccess resource;
    private String label;



    
    AbstractOutputAction(SurveyScriptCompiler question, RessourceAccess tResource)
    {
        resource = tResource;
        name = question.getSurveyId();
        label = "print";
    }
    
    @Override
    public void execute(SurveyScriptCompiler question) {}

    public abstract String buildValue();
    
    @Override
    public final void run()
    {
        // buildValue is called again on every run, so the stored default reflects the state at run
        // time.
        resource.setDefault(name, buildValue());
    }

    /**
     * label of the action, "print" by default
     */
    public final String getLabel() {
        return label;
    }

    public final void setLabel(String label) {
        this.label = label;
    }
    
    
}
