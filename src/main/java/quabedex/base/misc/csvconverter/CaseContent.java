package quabedex.base.misc.csvconverter;

import java.util.LinkedHashMap;

/**
 * The values of one case (variable name -> value); two contents are equal if
 * they belong to the same case.
 */
public class CaseContent extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = -1569013412840405247L;

	private final String caseNumber;

	public CaseContent(String caseNumber) {
		super();
		this.caseNumber = caseNumber;
	}

	public final String getCaseNumber() {
		return caseNumber;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CaseContent)) {
			return false;
		}
		String other = ((CaseContent) o).caseNumber;
		return caseNumber == null ? other == null : caseNumber.equals(other);
	}

	@Override
	public int hashCode() {
		return caseNumber == null ? 0 : caseNumber.hashCode();
	}
}
