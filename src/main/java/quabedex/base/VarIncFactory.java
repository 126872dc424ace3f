package quabedex.base;

/**
 * A factory interface for creating output files.
 * 
 */
public interface VarIncFactory {
    /**
     * Creates the outputfile.
     *
     * @param settings
     *            The settings
     * @param headerLine
     *            The header line
     * @param colmap
     *            The colmap
     * @param name
     *            The file name
     * @param id
     *            The id
     * @param writeUal
     *            The write flag
     * @return The outfile
     */
    OutputFlags create(final VarIncSettings settings,
            final LineBuffer headerLine, final Colmap colmap, final String name,
            final String id, final boolean writeUal);

}
