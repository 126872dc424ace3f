package quabedex.base.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * A flexible filter. The following data types can be selected to be accepted
 * by the filter: <li>Data files - all files with the extension *.dat or
 * *.dat_ <li>Quota files - the files qdesc.lst or quotavars.lst<li>
 * Question text files - all files in a folder text in the transfer base
 * directory, except colmap.lst<li>
 * GTC data files - all files in the folder gtc that are not of the types csv,
 * dat, opn, sav or ser and are neither var.inc nor colmap.lst<li>Configuration
 * files - a fixed set of configuration files<li>Preload files - preloads.csv,
 * respm.lst and respo.lst<li>Count vars file
 */
public class TransferFileFilter implements FilenameFilter {
	private boolean checkTextFolder;
	private boolean checkGtcFolder;
	protected String folderName;
	private boolean acceptDatFiles;
	private boolean acceptQuotaFiles;
	private boolean acceptPreloadFiles;
	private boolean acceptConfigFiles;
	private boolean acceptCountVars;

	/**
	 * Creates an instance of the transfer filter.
	 * 
	 * @param folderName
	 *            The naming of the transfer sub-folder related to the type of
	 *            survey that is worked on.
	 * @param checkTextFolder
	 *            If true, accept files in the folder path name/text/filename
	 * @param checkGtcFolder
	 *            If true, check the folder path name/gtc/filename
	 * @param acceptDatFiles
	 *            If accepted, data file are treated as valid
	 * @param acceptQuotaFile
	 *            If accepted, quotas files are treated as valid
	 * @param acceptPreloadFile
	 *            If accepted, preload files are treated as valid
	 * @param acceptConfigFiles
	 *            Accept all configuration files
	 * @param acceptCountVars
	 *            Accept count vars table
	 */
	public TransferFileFilter(String folderName, boolean checkTextFolder, boolean checkGtcFolder, boolean acceptDatFiles, boolean acceptQuotaFiles,
			boolean acceptPreloadFiles, boolean acceptConfigFiles, boolean acceptCountVars) {
		this.folderName = folderName;
		this.checkTextFolder = checkTextFolder;
		this.checkGtcFolder = checkGtcFolder;
		this.acceptDatFiles = acceptDatFiles;
		this.acceptQuotaFiles = acceptQuotaFiles;
		this.acceptPreloadFiles = acceptPreloadFiles;
		this.acceptConfigFiles = acceptConfigFiles;
		this.acceptCountVars = acceptCountVars;
	}

	/**
	 * Determines whether one of the data flags has been set.
	 * 
	 * @return True if all flags are empty.
	 */
	public final boolean hasNoFilters() {
		// When every flag is false, the base accept returns false for every name.
		if (!checkTextFolder && !checkGtcFolder && !acceptDatFiles && !acceptQuotaFiles && !acceptPreloadFiles && !acceptConfigFiles && !acceptCountVars)
			return true;
		return false;
	}

	@Override
	public boolean accept(File directory, String filename) {
		boolean found = false;
		// The overridable hook runs first, so a subclass's data file rule decides before the fixed
		// name lists are checked.
		if (acceptDatFile(directory, filename))
			return true;

		if (acceptQuotaFiles) {
			if (filename.equalsIgnoreCase("quotavars.lst"))
				return true;
			if (filename.equalsIgnoreCase("qdesc.lst"))
				return true;
		}

		// test for preloads
		if (acceptPreloadFiles) {
			if (filename.equalsIgnoreCase("preloads.csv"))
				found = true;
			else if (filename.equalsIgnoreCase("respm.lst"))
				found = true;
			else if (filename.equalsIgnoreCase("respo.lst"))
				found = true;
		}
		if (found)
			return true;

		if (acceptConfigFiles) {
			if (filename.equalsIgnoreCase("reporting.json"))
				return true;
			if (filename.equalsIgnoreCase("config.json"))
				return true;
			if (filename.equalsIgnoreCase("access.lst"))
				return true;
			if (filename.equalsIgnoreCase("active.cfg"))
				return true;
			if (filename.equalsIgnoreCase("idproperties.cfg"))
				return true;
			if (filename.equalsIgnoreCase("title.txt"))
				return true;
			if (filename.equalsIgnoreCase("languages.lst"))
				return true;
			if (filename.equalsIgnoreCase("quotafilter.json"))
				return true;
		}
		if (acceptCountVars && filename.equalsIgnoreCase("countvars.lst"))
			return true;

		if (checkTextFolder) {
			found = false;
			File checkFolder = directory;
			String checkName = filename;
			// walk up the path looking for <folderName>/text
			if (checkFolder != null)
				do {
					String parentFolder = checkFolder.getName();
					// Empty names, as for a root, never set found, but they still become the next
					// checkName.
					if (parentFolder.length() > 0)
						found = parentFolder.equalsIgnoreCase(folderName) && checkName.equalsIgnoreCase("text");
					checkFolder = checkFolder.getParentFile();
					checkName = parentFolder;
				} while (!found && checkFolder != null);
			if (found) {
				// colmap.lst is rejected even inside the text folder.
				if (filename.equalsIgnoreCase("colmap.lst"))
					return false;
				return true;
			}
		}
		if (checkGtcFolder) {
			found = false;
			File checkFolder = directory;
			String checkName = filename;
			// walk up the path looking for <folderName>/gtc
			if (checkFolder != null)
				do {
					String parentFolder = checkFolder.getName();
					if (parentFolder.length() > 0)
						found = parentFolder.equalsIgnoreCase(folderName) && checkName.equalsIgnoreCase("gtc");
					checkFolder = checkFolder.getParentFile();
					checkName = parentFolder;
				} while (!found && checkFolder != null);
			if (found) {
				// filter out some special file
				if (filename.toLowerCase().matches(".*\\.(csv|dat|opn|sav|ser)$") || filename.equalsIgnoreCase("var.inc"))
					return false;
				if (filename.equalsIgnoreCase("colmap.lst"))
					return false;
				return true;
			}
		}
		return false;
	}

	/**
	 * Determines whether a data file is accepted by the filter. Subclasses can
	 * override this to modify the acceptance criteria.
	 *
	 * @param directory
	 *            A directory of the file system.
	 * @param filename
	 *            A file name.
	 * @return If false, the file does not qualify as a data file.
	 */
	protected boolean acceptDatFile(File directory, String filename) {
		// Matches ".dat" followed by zero or more underscores, e.g. "a.dat" or "a.dat__". This
		// check is case-sensitive, so "A.DAT" is rejected.
		if (acceptDatFiles && filename.matches(".*\\.dat\\_*$"))
			return true;
		return false;
	}

}
