package quabedex.base.json.reporting;

/**
 * block of the routing of a questionnaire
 */
public abstract class JAbstractBlock {
	private String name;

	public final void setName(String name) {
		this.name = name;
	}
}
