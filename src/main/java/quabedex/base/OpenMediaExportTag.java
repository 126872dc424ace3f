package quabedex.base;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * OpenMediaExportTag Objekt
 * kapselt eine Menge von Ids, die am gleichen Zeitpunkt exportiert wurden
 * 
 */
public class OpenMediaExportTag extends HashSet<Long> implements Serializable{
	private static final long serialVersionUID = -8671491043850348111L;

	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
	private Date d = new Date();
	private String identifier;	
	
	/**
	 * Erzeugt neues Tag-Objekt
	 * 
	 * @param tagName - Name zur Identifizierung
	 * @param openDataIds - Set<Long>
	 */
	public OpenMediaExportTag(String tagName	, Set<Long> openDataIds) {
		// Construction time as yyyyMMdd_HHmmss, a space, then tagName; trim drops the trailing
		// space when tagName is blank.
		this.identifier = String.format("%s %s", sdf.format(d), tagName).trim();
		// The ids are copied in, so later changes to openDataIds do not affect the tag.
		this.addAll(openDataIds);
	}

	/** @return an unique identififer */
	public final String getIdentifier() {
		return this.identifier;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof OpenMediaExportTag)) return false;
		
		OpenMediaExportTag omet = (OpenMediaExportTag) obj;
		// Only the identifier is compared; the ids in the set are ignored.
		return this.identifier.equals(omet.identifier);
	}	
}
