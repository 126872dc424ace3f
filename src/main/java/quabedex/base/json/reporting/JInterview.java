package quabedex.base.json.reporting;

/**
 * questionnaire routing as exported to JSON
 */
public final class JInterview {
	private JAbstractBlock routing;

	public final void setRouting(JAbstractBlock routing) {
		this.routing = routing;
	}
}
