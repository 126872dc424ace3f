package quabedex.base;

/**
 * Contents of the legacy file idproperties.cfg.
 */
final class IdProperties {

	/** property testMode */
	boolean useRespId;

	/** property acceptUnknown */
	boolean strict;

	/** property urlName: name of the url parameter carrying the id */
	String respIdField;

	IdProperties() {
	}
}
