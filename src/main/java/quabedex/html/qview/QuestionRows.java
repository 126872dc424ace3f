/*
 * Converts Element2 objects into RowItems in the same order and tracks how many columns the widest
 * input row needs.
 */
package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.Element2;
import quabedex.base.IndexedVariable3;

public final class QuestionRows {
	
	private LinkedList<RowItem> items;
	/**
	 * Starts at 1, so a list without input rows still reports one column.
	 */
	private int columnCount = 1;
	
	public QuestionRows(LinkedList<Element2> elements) {
		this.items = new LinkedList<RowItem>();
		// Elementart: 2 Variable, 3 Text, 4 Umbruch
		for (Element2 e : elements)
        {
            Element2 e2;
			// Types 2, 3 and 4 become input, text and break items; elements of any other type are
			// dropped.
			if ((e2 = e).getType() == 2) {
				IndexedVariable3 v = (IndexedVariable3)e2;
                InputItem item = new InputItem(v.getIndex(), v.getText(), v.isOpen(), v.getNumFormat());
                items.add(item);
                // One base column plus one for a label and one for input text, so at most three;
                // e.g. "Age @input years" counts 3.
                int cols = 1;
                if (item.hasLabel())
                	cols++;
                if (item.hasInputText())
                	cols++;
                columnCount = Math.max(columnCount, cols);
			} else
				if ((e2 = e).getType() == 3)
					items.add(new TextItem(e2.getText()));
				else
					if ((e2 = e).getType() == 4)
						items.add(new BreakItem());				
	    }		
	}
	
	public final Iterator<RowItem> iterator() {
		return items.iterator();
	}

	public final int getColumnCount() {
		return columnCount;
	}

	public final LinkedList<RowItem> getItems() {
		return items;
	}
}
