package de.jalvivan.q.usage.model;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

import quabedex.base.RessourceAccess;
import quabedex.base.enums.LOGLEVEL;

/**
 * Root of the usage tree: it owns servers, which own surveys, which own cases. postUsage
 * serializes and posts the whole graph.
 */
@Entity
public class Company implements Serializable {

	/**
	 * Marked transient, so these name lists are never persisted.
	 */
	@Transient
	private final List<String> accModes = ACC_MODE.getNames();
	@Transient
	private final List<String> accStates = ACC_STATE.getNames();

	private static final long serialVersionUID = -390460925126956373L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	/**
	 * The name of the company / customer.
	 */
	private String name;

	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "company")
	private List<QServer> server;

	@Transient
	private List<Object> invoices;

	@Temporal(TemporalType.TIMESTAMP)
	private Date licenseBegin;

	private String accMode;

	private long freeUnits;

	private String info;

	public Company() {
		this("");
	}

	public Company(String name) {
		this.name = name;
		this.server = new ArrayList<QServer>();
		this.accMode = ACC_MODE.NA.name();
		this.freeUnits = 0;
		this.info = "";
	}

	/**
	 * Merges one case into the tree. Servers and surveys are matched by name, and cases by case
	 * number. A null or empty server or survey name drops the case without any error. When no
	 * match exists, the passed srv and survey objects are linked in and become part of this tree.
	 */
	public final synchronized void addCase(QServer srv, Survey survey, QCase qcase) {
		String surveyName = survey.getName();
		if (srv.getName() == null || srv.getName().isEmpty() || surveyName == null || surveyName.isEmpty()) {
			return;
		}

		QServer server = null;

		// search for matching server
		for (QServer item : this.server) {
			if (item.getName().equals(srv.getName())) {
				server = item;
				break;
			}
		}

		// insert new server if it does not exist
		if (server == null) {
			server = srv;
			server.setCompany(this);
			this.server.add(server);
		}

		Survey obj = server.findSurvey(surveyName);
		if (obj == null) {
			obj = survey;
			obj.setServer(server);
			server.getSurveys().add(obj);
		}

		List<QCase> cases = obj.getCases();

		// use existing case if it does already exist
		int index = cases.indexOf(qcase);
		// An existing case is refreshed in place; its survey's created date and state stay
		// unchanged.
		if (index >= 0) {
			QCase cse = cases.get(index);
			cse.setCompleted(qcase.isCompleted());
			cse.setDate(qcase.getDate());
			cse.setDuration(qcase.getDuration());

			return;
		}

		// otherwise add case to list
		qcase.setSurvey(obj);
		cases.add(qcase);

		// The created date only ever moves earlier. For example, if created is the 10th and the
		// case is dated the 8th, created becomes the 8th.
		if (obj.getCreated().after(qcase.getDate())) {
			// if created date is listed after case date of first case then
			// use case date instead
			obj.setCreated(qcase.getDate());
		}

		// A new case reopens a settled survey, so that survey is accounted again.
		if (obj.getState() == ACC_STATE.SETTLED) {
			// we received an update of a settled survey - so
			// set status back to OPEN
			obj.setState(ACC_STATE.OPEN);
		}
	}

	/**
	 * Returns false whenever postUsage reports -1. In that case the servers are cleared only if
	 * registerCompany succeeds; otherwise the cases stay for the next round.
	 */
	public final synchronized boolean sendUsage(String targetUrl, RessourceAccess access) {
		int result = this.postUsage(targetUrl);

		if (result == -1) {

			if (access.registerCompany(this)) {
				this.server.clear();
			} else {
				access.logMessage(LOGLEVEL.ERROR, "USG2FILE failed");
			}

			return false;
		}

		// Also reached when there was nothing to send (result 0), so removeAll runs even without a
		// POST.
		access.removeAll(targetUrl);
		return true;
	}

	/**
	 * 
	 * @param targetUrl base URL of the usage service
	 * @return 0 for NO_SURVEY, -1 for ERROR, number of cases otherwise
	 */
	public final synchronized int postUsage(String targetUrl) {

		// count cases
		int num = 0;
		for (QServer item : this.server) {
			num += item.getCaseCount();
		}

		// num is the total case count across all servers.
		if (num <= 0) {
			// --------- Case 1 ---------
			// nothing to do if no cases have been parsed yet
			// or send has already been done
			return 0;
		}

		URL url = null;
		ObjectOutputStream outputObject = null;
		try {
			String full = targetUrl + "?action=sendusage";
			url = new URL(full);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return -1;
		}

		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();

			connection.setDoInput(true);
			connection.setDoOutput(true);

			connection.setRequestProperty("Content-Type", "application/octet-stream");
			connection.setRequestMethod("POST");

			connection.setUseCaches(false);

			outputObject = new ObjectOutputStream(connection.getOutputStream());
			// Writes this entire Company graph with Java serialization, which skips transient
			// fields. The receiver needs matching classes and serialVersionUIDs.
			outputObject.writeObject(this);

			outputObject.flush();

			outputObject.close();

			BufferedReader in = null;
			try {
				boolean received = false;
				in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				// Only a first line that parses as "true" (case-insensitive) clears the servers.
				// Any other reply still returns num and keeps the cases.
				String tmp = in.readLine();
				if (tmp != null && !tmp.isEmpty()) {
					received = Boolean.parseBoolean(tmp);
				}

				if (received) {
					// --------- Case 2 ---------
					// case data successfully sent, remove case info
					// from current company so we won't send same cases again
					this.server.clear();
				}
			} catch (Exception ioe) {
				ioe.printStackTrace();
				return -1;
			} finally {
				try {
					in.close();
				} catch (Exception ioe) {
					// ignore
				}
			}

		} catch (Exception e) {
			// --------- Case 3 ---------
			// we had a problem sending data to authority;
			// the company keeps its cases and the caller
			// writes the case data to file
			return -1;
		} finally {
			try {
				outputObject.close();
			} catch (Exception ioe) {
				// ignore
			}
		}
		return num;
	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Company)) {
			return false;
		}

		Company other = (Company) obj;

		// Equality is by name only; id and servers are ignored.
		return this.name.equals(other.name);
	}
}
