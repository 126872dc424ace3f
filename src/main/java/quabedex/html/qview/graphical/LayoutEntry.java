/*
 * Holds one layout item: its group, level, shape position, orientation, view and label, with an
 * optional "@target(...)" marker split out of the label into a separate target. Entries sort by
 * group and then by shape position.
 */
package quabedex.html.qview.graphical;

final class LayoutEntry implements Comparable {
	private int group, level, shapePosition;
	private String orientation, view, label, target;
	private boolean used;

	public LayoutEntry(int group, String orientation, String view, String label, int level, int shapePosition, boolean used) {
		this.group = group;
		this.level = level;
		this.shapePosition = shapePosition;
		String temp = label;

		String targetstring = "";
		// The marker is searched for without regard to case, and only its first occurrence is
		// taken; it ends at the first closing parenthesis after it. Example: "Start @TARGET(next)"
		// gives label "Start" and target "next", while "A @target(x) B" gives label "A  B",
		// keeping the inner double space because trim only cuts the ends.
		if (temp.toLowerCase().contains("@target")) {
			targetstring = temp.substring(temp.toLowerCase().indexOf("@target"));
			targetstring = targetstring.substring(0, targetstring.indexOf(')') + 1);
			temp = temp.replace(targetstring, "").trim();
			targetstring = targetstring.substring("@target(".length(),targetstring.length() -1);
		}
		this.label = temp;
		this.target = targetstring;
		this.orientation = orientation;
		this.view = view;
		this.used = false;
	}
	
	public final boolean isUsed() {
		return used;
	}
	
	public final void markUsed(boolean used) {
		this.used = true;
	}
	
	public final int getGroup() {
		return group;
	}

	public final int getLevel() {
		return level;
	}
	
	public final int getShapePosition() {
		return shapePosition;
	}
	
	public final String getOrientation() {
		return orientation;
	}
	
	public final String getView() {
		return view;
	}
	
	public final String getLabel() {
		return label;
	}

	public final String getTarget() {
		return target;
	}
	
	public final String toString() {
		return String.format("Grp:%02d  Or:%8s  Vi:%8s  LV:%2d  ShPos:%2d  %s", this.group, this.orientation, this.view, this.level, this.shapePosition, this.label);
	}

	/**
	 * Orders by group ascending, then by shape position ascending; when group and position both
	 * match, the result is 1 whichever entry is asked, so zero is never returned.
	 */
	public final int compareTo(Object o) {
		LayoutEntry b = (LayoutEntry)o, a = this;
		if (b.group < a.group)
			return 1;
		else if (b.group == a.group)
			if (b.shapePosition > a.shapePosition)
				return -1;
			else
				return 1;
		else
			return -1;
	}
}
