package quabedex.base.json.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * Reporting rights of one user of a survey (part of reporting.json).
 */
public class ReportingUserFilter implements Serializable {
	private static final long serialVersionUID = 2213468019645381178L;

	private boolean overview = true;
	private boolean stats = true;
	private boolean tables = true;
	private boolean livetabs;
	/** table definition file of the user, in the gtc folder */
	private String tabFile = "a.tab";
	/** the quotas shown to the user, null = all */
	private List<String> quotas;

	public ReportingUserFilter() {
	}

	public final void setOverview(boolean overview) {
		this.overview = overview;
	}

	public final void setStats(boolean stats) {
		this.stats = stats;
	}

	public final void setTables(boolean tables) {
		this.tables = tables;
	}

	public final void setLivetabs(boolean livetabs) {
		this.livetabs = livetabs;
	}

	public final String getTabFile() {
		return tabFile;
	}

	public final void setTabFile(String tabFile) {
		this.tabFile = tabFile;
	}

	public final List<String> getQuotas() {
		return quotas;
	}

	public final void setQuotaVars(List<String> quotas) {
		this.quotas = quotas;
	}

	/**
	 * Sets the quotas from the form input: names separated by commas,
	 * semicolons or blanks; null means all quotas.
	 */
	public final void setQuota(String quota) {
		if (quota == null) {
			this.quotas = null;
			return;
		}
		this.quotas = new LinkedList<>();
		for (String q : quota.split("[,;\\s]+")) {
			if (!q.isEmpty()) {
				this.quotas.add(q);
			}
		}
	}
}
