package quabedex.base;

/**
 * A table cell as just a text with formatting attributes
 */
public final class TableCell extends Element2 {

	TableCell(String cellValue, SurveyScriptCompiler script,Element2 parent) {
		super(parent,cellValue);
		elementType=3;
		initText(cellValue,script);
	}

	TableCell(TableCell cell,Element2 parent) {
		super(parent,cell);
		text=cell.text;
	}

	@Override
	protected final String createUniqueId() {
		return owner.getIdPrefix()+"_tl_"+owner.nextIndex();
	}

	@Override
	public final String toString() {
		return text.toString();
	}

}
