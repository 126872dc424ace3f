package quabedex.base.filter;

import java.io.File;
import java.io.FilenameFilter;

import quabedex.base.misc.DataUtils;

/**
 * Implementation of a filter for survey data files
 */
public final class SurveyFileFilter implements FilenameFilter {
	private String survey;
	private String unit;
	private String session;
	private String fileType;

	/**
	 * Creates a new instance of the filter
	 * 
	 * @param survey
	 *            The survey name
	 * @param unit
	 *            The interviewing unit
	 * @param session
	 *            A session string
	 * @param fileType
	 *            True = complete, false = breakoff, null = any
	 */
	public SurveyFileFilter(String survey, String unit, String session, Boolean fileType) {
		this.survey = survey;
		this.unit = unit;
		this.session = session;
		// fileType holds the expected last name part: true gives "cmpl.dat", false gives
		// "brk.dat", and null leaves it unchecked.
		this.fileType = null;
		if (fileType != null)
			this.fileType = fileType ? "cmpl.dat" : "brk.dat";
	}

	@Override
	public final boolean accept(File directory, String fileName) {
		String[] dataName;
		// Exactly five parts are required, for example "s#u#x#y#cmpl.dat". The part at index 3 is
		// never compared.
		if ((dataName = fileName.split("#")).length != 5)
			return false;

		// A criterion that DataUtils.isAnyEmpty reports as empty is skipped, so it matches any
		// value.
		if (!DataUtils.isAnyEmpty(new String[] { survey }) && !dataName[0].equals(survey))
			return false;

		if (!DataUtils.isAnyEmpty(new String[] { unit }) && !dataName[1].equals(unit))
			return false;

		if (!DataUtils.isAnyEmpty(new String[] { session }) && !dataName[2].equals(session))
			return false;

		if (!DataUtils.isAnyEmpty(new String[] { fileType }) && !dataName[4].equals(fileType))
			return false;

		return true;
	}
}
