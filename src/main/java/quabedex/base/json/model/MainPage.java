package quabedex.base.json.model;

import java.util.List;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class MainPage extends Base {
	private static final long serialVersionUID = 5720958729148176509L;
	
	private final String txtActiveSurveys = Ressources.instance.getString("TXT_ACTIVE_SURVEYS");
	private final String txtAndroidManager=Ressources.instance.getString("BUTTON_ANDROID");
	private final String txtConfigure=Ressources.instance.getString("BUTTON_EDIT");
	private final String txtDisabledSurveys = Ressources.instance.getString("TXT_DISABLED_SURVEYS");
	private final String txtDoc=Ressources.instance.getString("BUTTON_DOC");
	private final String txtExport=Ressources.instance.getString("BUTTON_DATA_EXPORT");
	private final String txtLicenseDialog=Ressources.instance.getString("TXT_LICENSING");
	private final String txtLicenseDialogTitle=Ressources.instance.getString("TXT_LICENSING_TITLE");
	private final String txtNoGtc=Ressources.instance.getString("INFO_NO_GTC");
	private final String txtOverview=Ressources.instance.getString("BUTTON_OVERVIEW");
	private final String txtQuota=Ressources.instance.getString("BUTTON_QUOTA");
	private final String txtReporting=Ressources.instance.getString("MENU_REPORTING");
	private final String txtServerStatus=Ressources.instance.getString("BUTTON_STATUS");
	private final String txtStart=Ressources.instance.getString("BUTTON_START");
	private final String txtStatistics=Ressources.instance.getString("BUTTON_STATISTICS");
	private final String txtSurvey=Ressources.instance.getString("TXT_SURVEY");
	private final String txtSurveyManager=Ressources.instance.getString("BUTTON_SURVEY_MANAGER");
	private final String txtTables=Ressources.instance.getString("BUTTON_TABLES");
	private final String txtTranslation=Ressources.instance.getString("BUTTON_TRANSLATION");
	private final String txtUpload=Ressources.instance.getString("BUTTON_UPLOAD");
	private final String txtUsers=Ressources.instance.getString("BUTTON_USER");
	private final String txtVoting=Ressources.instance.getString("BUTTON_VOTING");
	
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
	private List<SelectableSurvey> surveys;
	
	public MainPage() {
		super(UI_PAGE.main);
	}
	
	
}
