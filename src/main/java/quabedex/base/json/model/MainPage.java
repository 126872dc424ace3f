/*
 * Builds the main menu page model. Each instance resolves a fixed set of localized labels from
 * Ressources.resourceMap and holds flags that say which menu entries, reporting tools and
 * licensing options to offer, together with license text and the list of selectable surveys. The
 * constructor only tags the page with UI_PAGE.main, and the class declares no setters or getters.
 * The flags therefore keep their defaults and the references stay null unless they are set by
 * reflection.
 */
package quabedex.base.json.model;

import java.util.List;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class MainPage extends Base {
	private static final long serialVersionUID = 5720958729148176509L;
	
	/**
	 * Keys mix the TXT_, BUTTON_, MENU_ and INFO_ prefixes. Every lookup runs per instance, in
	 * declaration order, when the object is constructed.
	 */
	private final String txtActiveSurveys = Ressources.resourceMap.getText("TXT_ACTIVE_SURVEYS");
	private final String txtAndroidManager=Ressources.resourceMap.getText("BUTTON_ANDROID");
	private final String txtConfigure=Ressources.resourceMap.getText("BUTTON_EDIT");
	private final String txtDisabledSurveys = Ressources.resourceMap.getText("TXT_DISABLED_SURVEYS");
	private final String txtDoc=Ressources.resourceMap.getText("BUTTON_DOC");
	private final String txtExport=Ressources.resourceMap.getText("BUTTON_DATA_EXPORT");
	private final String txtLicenseDialog=Ressources.resourceMap.getText("TXT_LICENSING");
	private final String txtLicenseDialogTitle=Ressources.resourceMap.getText("TXT_LICENSING_TITLE");
	private final String txtNoGtc=Ressources.resourceMap.getText("INFO_NO_GTC");
	private final String txtOverview=Ressources.resourceMap.getText("BUTTON_OVERVIEW");
	private final String txtQuota=Ressources.resourceMap.getText("BUTTON_QUOTA");
	private final String txtReporting=Ressources.resourceMap.getText("MENU_REPORTING");
	private final String txtServerStatus=Ressources.resourceMap.getText("BUTTON_STATUS");
	private final String txtStart=Ressources.resourceMap.getText("BUTTON_START");
	private final String txtStatistics=Ressources.resourceMap.getText("BUTTON_STATISTICS");
	private final String txtSurvey=Ressources.resourceMap.getText("TXT_SURVEY");
	private final String txtSurveyManager=Ressources.resourceMap.getText("BUTTON_SURVEY_MANAGER");
	private final String txtTables=Ressources.resourceMap.getText("BUTTON_TABLES");
	private final String txtTranslation=Ressources.resourceMap.getText("BUTTON_TRANSLATION");
	private final String txtUpload=Ressources.resourceMap.getText("BUTTON_UPLOAD");
	private final String txtUsers=Ressources.resourceMap.getText("BUTTON_USER");
	private final String txtVoting=Ressources.resourceMap.getText("BUTTON_VOTING");
	
	/**
	 * Every boolean below defaults to false. A freshly built page therefore offers none of these
	 * entries and reports neither GTC availability nor a license.
	 */
	private boolean gtcAvailable;
	private boolean licensed;
	private boolean offerEdit;
	private boolean offerExport;
	private boolean offerLicensing;
	private boolean offerMainAndroidManager;
	private boolean offerMainDoc;
	private boolean offerMainOverview;
	private boolean offerMainServerStatus;
	private boolean offerMainSurveyManager;
	private boolean offerMainUsers;
	private boolean offerRepLiveTabs;
	private boolean offerRepOverview;
	private boolean offerRepQuota;
	private boolean offerRepStats;
	private boolean offerRepTables;
	private boolean offerTranslation;
	private boolean offerVoting;
	private boolean restricted;
	private String survey;
	private String licenseInfo;
	private String noSurvey;
	/**
	 * Null until assigned, not an empty list, so readers must check for null before iterating.
	 */
	private List<SelectableSurvey> surveys;
	
	public MainPage() {
		super(UI_PAGE.main);
	}
	
	
}
