/*
 * Read-only request for log data: a filename, survey, respondent id, screen, mode, interviewer, an
 * optional case id and column names, exposed only through getters. With no setters or constructor
 * arguments, the fields stay null unless filled during deserialization.
 */
package quabedex.base.json.model;

import java.io.Serializable;

public class LogRequest implements Serializable {

	private static final long serialVersionUID = 4354043045629192590L;

	private String filename;
	private String survey;
	private String respid;
	private String screen;
	private String mode;
	private String interviewer;
	
	/**
	 * Boxed Long, so callers must handle null when no case id was given.
	 */
	private Long caseid;
	private String[] columns;

	public final String getFilename() {
		return filename;
	}

	public final String getSurvey() {
		return survey;
	}

	public final String getRespid() {
		return respid;
	}

	public final String getScreen() {
		return screen;
	}

	public final Long getCaseid() {
		return caseid;
	}

	/**
	 * Returns the internal array itself, so changes by the caller show up in this object.
	 */
	public final String[] getColumns() {
		return columns;
	}

	public final String getMode() {
		return mode;
	}

	public final String getInterviewer() {
		return interviewer;
	}	
}
