package quabedex.base;

/**
 * 
 * Line source over a survey's script file for the <c>TokenBuilder</c>.
 * Handles the directives and macro calls like {@link BaseBlock} and
 * declares the preload variables of the data file ahead of the script lines.
 *  
 */
public final class SkriptTokenSource extends BaseBlock {

    /**
     * Creates the source of a survey script.
     * 
     * @param name name of the script file, used in messages
     * @param script lines of the script
     * @param surveyId the survey, base path for include files
     * @param access {@link RessourceAccessImpl} for include files
     * @param reporter {@link MessageReporter} for errors, warnings and debugging messages
     * @param preloadVars names of the preload fields to declare as text variables, may be null
     */
    public SkriptTokenSource(final String name,
                             final LineBuffer script,
                             final String surveyId,
                             final RessourceAccessImpl access,
                             final MessageReporter reporter,
                             final String[] preloadVars) {

        super(name, withPreloads(script, preloadVars), surveyId, access, reporter, new TemplateData(), null);
    }

    /**
     * @return the script lines, preceded by a declaration <code>string NAME;</code> for each preload field
     */
    private static LineBuffer withPreloads(final LineBuffer script, final String[] preloadVars) {

        if (preloadVars == null || preloadVars.length == 0) {
            return script;
        }
        LineBuffer lines = new LineBuffer();
        for (String var : preloadVars) {
            if (var != null && !var.trim().isEmpty()) {
                lines.addLine("string " + var.trim() + ";");
            }
        }
        lines.addAll(script);
        return lines;
    }
}
