package quabedex.base;

import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.DATATYPE;
import quabedex.base.json.data.JsonDataEntity;

/**
 * a named variable of the script (simple variables, arrays, label groups, text elements, counters, ...);
 * holds the texts, the export format and the json form shared by all of them
 */
public abstract class Question extends Variable {

	/** prefix of the variables that mirror CATI address fields */
	private static final String CATI_ADDRESS_PREFIX = "cati.address.";

	/** the script name of the variable */
	protected String name;

	/** the key in the column map */
	protected String key;

	protected VARTYPE varType = VARTYPE.UNDEFINED;

	/** question text and title as registered text entries */
	protected BaseText text;
	protected BaseText title;

	/** value labels of the export */
	protected String[] label;
	protected String[] valueLabels;
	protected String[] questionType;

	/** export format of the values */
	protected QuestionSpec spec;

	protected NumericValue[] values;
	protected List<NumericValue> valueList;
	protected ComparableRange range;

	protected NumericValue defaultValue;

	/** the value kept between two updates, see getCurrent() */
	protected NumericValue cachedValue;

	protected DecimalFormat numberFormat;

	protected boolean flagged;

	/** the name used in exports and json data */
	protected String variableName;

	private String exportText;
	private String exportTitle;
	private String json;
	private boolean active = true;
	private VarIncFactory varIncFactory;
	private AbstractQuestion owner;

	protected Question(String name, SurveyScriptCompiler context) {
		super(context);
		this.name = name;
		this.key = name;
		this.variableName = MessageReporter.toIdentifier(name);
		this.defaultValue = NumericValue.missing();
		this.numberFormat = (DecimalFormat) DECIMAL_FORMAT.clone();
	}

	/**
	 * writes the head of a variable definition and registers it in the output flags
	 */
	public static void writeVariableHeader(LineBuffer buffer, String indent, String name, OutputFlags flags, String[] labels) {
		if (labels != null && labels.length > 0) {
			buffer.addLine(String.format("%sSingleQ %s;", indent, name));
			flags.getValueLabels().put(name, labels);
			flags.getForCounts().add(name);
			flags.getForHeaders().add(name);
		} else {
			buffer.addLine(String.format("%sVariable %s = alpha;", indent, name));
			flags.addNoSpss(name, true);
		}
	}

	// ------ names

	public String getName() {
		return name;
	}

	public String getFullName() {
		return name;
	}

	public String getExportName() {
		return variableName;
	}

	public VARTYPE getVarType() {
		return varType;
	}

	public boolean isAddressVariable() {
		return name != null && name.startsWith(CATI_ADDRESS_PREFIX);
	}

	// ------ texts

	public String getText() {
		return getText(false);
	}

	public String getText(boolean trim) {
		return text == null ? "" : text.getFormatted(false, trim);
	}

	public BaseText getTextLabel() {
		return text;
	}

	public BaseText getTitleLabel() {
		return title;
	}

	@Override
	public String getLabel() {
		return title != null ? title.toString() : getText();
	}

	public String getExportText() {
		return exportText;
	}

	public void setExportText(String exportText) {
		this.exportText = exportText;
	}

	public String getExportTitle() {
		return exportTitle;
	}

	public void setExportTitle(String exportTitle) {
		this.exportTitle = exportTitle;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	public void setActive(boolean active) {
		this.active = active;
		if (text != null) {
			text.setEnabled(active);
		}
		if (title != null) {
			title.setEnabled(active);
		}
	}

	// ------ values

	@Override
	public NumericValue getDefaultValue() {
		return defaultValue == null ? NumericValue.missing() : new NumericValue(defaultValue);
	}

	/** sets the value from its text form */
	public void setValue(String text) {
		setValue(new NumericValue(text));
	}

	@Override
	public void setTitle(String title) {
		setValue(title);
	}

	/** the value as text, as inserted into texts and text operations */
	@Override
	public String toIntegerString() {
		return getValueString();
	}

	/** the value; a computed value is kept until the next update if the variable can be cached */
	public NumericValue getCurrent() {
		if (!isCacheable() || isMultiValued()) {
			return getValue();
		}
		if (cachedValue == null) {
			cachedValue = getValue();
		}
		return cachedValue;
	}

	public boolean isCacheable() {
		return true;
	}

	/** drops the cached value */
	public void refreshModified() {
		cachedValue = null;
	}

	/** recomputes the value */
	public void update() {
		refreshModified();
	}

	/** the export spec this variable is linked to */
	public QuestionSpec getLinkedItem() {
		return spec;
	}

	/** the spec line of this variable at a column position, and the position after it */
	public IntStringPair getPair(int position) {
		return spec == null ? null : spec.render(getExportName(), position);
	}

	public NumericValue getTotal() {
		return sum();
	}

	public NumericValue getCount() {
		return new NumericValue(countFilled());
	}

	/** number of values */
	public int size() {
		return 1;
	}

	/** number of set values */
	public int countFilled() {
		return getColumnCount();
	}

	public NumericValue max() {
		return getValueOrMin();
	}

	/** the values separated by blanks */
	public String join() {
		return getValueString();
	}

	public int getLength() {
		String s = getValueString();
		return s == null ? 0 : s.length();
	}

	/** true if the value is one of the values of the variable */
	public boolean contains(NumericValue value) {
		return super.matchesValue(value);
	}

	/** true if a value of the variable lies within lower..upper */
	public boolean containsInRange(NumericValue lower, NumericValue upper) {
		return super.isInRange(lower, upper);
	}

	@Override
	public boolean matchesValue(NumericValue value) {
		return contains(value);
	}

	@Override
	public boolean isInRange(NumericValue lower, NumericValue upper) {
		return containsInRange(lower, upper);
	}

	public boolean isWritable() {
		return isMultiValued();
	}

	public boolean isSelectable() {
		return isAnswerable();
	}

	// ------ compile time

	/** resolves what the definition refers to, once all variables are known */
	public void resolve() {
		loadChildren();
	}

	public void initialize() {
		refreshModified();
	}

	/** finishes the definition after compilation */
	public void dispose() {
		refreshModified();
	}

	public void setSpec(QuestionSpec spec) {
		this.spec = spec != null ? spec : createDefaultFormat();
	}

	public QuestionSpec createDefaultFormat() {
		return new QuestionSpec(1, 10, "0");
	}

	/** fixes the export format; null takes the variable's own fixed format, if it has one */
	public void setConstant(Constant constant) {
		Constant c = constant != null ? constant : createState();
		if (c != null) {
			spec = new QuestionSpec(c.getCount(), c.getWidth(), c.getFormat(), c.getType());
		}
	}

	public Constant createState() {
		return null;
	}

	public void setVarIncFactory(VarIncFactory factory) {
		this.varIncFactory = factory;
	}

	/** links the variable to the screen question that asks for it */
	public void attach(AbstractQuestion owner) {
		this.owner = owner;
	}

	/** answerable while active and, for a cell, while its screen question is */
	@Override
	public boolean isAnswerable() {
		return active && (owner != null ? owner.isAnswerable() : super.isAnswerable() || this instanceof StringVariable || this instanceof QArray);
	}

	// ------ export

	public boolean isExcluded() {
		List<String> excluded = context == null ? null : context.getExcludedVars();
		return excluded != null && excluded.contains(name);
	}

	public boolean isExportable() {
		return !isExcluded() && varType != VARTYPE.OPENLABEL;
	}

	/**
	 * writes the definition of this variable, through the factory if one is set
	 */
	public OutputFlags export(VarIncSettings settings, LineBuffer buffer, Colmap colmap, String id, boolean writeUal) {
		if (varIncFactory != null) {
			return varIncFactory.create(settings, buffer, colmap, name, id, writeUal);
		}
		return exportTo(colmap, buffer);
	}

	/**
	 * writes the variable definition in the data description format
	 *
	 * @return output flags, or null if the variable has no columns
	 */
	public OutputFlags exportTo(Colmap colmap, LineBuffer buffer) {
		FieldSpec fspec = colmap.get(key);
		if (fspec == null) {
			return null;
		}
		String ename = getExportName();
		buffer.addLine(String.format("Variable %s = %d %d;", ename, fspec.getStart(), fspec.getEnd()));
		if (text != null) {
			buffer.addLine(String.format("text=\"%s\";", AesDecryptAction.sanitizeText(text.toString())));
		}
		if (title != null) {
			buffer.addLine(String.format("title=\"%s\";", AesDecryptAction.sanitizeText(title.toString())));
		}
		OutputFlags flags = new OutputFlags();
		flags.getForMeans().add(ename);
		return flags;
	}

	// ------ json

	public String[] getJsonNames() {
		return new String[] { getExportName() };
	}

	/** formats a data value the way the json data holds it */
	public String[] toJsonArray(String data) {
		NumericValue v = new NumericValue(data);
		return new String[] { v.isSet() ? DECIMAL_FORMAT.format(v.value) : "" };
	}

	public List<JsonDataEntity> toJsonEntities() {
		List<JsonDataEntity> entities = new LinkedList<>();
		NumericValue v = getValue();
		entities.add(new JsonDataEntity(DATATYPE.s, getExportName(), v != null && v.isSet() ? DECIMAL_FORMAT.format(v.value) : null));
		return entities;
	}

	@Override
	public String toString() {
		return name + "=" + getDisplayText();
	}
}
