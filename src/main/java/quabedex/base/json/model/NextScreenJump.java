/*
 * Immutable pair linking a from screen to a to screen, fixed at construction and compared on both
 * ends.
 */
package quabedex.base.json.model;

import java.io.Serializable;

/**
 * object indicating a direct link between two screens
 *
 */
public class NextScreenJump implements Serializable {
	private static final long serialVersionUID = -7048746087349096464L;

	private String from;
	private String to;

	public final String getFrom() {
		return from;
	}

	public final String getTo() {
		return to;
	}

	/**
	 * rsc1 becomes from and rsc2 becomes to. Null values are stored, but a null on the receiving
	 * object makes equals throw.
	 */
	public NextScreenJump(String rsc1, String rsc2) {
		from = rsc1;
		to = rsc2;
	}

	/**
	 * Direction matters: a jump from A to B does not equal one from B to A.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NextScreenJump)){
			return false;
		}

		NextScreenJump castOther = (NextScreenJump) other;
		return from.equals(castOther.from) && to.equals(castOther.to);
	}
}
