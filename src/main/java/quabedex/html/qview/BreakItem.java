/*
 * Row item marking a break; it reports itself as a break and not as text.
 */
package quabedex.html.qview;

/**
 * Element fuer einen Umbruch.
 *
 */
public final class BreakItem extends RowItem {

	@Override
	public final boolean isText() {
		return false;
	}

	@Override
	public final boolean isBreak() {
		return true;
	}

}
