package de.jalvivan.q.voting.origin;

import de.jalvivan.q.translation.model.ORIGIN;

/**
 * Pairs a text with its origin.
 */
public class VotingOrigin {

	public String text;
	public ORIGIN origin;

	/**
	 * Both values are stored as given, null included.
	 */
	public VotingOrigin(String text, ORIGIN origin) {
		this.text = text;
		this.origin = origin;
	}

}
