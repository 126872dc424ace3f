package quabedex.base.misc;

import java.io.File;
import java.util.HashMap;

/**
 * The files of a folder with their last modification time, to tell later on
 * whether the folder content changed.
 */
public class FolderSnapshot extends HashMap<File, Long> {
	private static final long serialVersionUID = 5305823711436530867L;

	public FolderSnapshot(File folder) {
		File[] files = folder == null ? null : folder.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					put(f, Long.valueOf(f.lastModified()));
				}
			}
		}
	}
}
