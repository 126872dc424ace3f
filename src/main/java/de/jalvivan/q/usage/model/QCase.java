/*
 * Persistent record of one survey case: its number, completion flag, date, duration and state,
 * linked to the owning Survey. Both equals and hashCode rest only on the case number. This lets
 * Company.addCase find an existing case with indexOf and update it in place instead of adding a
 * duplicate.
 */
package de.jalvivan.q.usage.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class QCase implements Serializable {
	private static final long serialVersionUID = -8414602151921739398L;

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private long id;

	@ManyToOne(cascade = CascadeType.PERSIST)
	@JoinColumn(name = "survey_id", nullable = false)
	protected Survey survey;

	private long casenumber;

	private boolean completed;
	
	@Temporal(TemporalType.TIMESTAMP)
	private Date date;
	private long duration;

	private ACC_STATE accState;

	public QCase() {
		this(-1);
	}

	/**
	 * Each new case starts not completed, with no date, a duration of -1 and state OPEN; the
	 * no-argument form also uses case number -1.
	 */
	public QCase(long number) {
		this(number, false, null, -1);
	}

	private QCase(long number, boolean completed, Date date, long duration) {
		this.casenumber = number;
		this.completed = false;
		this.date = null;
		this.accState = ACC_STATE.OPEN;
		this.duration = -1;
	}

	public final void setSurvey(Survey survey) {
		this.survey = survey;
	}

	public final boolean isCompleted() {
		return completed;
	}

	public final void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public final Date getDate() {
		return date;
	}

	public final void setDate(Date date) {
		this.date = date;
	}

	public final long getDuration() {
		return duration;
	}

	public final void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public int hashCode() {
		// Equal case numbers give equal hashes, matching equals; the modulo folds numbers beyond
		// the int range, e.g. 2147483648 gives 1.
		return (int)(casenumber % Integer.MAX_VALUE);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof QCase)) {
			return false;
		}

		QCase other = (QCase) obj;

		if (this.casenumber == other.casenumber) {
			return true;
		}

		return false;
	}
}
