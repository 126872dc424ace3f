/*
 * Holds the settings of one survey as a bean: private fields with simple getters and setters, most
 * of them storing and returning the given value unchanged. The list and map fields start as empty
 * collections, and their getters hand out those same live objects, so callers that add or remove
 * entries change the settings directly. Only setAccessList guards against null; every other setter
 * stores null as given.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.enums.CAPI_INTERVIEW_MODE;
import quabedex.base.enums.CAPI_SYNC_MODE;

/**
 * Settings of one survey, stored as <code>&lt;dataDir&gt;/&lt;survey&gt;/config.json</code>
 * (also used for the entries of the survey archive).
 */
public class SurveySettings implements Serializable {
	/**
	 * Java serialization compares this value when reading, so changing it makes instances
	 * serialized before the change unreadable.
	 */
	private static final long serialVersionUID = 3127741845103452298L;

	private String surveyId;
	/** name of the archive entry */
	private String name;
	/**
	 * Starts as the empty string, so getTitle returns "" rather than null until setTitle(null) is
	 * called.
	 */
	private String title = "";
	private String note;
	private boolean active;
	private boolean publicSurvey;
	/** logins allowed to work with the survey */
	private List<String> accessList = new LinkedList<>();
	/** interviewers assigned to the survey (CAPI/panel) */
	private List<String> interviewers = new LinkedList<>();
	/** value -> key of the questionnaire languages */
	private Map<String, String> languages = new LinkedHashMap<>();
	/** language switches offered in the questionnaire */
	private Map<String, String> languageSwitches = new LinkedHashMap<>();
	/** questionnaire view settings */
	private Map<String, String> settings = new LinkedHashMap<>();
	private List<String> startOptions = new LinkedList<>();
	/**
	 * Both CAPI modes start as null; a caller must handle a survey for which no mode was ever set.
	 */
	private CAPI_INTERVIEW_MODE interviewMode;
	private CAPI_SYNC_MODE syncMode;
	private String apiKey;
	private Boolean offerTestmode = Boolean.FALSE;
	/**
	 * Starts at 0; because it is a Long, setVersion(null) makes getVersion return null, and
	 * unboxing that result throws a NullPointerException.
	 */
	private Long version = Long.valueOf(0L);
	/** archive the survey refers to */
	private String archive;
	private Date lastModified;
	private CatiSettings catiSettings;
	private boolean useRespId;
	private boolean acceptUnknownIds;
	private String respIdField;
	private boolean countLfd;

	public SurveySettings() {
	}

	public final void setSurveyId(String surveyId) {
		this.surveyId = surveyId;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final String getTitle() {
		return title;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final void setNote(String note) {
		this.note = note;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final boolean isPublic() {
		return publicSurvey;
	}

	/**
	 * The live list is returned, not a copy, so edits by the caller change these settings.
	 */
	public final List<String> getAccessList() {
		return accessList;
	}

	public final void setAccessList(List<String> accessList) {
		// A null argument becomes a fresh empty list, so after setAccessList(null),
		// getAccessList().isEmpty() is true rather than throwing.
		this.accessList = accessList != null ? accessList : new LinkedList<>();
	}

	public final List<String> getInterviewers() {
		return interviewers;
	}

	public final void setLanguages(Map<String, String> languages) {
		// Replaces the ordered map created at the field, keeping the caller's map and its
		// iteration order, or null if null is passed.
		this.languages = languages;
	}

	public final Map<String, String> getLanguageSwitches() {
		return languageSwitches;
	}

	public final void setLanguageSwitches(Map<String, String> languageSwitches) {
		this.languageSwitches = languageSwitches;
	}

	/**
	 * Returns the live view-settings map; puts and removes by the caller act on these settings
	 * directly.
	 */
	public final Map<String, String> getSettingsMap() {
		return settings;
	}

	public final List<String> getStartOptions() {
		return startOptions;
	}

	public final CAPI_INTERVIEW_MODE getInterviewMode() {
		return interviewMode;
	}

	public final void setInterviewMode(CAPI_INTERVIEW_MODE interviewMode) {
		this.interviewMode = interviewMode;
	}

	public final CAPI_SYNC_MODE getSyncMode() {
		return syncMode;
	}

	public final void setSyncMode(CAPI_SYNC_MODE syncMode) {
		this.syncMode = syncMode;
	}

	public final String getApiKey() {
		return apiKey;
	}

	public final Boolean getOfferTestmode() {
		return offerTestmode;
	}

	public final Long getVersion() {
		return version;
	}

	public final void setVersion(Long version) {
		this.version = version;
	}

	public final String getArchive() {
		return archive;
	}

	public final void setArchive(String archive) {
		this.archive = archive;
	}

	public final void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public final CatiSettings getCatiSettings() {
		return catiSettings;
	}

	public final void setCatiSettings(CatiSettings catiSettings) {
		this.catiSettings = catiSettings;
	}

	public final void setUseRespId(boolean useRespId) {
		this.useRespId = useRespId;
	}

	/**
	 * @return whether respondents with an id not on the id list may start
	 */
	public final boolean isAcceptUnknownIds() {
		return acceptUnknownIds;
	}

	public final void setAcceptUnknownIds(boolean acceptUnknownIds) {
		this.acceptUnknownIds = acceptUnknownIds;
	}

	public final void setRespIdField(String respIdField) {
		this.respIdField = respIdField;
	}

	/**
	 * @return whether a running number (lfd) is counted for new cases
	 */
	public final boolean isCountLfd() {
		return countLfd;
	}
}
