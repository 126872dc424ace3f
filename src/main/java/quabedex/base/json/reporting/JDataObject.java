package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * data of a case as exported to JSON
 */
public final class JDataObject {
	private final List<JVar> vars = new LinkedList<JVar>();

	public final List<JVar> getVars() {
		return vars;
	}
}
