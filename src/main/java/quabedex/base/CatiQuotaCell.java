/*
 * Wraps one pre-quota cell of the CATI call center as a Question named address plus "." plus
 * cellName, fetching its current and total counts through CatiRequests on every call; isCacheable
 * returns false so these values are not reused.
 */
package quabedex.base;

import de.jalvivan.q.webcati.CatiRequests;

import webcatiapi.model.CATIAPIStudyPreQuotaCell;

/**
 * Wrapper um Quotenzellen im Cati-Callcenter.
 *
 */
public final class CatiQuotaCell extends Question {

	
	private String cellName;
	private String address;
	
	CatiQuotaCell(String address, String cellName, SurveyScriptCompiler handler) {
		super(address + "." + cellName, handler);
		cachedValue = null;
		this.address = address;
		this.cellName = cellName;
	}
	
	public NumericValue lookupCati() {
		NumericValue retval = null;
		// Reads the current value of the question registered as "cati.address." plus the address,
		// falling back to a missing value when no such question exists.
		Question q = context.getVariable("cati.address." + address);
		if (q == null) {
			retval = NumericValue.missing();
		}
		else {
			retval = q.getCurrent();
		}

		return retval;
	}
	
	public String getCellName() {
		return this.cellName;
	}
	
	public String getAddress() {
		return this.address;
	}
	
	private CATIAPIStudyPreQuotaCell fetchCell() {
		return CatiRequests.getPreQuotaCell(this.context, this.address, this.cellName);
	}
	
	@Override
	public NumericValue getCurrent()
	{
		CATIAPIStudyPreQuotaCell cell = fetchCell();
		// A null cell from the request yields a missing value instead of an error; getTotal
		// handles it the same way.
		if (cell == null) {
			return NumericValue.missing();
		}
		else {
			return new NumericValue(cell.currentWithSuccess);
		}
	}
	
	@Override
	public NumericValue getTotal()
	{
		CATIAPIStudyPreQuotaCell cell = fetchCell();
		if (cell == null) {
			return NumericValue.missing();
		}
		else {
			return new NumericValue(cell.totalWanted);
		}	
	}
	
	@Override
	public boolean isCacheable()
	{
		return false;
	}
}
