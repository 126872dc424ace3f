package quabedex.base;

/**
 * 
 * #macro ... #endmacro
 * 
 */
final class MacroDefinition extends BaseBlock implements Named {
    /** name of the macro */
    private String macroName;
    /** macro parameter */
    private String[] params;

    /**
     * Constructor
     * 
     * @param id
     *            id
     * @param macroName
     *            macro name
     * @param params
     *            optional params
     * @param src
     *            source
     * @param path
     *            path
     * @param ressources
     *            ressources
     * @param output
     *            target
     * @param blockParent
     *            parennt
     */
    MacroDefinition(final String id, final String macroName, final String[] params,
        final LineBuffer src, final String path, final RessourceAccess ressources,
        final MessageReporter output, final TemplateData blockParent) {
        // Reads lines from src up to the end marker of this macro; nested macro blocks stay in the
        // body.
        super(id, path, ressources, output, blockParent);
        lines = new LineBuffer();
        this.macroName = macroName;
        this.params = params;
        int depth = 0;
        while (src.hasNext()) {
            String line = src.next();
            String trimmed = line.trim();
            int len = trimmed.length();
            boolean end = false;
            // Any line starting with #macro except #macroend opens a nested level.
            if (len > 6
                && trimmed.substring(0, 6).equalsIgnoreCase("#macro")
                && !trimmed.equalsIgnoreCase("#macroend")) {
                depth++;
            }
            // Both end markers are nine characters long, so only trimmed lines of that length are
            // compared, ignoring case.
            if (len == 9) {
                /** search for "#endmacro" or "#macroend" */
                if (trimmed.equalsIgnoreCase("#endmacro")) {
                    end = true;
                }
                if (!end) {
                    if (trimmed.equalsIgnoreCase("#macroend")) {
                        end = true;
                    }
                }
            }
            if (end) {
                // An end marker that closes a nested level is stored; the one that takes depth
                // below zero ends this macro and is not stored.
                if (--depth < 0) {
                    break;
                }
            }
            lines.addLine(line);
        }
    }

    /**
     * Setter
     * 
     * @param owner
     *            suite
     */
    public final void setOwner(final ReplaceParameters owner) {
        macroContext = owner;
    }

    /**
     * Getter
     * 
     * {@inheritDoc}
     */
    @Override
    public final String getName() {
        return macroName;
    }

    /** @return the params */
    public final String[] getBody() {
        // Returns the parameter names given to the constructor.
        return params;
    }

}
