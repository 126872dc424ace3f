package quabedex.base;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filters for usage files (*.usg files)
 * 
 */
final class UsageFileFilter implements FilenameFilter {

    UsageFileFilter(final UsageStore store) {

        super();
    }

    /**
     * Filters directory listings for
     * <code>*.usg</code> files.
     * 
     * @return <code>true</code> if file matched the criterion,
     *         <code>false</code> otherwise
     */
    @Override
    public final boolean accept(final File dir, final String name) {

        // The comparison ignores case, so "A.USG" matches. The directory is not examined.
        return name.toLowerCase().endsWith(".usg");
    }
}
