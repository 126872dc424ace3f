/*
 * Models the survey creation page. It holds localized labels fetched per instance, the name, title
 * and model to create, the models to choose from, and the archives and backups that may be
 * offered. local is taken from BuildConfig.isClientBuild() when the page is built. Callers fill
 * the page through the setters and addModels. success and msg carry the outcome, and msg starts as
 * an empty string.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.BackupDescriptor;
import quabedex.base.BuildConfig;
import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class NewSurveyPage extends Base {
	private static final long	serialVersionUID	= 8880577114955021716L;
	private String mainHeader=Ressources.resourceMap.getText("TXT_SURVEY_MANAGEMENT");
	private String tableHeader=Ressources.resourceMap.getText("NEW_CREATE_SURVEY");
	private String txtArchive=Ressources.resourceMap.getText("TXT_ARCHIVE");
	private String txtBackups=Ressources.resourceMap.getText("TXT_BACKUPS");
	private String txtButton=Ressources.resourceMap.getText("TXT_CREATE");
	private String txtCharRestriction=Ressources.resourceMap.getText("MSG_CHAR_RESTRICTION");
	private String txtDate=Ressources.resourceMap.getText("TXT_DATE");
	private String txtImport=Ressources.resourceMap.getText("TXT_IMPORT");
	private String txtImportInfo=Ressources.resourceMap.getText("TXT_IMPORT_INFO");
	private String txtModel=Ressources.resourceMap.getText("NEW_MODEL");
	private String txtName=Ressources.resourceMap.getText("TXT_NAME");
	private String txtNew=Ressources.resourceMap.getText("TXT_NEW");
	private String txtNoArchiveDir=Ressources.resourceMap.getText("TXT_NO_ARCHIVE_DIR");
	private String txtNoBackupDir=Ressources.resourceMap.getText("TXT_NO_BACKUP_DIR");
	private String txtPreview=Ressources.resourceMap.getText("TXT_PREVIEW");
	private String selectFileMsg=Ressources.resourceMap.getText("MSG_SELECT_QP_FILE");
	private String txtTags=Ressources.resourceMap.getText("TXT_TAGS");
	private String txtTitle=Ressources.resourceMap.getText("TXT_TITLE");
	private String txt_select_file=Ressources.resourceMap.getText("TXT_SELECT_FILE");
	private String uploadingFile=Ressources.resourceMap.getText("MSG_UPLOADING_FILE");
	
	/**
	 * Evaluated once per instance at construction, so the page keeps the client-build answer that
	 * held when it was created.
	 */
	private boolean local=BuildConfig.isClientBuild();
	private boolean offerArchives;
	private boolean offerBackups;
	private boolean success;
	/**
	 * Starts as an empty LinkedList and is only appended to, so getModels never returns null.
	 * Repeated addModels calls accumulate, duplicates included.
	 */
	private List<String> models=new LinkedList<>();
	private String name;
	private String title;
	private String model;
	private String msg;
	private List<SurveySettings> archives;
	private Map<String, List<BackupDescriptor>> backups;
	
	
	public NewSurveyPage() {
		super(UI_PAGE.newsurvey);
		// Empty rather than null, so a page with no outcome message still yields a string.
		msg="";
	}

	/**
	 * Appends all elements in the argument's iteration order; a null list throws
	 * NullPointerException.
	 */
	public final void addModels(List<String> toAdd) {
		models.addAll(toAdd);
	}

	/**
	 * Returns the live list, so callers can change the page's models directly.
	 */
	public final List<String> getModels() {
		return models;
	}

	public final void setName(String name) {
		this.name =  name;
	}

	public final void setTitle(String title) {
		this.title =  title;
	}

	public final void setModel(String model) {
		this.model = model;
	}

	public final void setOfferArchives(boolean offerArchives) {
		this.offerArchives = offerArchives;
	}

	public final void setOfferBackups(boolean offerBackups) {
		this.offerBackups = offerBackups;
	}

	public final void setMsg(String msg) {
		this.msg = msg;
	}

	public final boolean getSuccess() {
		return success;
	}

	public final void setSuccess(boolean success) {
		this.success = success;
	}

	/**
	 * Stores the caller's list reference as given, and null is accepted.
	 */
	public final void setArchives(List<SurveySettings> availableArchives) {
		this.archives=availableArchives;
	}

	/**
	 * Keeps the caller's map as given, keys and backup lists included, and null is accepted.
	 */
	public final void setBackups(Map<String, List<BackupDescriptor>> availableBackups) {
		this.backups=availableBackups;
	}
	
}
