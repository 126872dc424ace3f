/*
 * Holds what the respondent ID page shows for one survey. This covers labels resolved from
 * Ressources.resourceMap at construction, all IDSTATE and MIXEDMODE constants for selection lists,
 * interviewer names, the preload header, and results of the last action. Those results come as an
 * upload result, a list of rejected entries, or for edit and remove the changed entry and the
 * removed flag. The page starts as successful with an empty message; markFailed and markValidated
 * only move their flags one way.
 */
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
	
	private String mainHeader = Ressources.resourceMap.getText("TITLE_RESP_IDS");
	
	private String txt_add = Ressources.resourceMap.getText("TXT_ADD");
	private String txt_added = Ressources.resourceMap.getText("TXT_ADDED");
	private String txt_add_ids = Ressources.resourceMap.getText("TXT_ADD_IDS");
	private String txt_add_ids_info = Ressources.resourceMap.getText("TXT_ADD_INFO");
	private String txt_alpha = Ressources.resourceMap.getText("TXT_ALPHA");
	private String txt_amount = Ressources.resourceMap.getText("TXT_AMOUNT");
	private String txt_change_info = Ressources.resourceMap.getText("IDS_EDIT");
	private String txt_changed = Ressources.resourceMap.getText("CHANGED");
	private String txt_csv_select = Ressources.resourceMap.getText("TXT_CSV_SELECT");
	private String txt_csv_upload = Ressources.resourceMap.getText("TXT_CSV_UPLOAD");
	private String txt_del = Ressources.resourceMap.getText("TXT_DELETE");
	private String txt_del_info = Ressources.resourceMap.getText("IDS_DELETE_INFO");
	private String txt_del_ids = Ressources.resourceMap.getText("TXT_DELETE_IDS");
	private String txt_del_ids_info = Ressources.resourceMap.getText("TXT_DEL_INFO");
	private String txt_del_ids_type = Ressources.resourceMap.getText("TXT_DEL_TYPE");
	private String txt_edit = Ressources.resourceMap.getText("TXT_EDIT");
	private String txt_enter_login = Ressources.resourceMap.getText("TITLE_LOGIN");
	private String txt_generator = Ressources.resourceMap.getText("IDS_GENERATOR");
	private String txt_id = Ressources.resourceMap.getText("TXT_ID");
	private String txt_ids = Ressources.resourceMap.getText("TXT_IDS");
	private String txt_ignored = Ressources.resourceMap.getText("TXT_IGNORED");
	private String txt_input_miss = Ressources.resourceMap.getText("IDS_INPUT_MISS");
	private String txt_input_invalid = Ressources.resourceMap.getText("IDS_INPUT_INVALID");
	private String txt_interviewer = Ressources.resourceMap.getText("TXT_INTERVIEWER");
	private String txt_merged = Ressources.resourceMap.getText("TXT_MERGED");
	private String txt_mode = Ressources.resourceMap.getText("TXT_MODE");
	private String txt_multis = Ressources.resourceMap.getText("IDS_MULTI");
	private String txt_numeric = Ressources.resourceMap.getText("TXT_NUMERIC");
	private String txt_oneperrow = Ressources.resourceMap.getText("IDS_ONE_PER_ROW");
	private String txt_override_passwords = Ressources.resourceMap.getText("OVERRIDE_PASSWORDS");
	private String txt_override_modes = Ressources.resourceMap.getText("OVERRIDE_MODES");
	private String txt_password = Ressources.resourceMap.getText("TXT_PASSWORD");
	private String txt_preloads = Ressources.resourceMap.getText("TXT_PRELOADS");
	private String txt_range_check = Ressources.resourceMap.getText("IDS_RANGE_CHECK");
	private String txt_rangefrom = Ressources.resourceMap.getText("TXT_RANGE_FROM");
	private String txt_range_size = Ressources.resourceMap.getText("IDS_RANGE_SMALL");
	private String txt_rangeto = Ressources.resourceMap.getText("TXT_RANGE_TO");
	private String txt_removed = Ressources.resourceMap.getText("REMOVED");
	private String txt_singles = Ressources.resourceMap.getText("IDS_SINGLE"); 
	private String txt_state = Ressources.resourceMap.getText("TXT_STATE");
	private String txt_type = Ressources.resourceMap.getText("TXT_TYPE");
	private String txt_upload_summary = Ressources.resourceMap.getText("IDS_UPLOAD_SUMMARY");
	private String txt_validation_result = Ressources.resourceMap.getText("IDS_VALIDATION_RESULT");
	private String txt_invalid_states = Ressources.resourceMap.getText("IDS_INVALID_STATES");
	
	private String buttonUpload = Ressources.resourceMap.getText("BUTTON_UPLOAD");
	private String selectFileMsg = Ressources.resourceMap.getText("MSG_SELECT_FILE");
	private String uploadingFile = Ressources.resourceMap.getText("MSG_UPLOADING_FILE");
	
	private String txtCompany = Ressources.resourceMap.getText("TXT_COMPANY");
	private String txtName = Ressources.resourceMap.getText("TXT_NAME");
	private String txtPassword = Ressources.resourceMap.getText("TXT_PASSWORD");
	
	private String survey;
	/**
	 * Null until addErrEntry first runs, so null means no rejected entries rather than an empty
	 * list.
	 */
	private List<IDEntry> errEntries;
	private String[] preloadHeader;
	
	private IDUploadResult uploadResult;
	
	/**
	 * Every constant in declaration order, taken once per instance.
	 */
	private IDSTATE[] states = IDSTATE.values();
	private MIXEDMODE[] modes = MIXEDMODE.values();
	
	private List<String> interviewer;
	
	/**
	 * Starts true in the constructor; only markFailed clears it.
	 */
	private boolean success;
	private boolean validate;
	private String msg;
	
	// Action Result nach einer Edit/Remove Aktion
	private Boolean removed;
	/**
	 * Null until setChanged is called.
	 */
	private IDEntry changed;
	
	/**
	 * The message starts empty rather than null, and the interviewer list starts empty.
	 */
	public IdsPage(String survey) {
		super(UI_PAGE.showids);
		this.survey = survey;
		this.msg = "";
		this.success = true;
		this.interviewer = new LinkedList<>();
	}
	
	/**
	 * Creates the list on the first call and keeps entries in call order, duplicates included.
	 */
	public final void addErrEntry(IDEntry idEntry) {
		if (this.errEntries == null) { this.errEntries = new LinkedList<>(); }
		this.errEntries.add(idEntry);
	}
	
	public final void addInterviewer(String interviewer) { this.interviewer.add(interviewer); }
	/**
	 * Returns the page's own list, so callers adding to it change what the page holds.
	 */
	public final List<String> getInterviewer() { return this.interviewer; }
	
	/**
	 * Stores the caller's array, not a copy.
	 */
	public final void setPreloadHeader(String[] preloadHeader) { this.preloadHeader = preloadHeader; }
	
	/**
	 * Sets success to false; no method sets it back to true.
	 */
	public final void markFailed(boolean failed) { this.success = false; }
	public final void setMsg(String msg) { this.msg = msg; }
	/**
	 * Sets validate to true; no method clears it.
	 */
	public final void markValidated(boolean validated) { this.validate = true; }
	
	// Action Result nach Edit/Remove
	public final void setChanged(IDEntry idEntry) { this.changed = idEntry; }
	/**
	 * Returns null when setRemoved was never called, which is distinct from false.
	 */
	public final Boolean getRemoved() { return this.removed; }
	public final void setRemoved(Boolean removed) { this.removed = removed; }
	
	public final void setUploadResult(IDUploadResult uploadResult) { this.uploadResult = uploadResult; }
	
}
