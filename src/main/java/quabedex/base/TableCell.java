/*
 * A table element made of one formatted text; a copy shares the source cell's text object, and
 * each type name call takes a fresh id from the parent.
 */
package quabedex.base;

/**
 * A table cell as just a text with formatting attributes
 */
public final class TableCell extends Element2 {

	TableCell(String cellValue, SurveyScriptCompiler script,Element2 parent) {
		super(parent,cellValue);
		type=3;
		setText(cellValue,script);
	}

	TableCell(TableCell cell,Element2 parent) {
		super(parent,cell);
		text=cell.text;
	}

	@Override
	protected final String getTypeName() {
		return parent.getTypeName()+"_tl_"+parent.nextId();
	}

	@Override
	public final String toString() {
		return text.toString();
	}

}
