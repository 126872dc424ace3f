/*
 * Serializable record of one voting client's interview position, progress and state, in which
 * equality depends only on lfd.
 */
package de.jalvivan.q.voting.model;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Objects;

public class VotingClient implements Serializable {
	
	private static final long serialVersionUID = -1757330535582479620L;
	private BigInteger lfd;
	private int contact;
	private String interviewId;
	private String currentScreen;
	private int progress;
	private String state;
	private boolean finished;
	private String ip;

	@Override
	public boolean equals(Object connected) {
		if (!(connected instanceof VotingClient)) {
			return false;
		} else {
			VotingClient client = (VotingClient) connected;
			// Objects.equals counts two null lfd values as equal, so any two clients without an
			// lfd compare equal.
			return Objects.equals(lfd, client.lfd);
		}
	}
}
