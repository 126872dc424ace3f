package quabedex.base.json.model;

import java.io.Serializable;

/**
 * Eintrag der Umfrageauswahl auf der Hauptseite.
 */
public class SelectableSurvey implements Serializable {
	private static final long serialVersionUID = -3381693005577305208L;

	private String name;
	private String title;
	private boolean active;
}
