/*
 * Plain pair of a type string and an activated flag, held in public fields with no accessors.
 */
package quabedex.base.json.model;

public class ReportingSetting {
	public String type;
	public boolean activated;
}
