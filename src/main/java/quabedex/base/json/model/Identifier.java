/*
 * Declares three constants with no fields or methods.
 */
package quabedex.base.json.model;

public enum Identifier {
	
	GTC_TABLE_ASSIGN, REPORTING_SETTINGS, USER_ASSIGN;

}
