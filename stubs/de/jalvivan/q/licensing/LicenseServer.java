package de.jalvivan.q.licensing;

import de.jalvivan.q.licensing.model.RequestBody;

/**
 * STAND-IN for the vendor's licensing server, which can't be reached from this installation.
 * It always refuses a registration: the survey server stays unlicensed (demo mode, no case data stored).
 */
public final class LicenseServer {

	private LicenseServer() {
	}

	/**
	 * @return always false: the licence is refused
	 */
	public static boolean register(RequestBody body) {
		return false;
	}
}
