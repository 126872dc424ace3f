package quabedex.base;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import quabedex.base.json.model.ReportingConfig;
import quabedex.base.tokenizer.Token;

/**
 * Field statistics of a survey, counted from the survey log (surveylog.lst):
 * total, current, cancelled and completed cases; the completed cases by
 * finish code, the cancelled ones by the screen where they stopped.
 */
public final class SurveyStats {

	private static final int TYPE_START = 1;
	private static final int TYPE_CANCEL = 2;
	private static final int TYPE_RESUME = 3;
	private static final int TYPE_FINISH = 4;
	private static final int TYPE_UPLOAD = 5;

	private String totalLabel = "";
	private String currentLabel = "";
	private String cancelledLabel = "";
	private List<String> ignoreIds = new LinkedList<String>();
	/** label -> ranges of finish codes */
	private LinkedHashMap<String, String> finishCodes = new LinkedHashMap<String, String>();

	private final List<HitCounter> lines = new LinkedList<HitCounter>();
	private final List<HitCounter> completedCounters = new LinkedList<HitCounter>();
	private final Map<String, HitCounter> cancelCounters = new LinkedHashMap<String, HitCounter>();
	private int totalCount;
	private int completedCount;
	private int cancelledCount;

	/**
	 * Reads the legacy configuration <code>surveystats.cfg</code>: lines
	 * <code>total &lt;label&gt;</code>, <code>current &lt;label&gt;</code>,
	 * <code>cancelled &lt;label&gt;</code>, <code>ignore &lt;id&gt; ...</code> and
	 * <code>finished &lt;codes&gt; &lt;label&gt;</code>.
	 */
	public SurveyStats(LineBuffer config) {
		config.rewind();
		while (config.hasNext()) {
			Token[] t = Token.tokenize(config.next());
			if (t.length < 2) {
				continue;
			}
			String key = t[0].getText().toLowerCase();
			if (key.equals("total")) {
				totalLabel = t[1].getText();
			} else if (key.equals("current")) {
				currentLabel = t[1].getText();
			} else if (key.equals("cancelled")) {
				cancelledLabel = t[1].getText();
			} else if (key.equals("ignore")) {
				for (int i = 1; i < t.length; i++) {
					ignoreIds.add(t[i].getText());
				}
			} else if (key.equals("finished") && t.length > 2) {
				finishCodes.put(t[2].getText(), t[1].getText());
			}
		}
	}

	/**
	 * Takes the labels, the ignored ids and the finish codes from the reporting
	 * configuration.
	 */
	public SurveyStats(ReportingConfig config) {
		totalLabel = config.getTotal();
		currentLabel = config.getCurrent();
		cancelledLabel = config.getCancelled();
		if (config.getIgnoreids() != null) {
			ignoreIds.addAll(config.getIgnoreids());
		}
		if (config.getFinished() != null) {
			finishCodes.putAll(config.getFinished());
		}
	}

	/**
	 * Counts the cases of the survey log; the last entry of a case decides its
	 * state.
	 */
	public void loadRecords(LineBuffer records) {
		Map<String, ScriptCommand2> last = new LinkedHashMap<String, ScriptCommand2>();
		records.rewind();
		while (records.hasNext()) {
			String line = records.next();
			if (line == null || line.trim().isEmpty()) {
				continue;
			}
			ScriptCommand2 cmd = new ScriptCommand2(line.trim());
			if (cmd.isCommented() || cmd.getName() == null || ignoreIds.contains(cmd.getName())) {
				continue;
			}
			String key = cmd.getName() + "/" + cmd.getLabel();
			ScriptCommand2 earlier = last.get(key);
			if (cmd.getType() == TYPE_UPLOAD && earlier != null && (earlier.getType() == TYPE_FINISH || earlier.getType() == TYPE_CANCEL))
				continue; // an upload keeps the case's finish or cancel state
			last.put(key, cmd);
		}

		HitCounter total = new HitCounter("total", totalLabel);
		HitCounter current = new HitCounter("current", currentLabel);
		HitCounter cancelled = new HitCounter("cancelled", cancelledLabel);
		HitCounter completed = new HitCounter("completed", Ressources.resourceMap.getText("TXT_COMPLETED"));
		completedCounters.clear();
		cancelCounters.clear();
		for (Map.Entry<String, String> e : finishCodes.entrySet()) {
			completedCounters.add(new HitCounter(e.getKey(), e.getKey(), e.getValue()));
		}

		for (ScriptCommand2 cmd : last.values()) {
			total.increment();
			switch (cmd.getType()) {
			case TYPE_START:
			case TYPE_RESUME:
				current.increment();
				break;
			case TYPE_CANCEL:
				cancelled.increment();
				String screen = cmd.getNote() == null || cmd.getNote().isEmpty() ? "-" : cmd.getNote();
				HitCounter c = cancelCounters.get(screen);
				if (c == null) {
					cancelCounters.put(screen, c = new HitCounter(screen, screen));
				}
				c.increment();
				break;
			case TYPE_FINISH:
			case TYPE_UPLOAD:
				completed.increment();
				for (HitCounter hc : completedCounters) {
					hc.recordHit(cmd.getRepeat());
				}
				break;
			default:
				break;
			}
		}

		totalCount = total.getCount();
		cancelledCount = cancelled.getCount();
		completedCount = completed.getCount();
		lines.clear();
		lines.add(total);
		lines.add(current);
		lines.add(cancelled);
		lines.add(completed);
	}

	public int getTotalCount() {
		return totalCount;
	}

	public int getCompletedCount() {
		return completedCount;
	}

	public int getCancelledCount() {
		return cancelledCount;
	}

	/** total, current, cancelled and completed */
	public Iterator<HitCounter> iterateLines() {
		return lines.iterator();
	}

	/** completed cases by the finish codes of the configuration */
	public Iterator<HitCounter> iterateCompletedCounters() {
		return completedCounters.iterator();
	}

	/** cancelled cases by the screen where they stopped */
	public Iterator<HitCounter> iterateCancelCounters() {
		return cancelCounters.values().iterator();
	}

	public String getTotalLabel() {
		return totalLabel;
	}

	public String getCurrentLabel() {
		return currentLabel;
	}

	public String getCancelledLabel() {
		return cancelledLabel;
	}

	public List<String> getIgnoreIds() {
		return ignoreIds;
	}

	public LinkedHashMap<String, String> getFinishCodes() {
		return finishCodes;
	}
}
