/*
 * Tracks a running task for the UI_PAGE.progress page. It holds a random UUID id, a message that
 * starts as the TXT_PENDING text, a percent and a finished flag. getId and the setters are
 * synchronized on the instance, so writes made through them on one thread are visible to getId on
 * another.
 */
package quabedex.base.json.model;

import java.util.UUID;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class Progress extends Base {
	private static final long	serialVersionUID	= 4782919094652197950L;

	private String id;
	private boolean finished;
	private String message;
	private String txt_title;
	/**
	 * Integer, so it stays null until setPercent or createFinished sets it.
	 */
	private Integer percent;
	
	/**
	 * Returns a completed progress: empty id and message, finished true and percent 100. txt_title
	 * is null because null is passed on, and the UUID and pending text set by the constructor are
	 * overwritten.
	 */
	public static Progress createFinished() {
		Progress ret=new Progress(null);
		ret.id="";
		ret.message="";
		ret.finished=true;
		ret.percent=100;
		return ret;
	}

	public Progress(String title) {
		super(UI_PAGE.progress);
		
		txt_title=title;
		id=UUID.randomUUID().toString();
		message=Ressources.resourceMap.getText("TXT_PENDING");
	}
	
	public final synchronized String getId() {
		return id;
	}

	public final synchronized void setId(String id) {
		this.id = id;
	}

	public final synchronized void setPercent(Integer percent) {
		this.percent = percent;
	}

	public final synchronized void setMessage(String message) {
		this.message = message;
	}
}
