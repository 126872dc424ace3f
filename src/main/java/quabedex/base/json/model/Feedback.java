/*
 * Holds one feedback entry for a survey: when it was made, the case and screen it concerns, the
 * sender's browser details, a comment, a reply message, a screenshot and a done flag. The date is
 * kept twice, as a Date and as its epoch milliseconds.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.Date;

public class Feedback implements Serializable {

	private static final long serialVersionUID = 3087788592224118133L;

	/**
	 * Stays 0 until setDate runs.
	 */
	private long millis;
	private Date date;
	private String lfd;
	private String survey;
	private boolean done;
	private String screen;
	private String userAgent;
	private String comment;
	private String msg;
	private String resolution;
	private String screenshot;
	
	/**
	 * Derives millis from the date, so a null date throws NullPointerException.
	 */
	public final void setDate(Date date) { this.date = date; this.millis = this.date.getTime(); }
	public final long getMillis() { return this.millis; }
	public final void setDone(boolean done) { this.done = done; }
	public final void setComment(String comment) { this.comment = comment; }
	public final void setMsg(String msg) { this.msg = msg; }
	public final String getSurvey() { return this.survey; }
	public final void setSurvey(String survey) { this.survey = survey; }
	public final void setLfd(String lfd) { this.lfd = lfd; }
	public final void setScreen(String screen) { this.screen = screen; }
	public final void setUserAgent(String userAgent) { this.userAgent = userAgent; }
	public final void setResolution(String resolution) { this.resolution = resolution; }
	public final void setScreenshot(String screenshot) { this.screenshot = screenshot; }

}
