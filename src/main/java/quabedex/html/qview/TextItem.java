/*
 * Row item that carries a text string and reports itself as text, not as a break.
 */
package quabedex.html.qview;

public final class TextItem  extends RowItem {
	
	private String text;
	
	public TextItem(String text) {
		this.text = text; 
	}

	public final String getText() {
		return text;
	}

	@Override
	public final boolean isText() {
		return true;
	}

	@Override
	public final boolean isBreak() {
		return false;
	}
    
}
