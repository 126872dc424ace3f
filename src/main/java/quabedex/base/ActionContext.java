package quabedex.base;

/**
 * The interview an action runs in, as written to the survey log.
 */
public interface ActionContext {

	/** @return the survey */
	String getSurveyId();

	/** @return the case (respondent) id */
	String getStudyId();

	/** @return the name of the current screen */
	String getCurrentScreen();
}
