/*
 * Gathers what a support search returns about one case: the found ID entry with its password
 * masked, case values read from SurveyInfo, two options, whether the case is in the client cache,
 * and a sorted list of interviewer logins. It is built with no UI page.
 */
package quabedex.base.json.model;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.LoginID;
import quabedex.base.SurveyInfo;
import quabedex.base.enums.USERROLE;
import quabedex.base.misc.DataUtils;

public class IabSupportSearch extends Base {

	private static final long serialVersionUID = -277491846591650213L;
	
	private boolean success;
	private IDEntry id;
	private String msg;
	private String lpp;
	private String selbst;
	private String lfd;
	private String millis;
	private boolean finalisiert;
	private boolean zfinalisiert;
	private String infomail;
	private boolean inClientCache;
	private List<String> interviewer;
		
	public IabSupportSearch() { 
		super(null);
		this.interviewer = new LinkedList<>(); 
	}

	public final void setSuccess(boolean success) { this.success = success; }
	public final IDEntry getId() { return this.id; }
	
	/**
	 * Masks the password on the passed entry object itself, so the caller's IDEntry loses its
	 * password too. A null entry throws NullPointerException.
	 */
	public final void setId(IDEntry idEntry) { 
		this.id = idEntry;
		if (!DataUtils.isAnyEmpty(this.id.password)) { this.id.password = "*****"; }
	}
	
	public final void setInClientCache(boolean inClientCache) { this.inClientCache = inClientCache; }
	public final void setMsg(String msg) { this.msg = msg; }
	
	public final void loadCaseFields(final SurveyInfo si) {
		this.lfd = si.findVariable("_caseid").getValue();
		this.millis = si.findVariable("_currentmillis").getValue();
		// Only the exact value "1" counts as finalised.
		this.finalisiert = si.findVariable("finalisiert").getValue().equals("1");
		this.zfinalisiert = si.findVariable("Zfinalisiert").getValue().equals("1");
		this.infomail= si.findVariable("_infomailrecipient").getValue();
	}
	
	public final void loadOptions(Map<String, String> options) {
		// Keys absent from the map leave these fields null.
		this.lpp = options.get("lpp");
		this.selbst = options.get("selbst");
	}
	
	/**
	 * Appends to the existing list and sorts all of it, so a second call repeats ids already
	 * collected.
	 */
	public final void collectInterviewers(List<LoginID> entries) {
		for (LoginID loginID : entries) {
			if (loginID.getRole() != USERROLE.interviewer) { continue; }
			this.interviewer.add(loginID.getId());
		}
		Collections.sort(this.interviewer);
	}
	
}
