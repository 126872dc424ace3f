/*
 * Carries a message and a success flag, which starts false and which markSuccessful sets to true.
 */
package quabedex.base.json.model;

import java.io.Serializable;

public class FeedbackResponse implements Serializable {

	private static final long serialVersionUID = 3087788592224118133L;

	private String msg;
	private boolean success;
	
	public final void setMsg(String msg) { this.msg = msg; }
	public final void markSuccessful(boolean successful) { this.success = true; }

}
