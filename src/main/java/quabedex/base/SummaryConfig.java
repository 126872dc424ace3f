/*
 * Reads three yes/no switches from the survey's text/summary.cfg properties file once, at
 * construction; the getters only return the stored flags.
 */
package quabedex.base;

import java.io.FileInputStream;
import java.util.Properties;

@Deprecated
public final class SummaryConfig {

	private boolean hasTables;
	private boolean hasStats;
	private boolean hasOverview;

	public SummaryConfig(String surveyName, String baseFolder) {
		// Any exception, such as a missing file, is swallowed, and every flag stays false.
		try {

			Properties p;
			FileInputStream fis = new FileInputStream(baseFolder + "/"
					+ surveyName + "/text" + "/summary.cfg");

			p = new Properties();
			p.load(fis);
			fis.close();

			// Each flag is true only when its key's value is exactly "yes", case included.
			hasOverview = (p.getProperty("overview") != null && p.getProperty(
					"overview").equals("yes"));
			hasStats = (p.getProperty("stats") != null && p.getProperty("stats")
					.equals("yes"));
			hasTables = (p.getProperty("tables") != null && p.getProperty(
					"tables").equals("yes"));

		} catch (Exception e) {
		}
	}

	public boolean hasOverview() {
		return hasOverview;
	}

	public boolean hasStats() {

		return hasStats;
	}

	public boolean hasTables() {

		return hasTables;
	}

}
