package quabedex.base.misc;

import java.io.Serializable;

/**
 * Identity of the installation, stored in <code>&lt;licenseRoot&gt;/gessqid.sys</code>:
 * a generated system id and the hardware fingerprint (oshi) it was made on.
 */
public class LicenseInformation implements Serializable {
	private static final long serialVersionUID = -7709447016337417265L;

	public String systemUUID;

	public String oshiFingerprint;

	public LicenseInformation() {
	}
}
