/*
 * Describes the table selection page for one survey: its header, the GTC_RESULT names offered as
 * output types, the chosen results and any errors. Setting a non-empty error list swaps the header
 * for the error title.
 */
package quabedex.base.json.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Ressources;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.UI_PAGE;

public class GtcTablesPage extends Base {

	private static final long serialVersionUID = -2002848179329569791L;

	private String mainHeader = Ressources.resourceMap.getText("TITLE_TABLE_MENU");
	
	/**
	 * These are enum constant names, so these strings change if the GTC_RESULT constants are
	 * renamed.
	 */
	private String type_html = GTC_RESULT.html.name();
	private String type_excel = GTC_RESULT.exceloutashtml.name();
	private String type_officeexport = GTC_RESULT.officeexport.name();
	private String type_pdf = GTC_RESULT.printfilepdf.name();
	
	private String survey;
	private List<String> err = new LinkedList<>();
	private List<GTC_RESULT> results = new LinkedList<>();
	
	public GtcTablesPage(final String survey) {
		super(UI_PAGE.gtcselection);
		this.survey = survey;
	}
	
	public final void setResults(List<GTC_RESULT> list) { this.results = list; }
	
	/**
	 * A null or empty list leaves the current header as it is. Once the header has been swapped, a
	 * later empty list does not switch it back.
	 */
	public final void setErr(List<String> err) { 
		this.err = err; 
		if ((err != null) && !err.isEmpty()) {
			this.mainHeader = Ressources.resourceMap.getText("TITLE_GTC_ERROR");
		}
	}
}
