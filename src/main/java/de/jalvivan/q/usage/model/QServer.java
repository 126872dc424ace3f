/*
 * Persistent server entry owned by a Company that groups the surveys received from that server.
 * Company.addCase looks servers up by name, then calls findSurvey and adds to getSurveys when no
 * match exists. getCaseCount feeds the total that Company.postUsage checks before sending
 * anything.
 */
package de.jalvivan.q.usage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

@Entity
public class QServer implements Serializable {
	private static final long serialVersionUID = -2613047447187685241L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	private String name;

	@ManyToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(name = "company_id", nullable = false)
	protected Company company;

	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, mappedBy = "server")
	private List<Survey> surveys;

	public QServer() {
		this("");
	}

	public QServer(String name) {
		this.name = name;
		this.surveys = new ArrayList<Survey>();
	}

	public final void setCompany(Company company) {
		this.company = company;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Linear scan returning the first survey with an equal name, or null so the caller adds a new
	 * one.
	 */
	public final Survey findSurvey(String name) {
		for (Survey item : this.surveys) {
			if (item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	public final List<Survey> getSurveys() {
		return surveys;
	}

	/**
	 * Sums each survey's case list size; zero when the server has no surveys.
	 */
	public final int getCaseCount() {
		int num = 0;

		// count cases
		for (Survey item : this.surveys) {
			num += item.getCaseCount();
		}
		return num;
	}

	/**
	 * Servers compare by name only, the same key Company.addCase uses to merge incoming servers.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QServer)) {
			return false;
		}

		QServer other = (QServer) obj;

		return this.name.equals(other.name);
	}
}
