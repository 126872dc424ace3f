/*
 * Carries what a feedback page shows for one survey. Its title and labels are resolved from
 * Ressources.resourceMap at construction. It also holds the list of Feedback entries and a message
 * with a success flag for the last action. The constructor starts with an empty list, which
 * setList replaces.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class FeedbackPage extends Base {

	private static final long serialVersionUID = -6598217851967814947L;
	
	private String mainHeader = Ressources.resourceMap.getText("TITLE_FEEDBACK");
	
	/**
	 * Label texts are fixed per instance, so a resource text changed later only shows on pages
	 * built afterwards.
	 */
	private final String txtCancel = Ressources.resourceMap.getText("TXT_CANCEL");
	private final String txtCase = Ressources.resourceMap.getText("TXT_CASE");
	private final String txtDate = Ressources.resourceMap.getText("TXT_DATE");
	private final String txtDescription = Ressources.resourceMap.getText("TXT_DESCRIPTION");
	private final String txtDone = Ressources.resourceMap.getText("TXT_DONE");
	private final String txtEditFeedback = Ressources.resourceMap.getText("TXT_EDIT_FEEDBACK");
	private final String txtErrorReport = Ressources.resourceMap.getText("TXT_ERROR_REPORT");
	private final String txtPrint = Ressources.resourceMap.getText("TXT_PRINT");
	private final String txtResolution = Ressources.resourceMap.getText("TXT_RESOLUTION");
	private final String txtResponse = Ressources.resourceMap.getText("TXT_RESPONSE");
	private final String txtSave = Ressources.resourceMap.getText("TXT_SAVE");
	private final String txtScreen = Ressources.resourceMap.getText("TXT_SCREEN");
	private final String txtScreenshot = Ressources.resourceMap.getText("TXT_SCREENSHOT");
	private final String txtSystem = Ressources.resourceMap.getText("TXT_SYSTEM");
	private final String txtYourResponse = Ressources.resourceMap.getText("TXT_YOUR_RESPONSE");
	
	private List<Feedback> list;
	private String msg;
	/**
	 * False until setSuccess(true) is called.
	 */
	private boolean success;
	private String survey;
	
	public FeedbackPage(final String survey) {
		super(UI_PAGE.feedback);
		this.survey = survey;
		this.list = new LinkedList<>();
	}
	
	/**
	 * Keeps the caller's list itself, not a copy; null replaces the initial empty list.
	 */
	public final void setList(List<Feedback> list) { this.list = list; }
	public final void setMsg(String msg) { this.msg = msg; }
	public final void setSuccess(boolean success) { this.success = success; }

}
