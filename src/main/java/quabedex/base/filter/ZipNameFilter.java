package quabedex.base.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Implementation of a filename filter for zip files ending in an underscore and
 * a 14 digit number
 */
public final class ZipNameFilter implements FilenameFilter {
	/** The zip name pattern */
	public static String zipPattern = ".*\\_\\d{14}\\.zip";

	@Override
	public final boolean accept(File directory, String filename) {
		// matches needs the whole name to fit, e.g. "x_12345678901234.zip". A 13-digit suffix or
		// ".ZIP" is rejected.
		if (filename.matches(zipPattern))
			return true;
		return false;
	}
}
