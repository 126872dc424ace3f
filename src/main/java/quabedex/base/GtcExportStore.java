/*
 * Keeps each survey's export files in the gtc subfolder under baseDir and builds downloads and
 * tabulation results from them. writeBaseCsv appends converted cases to a .dat file read by fixed
 * column positions, a tab-separated .opn and a semicolon .csv, with one set for breakoffs and one
 * for completes; buildDataFile later copies or converts one of these, drops cases listed under
 * chosen export tags, adds selected variables and, for media formats, zips the case files;
 * removeCasesFromData and deleteDataFiles edit or reset the same files. Processed-case maps,
 * export tags, colmap.lst, var.inc and its settings are stored beside them, as serialized objects
 * or as text. generateGtcResult and exportSpss clear old outputs and error files, run an external
 * process on a tab file, then return a local copy of the output and turn any error files into
 * messages. All public methods are synchronized on the instance, so calls on one store run one at
 * a time.
 */
package quabedex.base;

import de.jalvivan.capi.CapiRequestHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

import quabedex.base.Ressources.CSS_CLASS;
import quabedex.base.Ressources.DATAFILEFORMAT;
import quabedex.base.Ressources.DATAFILETYPE;
import quabedex.base.Ressources.DOM_ELEMENT;
import quabedex.base.enums.GTC_RESULT;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MEDIA_TYPE;
import quabedex.base.filter.AcceptAllFilter;
import quabedex.base.json.model.Progress;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.base.misc.StreamPrinter;
import quabedex.base.misc.csvconverter.MediaConverter.RESULT_TYPE;

final class GtcExportStore {
	
	/**
	 * Supplies case data, media listings, identifier maps and logging, and the local files that
	 * downloads are copied into.
	 */
	private RessourceAccess ressources;
	/**
	 * Root path; each survey's files sit under baseDir/<survey>/gtc.
	 */
	private String baseDir;
	/**
	 * Handed to runExternalProcess as the path of the program to start.
	 */
	private File tempDir;
	
	GtcExportStore(String baseDirectory, RessourceAccess ressourceAccess, File tempDirectory) {
		ressources = ressourceAccess;
		baseDir = baseDirectory;
		tempDir = tempDirectory;
	}
	
	/**
	 * Returns false without writing when the gtc folder is missing and cannot be created.
	 * Otherwise it returns the result of FileUtils.writeStream, since ret starts true and the &=
	 * leaves just the write's outcome.
	 */
	public synchronized final boolean writeGtcFile(String survey, InputStream inStream, String filename) {
		boolean ret = true;
		File f = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", filename);
		if (!ensureGtcDir(survey))
			return false;
		ret &= FileUtils.writeStream(f, inStream, null);
		return ret;
	}
	
	/**
	 * Create data files to be exported to GTC by the colmap in the gtc subdirectory, one for breakoffs (brk_base.dat / opn / csv) and one for complete cases (cmpl_base.dat / opn / csv) of a survey.
	 * @param survey id of the survey
	 * @param responseHeaderMap header mappings passed to the converter
	 * @param identifiers list of data identifiers of the cases to export
	 * @param colmap colmap to be used for exporting
	 * @param type brk or cmpl, depending on which file is to be updated
	 * @param monitor progress of the export
	 * @param messages list to add any messages to
	 */
	public synchronized final void writeBaseCsv(String survey, 
			Map<String, String> responseHeaderMap, List<DataIdentifier> identifiers, Colmap colmap, DATAFILETYPE type, 
			Progress monitor, List<String> messages) {
		// Any type other than BRK selects the cmpl_base files.
		String datFilename = type == DATAFILETYPE.BRK ? "brk_base.dat" : "cmpl_base.dat";
		String datFilenameOpn = type == DATAFILETYPE.BRK ? "brk_base.opn" : "cmpl_base.opn";
		String csvFilename = type == DATAFILETYPE.BRK ? "brk_base.csv" : "cmpl_base.csv";
		
		// make sure directory exists
		ensureGtcDir(survey);
		
		// A null colmap leaves the files as they are, after the folder has been made.
		if (colmap == null) {
			return;
		}	
		
		File tgtDat = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", datFilename);
		File tgtOpn = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", datFilenameOpn);
		File tgtCsv = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", csvFilename);
		
		// The converter feeds the case rows into the writer pair through the SurveyHolder; the
		// pair's positives go to the .dat and its negatives to the .opn below.
		TabWriterPair writerPair = new TabWriterPair();
		SurveyHolder exporter = new SurveyHolder(writerPair);
		AsciiConverter converter = new AsciiConverter(ressources, colmap);
		// With no identifiers the conversion is skipped, but the appends below still run on the
		// unfilled pair.
		if (!identifiers.isEmpty()) {
			converter.convert2(survey, responseHeaderMap, identifiers, exporter, monitor, messages);
		}
		
		// Failures here are only printed, so the CSV part below is still written even if the .dat
		// or .opn append failed; the .dat append passes no encoding, while the .opn is written as
		// UTF-8.
		try {
			writerPair.positives.appendFile(tgtDat);
			writerPair.negatives.appendFile(tgtOpn, "UTF-8");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
        // Rows wait in the buffer and are appended to the CSV each time 1000 have gathered, so
        // memory stays bounded by about 1000 rows however large the export is.
        final int MAX_LINES_IN_BUFFER = 1000;
        
		File file = tgtCsv;
		String surveyId = survey;
		List<String> messages2 = messages;
		Progress monitor2 = monitor;
		List<DataIdentifier> identifiers2 = identifiers;
		Colmap colmap2 = colmap;
		
		// remaining lines of current block
        List<String> buffer = new LinkedList<String>();
		
		// A file of three bytes or fewer counts as having no header. An empty file, or one holding
		// only a three-byte UTF-8 byte-order mark, gets the header row first, while a file of four
		// bytes or more is taken as already headed.
		boolean headerInFile = file.length() > 3; // very, very tolerant BOM-detection ;-)
		
		if (!headerInFile) {
			Map<String, String> map = null;
			// Header texts are formatted through the mappings saved by saveVarInc, read in the
			// same ISO8859_1 charset; a missing file, or a read error (which is logged), leaves an
			// empty map.
			File mapFile = RessourceAccessImpl.joinPath(baseDir, surveyId, "gtc", "mappings.json");
			if (mapFile.exists()) {
				try {
					map = FileUtils.readJson(mapFile, Map.class, "ISO8859_1");
				} catch (IOException e) {
					ressources.logMessage(LOGLEVEL.ERROR, String.format("%s [%s]", Ressources.resourceMap.get("ERR_READ_FILE"), mapFile.getAbsolutePath()));
					map = new HashMap<String, String>();
				}
			}
			else {
				map = new HashMap<String, String>();
			}
			StringBuilder headerRow = new StringBuilder();
			
			// Header cells follow colmap.values() order, the same order used for each data row
			// below, so the columns line up. If each field ends its text with ';', "a;" and "b;"
			// become "a;b" once the last character is dropped, and then CRLF ends the row.
			for (FieldSpec field : colmap2.values())
				headerRow.append(field.formatHeaders(map, ';'));
			// remove last separator
			if (headerRow.length()>0) headerRow.deleteCharAt(headerRow.length()-1);
			headerRow.append("\r\n");
			buffer.add(headerRow.toString());
		}
				
		if (identifiers2!=null && !identifiers2.isEmpty()) {
			// cnt is a double so the ratio is not cut to zero by integer division.
			double cnt = 0;
			for (DataIdentifier lfd: identifiers2) {
				// This loop covers 50 to 100 percent. With 4 identifiers the steps are 50+12=62,
				// 75, 50+37=87 and 100, and null entries advance the count too.
				monitor2.setPercent(50+(int)(++cnt/identifiers2.size()*50));
				if (lfd!=null) {
					SurveyInfo dataFile;
					// A case whose data file cannot be found is logged as a warning and gets no
					// row; the other cases still go on.
					if ((dataFile = ressources.findDataFile(surveyId, lfd)) != null ) {
						StringBuilder sb = new StringBuilder();
						for (FieldSpec field : colmap.values())
							sb.append(field.formatRow(dataFile, ';'));
						// remove last separator
						if (sb.length()>0) sb.deleteCharAt(sb.length()-1);
						sb.append("\r\n");
						buffer.add(sb.toString());
					} else {
						ressources.logDetail(LOGLEVEL.WARNING, surveyId, String.format("ADD2CSV Case %s missing (%s)", lfd.lfd, file.getAbsolutePath()));
					}
					
					// Checked only for non-null identifiers, after each row.
					if (buffer.size() >= MAX_LINES_IN_BUFFER) {
						FileUtils.appendLines(file, buffer, messages2);
						buffer.clear();
					}
				}
			}
		}
		
		// Writes what is left, which may be just the header when no rows were built.
		FileUtils.appendLines(file, buffer, messages2);
	}
	
	public synchronized final File buildDataFile(SurveyScriptCompiler script, DATAFILEFORMAT type, boolean complete, boolean deleteHiddenCases, String files,
			String[] exportTags, String[] variables, String splitChar, boolean mapResponseIds, List<String> messages) {
		
		// Nothing is done without a script, since the survey id comes from it.
		if (script == null)
			return null;

		String survey = script.getSurveyId();
		
		String source = null;
		boolean extractMediaFiles = false;
		MEDIA_TYPE mediaType = MEDIA_TYPE.all;
		// Picks the gtc source file for each format. ASCII reads the .dat, OPN and CSV both read
		// the .opn (CSV converts it later), CSVGTC reads the .csv, and the four media formats read
		// an HTML name and mark that case files must be gathered. SPSS hands off to writeFileList
		// and returns its result; an unknown format adds a message and returns null.
		switch (type) {
			case ASCII:	source = complete ? "cmpl_base.dat" : "brk_base.dat"; 
						break;
			case OPN:
			case CSV:	source = complete ? "cmpl_base.opn"	: "brk_base.opn";	
						break;
			case CSVGTC:	source = complete ? "cmpl_base.csv" : "brk_base.csv";	
						break;
			case AUDIO: source = complete ? "cmpl_audio.html" : "brk_audio.html";
						extractMediaFiles = true;
						mediaType = MEDIA_TYPE.audio;
						break;
			case VIDEO:	source = complete ? "cmpl_video.html" : "brk_video.html";
						extractMediaFiles = true;
						mediaType = MEDIA_TYPE.video;
						break;
			case PHOTO:	source = complete ? "cmpl_image.html" : "brk_image.html";
						extractMediaFiles = true;
						mediaType = MEDIA_TYPE.photo;
						break;
			case MISC:	source = complete ? "cmpl_misc.html" : "brk_misc.html";
						extractMediaFiles = true;
						mediaType = MEDIA_TYPE.misc;
						break;
			case SPSS:	return ressources.writeFileList(survey, messages);
			default:	messages.add(Ressources.resourceMap.get("ERR_UNKNOWN_DATAFORMAT")); 
						return null;
		}

		File in = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", source);
		// Only CSV gets a new name: a complete CSV export reads cmpl_base.opn but writes the local
		// file cmpl_base.csv, while every other format keeps the source name.
		String targetName = type == DATAFILEFORMAT.CSV ? complete ? "cmpl_base.csv" : "brk_base.csv" : source;
		File out = ressources.getLocalFile(targetName);
		
		// Stays empty for breakoff exports, so export tags never filter breakoffs.
		Set<Long> caseIds = new HashSet<Long>();
		try {
			// export complete or breakoffs files and the files to be exported (audio, video, image, misc) and zip them
			if (!extractMediaFiles) {
				// Media formats skip the copy because their HTML is produced by convertCaseFiles
				// below.
				copyFile(in, out);
			}
			if (complete) {
				// These are the ids of every case under a stored tag named in exportTags; the
				// rewrite steps below drop these cases from the output.
				caseIds = caseIdsForTags(survey, exportTags);
			}
			
			switch (type) {
				// Rewrites the copied .opn in place.
				case OPN:	rewriteTabFile(survey, out, caseIds, variables, splitChar, mapResponseIds);
							break;
				case CSV:	// convert temp opn file to csv format
							// The copied .opn is converted into a temp file, which then replaces
							// out, and the rows are then filtered and extended in CSV form.
							File tempFile = ressources.getLocalFile("temp.tmp");
							CapiRequestHandler.convertOpnFile(out, tempFile, "UTF-8", script);
							out.delete();
							FileUtils.copyFile(tempFile, out);
							rewriteCsvFile(script, out, caseIds, variables);
							tempFile.delete();
							break;
				case MISC:
				case VIDEO:
				case PHOTO:
				// Builds the HTML table of the survey's media files into out. rewriteHtmlTable
				// returns the cases that stay, and only their files go into the zip.
				case AUDIO: CapiRequestHandler.convertCaseFiles(ressources.listMediaFiles(survey, mediaType, complete), out, "UTF-8", RESULT_TYPE.HTML, script);
							List<Long> usableIds = rewriteHtmlTable(script, out, caseIds, variables);
							if (zipMediaFiles(survey, out, usableIds, type)) {
								// zipMediaFiles has already stored the zip under out's own name,
								// so the rename just gives it a .zip ending: .../cmpl_audio.html
								// becomes .../cmpl_audio.zip.
								String zipPath = out.getAbsolutePath();
								zipPath = zipPath.substring(0, zipPath.lastIndexOf("."))+".zip";
								out.renameTo(new File(zipPath));
								out.delete();
								out = new File(zipPath);
							}
							break;
				case ASCII:
				// These formats return the plain copy, so they never reach the tagging step below.
				case CSVGTC: return out;
				default:	break;
			}
		}
		catch (IOException e) {
			// An IOException from any step above ends the export with its message and a null
			// result.
			messages.add(e.getMessage());
			return null;
		}
		
		// After a complete export with deleteHiddenCases, each processed case not excluded this
		// time is stored in a new export tag named by files, so a later export that lists that tag
		// leaves those cases out. With processed cases {1,2,3} and excluded {2}, the new tag holds
		// {1,3}.
		if (complete && deleteHiddenCases) {
			Set<Long> toDelete = loadProcessedCases(survey, DATAFILETYPE.CMPL).keySet();
			toDelete.removeAll(caseIds);
			addExportTag(survey, toDelete, files);
		}
		
		return out;
	}
	
	/**
	 * Rewrites an .opn file: it drops hidden cases, can swap the case id for the response id, and
	 * can insert a block of variable values before the fifth column.
	 */
	private void rewriteTabFile(String survey, File original, Set<Long> hiddenCases, String[] variables, String splitChar, boolean mapResponseIds) {
		// With none of these settings the file is left untouched.
		boolean hasSettings = hiddenCases != null && !hiddenCases.isEmpty() || variables != null && variables.length != 0 || mapResponseIds;
		
		if (!hasSettings) {
			return;
		}
		
		// The variable separator must be a single character; empty or longer values fall back to
		// "#".
		if (DataUtils.isAnyEmpty(splitChar) || splitChar.length() > 1)
			splitChar = "#";
		
		boolean hasHiddenCases = hiddenCases != null && !hiddenCases.isEmpty();
		boolean hasVariables = variables != null && variables.length > 0;
		// Caches each case's variable block, so a case with several rows is looked up once.
		Map<Long, String> valueContent = new HashMap<Long, String>();
		
		// Output goes to copy_<name> beside the original and replaces it only if every line was
		// processed.
		File tmpFile = new File(original.getParent() + "/copy_" + original.getName());
		
		boolean complete = true;
		
		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			// Keys are compared with the raw second column of each row.
			Map<String, DataIdentifier> identifiers = ressources.mapIdentifiersFiltered(survey, false);
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(original), "UTF-8"));
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8"));
			
			String line = null;
			
			while ((line = reader.readLine()) != null) {				
				// The limit of 5 keeps any further tabs inside the fifth part: "a\t12\tb\tc\td\te"
				// gives a, 12, b, c and "d\te". Rows with fewer than five parts are left out of
				// the output.
				String[] caseComponents = line.split("\\t", 5);
				
				if (caseComponents.length != 5) {
					continue;
				}
				
				// A non-numeric case id throws, which abandons the whole rewrite and keeps the
				// original file.
				long lfd = Long.parseLong(caseComponents[1]);
				
				if (hasHiddenCases && hiddenCases.contains(lfd)) {
					continue;
				}
				
				// Only hidden-case filtering applies here, so the row is written unchanged.
				if (!hasVariables && !mapResponseIds) {
					writer.write(line);
					writer.newLine();
					continue;
				}
				
				StringBuilder lineBuilder = new StringBuilder();
				lineBuilder.append(caseComponents[0]).append('\t');
				String respId = caseComponents[1];
				
				// Ids without a known identifier keep the numeric value.
				if (mapResponseIds) {
					DataIdentifier identifier = identifiers.get(respId);
					
					if (identifier != null) {
						respId = identifier.respid;
					}
				}
				
				lineBuilder.append(respId).append('\t');
				lineBuilder.append(caseComponents[2]).append('\t');
				lineBuilder.append(caseComponents[3]).append('\t');
				
				// The block holds "key:value" plus the separator for each variable, or
				// "name:[MISSING]" when the case or variable is absent, and is prefixed directly
				// to the fifth column. For q1=3 and a missing q2 with "#", it reads
				// "q1:3#q2:[MISSING]#".
				if (hasVariables) {
					if (!valueContent.containsKey(lfd)) {
						SurveyInfo info = ressources.getDataFile(survey, String.valueOf(lfd));
						StringBuilder csvContent = new StringBuilder();
						
						for (String variable : variables) {
							if (info == null || info.findVariable(variable) == null) {
								csvContent.append(variable).append(":[MISSING]").append(splitChar);
								continue;
							}
							
							DataEntity dataEntity = info.findVariable(variable);
							// The entity's own key is written, not the requested variable name.
							csvContent.append(dataEntity.getKey()).append(":").append(dataEntity.getValue()).append(splitChar);
						}
						
						valueContent.put(lfd, csvContent.toString());
						
						lineBuilder.append(csvContent);
					} else {
						lineBuilder.append(valueContent.get(lfd));
					}
				}
				
				lineBuilder.append(caseComponents[4]);
				writer.write(lineBuilder.toString());
				writer.newLine();
			}
		} catch (Exception e) {
			// Any failure discards the temp file below and leaves the original as it was.
			complete = false;
			e.printStackTrace();
		} finally {
			try {
				reader.close();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!complete) {
			tmpFile.delete();
		} else {
			original.delete();
			tmpFile.renameTo(original);
		}
	}
	
	/**
	 * Does the same for the converted CSV: it drops hidden cases and inserts one quoted column per
	 * variable right after the first column. The first line holds column names and the second
	 * holds question texts; case rows start at the third.
	 */
	private void rewriteCsvFile(SurveyScriptCompiler script, File original, Set<Long> hiddenCases, String[] variables) {
		boolean hasSettings = hiddenCases != null && !hiddenCases.isEmpty() || variables != null && variables.length != 0;
		
		if (!hasSettings) {
			return;
		}
		
		String survey = script.getSurveyId();
		boolean hasHiddenCases = hiddenCases != null && !hiddenCases.isEmpty();
		boolean hasVariables = variables != null && variables.length > 0;
		
		File tmpFile = new File(original.getParent() + "/copy_" + original.getName());
		
		boolean complete = true;
		
		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(original), "UTF-8"));
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8"));
			
			String line = null;
			int counter = 0;
			
			while ((line = reader.readLine()) != null) {
				counter++;
				// Splits at the first ';' into the case id and the rest. Lines without ';' are
				// dropped but still counted by counter.
				String[] caseComponents = line.split(";", 2);
				
				if (caseComponents.length != 2) {
					continue;
				}
				
				// Header lines keep id 0 and are never filtered out.
				long lfd = 0;
				if(counter > 2)
					lfd = Long.parseLong(caseComponents[0]);
				
				if (counter >= 3 && hasHiddenCases && hiddenCases.contains(lfd)) {
					continue;
				}
				
				// Without variables only the filtering applies.
				if (!hasVariables) {
					writer.write(line);
					writer.newLine();
					continue;
				}
				
				StringBuilder lineBuilder = new StringBuilder();
				lineBuilder.append(caseComponents[0]).append(';');
				
				SurveyInfo info = ressources.getDataFile(survey, String.valueOf(lfd));
				
				for (String variable : variables) {
					if (counter == 1)
						lineBuilder.append("\"" + variable + "\";");
					else if (counter == 2) {
						// The question is found by the part before the first dot, so "q5.2" looks
						// up "q5".
						AbstractQuestion q = script.getQuestion(variable.contains(".") ? variable.split("\\.")[0] : variable);
						String result = "";
						if (q != null) {
							if(q.getPrimaryDisplay() != null)
								result = AesDecryptAction.stripHtml(q.getPrimaryDisplay().toString()).trim();
							if(q.getSecondaryDisplay() != null)
								result = result.concat(" " + AesDecryptAction.stripHtml(q.getSecondaryDisplay().toString()).trim());
							
							
							// Primary and secondary display texts are joined with a space after
							// HTML is stripped. Quotes are doubled and line breaks become spaces
							// so the cell stays on one CSV line: He said "hi" becomes He said
							// ""hi"".
							result = result.replaceAll("\"", "\"\""); //escape breaking sequence
							result = result.replaceAll("\n", " ");
							result = result.replaceAll("\r", " ");
						}
						lineBuilder.append("\"" + result.trim() + "\";");
					}
					else {
						// Data rows get the quoted value, or "[MISSING]" when the case or variable
						// is not found.
						if (info == null || info.findVariable(variable) == null) {
							lineBuilder.append("\"[MISSING]\";");						
							continue;
						}
						
						DataEntity dataEntity = info.findVariable(variable);
						lineBuilder.append("\"" + dataEntity.getValue() + "\";");
					}
				}
				
				lineBuilder.append(caseComponents[1]);
				writer.write(lineBuilder.toString());
				writer.newLine();
			}
		} catch (Exception e) {
			complete = false;
			e.printStackTrace();
		} finally {
			try {
				reader.close();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!complete) {
			tmpFile.delete();
		} else {
			original.delete();
			tmpFile.renameTo(original);
		}
	}
	
	/**
	 * Filters and extends the media HTML table like rewriteCsvFile, and also returns the ids of
	 * the case rows kept, which decide what gets zipped. Unlike the other rewrites it runs even
	 * with no settings, because those ids are needed.
	 */
	private List<Long> rewriteHtmlTable(SurveyScriptCompiler script, File original, Set<Long> hiddenCases, String[] variables) {
		List<Long> remainingCases = new LinkedList<Long>();
		
		String survey = script.getSurveyId();
		boolean hasHiddenCases = hiddenCases != null && !hiddenCases.isEmpty();
		boolean hasVariables = variables != null && variables.length > 0;
		
		File tmpFile = new File(original.getParent() + "/copy_" + original.getName());
		
		boolean complete = true;
		
		BufferedReader reader = null;
		BufferedWriter writer = null;

		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(original), "UTF-8"));
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8"));
			
			String line = null;
			int counter = 0;
			
			while ((line = reader.readLine()) != null) {
				// Only lines containing "</th>" are table rows. All other lines are copied
				// verbatim and then skipped by the length check below.
				String[] caseComponents = line.split("</th>", 2);
				
				//write non-case data as it is
				if (caseComponents.length == 1) {
					writer.write(line);
					writer.newLine();
				}
				
				if (caseComponents.length != 2) {
					continue;
				}
				// Counts rows only: 1 is the name row, 2 the label row, and the rest are cases.
				counter++;
				
				long lfd = 0;
				// The case id is the text after the first "<th>" in the part before "</th>", so
				// "<tr><th>42</th><td>..." yields 42.
				if(counter > 2)
					lfd = Long.parseLong(caseComponents[0].split("<th>", 2)[1]);
				
				if (counter >= 3 && hasHiddenCases && hiddenCases.contains(lfd)) {
					continue;
				}
				
				if (!hasVariables) {
					if(counter > 2)
						remainingCases.add(lfd);
					writer.write(line);
					writer.newLine();
					continue;
				}
				
				StringBuilder lineBuilder = new StringBuilder();
				// New cells go right after the first header cell: <th> names in row 1, <th>
				// question texts in row 2, and <td> values or [MISSING] in case rows.
				lineBuilder.append(caseComponents[0]).append("</th>");
				
				SurveyInfo info = ressources.getDataFile(survey, String.valueOf(lfd));
				
				for (String variable : variables) {
					if (counter == 1)
						lineBuilder.append("<th>" + variable + "</th>");
					else if (counter == 2) {
						// Uses the same lookup as rewriteCsvFile, but the label is not escaped.
						AbstractQuestion q = script.getQuestion(variable.contains(".") ? variable.split("\\.")[0] : variable);
						String result = "";
						if (q != null) {
							if(q.getPrimaryDisplay() != null)
								result = AesDecryptAction.stripHtml(q.getPrimaryDisplay().toString()).trim();
							if(q.getSecondaryDisplay() != null)
								result = result.concat(" " + AesDecryptAction.stripHtml(q.getSecondaryDisplay().toString()).trim());
							
							result = result.replaceAll("\n", " ");
							result = result.replaceAll("\r", " ");
							result = result.trim();
						}
						lineBuilder.append("<th>" + result + "</th>");
					}
					else {
						if (info == null || info.findVariable(variable) == null) {
							lineBuilder.append("<td>[MISSING]</td>");						
							continue;
						}
						
						DataEntity dataEntity = info.findVariable(variable);
						lineBuilder.append("<td>" + dataEntity.getValue() + "</td>");
					}
				}
				
				// Header rows are written but never added to the returned ids.
				if(counter > 2)
					remainingCases.add(lfd);
				writer.write(lineBuilder.toString());
				writer.newLine();
			}
		} catch (Exception e) {
			complete = false;
			e.printStackTrace();
		} finally {
			try {
				reader.close();
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// On failure the original stays and an empty list is returned, so the zip then holds only
		// the HTML file.
		if (!complete) {
			tmpFile.delete();
			return new LinkedList<Long>();
		} else {
			original.delete();
			tmpFile.renameTo(original);
		}
		
		return remainingCases;
	}
	
	/**
	 * Collects the case ids of each stored export tag whose identifier is among exportTags. A null
	 * array or no match gives an empty set, and ids shared by several tags appear once.
	 */
	private Set<Long> caseIdsForTags(String survey, String[] exportTags) {
		Set<Long> hiddenCases = new HashSet<Long>();
		List<String> identifiers = new LinkedList<String>();
		
		if (exportTags != null) {
			for (String tag : exportTags) {
				identifiers.add(tag);
			}
		}
		
		List<OpenMediaExportTag> exportedTags = loadExportTags(survey);
		
		// Each tag is itself a collection of case ids and is added whole.
		for (OpenMediaExportTag tag : exportedTags) {
			if (identifiers.contains(tag.getIdentifier())) {
				hiddenCases.addAll(tag);
			}
		}
		
		return hiddenCases;
	}
	
	/**
	 * Serializes file copies with the store's other methods.
	 */
	private synchronized void copyFile(File source, File target) throws IOException {
		FileUtils.copyFile(source, target);
	}
	
	/**
	 * Does nothing unless the survey folder exists. The tab file is copied to exportspss.tab only
	 * if none is there yet, and then the base files are copied to their _tabs names.
	 */
	public synchronized final void storeSpssTab(String survey, File tabFile) {
		File folder = RessourceAccessImpl.joinPath(baseDir, survey);
		
		if (!folder.exists()) {
			return;
		}
		
		copyToSpssTab(survey, tabFile);
		copyAllTabs(survey);
	}
	
	/**
	 * Works the same as storeSpssTab, but with a.tab as the target.
	 */
	public synchronized final void storeAnalysisTab(String survey, File tabFile) {
		File folder = RessourceAccessImpl.joinPath(baseDir, survey);
		
		if (!folder.exists()) {
			return;
		}
		
		copyToAnalysisTab(survey, tabFile);
		copyAllTabs(survey);
	}
	
	/**
	 * Returns the processed-case map, from case id to a Long value, for breakoffs or completes. An
	 * older file keyed by Integer is converted to Long keys and written under the
	 * double-underscore name if that file is missing, e.g. {7→v} becomes {7L→v}. A missing or
	 * unreadable file gives an empty map.
	 */
	public synchronized final HashMap<Long, Long> loadProcessedCases(String survey, DATAFILETYPE type) {
		String oldFilename = type == DATAFILETYPE.BRK ? "cases_proc_brk.ser" : "cases_proc_cmpl.ser";
		String newFilename = type == DATAFILETYPE.BRK ? "cases_proc__brk.ser" : "cases_proc__cmpl.ser";
		
		File f1 = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", oldFilename);
		File f2 = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", newFilename);
		
		if (f1.exists() && f1.isFile()) {
			if (!f2.exists() || !f2.isFile()) {
				@SuppressWarnings("unchecked")
				HashMap<Integer, Long> casesMap = (HashMap<Integer, Long>) FileUtils.readObject(f1);
				
				if (casesMap == null) {
					casesMap = new HashMap<Integer, Long>();
				}
				
				HashMap<Long, Long> newCasesMap = new HashMap<Long, Long>();
				
				for (Integer key : casesMap.keySet()) {
					newCasesMap.put(key.longValue(), casesMap.get(key));
				}
				
				FileUtils.writeObject(newCasesMap, f2);
			}
			
			// The old file is deleted even when the new one already existed, so its content is
			// then dropped.
			f1.delete();
		}
		
		@SuppressWarnings("unchecked")
		HashMap<Long, Long> casesMap = (HashMap<Long, Long>) FileUtils.readObject(f2);
		
		return casesMap != null ? casesMap : new HashMap<Long, Long>();
	}
	
	/**
	 * A null filter lists all files; a missing gtc folder gives an empty list.
	 */
	public synchronized final List<File> listGtcFiles(String survey, FilenameFilter filter) {
		List<File> files = new LinkedList<File>();
		File dir = RessourceAccessImpl.joinPath(baseDir, survey, "gtc");

		if (!dir.exists()) {
			return files;
		}
		
		File[] gtcFiles;
		if (filter == null) {
			gtcFiles = dir.listFiles();
		}
		else {
			gtcFiles = dir.listFiles(filter);
		}
		
		for (File f : gtcFiles) {
			files.add(f);
		}
		
		return files;
	}
	
	/**
	 * Copies the file into a local file of the same name. A failed copy is logged and the path is
	 * still returned, so it may not hold the copy.
	 */
	public synchronized final File copyToDownloadTmp(File file) {
		File tmp = ressources.getLocalFile(file.getName());
		
		try {
			FileUtils.copyFile(file, tmp);
		}
		catch (IOException e) {
			ressources.logMessage(LOGLEVEL.ERROR, "Couldn't copy "+file.getAbsolutePath()+" to DownloadTmpFile");
		}
		return tmp;
	}

	/**
	 * Loads a gtc text file in its detected encoding, or returns null if the file is missing or
	 * fails to load.
	 */
	private synchronized LineBuffer loadGtcText(String survey, String filename) {
		LineBuffer text = null;
		File f = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", filename);
		if (f==null || !f.exists())
			return null;
		
		text = new LineBuffer();
		String content = MessageReporter.detectFileEncoding(f);
		try {
			text.loadFileFiltered(f.getAbsolutePath(), content, null);
			return text;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * A colmap found through findLogin wins: it is saved to gtc/colmap.lst, reported to
	 * updateValue and returned. Otherwise the stored file is loaded.
	 */
	public synchronized final LineBuffer loadColmap(String survey) {
		LineBuffer colmapText = ressources.findLogin(survey, "colmap.lst");
		if (colmapText != null) {
			saveTextFile(colmapText, survey, "colmap.lst");
			ressources.updateValue(survey, "colmap.lst");
			return colmapText;
		}
		
		return loadGtcText(survey, "colmap.lst");
	}
	
	public synchronized final LineBuffer loadVarInc(String survey) {
		return loadGtcText(survey, "var.inc");
	}
	
	/**
	 * A missing or unreadable settings file gives default settings.
	 */
	public synchronized final VarIncSettings loadVarIncSettings(String survey) {
		File settingsFile = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "var.inc.ser");
		Object o = FileUtils.readObject(settingsFile);
		return o != null ? (VarIncSettings) o : new VarIncSettings();
	}
	
	/**
	 * True when the folder exists or was created, including any missing parent folders.
	 */
	private boolean ensureGtcDir(String survey) {
		File dir = RessourceAccessImpl.joinPath(baseDir, survey, "gtc");
		if (!dir.exists())
			return dir.mkdirs();
		else
			return true;
	}

	/**
	 * Creates only the missing base files, so existing data is kept; .dat files use
	 * File.createNewFile and the others use FileUtils.createFile. A folder error is reported but
	 * creation is still tried, and one IOException stops the remaining files.
	 */
	public synchronized final void createEmptyDataFiles(String survey, List<String> messages) {
		File brkBaseDat = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "brk_base.dat");
		File brkBaseOpn = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "brk_base.opn");
		File brkBaseCsv = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "brk_base.csv");
		File cmplBaseDat = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cmpl_base.dat");
		File cmplBaseOpn = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cmpl_base.opn");
		File cmplBaseCsv = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cmpl_base.csv");
		
		if (!ensureGtcDir(survey))
			messages.add(String.format("%s (%s)", Ressources.resourceMap.get("ERR_CREATE_FOLDER"), "export/gtc"));
		try {
			if (!brkBaseDat.exists())
				brkBaseDat.createNewFile();
			if (!brkBaseOpn.exists())
				FileUtils.createFile(brkBaseOpn);
			if (!brkBaseCsv.exists())
				FileUtils.createFile(brkBaseCsv);
			if (!cmplBaseDat.exists())
				cmplBaseDat.createNewFile();
			if (!cmplBaseOpn.exists())
				FileUtils.createFile(cmplBaseOpn);
			if (!cmplBaseCsv.exists())
				FileUtils.createFile(cmplBaseCsv);
		} catch (IOException e) {
			messages.add(String.format("%s (%s)", Ressources.resourceMap.get("ERR_CREATE_FILE"), ".dat file in export/gtc folder"));
		}
	}

	/**
	 * Resets a survey: deletes both base file sets and both processed-case maps, then recreates
	 * empty base files. Export tags, colmap and var.inc remain.
	 */
	public synchronized final void deleteDataFiles(String survey, List<String> messages) {
		File brkBaseDat = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "brk_base.dat");
		File brkBaseOpn = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "brk_base.opn");
		File brkBaseCsv = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "brk_base.csv");
		File brkBaseProc = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cases_proc__brk.ser");
		
		File cmplBaseDat = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cmpl_base.dat");
		File cmplBaseOpn = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cmpl_base.opn");
		File cmplBaseCsv = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cmpl_base.csv");
		File cmplBaseProc = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cases_proc__cmpl.ser");
		
		if (brkBaseDat.exists())
			brkBaseDat.delete();
		if (brkBaseOpn.exists())
			brkBaseOpn.delete();
		if (brkBaseCsv.exists())
			brkBaseCsv.delete();
		if (brkBaseProc.exists())
			brkBaseProc.delete();
		if (cmplBaseDat.exists())
			cmplBaseDat.delete();
		if (cmplBaseOpn.exists())
			cmplBaseOpn.delete();
		if (cmplBaseCsv.exists())
			cmplBaseCsv.delete();
		if (cmplBaseProc.exists())
			cmplBaseProc.delete();
		
		createEmptyDataFiles(survey, messages);
	}
	
	/**
	 * Remove the case ids specified in the lfds set from the *.opn, the *.dat and the *.csv file.
	 * @param survey Id of the survey of the files to be updated
	 * @param lfds set of case lfds to be removed
	 * @param type brk or cmpl, depending on which file is to be updated
	 * @param colmap colmap necessary to extract the case lfd values
	 * @throws IOException
	 */
	public synchronized final void removeCasesFromData(String survey, Set<Long> lfds, DATAFILETYPE type, Colmap colmap) throws IOException {
		// Nothing is touched for an empty set.
		if (lfds.isEmpty())
			return;
		
		String datFilename = type == DATAFILETYPE.BRK ? "brk_base.dat" : "cmpl_base.dat";
		String datFilenameOpn = type == DATAFILETYPE.BRK ? "brk_base.opn" : "cmpl_base.opn";
		String csvFilename = type == DATAFILETYPE.BRK ? "brk_base.csv" : "cmpl_base.csv";
		
		//file manipulations
		String tmpPattern = ".tmp";
		// remove from opn
		File opn = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", datFilenameOpn);
		// Each file is filtered into <name>.tmp, which replaces the file only if at least one row
		// was removed; otherwise the temp file is deleted.
		if (opn.exists()) {
			boolean removed = false;
			File tempopn = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", datFilenameOpn+tmpPattern);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(opn)));
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tempopn));
			
			String currentRow;
			// Captures the second tab-separated field, so "x\t42\trest" gives 42. Rows where the
			// pattern is not found are not written back.
			Pattern lfdPattern = Pattern.compile("[^\\t]*\\t([^\\t]*)\\t.*");
			Matcher lfdMatcher;
			while ((currentRow = reader.readLine())!=null) {
				lfdMatcher = lfdPattern.matcher(currentRow);
				
				if (lfdMatcher.find()) {
					boolean keep = true;
					try {
						// A row whose id does not parse is kept.
						keep = !lfds.contains(Long.parseLong(lfdMatcher.group(1)));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
					if (keep) {
						// Rows are rewritten with '\n' endings in the platform default charset,
						// here and in the .dat and .csv passes.
						writer.write(currentRow+'\n');
					}
					else {
						removed = true;
					}
				}
			}
			reader.close();
			writer.close();
			
			if (removed) {
				opn.delete();
				tempopn.renameTo(opn);
			}
			else
				tempopn.delete();
		}
		// remove from dat
		File dat = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", datFilename);
		if (dat.exists()) {
			File tempdat = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", datFilename+tmpPattern);
			// Without a _caseid field in the colmap the .dat is not changed.
			FieldSpec lfdField = colmap.get("_caseid");
			if (lfdField!=null) {
				// getStart is used as a 1-based column and getEnd as the field length. For 5 and 6
				// the id is characters 5 to 10, substring(4, 10), trimmed.
				final int lfdBeg = lfdField.getStart();
				final int lfdLength = lfdField.getEnd();
				boolean removed = false;
					
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(dat)));
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tempdat));
				
				String currentRow;
				String lfdStr;
				while ((currentRow = reader.readLine())!=null) {
					// Rows not longer than start plus length (11 in that example) are not written
					// back.
					if (currentRow.length() > lfdBeg+lfdLength) {
						lfdStr = currentRow.substring(lfdBeg-1, lfdBeg-1+lfdLength).trim();
						
						boolean keep = true;
						try {
							keep = !lfds.contains(Long.parseLong(lfdStr));
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						if (keep) {
							writer.write(currentRow+'\n');
						}
						else {
							removed = true;
						}
					}
				}
				reader.close();
				writer.close();
				
				if (removed) {
					dat.delete();
					tempdat.renameTo(dat);
				}
				else
					tempdat.delete();
			}
		}
		// remove from csv
		File csv = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", csvFilename);
		// The position of _caseid among the colmap keys is taken as its CSV column, matching the
		// header order that writeBaseCsv writes. A missing key leaves the CSV unchanged.
		int lfdIdx = colmap.indexOfKey("_caseid");
		if (csv.exists() && lfdIdx >= 0) {
			File tempCsv = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", csvFilename+tmpPattern);
			boolean removed = false;
				
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(csv)));
			OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(tempCsv));
			
			String currentRow;
			String lfdVal;
			String[] lineParts;
			boolean isFirstLine = true; // don't check header line
			while ((currentRow = reader.readLine()) != null) {
				boolean keep = true;
				if (isFirstLine) {
					isFirstLine = false;
				} else {
					// An unreadable row is logged and kept, as are rows too short to reach the id
					// column.
					lineParts = DataUtils.parseCsvRow(currentRow);
					
					if (lineParts != null) {
						if (lineParts.length > lfdIdx) {
							lfdVal = lineParts[lfdIdx];

							try {
								keep = !lfds.contains(Long.parseLong(lfdVal));
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else {
						ressources.logDetail(LOGLEVEL.ERROR, survey, String.format("RemoveFromCSV: Could't read line '%s' from %s", currentRow, csv.getAbsolutePath()));
					}
				}
				
				if (keep) {
					writer.write(currentRow+'\n');
				}
				else {
					removed = true;
				}
			}
			reader.close();
			writer.close();
			
			if (removed) {
				csv.delete();
				tempCsv.renameTo(csv);
			}
			else
				tempCsv.delete();
		}
	}
	
	/**
	 * Save the map of processed case ids to a local file in the gtc subfolder.
	 * @param survey Id of the survey
	 * @param type brk or cmpl, depending on which file is to be updated
	 * @param casesect map of processed case ids to be saved
	 */
	public synchronized final void saveProcessedCases(String survey, DATAFILETYPE type, HashMap<Long, Long> casesect) {
		// Always writes the double-underscore name that loadProcessedCases reads.
		String filename = type == DATAFILETYPE.BRK ? "cases_proc__brk.ser" : "cases_proc__cmpl.ser";
		
		File file = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", filename);
		if (!file.getParentFile().exists())
			file.getParentFile().mkdir();
		
		FileUtils.writeObject(casesect, file);
	}
	
	/**
	 * Adds a tag with these ids under the given name unless an equal tag is already stored, and
	 * then rewrites the whole tag list.
	 */
	private synchronized void addExportTag(String survey, Set<Long> caseIds, String type) {
		List<OpenMediaExportTag> tags = loadExportTags(survey);
		OpenMediaExportTag tag = new OpenMediaExportTag(type, caseIds);
		
		if (!tags.contains(tag)) {
			tags.add(tag);
			File file = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "exports.ser");
			if (!file.getParentFile().exists())
				file.getParentFile().mkdir();
			
			FileUtils.writeObject(tags, file);
		}
	}
	
	/**
	 * Returns the stored tag list, or a new empty list when the file is missing or unreadable.
	 */
	public synchronized final List<OpenMediaExportTag> loadExportTags(String survey) {
		File file = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "exports.ser");
		@SuppressWarnings("unchecked")
		List<OpenMediaExportTag> cases = (List<OpenMediaExportTag>) FileUtils.readObject(file);
		return cases != null ? cases : new LinkedList<OpenMediaExportTag>();
	}

	/**
	 * Zips the HTML table together with the media files of each listed case and, on success,
	 * stores the zip under the HTML file's own name. On failure it returns false and leaves the
	 * HTML file as it was.
	 */
	private boolean zipMediaFiles(String survey, File xsltFile, List<Long> caseIds, DATAFILEFORMAT type) {
		boolean fails = false;
		MEDIA_TYPE mType = MEDIA_TYPE.all;
		// Maps the export format to a media type; other formats use all.
		switch (type) {
			case AUDIO: mType = MEDIA_TYPE.audio;
						break;
			case VIDEO: mType = MEDIA_TYPE.video;
						break;
			case PHOTO: mType = MEDIA_TYPE.photo;
						break;
			case MISC: 	mType = MEDIA_TYPE.misc;
						break;
			default:	break;
		}
		
		List<File> mediaFiles = new LinkedList<File>();
		
		// Media files are found by the case id in their file names.
		for (Long id : caseIds) {
			mediaFiles.addAll(ressources.listMediaFilesByName(survey, mType, id.toString()));
		}
		
		File xslt = xsltFile;
		// The zip is built as "<html path>.zip", with any earlier zip of that name removed first.
		File zip = new File(xsltFile.getAbsolutePath()+".zip");
		
		if (zip.exists()) {
			zip.delete();
		}
		
		FileOutputStream fos = null;
		ZipOutputStream zos = null;
		
		try {
			fos = new FileOutputStream(zip);
		    zos = new ZipOutputStream(fos);
		    // Entries go in at the archive root, with the HTML first.
		    FileUtils.addToZip("", xslt.getAbsolutePath(), zos, false, null);
		    
		    for (File file : mediaFiles) {
		    	FileUtils.addToZip("", file.getAbsolutePath(), zos, false, null);
		    }
		    
		    zos.flush();
		    zos.close();
		    fos.close();
		} catch (Exception e) {
			fails = true;
			e.printStackTrace();
		} finally {
			try {
				if (zos != null) {
					zos.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (fails) {
			return false;
		}
		else {
			// After the rename, the caller's File points at the zip content.
			xsltFile.delete();
			zip.renameTo(xsltFile);
			zip.delete();
			return true;
		}
	}

	/**
	 * Clear the list of export tags of a survey.
	 * @param survey Id of the survey to reload the export identifiers
	 */
	public synchronized final void deleteExportTags(String survey) {
		// With the file gone, loadExportTags returns an empty list, so no case is excluded by
		// tags.
		File file = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "exports.ser");
		
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * Returns false for null or empty text, for an empty name, or when saving fails; text is
	 * written as UTF-8.
	 */
	private synchronized boolean saveTextFile(LineBuffer text, String survey, String filename) {
		if (text == null || text.count() == 0 || DataUtils.isAnyEmpty(filename))
			return false;
		File file;
		file = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", filename);
		if (!file.getParentFile().exists())
			file.getParentFile().mkdir();
		try {
			text.saveFileEncoded(file.getAbsolutePath(), "UTF-8");
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public synchronized final boolean saveColmap(LineBuffer text, String survey) {
		return saveTextFile(text, survey, "colmap.lst");
	}
	
	/**
	 * Replaces the file with the stream's content and closes the stream itself, ignoring a close
	 * failure. The result is the write's outcome.
	 */
	private synchronized boolean writeGtcStream(String survey, InputStream inStream, String filename) {
		File file = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", filename);
		if (!file.getParentFile().exists())
			file.getParentFile().mkdir();
		if (file.exists())
			file.delete();
		boolean ret = FileUtils.writeStream(file, inStream, null);
		try {
			inStream.close();
		} catch (IOException e) {
		}
		return ret;
	}
	
	public synchronized final boolean saveColmapStream(String survey, InputStream inStream) {
		return writeGtcStream(survey, inStream, "colmap.lst");
	}
	
	/**
	 * Mappings are written only when non-empty, in the ISO8859_1 charset that writeBaseCsv reads
	 * them with. A write failure is printed and var.inc is still saved, so the return value covers
	 * only var.inc.
	 */
	public synchronized final boolean saveVarInc(LineBuffer text, String survey, Map<String, String> mappings) {
		if (mappings != null && !mappings.isEmpty()) {
			File mapFile = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "mappings.json");
			if (mapFile.exists())
				mapFile.delete();
			
			try {
				FileUtils.writeJson(mapFile, mappings, "ISO8859_1");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return saveTextFile(text, survey, "var.inc");
	}
	
	/**
	 * Serialized to var.inc.ser, which loadVarIncSettings reads back.
	 */
	public synchronized final void saveVarIncSettings(String survey, VarIncSettings settings) {
		File file = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "var.inc.ser");
		if (!file.getParentFile().exists())
			file.getParentFile().mkdir();
		
		FileUtils.writeObject(settings, file);
	}
	
	public synchronized final boolean gtcFileExists(String survey, String filename) {
		File f = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", filename);
		if (f == null)
			return false;
		return f.exists();
	}

	public synchronized final boolean hasVarInc(String survey) {
		return gtcFileExists(survey, "var.inc");
	}

	/**
	 * Null when the file does not exist.
	 */
	private synchronized Date lastModifiedOf(String survey, String filename) {
		File f = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", filename);
		if (f == null || !f.exists())
			return null;
		return new Date(f.lastModified());
	}
	
	public synchronized final Date colmapModified(String survey) {
		return lastModifiedOf(survey, "colmap.lst");
	}
	
	public synchronized final Date varIncModified(String survey) {
		return lastModifiedOf(survey, "var.inc");
	}

	/**
	 * Copies only when a.tab does not exist yet, so a stored tab file is not overwritten; copy
	 * failures are printed.
	 */
	private synchronized void copyToAnalysisTab(String survey, File analysisTab) {
		File target = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "a.tab");
		
		if (!target.exists() && analysisTab.exists()) {
			try {			
				copyFile(analysisTab, target);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same rule as copyToAnalysisTab, for exportspss.tab.
	 */
	private synchronized void copyToSpssTab(String survey, File spssTab) {
		File target = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "exportspss.tab");
		
		if (!target.exists() && spssTab.exists()) {
			try {
				copyFile(spssTab, target);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Rebuilds baseDir/rootFolder/gtc/survey from scratch and copies into it rootFolder's complete
	 * and breakoff CSV files and var.inc, renamed to their _tabs forms. It returns the folder, or
	 * null after logging if the folder could not be deleted, created or filled; missing source
	 * files are skipped.
	 */
	public synchronized final File prepareExportDir(String survey, String rootFolder) {
		File errFolder = RessourceAccessImpl.joinPath(baseDir, rootFolder, "gtc", survey);
		String errFolderStr = errFolder.getAbsolutePath();
		
		if (errFolder.exists()) {
			try {
				FileUtils.deleteFolder(errFolder);
			}
			catch (FileNotFoundException e) {
				ressources.logMessage(LOGLEVEL.ERROR, "Couldn't delete "+errFolderStr);
				return null;
			}
		}
		
		if (!errFolder.mkdirs()) {
			ressources.logMessage(LOGLEVEL.ERROR, "Couldn't create "+errFolderStr);
			return null;
		}
		File source;
		File target;
		
		source = RessourceAccessImpl.joinPath(baseDir, rootFolder, "gtc", "cmpl_base.csv");
		target = RessourceAccessImpl.joinPath(errFolderStr, "cmpl_tabs.csv");
		
		try {
			if (source.exists()) {
				copyFile(source, target);
			}
			
			source = RessourceAccessImpl.joinPath(baseDir, rootFolder, "gtc", "brk_base.csv");
			target = RessourceAccessImpl.joinPath(errFolderStr, "brk_tabs.csv");
			
			if (source.exists()) {
				copyFile(source, target);
			}
			
			source = RessourceAccessImpl.joinPath(baseDir, rootFolder, "gtc", "var.inc");
			target = RessourceAccessImpl.joinPath(errFolderStr, "var_tabs.inc");
			
			if (source.exists()) {
				copyFile(source, target);
			}
			return errFolder;
		}		
		catch (IOException e) {
			// target names the copy that failed.
			ressources.logMessage(LOGLEVEL.ERROR, "Couldn't create "+target.getAbsolutePath());
			return null;
		}
	}

	/**
	 * Copies each base file and var.inc to its _tabs counterpart in the same folder. Missing
	 * sources are skipped, and a failed copy is printed without stopping the others.
	 */
	private synchronized void copyAllTabs(String survey) {
		File source = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cmpl_base.dat");
		File target = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cmpl_tabs.dat");
		
		if (source.exists()) {
			try {
				copyFile(source, target);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		source = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "brk_base.dat");
		target = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "brk_tabs.dat");
		
		if (source.exists()) {
			try {
				copyFile(source, target);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		source = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cmpl_base.opn");
		target = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cmpl_tabs.opn");
		
		if (source.exists()) {
			try {
				copyFile(source, target);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		source = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "brk_base.opn");
		target = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "brk_tabs.opn");
		
		if (source.exists()) {
			try {
				copyFile(source, target);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		source = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cmpl_base.csv");
		target = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "cmpl_tabs.csv");
		
		if (source.exists()) {
			try {
				copyFile(source, target);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		source = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "brk_base.csv");
		target = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "brk_tabs.csv");
		
		if (source.exists()) {
			try {
				copyFile(source, target);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		source = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "var.inc");
		target = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "var_tabs.inc");
		
		if (source.exists()) {
			try {
				copyFile(source, target);
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs the external process on a tab file and returns a local copy of the requested output, or
	 * null with messages explaining why.
	 */
	public synchronized final File generateGtcResult(String survey, File tab, GTC_RESULT type, List<String> messages) {
		if (!tab.exists()) {
			messages.add("ERROR: missing tab file.");
			return null;
		}
		
		String htmlName = null;
		String excelHtmlName = null;
		String officeExportName = null;
		String excelStyleName = null;
		String printPdfName = null;
		
		File htmlOut = null;
		File excelHtmlOut = null;
		File excelStyleOut = null;
		File printPdfOut = null;
		File officeExportOut = null;
		
		File gtcLicenseError = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "GESS_LICENCE_ERROR.TXT");
		File gtcErr = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "Gtc.err");
		File gtcRte = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "Gtc.rte");
		File gtcMsg = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "Gtc.msg");
		
		try {
			LineBuffer text = new LineBuffer();
			text.loadFileFiltered(tab.getAbsolutePath(), "UTF-8", null);
			text.rewind();
			
			String line;
			// Output directives are matched case-insensitively on trimmed lines, and a later match
			// replaces an earlier one.
			while (text.hasNext()) {
				line = text.next().trim();
				
				if (line.matches("(?i)html\\s*=.*")) {
					htmlName = GTC_RESULT.extractFilename(line);
					
					// A trailing .html in any case is dropped, so Report.HTML becomes Report,
					// because the extension is added again below.
					if (htmlName.toLowerCase().endsWith(".html"))
						htmlName = htmlName.substring(0, htmlName.length()-5);
				}
				else if (line.matches("(?i)excelout\\s*as\\s*html\\s*=.*")) {
					excelHtmlName = GTC_RESULT.extractFilename(line);
					
					if (excelHtmlName.toLowerCase().endsWith(".html"))
						excelHtmlName = excelHtmlName.substring(0, excelHtmlName.length()-5);
				}
				else if (line.matches("(?i)officeexport\\s*=.*")) {
					officeExportName = GTC_RESULT.extractFilename(line);
				}
				else if (line.matches("(?i)printfile\\s*pdf\\s*=.*")) {
					printPdfName = GTC_RESULT.extractFilename(line);
					
					if (printPdfName.toLowerCase().endsWith(".pdf"))
						printPdfName = printPdfName.substring(0, printPdfName.length()-4);
				}
				else if (line.matches("(?i)excelstylefile\\s*=.*")) {
					excelStyleName = GTC_RESULT.extractFilename(line);
				}
			}
			
			// The requested output must be named in the tab file; its expected path in the gtc
			// folder is built here.
			switch (type) {
				case html:
					if (htmlName == null) {
						messages.add("ERROR: missing HTML = ...; line in "+tab.getName()+".");
						return null;
					}
					htmlOut = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", htmlName+".html");
					break;
				case exceloutashtml: 
					if (excelHtmlName == null) {
						messages.add("ERROR: missing EXCELOUT AS HTML = ...; line in "+tab.getName()+".");
						return null;
					}
					htmlOut = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", excelHtmlName+".html");
					// The excel output keeps its name as given, while the HTML companion gets
					// .html added; the style file is optional.
					excelHtmlOut = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", excelHtmlName);
					if (excelStyleName != null)
						excelStyleOut = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", excelStyleName);
					break;
				case officeexport: 
					if (officeExportName == null) {
						messages.add("ERROR: missing OFFICEEXPORT = ...; line in "+tab.getName()+".");
						return null;
					}
					officeExportOut = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", officeExportName);
					break;
				case printfilepdf: 
					if (printPdfName == null) {
						messages.add("ERROR: missing PRINTFILE PDF = ...; line in "+tab.getName()+".");
						return null;
					}
					printPdfOut = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", printPdfName+".pdf");
					break;
				default:	break;
			}
			
			// Old error files and outputs are removed first, so whatever exists after the run
			// comes from this run.
			if (gtcLicenseError.exists())
				gtcLicenseError.delete();
			if (gtcErr.exists())
				gtcErr.delete();
			if (gtcRte.exists())
				gtcRte.delete();
			if (gtcMsg.exists())
				gtcMsg.delete();
			if (htmlOut != null && htmlOut.exists())
				htmlOut.delete();
			if (excelHtmlOut != null && excelHtmlOut.exists())
				excelHtmlOut.delete();
			if (excelStyleOut != null && excelStyleOut.exists())
				excelStyleOut.delete();
			if (printPdfOut != null && printPdfOut.exists())
				printPdfOut.delete();
			if (officeExportOut != null && officeExportOut.exists())
				officeExportOut.delete();
			
			// The exit code is not checked; success is judged by whether the expected output file
			// exists.
			runExternalProcess(tempDir, tab);
			
			File error = null;
			
			// Holds the expected output file, which reportGtcErrors uses to decide whether to show
			// the message file.
			switch (type) {
				case html:
				case exceloutashtml:
					error = htmlOut;
					break;
				case officeexport:
					error = officeExportOut;
					break;
				case printfilepdf:
					error = printPdfOut;
					break;
				default: break;
			}
			
			text = new LineBuffer();
			
			reportGtcErrors(error, messages, gtcLicenseError, gtcErr, gtcRte, gtcMsg);
			
			if (error != null && error.exists()) {
				switch (type) {
					case html:
								// Copied to a local "<survey>_html.html" file, e.g. s1_html.html,
								// and removed from the gtc folder.
								File outFile = ressources.getLocalFile(String.format("%s_%s.html", survey, type.name()));
								FileUtils.copyFile(htmlOut, outFile);
								htmlOut.delete();
								return outFile;
					case exceloutashtml:
								// Zips the excel output, the HTML file and any style file into
								// "<survey>_exceloutashtml.zip", replacing an older zip, and then
								// deletes those sources.
								File zipFile = ressources.getLocalFile(String.format("%s_%s.zip", survey, type.name()));
								
								if (zipFile.exists())
									zipFile.delete();
								
								AcceptAllFilter fileFilter = new AcceptAllFilter();
								
								FileOutputStream fos = new FileOutputStream(zipFile);
								ZipOutputStream zos = new ZipOutputStream(fos);
								FileUtils.addToZip("", excelHtmlOut.getAbsolutePath(), zos, false, fileFilter);
								FileUtils.addToZip("", htmlOut.getAbsolutePath(), zos, false, fileFilter);
								if (excelStyleOut != null && excelStyleOut.exists()) {
									FileUtils.addToZip("", excelStyleOut.getAbsolutePath(), zos, false, fileFilter);
								}
								zos.flush();
								zos.close();
								fos.close();
								
								if (excelStyleOut != null && excelStyleOut.exists()) {
									excelStyleOut.delete();
								}
								
								excelHtmlOut.delete();
								htmlOut.delete();
								
								return zipFile;
					case officeexport:
								// The office file keeps its own name with the survey id as a
								// prefix, so report.out for survey s1 becomes s1_report.out.
								File outFile2 = ressources.getLocalFile(String.format("%s_%s", survey, officeExportName));
								FileUtils.copyFile(officeExportOut, outFile2);
								officeExportOut.delete();
								return outFile2;
					case printfilepdf:
								// Named "<survey>_printfilepdf.pdf"; the gtc copy is removed.
								File outFile3 = ressources.getLocalFile(String.format("%s_%s.pdf", survey, type.name()));
								FileUtils.copyFile(printPdfOut, outFile3);
								printPdfOut.delete();
								return outFile3;
					default: return null;
				}
			}
		
		} catch (Exception ex) {
			messages.add(ex.toString());
			return null;
		}
		
		// Reached when the expected output is missing; messages then hold the error reports.
		return null;
	}
	
	/**
	 * Lists which outputs a tab file declares, in the fixed order html, exceloutashtml,
	 * officeexport, printfilepdf. An empty list comes with an error message.
	 */
	public synchronized final List<GTC_RESULT> detectGtcResults(File tab, List<String> messages) {
		List<GTC_RESULT> result = new LinkedList<GTC_RESULT>();
		
		if (!tab.exists()) {
			messages.add("ERROR: missing tab file.");
			return result;
		}
		
		String html = null;
		String excelhtml = null;
		String officeexport = null;
		String printpdf = null;
		
		try {
			LineBuffer text = new LineBuffer();
			text.loadFile(tab.getAbsolutePath(), null);
			text.rewind();
			
			String line;
			while (text.hasNext()) {
				line = text.next().trim();
				
				if (line.matches("(?i)html\\s*=.*")) {
					// Takes the text between '=' and the first ';', so "PRINTFILE PDF = out.pdf;"
					// gives out.pdf. A line without ';' throws, and the whole detection then ends
					// with the generic error and an empty list.
					html = line.substring(line.indexOf("=")+1, line.indexOf(";")).trim();
				}
				else if (line.matches("(?i)excelout\\s*as\\s*html\\s*=.*")) {
					excelhtml = line.substring(line.indexOf("=")+1, line.indexOf(";")).trim();
				}
				else if (line.matches("(?i)officeexport\\s*=.*")) {
					officeexport = line.substring(line.indexOf("=")+1, line.indexOf(";")).trim();
				}
				else if (line.matches("(?i)printfile\\s*pdf\\s*=.*")) {
					printpdf = line.substring(line.indexOf("=")+1, line.indexOf(";")).trim();
				}
			}
			
			if (html != null) {
				result.add(GTC_RESULT.html);
			}
			if (excelhtml != null) {
				result.add(GTC_RESULT.exceloutashtml);
			}
			if (officeexport != null) {
				result.add(GTC_RESULT.officeexport);
			}
			if (printpdf != null) {
				result.add(GTC_RESULT.printfilepdf);
			}	
		} catch (Exception ex) {
			messages.add("ERROR: an unknown error occured.");
			return new LinkedList<GTC_RESULT>();
		}
		
		if (result.isEmpty()) {
			messages.add("ERROR: missing output [html|officeexport|printfile pdf|excelout as html] in "+tab.getName()+".");
		}
		
		return result;
	}

	/**
	 * Starts cmd with the tab path as its single argument, waits for it to end, and returns true
	 * only for exit code 0. A start failure or an interruption leaves -1 and so gives false.
	 */
	private static boolean runExternalProcess(File cmd, File tab) {
		int exitCode = -1;
		
		try {
			ProcessBuilder builder = new ProcessBuilder(cmd.getAbsolutePath(), tab.getAbsolutePath());  
			Process proc = builder.start();
 
			// Each output stream of the child is handed to its own StreamPrinter thread, labelled
			// ERROR or OUTPUT.
			new StreamPrinter(proc.getErrorStream(), "ERROR").start();
			new StreamPrinter(proc.getInputStream(), "OUTPUT").start();
			
			exitCode = proc.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (exitCode == 0) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Follows the same run-and-collect steps as generateGtcResult for exportspss.tab. The
	 * ressources parameter, not the field, supplies the local "<survey>.sav" copy, which is
	 * returned when the output named by spssoutfile exists.
	 */
	public synchronized final File exportSpss(RessourceAccess ressources, String survey, List<String> messages) {
		File tab = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "exportspss.tab");
		
		if (!tab.exists()) {
			messages.add("ERROR: missing tab file.");
			return null;
		}
		
		File gtcLicenseError = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "GESS_LICENCE_ERROR.TXT");
		File gtcErr = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "Gtc.err");
		File gtcRte = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "Gtc.rte");
		File gtcMsg = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", "Gtc.msg");
		
		try {
			LineBuffer text = new LineBuffer();
			text.loadFileFiltered(tab.getAbsolutePath(), null, null);
			text.rewind();
			
			String line;
			String spssoutfile = null;
			while (text.hasNext()) {
				line = text.next().trim();
				
				if (line.matches("(?i)spssoutfile\\s*=.*")) {
					// Parsed as in detectGtcResults: the text between '=' and the first ';'.
					spssoutfile = line.substring(line.indexOf("=")+1, line.indexOf(";")).trim();
				}
			}
			
			if (spssoutfile == null) {
				messages.add("ERROR: missing spssoutfile = ...; line in "+tab.getName()+".");
				return null;
			}
			
			File spssOut = RessourceAccessImpl.joinPath(baseDir, survey, "gtc", spssoutfile);
			
			if (spssOut.exists())
				spssOut.delete();
			if (gtcLicenseError.exists())
				gtcLicenseError.delete();
			if (gtcErr.exists())
				gtcErr.delete();
			if (gtcRte.exists())
				gtcRte.delete();
			if (gtcMsg.exists())
				gtcMsg.delete();
			
			runExternalProcess(tempDir, tab);
			
			new LineBuffer();
			
			reportGtcErrors(spssOut, messages, gtcLicenseError, gtcErr, gtcRte, gtcMsg);
			
			// Null when no output was produced; messages then hold the error reports.
			if (!spssOut.exists())
				return null;
			
			File outFile = ressources.getLocalFile(new StringBuilder(survey).append(".sav").toString());
			copyFile(spssOut, outFile);
			return outFile;
		} catch (Exception ex) {
			messages.add(ex.toString());
			return null;
		}
	}

	/**
	 * Turns the process's error files into message lines. A licence error file takes precedence
	 * and is reported alone. Otherwise .err lines and .rte lines (each with <br>) go under one
	 * heading, each file followed by <hr>; the .msg file is added only when the expected output is
	 * missing, with its own heading only if none was added yet.
	 */
	private static void reportGtcErrors(File error, List<String> messages, File gtcLicenseError, File gtcErr, File gtcRte, File gtcMsg) {
		LineBuffer text = new LineBuffer();
		
		if (gtcLicenseError.exists()) {			
			messages.add(Ressources.buildElement(DOM_ELEMENT.H1, Ressources.resourceMap.get("TITLE_GTC_LICENSE_ERROR"), CSS_CLASS.NONE));
			
			if (gtcLicenseError.exists()) {
				try {
					text.loadFileFiltered(gtcLicenseError.getAbsolutePath(), "UTF-8", null);
					text.rewind();
					
					while (text.hasNext()) {
						String temp = text.next();
						messages.add(temp);
					}
				} catch (Exception e1) {
					messages.add(e1.getMessage());
				}
			}
		}
		
		else {
		
			boolean reportMsg = true;
			
			if (gtcErr.exists() || gtcRte.exists()) {
				messages.add(Ressources.buildElement(DOM_ELEMENT.H1, Ressources.resourceMap.get("TITLE_GTC_ERROR"), CSS_CLASS.NONE));
				reportMsg = false;
				
				if (gtcErr.exists()) {
					try {
						text.loadFileFiltered(gtcErr.getAbsolutePath(), "UTF-8", null);
						text.rewind();
						
						while (text.hasNext()) {
							String temp = text.next();
							messages.add(temp);
						}
					} catch (Exception e1) {
						messages.add(e1.getMessage());
					}
					
					messages.add("<hr>");
				}
				
				if (gtcRte.exists()) {
					try {
						text.loadFileFiltered(gtcRte.getAbsolutePath(), "UTF-8", null);
						text.rewind();
						
						while (text.hasNext()) {
							String temp = text.next();
							messages.add(temp+"<br>");
						}
					} catch (Exception e1) {
						messages.add(e1.getMessage());
					}
					
					messages.add("<hr>");
				}
			}
			
			// For example, with no .err or .rte, the output missing and a .msg present, the result
			// is a heading followed by the .msg lines.
			if (error == null || !error.exists()) {
				if (gtcMsg.exists()) {
					if (reportMsg) {
						messages.add(Ressources.buildElement(DOM_ELEMENT.H1, Ressources.resourceMap.get("TITLE_GTC_ERROR"), CSS_CLASS.NONE));
					}
					
					text = new LineBuffer();
					
					try {
						text.loadFileQuiet(gtcMsg.getAbsolutePath(), "UTF-8");
						text.rewind();
						
						while (text.hasNext()) {
							String temp = text.next();
							messages.add(temp);
						}
					} catch (Exception e1) {
						messages.add(e1.getMessage());
					}
				}
			}
		}
	}
}
