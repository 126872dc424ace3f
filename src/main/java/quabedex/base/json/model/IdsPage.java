package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.IDUploadResult;
import quabedex.base.Ressources;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.enums.UI_PAGE;

public class IdsPage extends Base {

	private static final long serialVersionUID = 4296445182455260264L;
	
	private String mainHeader = Ressources.resourceMap.lookup("TITLE_RESP_IDS");
	
	private String txt_add = Ressources.resourceMap.lookup("TXT_ADD");
	private String txt_added = Ressources.resourceMap.lookup("TXT_ADDED");
	private String txt_add_ids = Ressources.resourceMap.lookup("TXT_ADD_IDS");
	private String txt_add_ids_info = Ressources.resourceMap.lookup("TXT_ADD_INFO");
	private String txt_alpha = Ressources.resourceMap.lookup("TXT_ALPHA");
	private String txt_amount = Ressources.resourceMap.lookup("TXT_AMOUNT");
	private String txt_change_info = Ressources.resourceMap.lookup("IDS_EDIT");
	private String txt_changed = Ressources.resourceMap.lookup("CHANGED");
	private String txt_csv_select = Ressources.resourceMap.lookup("TXT_CSV_SELECT");
	private String txt_csv_upload = Ressources.resourceMap.lookup("TXT_CSV_UPLOAD");
	private String txt_del = Ressources.resourceMap.lookup("TXT_DELETE");
	private String txt_del_info = Ressources.resourceMap.lookup("IDS_DELETE_INFO");
	private String txt_del_ids = Ressources.resourceMap.lookup("TXT_DELETE_IDS");
	private String txt_del_ids_info = Ressources.resourceMap.lookup("TXT_DEL_INFO");
	private String txt_del_ids_type = Ressources.resourceMap.lookup("TXT_DEL_TYPE");
	private String txt_edit = Ressources.resourceMap.lookup("TXT_EDIT");
	private String txt_enter_login = Ressources.resourceMap.lookup("TITLE_LOGIN");
	private String txt_generator = Ressources.resourceMap.lookup("IDS_GENERATOR");
	private String txt_id = Ressources.resourceMap.lookup("TXT_ID");
	private String txt_ids = Ressources.resourceMap.lookup("TXT_IDS");
	private String txt_ignored = Ressources.resourceMap.lookup("TXT_IGNORED");
	private String txt_input_miss = Ressources.resourceMap.lookup("IDS_INPUT_MISS");
	private String txt_input_invalid = Ressources.resourceMap.lookup("IDS_INPUT_INVALID");
	private String txt_interviewer = Ressources.resourceMap.lookup("TXT_INTERVIEWER");
	private String txt_merged = Ressources.resourceMap.lookup("TXT_MERGED");
	private String txt_mode = Ressources.resourceMap.lookup("TXT_MODE");
	private String txt_multis = Ressources.resourceMap.lookup("IDS_MULTI");
	private String txt_numeric = Ressources.resourceMap.lookup("TXT_NUMERIC");
	private String txt_oneperrow = Ressources.resourceMap.lookup("IDS_ONE_PER_ROW");
	private String txt_override_passwords = Ressources.resourceMap.lookup("OVERRIDE_PASSWORDS");
	private String txt_override_modes = Ressources.resourceMap.lookup("OVERRIDE_MODES");
	private String txt_password = Ressources.resourceMap.lookup("TXT_PASSWORD");
	private String txt_preloads = Ressources.resourceMap.lookup("TXT_PRELOADS");
	private String txt_range_check = Ressources.resourceMap.lookup("IDS_RANGE_CHECK");
	private String txt_rangefrom = Ressources.resourceMap.lookup("TXT_RANGE_FROM");
	private String txt_range_size = Ressources.resourceMap.lookup("IDS_RANGE_SMALL");
	private String txt_rangeto = Ressources.resourceMap.lookup("TXT_RANGE_TO");
	private String txt_removed = Ressources.resourceMap.lookup("REMOVED");
	private String txt_singles = Ressources.resourceMap.lookup("IDS_SINGLE"); 
	private String txt_state = Ressources.resourceMap.lookup("TXT_STATE");
	private String txt_type = Ressources.resourceMap.lookup("TXT_TYPE");
	private String txt_upload_summary = Ressources.resourceMap.lookup("IDS_UPLOAD_SUMMARY");
	private String txt_validation_result = Ressources.resourceMap.lookup("IDS_VALIDATION_RESULT");
	private String txt_invalid_states = Ressources.resourceMap.lookup("IDS_INVALID_STATES");
	
	private String buttonUpload = Ressources.resourceMap.lookup("BUTTON_UPLOAD");
	private String selectFileMsg = Ressources.resourceMap.lookup("MSG_SELECT_FILE");
	private String uploadingFile = Ressources.resourceMap.lookup("MSG_UPLOADING_FILE");
	
	private String txtCompany = Ressources.resourceMap.lookup("TXT_COMPANY");
	private String txtName = Ressources.resourceMap.lookup("TXT_NAME");
	private String txtPassword = Ressources.resourceMap.lookup("TXT_PASSWORD");
	
	private String survey;
	private List<IDEntry> errEntries;
	private String[] preloadHeader;
	
	private IDUploadResult uploadResult;
	
	private IDSTATE[] states = IDSTATE.values();
	private MIXEDMODE[] modes = MIXEDMODE.values();
	
	private List<String> interviewer;
	
	private boolean success;
	private boolean validate;
	private String msg;
	
	// Action Result nach einer Edit/Remove Aktion
	private Boolean removed;
	private IDEntry changed;
	
	public IdsPage(String survey) {
		super(UI_PAGE.showids);
		this.survey = survey;
		this.msg = "";
		this.success = true;
		this.interviewer = new LinkedList<>();
	}
	
	public final void addErrEntry(IDEntry idEntry) {
		if (this.errEntries == null) { this.errEntries = new LinkedList<>(); }
		this.errEntries.add(idEntry);
	}
	
	public final void addInterviewer(String interviewer) { this.interviewer.add(interviewer); }
	public final List<String> getInterviewer() { return this.interviewer; }
	
	public final void setPreloadHeader(String[] preloadHeader) { this.preloadHeader = preloadHeader; }
	
	public final void markFailed(boolean failed) { this.success = false; }
	public final void setMsg(String msg) { this.msg = msg; }
	public final void markValidated(boolean validated) { this.validate = true; }
	
	// Action Result nach Edit/Remove
	public final void setChanged(IDEntry idEntry) { this.changed = idEntry; }
	public final Boolean getRemoved() { return this.removed; }
	public final void setRemoved(Boolean removed) { this.removed = removed; }
	
	public final void setUploadResult(IDUploadResult uploadResult) { this.uploadResult = uploadResult; }
	
}
