/*
 * A routing node whose children can be other blocks of either kind, so nesting them builds a tree.
 */
package quabedex.base.json.reporting;

import java.util.LinkedList;
import java.util.List;

/**
 * block that holds further blocks
 */
public final class JBlock extends JAbstractBlock {
	/**
	 * The list is final and starts empty; children are added through getChildren.
	 */
	private final List<JAbstractBlock> children = new LinkedList<JAbstractBlock>();

	public final List<JAbstractBlock> getChildren() {
		return children;
	}
}
