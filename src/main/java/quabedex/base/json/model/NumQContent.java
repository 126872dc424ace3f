/*
 * Collects the display content of a numeric question. It holds a name and title, help texts placed
 * before and after for both respondent and interviewer, an ordered list of NumQLabel entries, a
 * no-answer label, a rowClasses value, and the image paths for the unspecified option. Name, title
 * and the label list start empty. Everything else comes from the setters, and labels keep the
 * order of the addLabel calls.
 */
package quabedex.base.json.model;

import java.util.ArrayList;

public class NumQContent {
	/**
	 * Relative default image paths, kept unless replaced through setUnspecifiedChecked and
	 * setUnspecifiedUnchecked.
	 */
	private String unspecified_checked = "./media/def_button_checked.gif";
	private String unspecified_unchecked = "./media/def_button_unchecked.gif";
	private String m_qname;
	private String m_qtitle;
	private String m_preHelptext;
	private String m_postHelptext;
	private String m_preInterviewerHelptext;
	private String m_postInterviewerHelptext;
	private ArrayList<NumQLabel> m_numQlabels;
	/**
	 * Stays null until setNoAnswerLabel is called, unlike qname and qtitle, which start empty.
	 */
	private String noAnswerLabel;
	private int rowClasses;

	public NumQContent() {
		m_qname = "";
		m_qtitle = "";
		m_numQlabels = new ArrayList<>();
	}

	public final void setUnspecifiedChecked(String unknownChecked) {
		this.unspecified_checked = unknownChecked;
	}

	public final void setUnspecifiedUnchecked(String unknownUnchecked) {
		this.unspecified_unchecked = unknownUnchecked;
	}

	public final void setQname(String qname) {
		this.m_qname = qname;
	}

	public final void setQtitle(String qt) {
		this.m_qtitle = qt;
	}

	public final void setPreHelptext(String helptext) {
		this.m_preHelptext = helptext;
	}

	public final void setPostHelptext(String helptext) {
		this.m_postHelptext = helptext;
	}

	public final void setPreInterviewerHelptext(String helptext) {
		this.m_preInterviewerHelptext = helptext;
	}

	public final void setPostInterviewerHelptext(String helptext) {
		this.m_postInterviewerHelptext = helptext;
	}

	/**
	 * Appends without any check, so null or duplicate labels are kept.
	 */
	public final void addLabel(NumQLabel label) {
		m_numQlabels.add(label);
	}

	public final void setNoAnswerLabel(String noAnswerLabel) {
		this.noAnswerLabel = noAnswerLabel;
	}

	public final void setRowClasses(int rowClasses) {
		this.rowClasses = rowClasses;
	}
}
