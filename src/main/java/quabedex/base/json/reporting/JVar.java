package quabedex.base.json.reporting;

/**
 * variable of a case with its value label
 */
public final class JVar {
	private String name;
	private String value;

	public final void setName(String name) {
		this.name = name;
	}

	public final void setValue(String value) {
		this.value = value;
	}
}
