package quabedex.base.filter;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Implements a simple acceptance of all files
 */
public final class AcceptAllFilter implements FilenameFilter {

	@Override
	public final boolean accept(File directory, String filename) {
		// Directory and name are ignored, so every entry is accepted, including subfolders.
		return true;
	}
}
