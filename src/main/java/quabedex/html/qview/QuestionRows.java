package quabedex.html.qview;

import java.util.Iterator;
import java.util.LinkedList;

import quabedex.base.QuestionElement;
import quabedex.base.QuestionVariable;

public final class QuestionRows {
	
	private LinkedList<RowItem> items;
	private int columnCount = 1;
	
	public QuestionRows(LinkedList<QuestionElement> elements) {
		this.items = new LinkedList<RowItem>();
		// Elementart: 2 Variable, 3 Text, 4 Umbruch
		for (QuestionElement e : elements)
        {
            QuestionElement e2;
			if ((e2 = e).getKind() == 2) {
				QuestionVariable v = (QuestionVariable)e2;
                InputItem item = new InputItem(v.getIndex(), v.getText(), v.isOpen(), v.getNumFormat());
                items.add(item);
                columnCount = 1;
                if (item.hasLabel())
                	columnCount++;
                if (item.hasInputText())
                	columnCount++;
			} else
				if ((e2 = e).getKind() == 3)
					items.add(new TextItem(e2.getContent()));
				else
					if ((e2 = e).getKind() == 4)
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
