package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * answer made of several answers (multi, numeric list and grid questions)
 */
public final class JMultiAnswer extends JAnswer {
	private final List<JAnswer> values = new LinkedList<JAnswer>();

	public final List<JAnswer> getValues() {
		return values;
	}
}
