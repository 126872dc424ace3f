package quabedex.base;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.DATATYPE;
import quabedex.base.json.data.JsonDataEntity;

/**
 * a variable holding a free text, e.g. the text of an open answer category; its value can come
 * from a value source
 */
public final class TextVariable extends Question {

	/** the text, empty if not answered */
	private String value = "";

	/** where the text comes from, null if it is entered */
	private ValueSource source;

	public TextVariable(String name, SurveyScriptCompiler context) {
		super(name, context);
	}

	public final void setSource(ValueSource source) {
		this.source = source;
	}

	@Override
	public final void resetToDefault() {
		value = "";
	}

	@Override
	public final void setValue(String text) {
		value = text == null ? "" : text;
	}

	@Override
	public final void setText(String text) {
		setValue(text);
	}

	@Override
	public final void setValue(NumericValue v) {
		setValue(v.isSet() ? v.toString() : "");
	}

	@Override
	public final String getValueString() {
		return value;
	}

	@Override
	public final String getDisplayText() {
		return value;
	}

	/** a numeric text gives its number, any other text is missing */
	@Override
	public final NumericValue getValue() {
		return AesDecryptAction.isNumeric(value) ? new NumericValue(AesDecryptAction.parseDoubleValue(value)) : NumericValue.missing();
	}

	@Override
	public final boolean isMultiValued() {
		return true;
	}

	@Override
	public final int getLength() {
		return value.length();
	}

	@Override
	public final String[] toJsonArray(String data) {
		return new String[] { "\"" + data.replaceAll("\"", "'") + "\"" };
	}

	@Override
	public final List<JsonDataEntity> toJsonEntities() {
		List<JsonDataEntity> entities = new LinkedList<>();
		entities.add(new JsonDataEntity(DATATYPE.t, getExportName(), value.replaceAll("\"", "'")));
		return entities;
	}

	@Override
	public final OutputFlags exportTo(Colmap colmap, LineBuffer buffer) {
		FieldSpec fspec = colmap.get(key);
		if (fspec == null)
			return null;
		buffer.addLine(String.format("Variable %s = alpha %d %d;", getExportName(), fspec.getStart(), fspec.getEnd()));
		return null;
	}
}
