package quabedex.base;

import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.base.tokenizer.Token;
import quabedex.base.tokenizer.TokenList;

/**
 * Accessor for klein-large text file read access to preloads and data values.
 * 
 *
 */
final class PreloadsFileStore {

	/**
	 * Each survey keeps its preloads in baseDir/name/preloads.csv. Changing methods write a
	 * sibling file, delete the original and rename the new file over it. All methods are
	 * synchronized on this instance.
	 */
	private String  baseDir;
	private RessourceAccess logger;
	private ConsoleWriter errorHandler;
	
	PreloadsFileStore(String tBaseDir, RessourceAccess logger, ConsoleWriter errorHandler) {
		this.baseDir = tBaseDir;
		this.logger = logger;
		this.errorHandler = errorHandler;
	}
	
	/**
	 * Replaces existing preload rows and appends new ones. Writes the given header
	 * records if the preloads file has no lines yet.
	 */
	public synchronized IDUploadResult appendPreloads(String name, String records[], Map<String,String[]>preloads, int idColIdx)
	{
		// An empty result is returned when records or preloads is null or preloads is empty.
		// Merged ids are removed from the caller's preloads map.
		IDUploadResult retval = new IDUploadResult();
		if (records != null && preloads != null && !preloads.isEmpty()) {
			boolean isHeader = true;
			boolean failed = false;
			File oldFile = RessourceAccessImpl.joinPath(new String[]{this.baseDir,name,"preloads.csv"});
			// A missing file is created empty so that the header records get written.
			if (!oldFile.exists() && !FileUtils.createFile(oldFile)) {
				return retval;
			}
			File newFile;
			int cnt = 0;

			// Uses the first free suffix. If preloads.csv1 exists, preloads.csv2 is used.
			do  {
				newFile = RessourceAccessImpl.joinPath(new String[]{this.baseDir,name,"preloads.csv" + ++cnt});
			} while (newFile.exists());

			BufferedReader bis = null;
			OutputStreamWriter writer = null;
			try {
				String current="";
				writer = FileUtils.openWriter(newFile,false);
				bis = FileUtils.openReader(oldFile);
				boolean first = true;
				while ((current= bis.readLine())!= null) {
					// The first line is copied unchanged as the header.
					if (first) {
						isHeader = false;
						first = false;
						writer.write(current + "\r\n");
					}
					else {
						String id[] = DataUtils.parseCsvRow(current);
						// Rows that don't parse are left out of the new file.
						if (id == null)
							continue;
						isHeader = false;
						// A matched row is replaced and its id removed from preloads, so the loop
						// below appends only new ids.
						if (preloads.containsKey(id[0]) && preloads.get(id[0])!= null) {
							this.writeRow(writer, preloads.get(id[0]), idColIdx);
							retval.getPreloadsMerged().add(id[0]);
							preloads.remove(id[0]);
						}
						else {
							writer.write(current + "\r\n");
						}
					}
				}
				// isHeader stays true only when the old file had no lines at all.
				if (isHeader) {
					this.writeRow(writer, records, idColIdx);
				}
				// Null entries are skipped and not counted as added.
				for (String key: preloads.keySet()) {
					String val[] = preloads.get(key);
					if (val == null)
						continue;
					this.writeRow(writer, val, idColIdx);
					retval.getPreloadsAdded().add(key);
				}
			}catch (Exception e) {
				e.printStackTrace();
				retval.getErrLog().add(e.toString());
				failed = true;
			}finally {
				try {
					if (bis!= null)  bis.close();
					if (writer != null) writer.close();
				}catch (IOException e) {}
			}

			// On failure the original file is left as it was. If the delete works but the rename
			// does not, the data exists only in the temporary file.
			if (failed) {
				newFile.delete();
			}
			else if (!oldFile.delete() || !newFile.renameTo(oldFile)) {
				retval.getErrLog().add(Ressources.resourceMap.getText("ERR_PRELOADS_BUSY"));
			}
		}
		return retval;
	}

	/**
	 * Update columns in certain rows.
	 */
	public synchronized boolean updatePreloads(String name, Map<String, Map<String,String>>updates)
	{
		// Null or empty updates return true without touching any file. A missing file returns
		// false.
		if (updates != null && !updates.isEmpty()) {
			File oldFile = RessourceAccessImpl.joinPath(new String[]{this.baseDir,name,"preloads.csv"});
			if (!oldFile.exists()) {
				return false;
			}
			// Stays true until at least one column matches. Only then does the new file replace
			// the original; otherwise it is discarded.
			boolean doit = true;
			boolean failed = false;
			File newFile;
			int cnt = 0;
			do  {
				newFile = RessourceAccessImpl.joinPath(new String[]{this.baseDir,name,"preloads.csv" + ++cnt});
			} while (newFile.exists());
			BufferedReader bis = null;
			OutputStreamWriter writer = null;
			try {
				String id[];
				Map<String, Integer> columnIdx = new HashMap<String, Integer>();

				// get counter_id in 1st column, otherwise trouble.
				String current="";
				writer = FileUtils.openWriter(newFile,false);
				bis = FileUtils.openReader(oldFile);
				while ((current= bis.readLine())!= null) {
					id = DataUtils.parseCsvRow(current);
					// The cells of the first row become the map from column name to index.
					if (columnIdx.isEmpty()) {
						for (int i = 0; i < id.length; i++) {
							columnIdx.put(id[i], i);
						}
						writer.write(current + "\r\n");

						continue;
					}
					// Column 0 holds the respondent id.
					if (updates.containsKey(id[0])) {
						Map<String,String> vars = updates.get(id[0]);
						boolean found = false;
						for (String key: vars.keySet()) {
							String newValue = vars.get(key);
							// Column names that aren't in the header are skipped without notice.
							Integer iIdx = columnIdx.get(key);
							if (iIdx != null) {
								found = true;
								doit = false;
								id[iIdx] = newValue;
							}
						}
						// An idColIdx of 1 writes every column of the row.
						this.writeRow(writer, id, 1);
						if (!found) {
							this.logger.logDetail(LOGLEVEL.WARNING,name,"nothing to change in preloads for respid: " + id[0]);
						}
					}
					else {
						writer.write(current + "\r\n");
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}finally {
				try {
					if (bis!= null)  bis.close();
					if (writer != null) writer.close();
				}catch (IOException e) {}
			}
			if (doit || failed) {
				if (!newFile.delete()) {
					logger.logDetail(LOGLEVEL.WARNING,name,"Couldn't delete file while changing preloads: " + newFile.getAbsolutePath());
				}
				// Returns true when nothing matched and no error occurred.
				return !failed;
			}
			else {
				if (!oldFile.delete() || !newFile.renameTo(oldFile)) {
					logger.logDetail(LOGLEVEL.ERROR,name,"Couldn't change preloads. File busy: " + oldFile.getAbsolutePath());
					return false;
				}
				else {
					return true;
				}
			}
		}
		return true;
	}
	/**
	 * Löscht die Preloaddatei.
	 * 
	 * @param oName Name der Umfrage
	 */
	public synchronized void deletePreloads(String oName)
	{
		File file;
		if ((file = RessourceAccessImpl.joinPath(new String[]{this.baseDir,oName,"preloads.csv"})).exists()) {
			file.delete();
		}
	}
	
	/**
	 * Removes the rows with the given ids from the preloads file.
	 */
	public synchronized boolean removePreloads(String name, Set<String>ids)
	{
		// Empty ids or a missing file count as success.
		if (ids != null && !ids.isEmpty()) {
			File oldFile = RessourceAccessImpl.joinPath(new String[]{this.baseDir,name,"preloads.csv"});
			if (!oldFile.exists()) {
				return true;
			}
			File newFile;
			int cnt = 0;
			do  {
				newFile = RessourceAccessImpl.joinPath(new String[]{this.baseDir,name,"preloads.csv" + ++cnt});
			}while (newFile.exists());
			boolean failed = false;
			BufferedReader bis = null;
			OutputStreamWriter writer = null;
			try {
				String id[];

				String current="";
				writer = FileUtils.openWriter(newFile,false);
				bis = FileUtils.openReader(oldFile);
				boolean first = true;
				while ((current= bis.readLine())!= null) {
					if (first) {
						writer.write(current + "\r\n");
						first = false;
						continue;
					}
					id = DataUtils.parseCsvRow(current);
					// Unparsable rows are dropped together with the removed ids.
					if (id != null && !ids.contains(id[0])) {
						writer.write(current + "\r\n");
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
				failed = true;
			}finally {
				try {
					if (bis!= null)  bis.close();
					if (writer != null) writer.close();
				}catch (IOException e) {}
			}
			if (failed) {
				newFile.delete();
				return false;
			}
			// Returns false when either the delete or the rename fails.
			if (!oldFile.delete() || !newFile.renameTo(oldFile)) {
				return false;
			}
			else {
				return true;
			}
		}
		return true;
	}
	

	/**
	 * Writes the id column and the columns from idColIdx on as one quoted CSV row.
	 */
	private static void writeRow(OutputStreamWriter writer, String record[], int idColIdx) throws IOException
	{
		// Every field is quoted with inner quotes doubled, fields are separated by ';' and rows
		// end in CRLF. Columns 1 to idColIdx-1 are skipped, so idColIdx 3 with [a,b,c,d] writes
		// "a";"c";"d".
		writer.write("\"" + record[0].replaceAll("\"","\"\"") + '"');
		for (int i = idColIdx; i < record.length; i++) {
			writer.write(";\"" + record[i].replaceAll("\"","\"\"") + '"');
		}
		writer.write("\r\n");
	}

	/**
	 * Returns only the header row of uid's preloads file. Returns null when the file is missing or
	 * reading fails.
	 */
	public synchronized String[] readRow(String uid)
	{
		CSVReader reader = null;
		try {
			File file;
			if (!(file = RessourceAccessImpl.joinPath(new String[]{this.baseDir,uid,"preloads.csv"})).exists()) {
				return null;
			}
			reader = new CSVReader(FileUtils.openReader(file),';','"');
			return reader.readNext();
		}catch (Exception e) {
			this.errorHandler.writeObject(e);
		}finally {
			try {
				if (reader != null)
					reader.close();
			}catch (IOException e) {}
		}
		return null;

	}

	public synchronized Map<String,String> readPreloadRow(String uid, String respid)
	{
		HashMap<String,String> retval = new HashMap<String,String>();
		CSVReader reader = null;
		try {
			File file;
			if (!(file = RessourceAccessImpl.joinPath(new String[]{this.baseDir,uid,"preloads.csv"})).exists()) {
				return retval;
			}

			String ids[];
			reader = new CSVReader(FileUtils.openReader(file),';','"');
			// Needs a header with at least one column besides the id. Rows whose column count
			// differs from the header are skipped, and the first matching row wins.
			if ((ids = reader.readNext()) != null && ids.length > 1) {
				String values[];
				while ((values = reader.readNext()) != null) {
					if (ids.length != values.length) {
						continue;
					}
					if (respid.equals(values[0])) {
						for (int i = 1; i < ids.length; i++) {
							retval.put(ids[i],values[i]);
						}
						break;
					}
				}
			}
		}catch (Exception e) {
			this.errorHandler.writeObject(e);
		}finally {
			try {
				if (reader != null)
					reader.close();
			}catch (IOException e) {}
		}
		return retval;

	}
	
	/**
	 * Reads the rows for the given ids; ids without a row get an empty map.
	 * Afterwards the id set holds the keys of the returned map.
	 */
	public synchronized  Map<String, Map<String, String>> readPreloadRows(String uid, Set<String> ids)
	{
		// Ids are removed from the caller's set as they are found, and the scan stops once the set
		// is empty.
		HashMap<String,Map<String, String>> retval = new HashMap<String,Map<String,String>>();
		CSVReader reader = null;
		File file;
		if (!(file = RessourceAccessImpl.joinPath(new String[]{this.baseDir,uid,"preloads.csv"})).exists() ||
			ids == null || ids.isEmpty()) {
			return retval;
		}

		try {
			String headers[];
			reader = new CSVReader(FileUtils.openReader(file),';','"');
			if ((headers = reader.readNext()) != null && headers.length > 1) {
				String values[];
				Map<String, String> rowValues;
				while ((values = reader.readNext()) != null && !ids.isEmpty()) {
					if (headers.length != values.length || !ids.contains(values[0])) {
						continue;
					}
					rowValues = new HashMap<String, String>();
					String thisid = values[0];
					for (int i = 1; i < headers.length; i++) {
						rowValues.put(headers[i],values[i]);
					}
					retval.put(thisid, rowValues);
					ids.remove(thisid);
				}
			}
		}catch (Exception e) {
			this.errorHandler.writeObject(e);
		}finally {
			try {
				if (reader != null)
					reader.close();
			}catch (IOException e) {}
		}
		// Ids not found, including after a read error, get an empty map. The set then holds the
		// same ids it started with.
		for (String id: ids) {
			retval.put(id, new HashMap<String,String>());
		}
		ids.clear();
		ids.addAll(retval.keySet());
		return retval;

	}
	
	/**
	 * Collects the name/value assignments of one data line.
	 */
	private static Map<String, String>parseDataLine(Token tokens[], MessageReporter logger, int line)
	{
		// Each token must be a TokenList of exactly two tokens, a name and a value. Errors are
		// reported only when logger is not null, and a repeated name overwrites the earlier one.
		Map<String,String> retval = new HashMap<>();
		for (int i = 0; i < tokens.length; i++) {
			if (tokens[i] instanceof TokenList) {
				TokenList tl = (TokenList)tokens[i];
				Token assignment[] = tl.getTokenArray();
				if (assignment.length == 2) {
					retval.put(assignment[0].getText(),assignment[1].getText());
				}
				else {
					if (logger != null) 
						logger.reportError(String.format("ReadDataFile: Bad syntax line %d", line));
				}
			}
			else {
				if (logger != null) 
					logger.reportError(String.format("ReadDataFile: Bad syntax line %d", line));
			}
		}
		return retval;
	}
	/**
	 * Checks a data file in debug mode and reports bad lines and unknown variables.
	 */
	public synchronized void readDataFile(SurveyScriptCompiler compiler, String name, String dataFile)
	{
		// Runs only in debug mode and only reports problems; nothing is returned or stored.
		if (compiler == null)
			return;
		MessageReporter logger = compiler.getLogger();
		if (!logger.isDebug())
			return;
		File file = RessourceAccessImpl.joinPath(new String[]{baseDir, name, "text", dataFile});
		if (!file.exists()) {
			logger.reportError(String.format("ReadDataFile: %s doesn't exist", dataFile));
			return;
		}
		BufferedReader bis = null;
		try {	

			String current;
			
			String encoding = MessageReporter.detectFileEncoding(file);
			logger.printObject(String.format("ReadDataFile: Estimated file encoding for %s is %s", dataFile, encoding));
			bis = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
			int lines = 0;
			while ((current= bis.readLine())!= null) {
				Token tokens[] = Token.tokenize(current);
				lines++;
				// A valid line has exactly two tokens: the row id and the list of assignments.
				if (tokens.length == 2) {
					Token assignment[] = ((TokenList)tokens[1]).getTokenArray();
					Map<String,String> data = parseDataLine(assignment,logger, lines);
					for (String key: data.keySet()) {
						if (!compiler.hasVariable(key)) {
							logger.reportError(String.format("ReadDataFile: Unknown variable %s in line %d", key, lines));
						}
					}
				}
				else {
					logger.reportError(String.format("ReadDataFile: Bad syntax line %d", lines));
				}
			}
		}catch (Exception e) {
			this.errorHandler.writeObject(e);
		}finally {
			try {
				if (bis != null) {
					bis.close();
				}
			}catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Auslesen der angegeben Dateizeile, falls vorhanden.
	 * 
	 * @param tName Umfragename
	 * @param dataFile Dateiname welche die Daten enthalten soll.
	 * @param uid identifier for data row
	 * 
	 */
	public synchronized Map<String,String> readDataValues(String tName, String uid, String dataFile, String label)
	{
		Map<String,String> retval = new HashMap<String,String>();
		// An empty label reads baseDir/tName/dataFile; otherwise baseDir/tName/label/dataFile is
		// read.
		File file = DataUtils.isAnyEmpty(new String[]{label}) ? 
				RessourceAccessImpl.joinPath(new String[]{this.baseDir,tName,dataFile}) :
					RessourceAccessImpl.joinPath(new String[]{this.baseDir,tName,label,dataFile});
			if (!file.exists()) {
				return retval;
			}
			BufferedReader bis = null;
			try {	

				String encoding = MessageReporter.detectFileEncoding(file);
				bis = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
				String current = "";
				while ((current= bis.readLine())!= null) {
					Token tokens[] = Token.tokenize(current);
					// The first line whose leading token equals uid wins. Without a match an empty
					// map is returned.
					if (tokens.length == 2 && uid.equals(tokens[0].getText())) {
						Token assignment[] = ((TokenList)tokens[1]).getTokenArray();
						Map<String,String> data = parseDataLine(assignment,null, 0);
						return data;
					}
				}
			}catch (Exception e) {
				this.errorHandler.writeObject(e);
			}finally {
				try {
					if (bis != null) {
						bis.close();
					}
				}catch (IOException e) {
					e.printStackTrace();
				}
			}
			return retval;
	}
}
