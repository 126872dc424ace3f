/*
 * Persistent survey under a QServer, holding its cases, a creation date and a state.
 * Company.addCase appends new cases through getCases and pulls created back to the earliest case
 * date. It also reopens a SETTLED survey when a new case arrives. getCaseCount is summed by
 * QServer and Company to decide whether anything is sent.
 */
package de.jalvivan.q.usage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

@Entity
public class Survey implements Serializable {
	private static final long serialVersionUID = 7604255413342548789L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@ManyToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(name = "server_id", nullable = false)
	protected QServer server;

	private String name;

	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "survey")
	private List<QCase> cases;

	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "survey")
	private List<Object> invoiceItems;

	@Temporal(TemporalType.TIMESTAMP)
	private Date created;

	private long durationSettled;

	private ACC_STATE accState;

	@Transient
	private Map<String, Long> caseInfo;

	public Survey() {
		this("");
	}

	/**
	 * Created starts at construction time and state at OPEN; Company.addCase only moves the date
	 * earlier, e.g. adding a case dated yesterday makes created yesterday.
	 */
	public Survey(String name) {
		this.caseInfo = new HashMap<String, Long>();
		this.accState = ACC_STATE.OPEN;
		this.cases = new ArrayList<QCase>();

		this.name = name;
		this.created = new Date();
	}

	public final void setServer(QServer server) {
		this.server = server;
	}

	public final String getName() {
		return name;
	}

	public final List<QCase> getCases() {
		return cases;
	}

	/**
	 * Counts every stored case regardless of its state or completion flag.
	 */
	public final int getCaseCount() {
		return cases.size();
	}

	public final ACC_STATE getState() {
		return accState;
	}

	public final void setState(ACC_STATE accState) {
		this.accState = accState;
	}

	public final Date getCreated() {
		return created;
	}

	public final void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * Equality by name alone, the same key that findSurvey matches on.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Survey)) {
			return false;
		}

		Survey other = (Survey) obj;

		return this.name.equals(other.name);
	}
}
