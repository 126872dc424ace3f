/*
 * Holds how a survey is linked to a CATI project as plain fields with getters and setters and no
 * logic of its own; every value starts as null because the no-argument constructor sets nothing.
 */
package quabedex.base.json.model;

import java.io.Serializable;

/**
 * Connection of a survey to a WebCATI project; stored inside the
 * {@link SurveySettings} (config.json).
 */
public class CatiSettings implements Serializable {
	private static final long serialVersionUID = -2870514431905322067L;

	/** base url of the CATI server api */
	private String url;
	private String qServ;
	private String customerId;
	/**
	 * The two Long fields and isPapi are boxed, so they stay null until set, and getIsPapi can
	 * return null rather than false.
	 */
	private Long customerGop;
	private String studyId;
	private Long studyGop;
	private Boolean isPapi;

	public CatiSettings() {
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final void setQServ(String qServ) {
		this.qServ = qServ;
	}

	public final String getCustomerId() {
		return customerId;
	}

	public final void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public final void setCustomerGop(Long customerGop) {
		this.customerGop = customerGop;
	}

	public final String getStudyId() {
		return studyId;
	}

	public final void setStudyId(String studyId) {
		this.studyId = studyId;
	}

	public final void setStudyGop(Long studyGop) {
		this.studyGop = studyGop;
	}

	public final Boolean getIsPapi() {
		return isPapi;
	}

	public final void setIsPapi(Boolean isPapi) {
		this.isPapi = isPapi;
	}
}
