package quabedex.base.json.model;

import java.io.Serializable;

/**
 * Geräteinfo, die die Android-App über den adb-Socket (DEVICE_INFO) serialisiert schickt.
 * noDevice ist gesetzt, wenn kein Gerät erreichbar war.
 */
public class AndroidDevice implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean noDevice;
}
