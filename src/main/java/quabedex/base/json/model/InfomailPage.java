/*
 * Holds the state of the infomail send page. Each instance looks up its label texts from
 * Ressources.resourceMap, gets a sent flag at construction, and takes result, message and mail
 * fields through setters. The super call tags the page with UI_PAGE.showinfomail.
 */
package quabedex.base.json.model;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class InfomailPage extends Base {
	private static final long	serialVersionUID	= -1178302789298277850L;
	
	/**
	 * Field initializers run on every construction, so the labels reflect the resource map at the
	 * moment the page is built.
	 */
	private final String      title	= Ressources.resourceMap.getText("TXT_SEND_INFOMAIL");
	private final String      txtContent	= Ressources.resourceMap.getText("TXT_CONTENT");
	private final String      txtSubject	= Ressources.resourceMap.getText("TXT_SUBJECT");
	private final String      txtReceiver	= Ressources.resourceMap.getText("TXT_RECEIVER");
	private final String      txtCancel	= Ressources.resourceMap.getText("TXT_CANCEL");
	private final String      txtSend = Ressources.resourceMap.getText("TXT_SEND");
	private boolean sent;
	/**
	 * Starts as true, so a page whose caller never calls setSuccess reports success.
	 */
	private boolean success=true;
	private String lfd;
	private String msg;
	private String content;
	private String subject;
	private String receiver;
	
	public InfomailPage(boolean hasBeenSent) {
		super(UI_PAGE.showinfomail);
		sent=hasBeenSent;
	}

	public final void setSuccess(boolean success) {
		this.success = success;
	}

	public final void setLfd(String lfd) {
		this.lfd = lfd;
	}

	public final void setMsg(String msg) {
		this.msg = msg;
	}

	public final void setContent(String content) {
		this.content = content;
	}

	public final void setSubject(String subject) {
		this.subject = subject;
	}

	public final void setReceiver(String receiver) {
		this.receiver = receiver;
	}
}
