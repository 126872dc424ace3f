/*
 * Describes one backup archive from its file: the name without ".zip", the parent directory name
 * as the survey, and a date parsed from the text after the last underscore.
 */
package quabedex.base;

import java.io.File;
import java.io.Serializable;
import java.text.ParseException;
import java.util.Date;

public class BackupDescriptor implements Serializable
{

	private static final long serialVersionUID = -6017520133432968581L;
	private String filename;
	private String survey;
	private Date date;

	public BackupDescriptor(File file)
	{
		this.filename = file.getName();
		this.survey = file.getParentFile().getName();
		this.filename = filename.replace(".zip", "");

		int idx;
		// The date stays null when there is no underscore after the first character or when
		// parsing fails.
		if ( (idx = filename.lastIndexOf("_")) > 0) {
			try {
				this.date = Ressources.COMPACT_TIMESTAMP_FORMAT.parse(filename.substring(idx + 1));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
	}

}
