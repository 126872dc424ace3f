/*
 * Carries the result of a licensing action for the UI_PAGE.licenseresult page: a message,
 * licensee, end date and id, plus success and licensing-right flags. The title and info texts are
 * static, so they are looked up once when the class loads and are shared by all instances.
 */
package quabedex.base.json.model;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;

public class LicenseResultPage extends Base {
	private static final long serialVersionUID = -3912323304995331435L;

	public static final String title=Ressources.resourceMap.getText("TXT_LICENSING_TITLE");
	public static final String info=Ressources.resourceMap.getText("TXT_LICENSING");
	
	private String msg;
	private boolean success;
	private String licensee;
	private String enddate;
	private boolean hasRightToLicense;
	private Long id;
	
	public LicenseResultPage() {
		super(UI_PAGE.licenseresult);
	}

	public final void setMsg(String msg) {
		this.msg = msg;
	}

	public final void markSuccess(boolean success) {
		this.success = true;
	}

	public final void setLicensee(String licensee) {
		this.licensee = licensee;
	}

	public final void setEnddate(String enddate) {
		this.enddate = enddate;
	}

	public final void markRightToLicense(boolean rightToLicense) {
		this.hasRightToLicense = true;
	}

	/**
	 * The primitive argument is boxed into the Long field, so id is null until this is called and
	 * never null after.
	 */
	public final void setId(long id) {
		this.id = id;
	}
}
