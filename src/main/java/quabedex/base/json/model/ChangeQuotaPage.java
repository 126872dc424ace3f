package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.QuotaEntity;
import quabedex.base.enums.UI_PAGE;

/**
 * Die zum Ändern ausgewählten Quoten einer Umfrage.
 */
public class ChangeQuotaPage extends Base {
	private static final long serialVersionUID = 1185730880346412203L;

	private String survey;
	private boolean fromSummary;
	private List<QuotaEntity> quotas = new LinkedList<>();

	public ChangeQuotaPage() {
		super(UI_PAGE.changequota);
	}

	public final void setSurvey(String survey) {
		this.survey = survey;
	}

	/** true, wenn die Auswahl aus der Quotenübersicht kommt */
	public final void setFromSummary(boolean fromSummary) {
		this.fromSummary = fromSummary;
	}

	public final List<QuotaEntity> getQuotas() {
		return quotas;
	}
}
