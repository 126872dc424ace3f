package quabedex.base.json.model;

import java.io.File;
import java.io.Serializable;

import quabedex.base.enums.MEDIA_TYPE;

/**
 * A data or media file of an uploaded case. Media files lie in a folder named
 * after their media type (<code>.../&lt;MEDIA_TYPE&gt;/&lt;case&gt;/&lt;file&gt;</code>);
 * for data files the type is null.
 */
public class DatafileDescriptor implements Serializable {
	private static final long serialVersionUID = 6551906786140823177L;

	private final File file;
	private final MEDIA_TYPE type;

	public DatafileDescriptor(File file) {
		this.file = file;
		this.type = findType(file);
	}

	private static MEDIA_TYPE findType(File file) {
		File dir = file.getParentFile();
		for (int level = 0; level < 2 && dir != null; level++, dir = dir.getParentFile()) {
			for (MEDIA_TYPE t : MEDIA_TYPE.values()) {
				if (t != MEDIA_TYPE.all && t.name().equals(dir.getName())) {
					return t;
				}
			}
		}
		return null;
	}

	public final File getFile() {
		return file;
	}

	public final String getFileName() {
		return file.getName();
	}

	public final MEDIA_TYPE getType() {
		return type;
	}
}
