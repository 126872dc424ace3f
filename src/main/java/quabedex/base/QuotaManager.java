/*
 * Reads and rewrites per-survey quota files under basePath/<surveyid>. quotavars.lst holds one
 * "name current target" line per quota, qdesc.lst pairs a name with a quoted description, and
 * qsr.lst lists users after a quota name. Every public method is synchronized, so calls on one
 * instance run one at a time. Most rewrites read the whole file, edit the matching lines and write
 * it back, and delete the file when nothing is left. loadQuotas joins the three files into
 * QuotaEntity objects, which saveQuotas and mergeQuotas write back.
 */
package quabedex.base;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import quabedex.base.enums.COUNT_DIRECTION;
import quabedex.base.json.model.ReportingUserFilter;
import quabedex.base.misc.DataUtils;
import quabedex.base.tokenizer.Token;

/**
 * 
 * Quoten-Management
 *
 * 
 */
final class QuotaManager {
	private ConsoleWriter errorSink;
	private MessageReporter context;
	/**
	 * Root directory; each survey's files live in basePath/<surveyid>.
	 */
	private String basePath;
	private RessourceAccess resources;

	QuotaManager(String basePath, RessourceAccess resources, MessageReporter context) {
		this.resources = resources;
		this.context = context;
		this.errorSink = this.context.getOutput();
		this.basePath = basePath;
	}

	/**
	 * Counts, for each quota name, how many cases returned by listUnusedIdentifiers list it in
	 * getCQuota; a name listed twice in one case counts twice. For example, cases naming [A] and
	 * [A, B] give A 2 and B 1.
	 */
	public final synchronized void recountQuotas(String surveyid) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		List<DataIdentifier> ids = resources.listUnusedIdentifiers(surveyid);
		for (DataIdentifier datapointer : ids) {
			SurveyInfo caseinst = resources.findDataFile(surveyid, datapointer);
			for (String quota : caseinst.getCQuota()) {
				int counter = (counts.containsKey(quota)) ? counts.get(quota) : 0;
				counter++;
				counts.put(quota, counter);
			}
		}
		// The reset must come first, because writeCounts only replaces names found in counts;
		// quotas that no case names therefore end at 0 instead of keeping their old count.
		resetQuotaCounts(surveyid);
		writeCounts(surveyid, counts);
	}

	/**
	 * Adds or subtracts one from the current count of each named quota and leaves targets and
	 * other lines unchanged; it does nothing without a quota file or names. Duplicate names
	 * collapse in the set, so each quota moves by at most one per call.
	 */
	public final synchronized void adjustQuotas(String surveyid, COUNT_DIRECTION dir, String... names) {
		File quotafile = RessourceAccessImpl.joinPath(new String[] { basePath, surveyid, "quotavars.lst" });
		if (!quotafile.exists() || (names == null) || (names.length == 0))
			return;
		Set<String> quotaNames = new HashSet<String>();
		for (String vname : names)
			quotaNames.add(vname);
		LineBuffer lineBuffer1 = new LineBuffer();
		lineBuffer1.loadFile(quotafile.getAbsolutePath(),null);
		lineBuffer1.rewind();
		LineBuffer lineBuffer2 = new LineBuffer();
		String s;
		while(lineBuffer1.hasNext()) {
			s = lineBuffer1.next();
			// Lines are split on spaces, and only lines giving exactly name, current and target
			// are candidates.
			Token[] buffer = Token.tokenize(s, ' ');
			if (buffer.length == 3) {
				if (quotaNames.contains(buffer[0].getText())) {
					int current = AesDecryptAction.parseIntSafe(buffer[1].getText());
					// For example, "q1 4 10" with INC becomes "q1 5 10"; any direction other than
					// INC decrements instead.
					int i = (dir == COUNT_DIRECTION.INC) ? current + 1 : current - 1;
					s = buffer[0].getText() + " " + i + " " + buffer[2].getText();
				}
			}
			lineBuffer2.addLine(s);
		}
		if (!lineBuffer2.isEmpty())
			lineBuffer2.saveFile(quotafile.getAbsolutePath());
		else if (quotafile.exists())
			quotafile.delete();
	}

	public final synchronized int getCurrentCount(String surveyid, String name) {
		return readQuotaColumn(surveyid, name, 1);

	}

	public final synchronized int getTargetCount(String surveyid, String name) {
		return readQuotaColumn(surveyid, name, 2);
	}

	/**
	 * Returns the integer in the given column (1 for current, 2 for target) of the first
	 * three-field quotavars.lst line whose first token equals name. It returns 0 when the file or
	 * such a line is missing.
	 */
	private int readQuotaColumn(String surveyid, String name, int column) {
		int current = 0;
		String s = basePath + "/" + surveyid + "/" + "quotavars.lst";
		File quotafile = new File(s);
		if (quotafile.exists()) {
			LineBuffer lineBuffer = new LineBuffer();
			lineBuffer.loadFile(s,null);
			lineBuffer.rewind();
			while(lineBuffer.hasNext() ) {
				s = lineBuffer.next();
				if (s.length() > 0) {
					Token[] buffer = Token.tokenize(s, ' ');
					if (buffer.length == 3) {
						if (buffer[0].equalsText(name)) {
							current = AesDecryptAction.parseIntSafe(buffer[column].getText());
							break;
						}
					}
				}
			}

		}
		return current;
	}

	/**
	 * Builds one QuotaEntity per three-field quotavars.lst line, in file order, with its
	 * description from qdesc.lst (empty when absent) and its users from qsr.lst (null when
	 * absent). When the survey has a reporting user filter with a quota list, names outside that
	 * list are skipped; otherwise every quota is returned.
	 */
	public final synchronized LinkedList<QuotaEntity> loadQuotas(String surveyid, String userFilterName) {
		LinkedList<QuotaEntity> result = new LinkedList<QuotaEntity>();
		
		List<String> accessIndex = null;
		ReportingUserFilter rfilter = resources.loadReportingUserFilter(surveyid, userFilterName);		
		if (rfilter != null)
			accessIndex = rfilter.getQuotas();
		
		TemplateData qdes = new TemplateData();
		String path_qdesc = basePath + "/" + surveyid + "/" + "qdesc.lst";
		File filedesc = new File(path_qdesc);
		if (filedesc.exists()) {
			LineBuffer lineBuffer = new LineBuffer();
			lineBuffer.loadFile(path_qdesc,null);
			lineBuffer.rewind();
			while(lineBuffer.hasNext()) {
				// Description lines must give exactly two tokens, name and description; any other
				// line is ignored.
				Token[] pair = Token.tokenize(lineBuffer.next());
				if (pair.length == 2) {
					qdes.add(new DataEntity(pair[0].getText(), pair[1].getText()));
				}
			}
		}
		Map<String, Token[]> qsr = new TreeMap<String, Token[]>();
		String path_qsr = basePath + "/" + surveyid + "/" + "qsr.lst";
		File fileqsr = new File(path_qsr);
		if (fileqsr.exists()) {
			LineBuffer lineBuffer = new LineBuffer();
			lineBuffer.loadFile(path_qsr,null);
			lineBuffer.rewind();
			while(lineBuffer.hasNext()) {
				Token[] pair = Token.tokenize(lineBuffer.next());
				if (pair.length > 1) {
					// The stored array still starts with the name token; tokensAfter with index 0
					// is applied when the quota is built.
					qsr.put(pair[0].getText(), pair);
				}
			}
		}
		String path_quotas = basePath + "/" + surveyid + "/" + "quotavars.lst";
		File file = new File(path_quotas);
		if (file.exists()) {
			LineBuffer lineBuffer = new LineBuffer();
			lineBuffer.loadFile(path_quotas,null);
			lineBuffer.rewind();
			while(lineBuffer.hasNext()) {
				String s = lineBuffer.next();
				// Fields are split on each single whitespace character, so a line counts only when
				// it yields exactly three items.
				String[] item = s.split("\\s");
				if (item.length == 3) {
					String name = item[0];
					if ((accessIndex!=null)&&(!accessIndex.contains(name)))
						continue;
					DataEntity qd = (DataEntity) qdes.get(name);
					String desc = "";
					if (qd != null) {
						desc = qd.getValue();
					}
					
					Token[] qualifyingUsers =qsr.get(name);
					if (qualifyingUsers!=null)
						qualifyingUsers=Token.tokensAfter(qualifyingUsers,0);					
					result.add(new QuotaEntity(name, AesDecryptAction.parseIntSafe(item[1]),
							AesDecryptAction.parseIntSafe(item[2]), desc,qualifyingUsers));					
				}
			}
		}
		return result;
	}

	/**
	 * Replaces the current count on every three-field line whose name is in counts, keeping the
	 * target and copying all other lines as they are; it does nothing when the file is absent.
	 */
	private void writeCounts(String surveyid, Map<String, Integer> counts) {
		String s;
		String path_quotas = basePath + "/" + surveyid + "/" + "quotavars.lst";
		File file = new File(path_quotas);
		if (file.exists()) {
			LineBuffer writer = new LineBuffer();
			LineBuffer reader = new LineBuffer();
			reader.loadFile(path_quotas,null);
			reader.rewind();
			while(reader.hasNext()) {
				s = reader.next();
				Token[] item = Token.tokenize(s);
				if (item.length == 3) {
					String name = item[0].getText();
					if (counts.containsKey(name)) {
						s = name + " " + counts.get(name) + " " + item[2].getText();
					}
				}
				writer.addLine(s);
			}
			if (!writer.isEmpty())
				writer.saveFile(path_quotas);
			else
				file.delete();
		}
	}

	/**
	 * Writes current and target from quotaLines into matching existing quotavars.lst lines without
	 * adding new lines. It then rewrites qdesc.lst so that matching names get the new quoted
	 * description and names not yet present are appended.
	 */
	public final synchronized void saveQuotas(String surveyid, Map<String, QuotaEntity> quotaLines) {
		String path_quotas = basePath + "/" + surveyid + "/" + "quotavars.lst";
		File file = new File(path_quotas);
		if (file.exists()) {
			LineBuffer writer = new LineBuffer();
			LineBuffer reader = new LineBuffer();
			reader.loadFile(path_quotas,null);
			reader.rewind();
			while(reader.hasNext()) {
				String s = reader.next();
				Token[] item = Token.tokenize(s);
				if (item.length == 3) {
					String name = item[0].getText();
					QuotaEntity l = quotaLines.get(name);
					if (l != null) {
						s =name + " " + l.current + " " + l.target;
					}
				}
				writer.addLine(s);
			}
			if (!writer.isEmpty()) {
				writer.saveFile(path_quotas);
			}
			else if (file.exists())
				file.delete();
		}

		Set<String> found = new HashSet<String>();
		String path_qdesc = basePath + "/" + surveyid + "/" + "qdesc.lst";
		File filedesc = new File(path_qdesc);
		LineBuffer reader = new LineBuffer();
		// Without a description file the reader stays empty, so the loop below is skipped and only
		// the appended entries are written.
		if (filedesc.exists()) {
			reader.loadFile(path_qdesc,null);
			reader.rewind();
		}
		LineBuffer writer = new LineBuffer();
		while(reader.hasNext()) {
			String s = reader.next();
			String[] item = s.split("\\s");
			if (item.length > 0) {
				String name = item[0];
				if (!name.isEmpty()) {
					QuotaEntity l = quotaLines.get(name);
					if (l != null) {
						// For example, name q1 with description Women is written as q1 "Women";
						// found records names already written so they are not appended again.
						s = String.format("%s \"%s\"",name, l.desc);
						found.add(name);
					}
				}
			}
			writer.addLine(s);
		}
		for (String name : quotaLines.keySet()) {
			if (!found.contains(name)) {
				QuotaEntity l = quotaLines.get(name);
				String s = String.format("%s \"%s\"", l.name, l.desc);
				writer.addLine(s);
			}
		}
		if (!writer.isEmpty()) {
			writer.saveFile(path_qdesc);
		}
		else if (filedesc.exists())
			filedesc.delete();
	}

	/**
	 * Combines the stored quotas with quotaLines by name. An existing quota keeps its current
	 * count but takes the new description and target, and its users are replaced only when the new
	 * entry has users. Unknown names are added with their own counts. All three files are then
	 * rewritten from the merged map, in stored order with new quotas last.
	 */
	public final synchronized void mergeQuotas(String surveyid, Map<String, QuotaEntity> quotaLines) {
		Map<String, QuotaEntity> resultMap = new LinkedHashMap<String, QuotaEntity>();
		LinkedList<QuotaEntity> currentLines = loadQuotas(surveyid, null);
		for (QuotaEntity currentLine : currentLines) {
			resultMap.put(currentLine.getName(), currentLine);
		}
		for (QuotaEntity newLine : quotaLines.values()) {
			String name = newLine.getName();
			if (resultMap.containsKey(name)) {
				QuotaEntity oldLine = resultMap.get(name);
				oldLine.desc = newLine.desc;
				oldLine.target = newLine.target;
				if (newLine.users!=null){
					oldLine.users=new HashSet<>();
					oldLine.users.addAll(newLine.users);					
				}
			} else {
				resultMap.put(newLine.getName(), newLine);
			}
		}
		LineBuffer lines = new LineBuffer();
		LineBuffer desc = new LineBuffer();
		LineBuffer qsr = new LineBuffer();
		File quotavars = RessourceAccessImpl.joinPath(new String[] { basePath, surveyid, "quotavars.lst" });
		File qdesc = RessourceAccessImpl.joinPath(new String[] { basePath, surveyid, "qdesc.lst" });
		File qsrq = RessourceAccessImpl.joinPath(new String[] { basePath, surveyid, "qsr.lst" });
		
		for (QuotaEntity qe : resultMap.values()) {
			String line = qe.name + " " + qe.current + " " + qe.target;
			lines.addLine(line);
			String t = qe.getName();
			String d = qe.desc;
			// Empty descriptions and empty user lists are left out, so a quota can appear in
			// quotavars.lst alone.
			if (!DataUtils.isAnyEmpty(new String[] { d }))
				desc.addLine(t + " \"" + d + "\"");
			String quser=qe.joinUsers();
			if (!DataUtils.isAnyEmpty(new String[] { quser }))
				qsr.addLine(qe.getName() + " " + quser);
		}
		// quotavars.lst is written even when the merged map is empty, while the two side files are
		// deleted when they would be empty.
		lines.saveFile(quotavars.getAbsolutePath());
		if (!desc.isEmpty())
			desc.saveFile(qdesc.getAbsolutePath());
		else if (qdesc.exists())
			qdesc.delete();
		if (!qsr.isEmpty())
			qsr.saveFile(qsrq.getAbsolutePath());
		else if (qsrq.exists())
			qsrq.delete();
	}

	/**
	 * Removes from quotavars.lst each line whose first token is contained in filterxy; lines with
	 * no tokens are kept, and the file is deleted if nothing remains.
	 */
	public final synchronized void filterQuotaLines(String surveyid, LineBuffer filterxy) {
		String path_quotas = basePath + "/" + surveyid + "/" + "quotavars.lst";
		File filequotas = new File(path_quotas);
		if (filequotas.exists()) {
			LineBuffer reader = new LineBuffer();
			reader.loadFile(path_quotas,null);
			LineBuffer writer = new LineBuffer();
			reader.rewind();
			while(reader.hasNext()) {
				String s = reader.next();
				Token[] buffer = Token.tokenize(s);
				boolean include = (buffer.length == 0) || !filterxy.contains(buffer[0].getText());
				if (include)
					writer.addLine(s);
			}
			if (!writer.isEmpty())
				writer.saveFile(path_quotas);
			else if (filequotas.exists())
				filequotas.delete();
		}
	}

	/**
	 * Setzt die Quotenzaehler auf 0
	 * 
	 * @param surveyid
	 */
	public final synchronized void resetQuotaCounts(String surveyid) {
		// Lines that do not give three fields are dropped from the rewritten file; for example,
		// "q1 7 20" becomes "q1 0 20".
		String path_quotas = basePath + "/" + surveyid + "/" + "quotavars.lst";
		File quotasfile = new File(path_quotas);
		if (quotasfile.exists()) {
			LineBuffer lineBuffer_quotavars = new LineBuffer();
			LineBuffer reader = new LineBuffer();
			reader.loadFile(path_quotas,null);
			reader.rewind();
			while(reader.hasNext()) {
				String s = reader.next();
				Token[] buffer = Token.tokenize(s);
				if (buffer.length == 3) {
					s = String.format("%s 0 %s", buffer[0].getText(), buffer[2].getText());
					lineBuffer_quotavars.addLine(s);
				}
			}
			if (!lineBuffer_quotavars.isEmpty())
				lineBuffer_quotavars.saveFile(path_quotas);
			else
				quotasfile.delete();
		}
	}
}
