package de.jalvivan.q.webcati;

import quabedex.base.json.model.http.RequestFrame;

/**
 * Request frame naming the study whose address labels are discarded.
 */
class DiscardAddressLabelsRequestFrame extends RequestFrame {

	private static final long serialVersionUID = -4055617567680931371L;
	/**
	 * Stays null when no study was given; unboxing it would then throw.
	 */
	private Long studyGop;

	public DiscardAddressLabelsRequestFrame() {
	}

	public final Long getStudyGop() {
		return studyGop;
	}
	

}
