package quabedex.base;

import de.jalvivan.q.usage.model.Company;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;

import quabedex.base.misc.FileUtils;

/**
 * Stores usage data as <c>*.usg</c> files in the
 * subdirectory <c>usage</c> of a base directory.
 * 
 */
final class UsageStore {

    /** base directory */
    private String directory;

    /** file name filter */
    private FilenameFilter filter = new UsageFileFilter(this);

    /**
     * Default constructor.
     * 
     * @param directory base directory
     * 
     * @see #directory
     * 
     */
    UsageStore(final String directory) {

        this.directory = directory;
    }

    /**
     * Writes the usage data to a new file named
     * after the current time.
     * 
     * @return <code>false</code> if the base directory is missing
     *         or the usage directory cannot be created,
     *         otherwise the result of writing the file
     */
    public final synchronized boolean saveUsage(final Company data) {

        final File fq = new File(this.directory);
        // The base directory is never created, but the usage subdirectory is, including missing
        // parents.
        if (!fq.exists()) {
            return false;
        }

        final File dir = RessourceAccessImpl.joinPath(new String[] {
                this.directory,
                "usage"
        });
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                return false;
            }
        }

        File usageFile;
        // Files are named "<milliseconds>.usg". While that name exists, the loop spins until the
        // clock moves on. Synchronization only orders callers of this object.
        while ((usageFile = RessourceAccessImpl.joinPath(new String[] {
                dir.getAbsolutePath(), new Date().getTime() + ".usg"
        }))
                .exists()) {

            continue;
        }
        return FileUtils.writeObject(data, usageFile);
    }

    /**
     * Reads every stored usage file and hands it <c>target</c>;
     * files whose result is not 1 are deleted.
     * 
     * @param target value passed to each stored usage object
     * 
     */
    public final synchronized void purgeUsage(final String target) {

        Company usageData;

        final File fq = new File(this.directory);
        if (!fq.exists()) {
            return;
        }

        final File dir = RessourceAccessImpl.joinPath(new String[] {
                this.directory,
                "usage"
        });
        if (!dir.exists()) {
            return;
        }

        for (final File usageFile: dir.listFiles(this.filter)) {

            usageData = (Company) FileUtils.readObject(usageFile);

            // A result of -1 keeps the file for a later run; any other result deletes it.
            if (usageData.postUsage(target) != -1) {

                usageFile.delete();
            }
        }
    }
}
