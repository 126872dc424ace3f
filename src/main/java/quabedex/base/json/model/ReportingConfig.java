/*
 * Holds reporting settings: user filters keyed by string, labels for paused, active and total
 * counts, an ordered map from finish-state labels to codes, and ids to ignore. It also turns id
 * lists into integer sets. isValid checks the whole string against PATTERN, then expandRanges
 * pulls out each number or range with PATTERN2.
 */
package quabedex.base.json.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import quabedex.base.Ressources;

public class ReportingConfig implements Serializable {
	private static final long serialVersionUID = -5563277660185313531L;

	/**
	 * Accepts only whitespace, signed integers and signed a:b ranges with optional spaces around
	 * the colon. An empty string also matches, but commas do not, so "1 3:5" passes and "1,3"
	 * fails.
	 */
	private static final Pattern PATTERN=Pattern.compile("^(\\-?\\d+\\s*:\\s*\\-?\\d+|\\-?\\d+|\\s*)*$");
	/**
	 * The range form is tried first, so "3:5" is read as one range rather than as 3 and 5.
	 */
	private static final Pattern PATTERN2=Pattern.compile("\\-?\\d+\\s*:\\s*\\-?\\d+|\\-?\\d+");
	
	/**
	 * Starts empty and is handed out live by getAccess, so callers add filters through it.
	 */
	private Map<String,ReportingUserFilter> access=new HashMap<>();
	private String cancelled=Ressources.resourceMap.getText("TXT_PAUSED");
	private String current=Ressources.resourceMap.getText("TXT_ACTIVE");
	/**
	 * A LinkedHashMap keeps the four defaults in insertion order, with codes "1" to "4".
	 */
	private LinkedHashMap<String, String> finished=new LinkedHashMap<>();
	private List<String> ignoreids;
	private String total;
	
	public ReportingConfig() {
		finished.put(Ressources.resourceMap.getText("TXT_FINISHED_SUCCESS"), "1");
		finished.put(Ressources.resourceMap.getText("TXT_FINISHED_SCREENOUT"), "2");
		finished.put(Ressources.resourceMap.getText("TXT_FINISHED_QUOTAOUT"), "3");
		finished.put(Ressources.resourceMap.getText("TXT_FINISHED_SPEEDER"), "4");
		
		ignoreids=new LinkedList<>();
		ignoreids.add("test");
		
		total=Ressources.resourceMap.getText("TXT_TOTAL");
	}
	
	public static boolean isValid(String ids) {
		return PATTERN.matcher(ids).matches();
	}
	
	public static HashSet<Integer> expandRanges(String ids) {
		HashSet<Integer> ret=new HashSet<>();
		
		// Invalid input yields an empty set, not an error, so callers cannot tell it apart from an
		// empty string.
		if(!isValid(ids)) {
			return ret;
		}
		Matcher m=PATTERN2.matcher(ids);
		while(m.find()) {
			// Strips all whitespace, e.g. " -2 : 4" becomes "-2:4", which splits into "-2" and
			// "4".
			String range=m.group().replaceAll("\\s*","");
			String[] r=range.split(":");
			// A single number gives f equal to t. For example, "7" adds just 7, while "5:2" is
			// swapped below and adds 2, 3, 4 and 5. A number outside int range throws
			// NumberFormatException.
			int f=Integer.parseInt(r[0]),t=r.length==1?f:Integer.parseInt(r[1]);
			if(t<f) {
				int h=f;
				f=t;
				t=h;
			}
			for(int i=f;i<=t;i++) {
				ret.add(i);
			}
		}
		return ret;
	}

	public final Map<String, ReportingUserFilter> getAccess() {
		return access;
	}

	public final String getCancelled() {
		return cancelled;
	}

	public final void setCancelled(String cancelled) {
		this.cancelled = cancelled;
	}

	public final String getCurrent() {
		return current;
	}

	public final void setCurrent(String current) {
		this.current = current;
	}

	public final Map<String, String> getFinished() {
		return finished;
	}
	
	/**
	 * Replaces the whole map, the four default entries included.
	 */
	public final void setFinished(LinkedHashMap<String, String> finished) {
		this.finished = finished;
	}
	public final List<String> getIgnoreids() {
		return ignoreids;
	}
	public final void setIgnoreids(List<String> ignoreids) {
		this.ignoreids = ignoreids;
	}
	public final String getTotal() {
		return total;
	}
	public final void setTotal(String total) {
		this.total = total;
	}
}
