package quabedex.base.database;

import com.opencsv.CSVReader;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.IDUploadResult;
import quabedex.base.Ressources;
import quabedex.base.IdChangeSet;
import quabedex.base.IdentifierState;
import quabedex.base.SurveyFileStore;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.LineBuffer;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.SurveySettings;
import quabedex.base.misc.AesCipher;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;
import quabedex.html.qview.QuestionnaireView;

/** Helper class that manages the respid table: ID generation, uploads, state and password updates */
final class RespidStore
{
	private DatabaseBackend backEnd;
	
	public RespidStore(DatabaseBackend back) { backEnd = back; }
	
	/** Retrieves infos required to start a new session with a multi-use ID. Creates the table if necessary. */
	public final synchronized void fillFreshInfo(String surveyName, IdentifierState sis)
	{
		createTable(surveyName);
		IDSTATE state = readState(surveyName, sis.label, true);
		sis.state = state;
		sis.done = false;
		if (state == IDSTATE.fresh)
		{
			long tst = backEnd.getStorage().nextLfdCount(surveyName);
			if (tst > 0) {sis.timestamp = tst; sis.done = true;}
		}
		return;
	}
	
	/** Retrieves infos required for a session with a single-use ID. Unknown IDs are accepted if the survey settings allow it. Creates the table if necessary. */
	public final synchronized void fillActiveInfo(String surveyName, IdentifierState sis)
	{
		createTable(surveyName);
		IDSTATE state = readState(surveyName, sis.label, false);
		sis.state = state;
		sis.done = false;
		long tst;
		switch (state)
		{
			case active: case cancelled:
				sis.done = true;
			break;
			
			case fresh:
				if ((tst = backEnd.getStorage().nextLfdCount(surveyName)) > 0 && updateState(surveyName, sis.label, IDSTATE.active)) {sis.timestamp = tst; sis.done = true;}
			break;
			
			default:
			{
				SurveySettings ssets = backEnd.loadSurveySettings(surveyName);
				if (ssets != null  &&  ssets.isAcceptUnknownIds()  &&  insertRespids(surveyName, false, IDSTATE.active, true, sis.label)) {sis.state = IDSTATE.fresh; sis.timestamp = backEnd.getStorage().nextLfdCount(surveyName); sis.done = true;}
			}
		}
		return;
	}
	
	/**
	 * Generates IDs for single use and adds them to the database.
	 * @param surveyName the name of the survey
	 * @param numeric whether to generate numerical IDs
	 * @param amount how many IDs to generate
	 * @param min the minimum ID to be used (numeric only)
	 * @param max the maximum ID to be used (numeric only)
	 */
	public final synchronized IDUploadResult generateIds(String surveyName, boolean numeric, int amount, long min, long max)
	{
		createTable(surveyName);
		Set<String> active = selectRespids(surveyName, false);
		int trial = 0;
		IDUploadResult iur = new IDUploadResult();
		List<String> buff = new LinkedList<String>();
		String cand;
		while (trial < 100  &&  iur.getIdsAdded().size() < amount)
		{
			++trial;
			cand = numeric? String.valueOf(min + (long) (Math.random() * (max - min + 1))) : randomId(32);
			if (!active.contains(cand))
			{
				iur.getIdsAdded().add(cand);
				trial = 0;
				active.add(cand);
				buff.add(cand);
				if (buff.size() == 100000) {insertRespids(surveyName, false, IDSTATE.fresh, false, buff.toArray(new String[0])); buff.clear();}
			}
		}
		insertRespids(surveyName, false, IDSTATE.fresh, false, buff.toArray(new String[0]));
		return iur;
	}
	
	/**
	 * Inserts a batch of IDs without password, mode and interviewer.
	 * @param surveyName string
	 * @param multi whether the IDs are multi-use
	 * @param fstate the state to be assigned if <b>multi</b> is false (ignored for multi-use IDs)
	 * @param accUnknown whether the IDs are accepted unknowns (ignored for multi-use IDs)
	 * @param respids the IDs
	 * @return true for success, false otherwise
	 */
	private synchronized boolean insertRespids(String surveyName, boolean multi, IDSTATE fstate, boolean accUnknown, String... respids)
	{
		if (respids.length == 0) return true;
		boolean dbok = true;
		String qry = String.format("INSERT INTO %s VALUES(?, ?, ?, ?, ?, ?, ?);", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qry);
			for (String respid : respids)
			{
				stm.setString(1, respid); // id
				stm.setBoolean(2, multi); // multi
				stm.setString(3, multi? "" : fstate.name()); // state
				stm.setString(4, ""); //password
				stm.setString(5, ""); //mode
				stm.setString(6, ""); //interviewer
				stm.setBoolean(7, multi? false : accUnknown);
				stm.addBatch();
			}
			stm.executeBatch();
		}
		catch (Exception sex) {dbok = false; sex.printStackTrace();}
		finally
		{
			try	{if (stm != null) stm.close(); if (conn != null) conn.close();} 
			catch (SQLException sex) {sex.printStackTrace();}
		}
		return dbok;
	}
	
	/**
	 * Helper method of importEntries that inserts a batch of IDs.
	 * @param surveyName string
	 * @param idMap the imported ID entries
	 * @return true for success (or empty list), false otherwise
	 */
	private synchronized boolean insertEntries(String surveyName, List<IDEntry> idMap)
	{
		if (idMap.isEmpty()) return true;
		boolean dbok = true;
		String qry = String.format("INSERT INTO %s VALUES(?, ?, ?, ?, ?, ?, ?);", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qry);
			for (IDEntry pid : idMap)
			{
				String pword = ((DataUtils.isAnyEmpty(pid.password))? "" : AesCipher.hashPassword(pid.password));
				String mode = (pid.mode == null)? "" : pid.mode.name();
				String interv = (pid.interviewer == null)? "" : pid.interviewer;
				boolean multi = pid.isMulti();
				stm.setString(1, pid.respid);
				stm.setBoolean(2, multi); // multi
				stm.setString(3, multi? "" : pid.state.name()); // state
				stm.setString(4, pword); //password
				stm.setString(5, mode); //mode
				stm.setString(6, interv); //interviewer
				stm.setBoolean(7, false);
				stm.addBatch();
			}
			stm.executeBatch();
		}
		catch (Exception sex) {dbok = false; sex.printStackTrace();}
		finally
		{
			try	{if (stm != null) stm.close(); if (conn != null) conn.close();} 
			catch (SQLException sex) {sex.printStackTrace();}
		}
		return dbok;
	}

	/** Import ID entries. Replaces the stored IDs of the given group (single-use or multi-use) by the merged entries, including their state info */
	public final synchronized IDUploadResult importEntries(List<IDEntry> importMap, String surveyName, boolean multi, boolean updateState, boolean importPreloads)
	{
		IDUploadResult iur = new IDUploadResult();
		if (importMap == null || importMap.isEmpty()) return iur;
		Map<String, IDEntry> idMap = loadEntries(surveyName, multi);
		for (IDEntry pid : importMap)
		{
			final String rid;
			if (!SurveyFileStore.isValidRespid(rid = pid.respid)) iur.getIdsIgnored().add(rid); //filter out invalid ids
			else 
			{
				if (!idMap.containsKey(rid)) {idMap.put(rid, pid); iur.getIdsAdded().add(rid);}
				else 
				{
					if (idMap.get(rid).mergeFrom(pid, updateState, importPreloads))
					{
						QuestionnaireView qv = DatabaseBackend.getServer().getInterviewRegistry().getInterview(surveyName, rid);
						if (qv != null) try {qv.completePage();} catch (Exception ex) {qv.getScript().logError("Timeout failed."); ex.printStackTrace();}
					}
					iur.getIdsMerged().add(rid);
				}
			}
		}
		if (idMap.isEmpty()) return iur;
		deleteMulti(surveyName, multi);
		List<IDEntry> upIns = new LinkedList<IDEntry>();
		for (IDEntry pi : idMap.values()) upIns.add(pi);
		if (insertEntries(surveyName, upIns)) return iur; else return null;
	}
	
	/**
	 * Retrieve existing ID entries
	 * @param surveyName the name of the survey
	 * @param multi whether to use multi-use IDs
	 * @return a map with the stored IDs and their infos
	 */
	private synchronized Map<String, IDEntry> loadEntries(String surveyName, boolean multi) 
	{
		LineBuffer lb = queryEntries(surveyName, multi);
		Map<String, IDEntry> idMap = new LinkedHashMap<String, IDEntry>();
		while (lb.hasNext())
		{
			IDEntry ii = new IDEntry(lb.next());
			if (!ii.respid.isEmpty()) {ii.setMulti(multi); idMap.put(ii.respid, ii);}
		}
		return idMap;
	}
	
	public final synchronized IDUploadResult importCsv(InputStream inp, String campaign, boolean importState, boolean importPreloads)
	{
		IDUploadResult iur = new IDUploadResult();
		if (inp == null) return iur;
		CSVReader csr = null;
		List<IDEntry> pis = new LinkedList<IDEntry>();
		List<IDEntry> mpis = new LinkedList<IDEntry>();
		String[] hdr = null;
		int rio = 2;
		Map<String, String[]> respidIndex = new HashMap<String, String[]>();
		try
		{
			boolean valid = false;
			boolean withpwd = false, withmod = false, withint = false;
			if ((hdr = (csr = new CSVReader(FileUtils.openReader(inp), ';', '"')).readNext()) != null)
			{				
				if (hdr.length >= 2  &&  hdr[0].equalsIgnoreCase("ID")  &&  hdr[1].equalsIgnoreCase("T"))
				{
					valid = true;
					if (hdr.length >= 3  &&  hdr[2].equalsIgnoreCase("PW")) {withpwd = true; ++rio;
					if (hdr.length >= 4  &&  hdr[3].equalsIgnoreCase("MODE")) {withmod = true; ++rio;
					if (hdr.length >= 5  &&  hdr[4].equalsIgnoreCase("INT")) {withint = true; ++rio;
					}
					}}
					//check for additional columns
					if (hdr.length > rio)
					{
						String[] paras = backEnd.listHeaders(campaign);						
						if (paras != null)
						{
							if (paras.length != hdr.length - (rio - 1)) valid = false;
							else for (int i = rio; i < hdr.length; ++i) if (!(hdr[i].equals(paras[i - (rio - 1)]))) valid = false;
						}
					}
				}
			}
			if (valid)
			{
				SurveySettings ssets;
				Set<String> ints = new HashSet<String>();
				if (withint && (ssets = backEnd.loadSurveySettings(campaign)) != null) for (String is : ssets.getInterviewers()) ints.add(is);
				String[] fields;
				String respid;
				String ind;
				IDEntry ii;
				while ((fields = csr.readNext()) != null)
				{
					respid = fields[0];
					ind = (fields.length > 1)? fields[1].toLowerCase() : "";
					if (fields.length != hdr.length || respid.isEmpty() || !(ind.equals("s") || ind.equals("m")) || !SurveyFileStore.isValidRespid(respid)) {iur.getIdsIgnored().add(respid); iur.getPreloadsIgnored().add(respid); respidIndex.put(respid, null); continue;}
					if (respidIndex.containsKey(respid)) iur.getPreloadsIgnored().add(respid);
					respidIndex.put(respid, fields);
					ii = IDEntry.parseEntry(fields, withpwd, withmod, withint);
					// a row that cannot be parsed or names an unknown interviewer is ignored along with its preloads
					if (ii == null) {iur.getIdsIgnored().add(respid); iur.getPreloadsIgnored().add(respid); respidIndex.put(respid, null);}
					else if (withint && !DataUtils.isAnyEmpty(ii.interviewer) && !ints.contains(ii.interviewer)) {iur.getIdsIgnored().add(respid); iur.getPreloadsIgnored().add(respid); respidIndex.put(respid, null);}
					else if (ind.equals("s")) pis.add(ii); else mpis.add(ii);
				}
			}
			else
			{
				iur.getErrLog().add(Ressources.resourceMap.getText("ERR_INVALID_CSV_HEADER"));
			}
		}
		catch (Exception ex) {ex.printStackTrace(); iur.getErrLog().add(ex.toString()); return iur;}
		finally
		{
			if (csr != null) try {csr.close();} catch (IOException ioEx) {}
		}
		iur.merge(backEnd.mergeIdEntries(pis, campaign, false, importState, importPreloads));
		iur.merge(backEnd.mergeIdEntries(mpis, campaign, true, importState, importPreloads));
		iur.merge(backEnd.importIdGroups(campaign, hdr, respidIndex, rio));
		return iur;
	}
	
	/**
	 * Add IDs of the given group to the database
	 * @param surveyName name of the survey
	 * @param adding the list with the added IDs
	 * @param multi whether the IDs are multi-use
	 */
	public final synchronized IDUploadResult addRespids(String surveyName, List<IDEntry> adding, boolean multi)
	{
		IDUploadResult iur = new IDUploadResult();
		if (adding == null || adding.isEmpty()) return iur;
		createTable(surveyName);
		Set<String> active = selectRespids(surveyName, multi);
		LineBuffer lb = new LineBuffer();
		for (IDEntry entry : adding)
		{
			String respid = entry.respid;
			if (active.contains(respid) || !SurveyFileStore.isValidRespid(respid)) {iur.getIdsIgnored().add(respid);}
			else {active.add(respid); lb.addLine(respid); iur.getIdsAdded().add(respid);} 
		}
		insertRespids(surveyName, multi, IDSTATE.fresh, false, lb.toArray());
		return iur;
	}
	
	/**
	 * Gets the stored IDs of a group from the database
	 * @param surveyName the name of the survey
	 * @param multi whether to retrieve multi-use IDs
	 * @return a set with the stored IDs
	 */
	private synchronized Set<String> selectRespids(String surveyName, boolean multi)
	{
		Set<String> active = new HashSet<String>();
		String qry = String.format("SELECT id FROM %s WHERE multi = ?;", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qry);
			stm.setBoolean(1, multi);
			ResultSet rs = stm.executeQuery();
			while (rs.next()) active.add(rs.getString(1));
		}
		catch (Exception sex) {sex.printStackTrace();}
		finally
		{
			try	{if (stm != null) stm.close(); if (conn != null) conn.close();} 
			catch (SQLException sex) {sex.printStackTrace();}
		}
		return active;
	}
	
	/**
	 * Returns the infos about the IDs that have been inserted. 
	 * @param surveyName the name of the survey
	 * @param request object wrapping the request parameters
	 * @return a filtered sub-list of the requested IDs with their infos
	 */
	public final synchronized List<IDEntry> listEntries(String surveyName, DataTablesRequest request) 
	{
		List<IDEntry> idMap = backEnd.mapCasesByLfd(surveyName);
		request.setRecordsTotal(Integer.valueOf(idMap.size()));
		List<IDEntry> filtered = new LinkedList<IDEntry>();
		String searchValue;
		boolean search = !DataUtils.isAnyEmpty((searchValue = request.getSearchValue())); 
		int recordsFiltered = 0;
		if (search) searchValue = searchValue.toLowerCase();
		for (IDEntry pi : idMap)
		{
			if (search && !(search && pi.respid.toLowerCase().contains(searchValue))) continue;
			if ((request.getState() != null)  &&  !(request.getState() == pi.state)) continue;
			if ((request.getSingle()  &&  !pi.isMulti()) || (request.getMulti()  &&  pi.isMulti()))
			{
				++recordsFiltered;
				if (filtered.size() < request.getLength()  &&  recordsFiltered > request.getStart()) filtered.add(pi); // add only the current page selection
			}
		}
		request.setRecordsFiltered(recordsFiltered);
		return filtered;
	}
	
	/**
	 * Get the respid entries.
	 * @param surveyName the survey name
	 * @param multi whether multi-use IDs are to be used
	 * @param respid optional: filter for a single ID
	 * @return the respid entries as a LineBuffer
	 */
	public final synchronized LineBuffer queryEntries(String surveyName, boolean multi, String respid)
	{
		return queryEntriesFiltered(surveyName, multi, respid);
	}
	
	public final synchronized LineBuffer queryEntries(String surveyName, boolean multi)
	{
		return queryEntriesFiltered(surveyName, multi, null);
	}
	
	/**
	 * Get the respid entries.
	 * @param surveyName the survey name
	 * @param multi whether multi-use IDs are to be used
	 * @param respid optional: filter for a single ID
	 * @return the respid entries as a LineBuffer; single-use entries also carry state, password, mode and interviewer
	 */
	private synchronized LineBuffer queryEntriesFiltered(String surveyName, boolean multi, String respid)
	{
		boolean filtered = (!DataUtils.isAnyEmpty(respid));
		createTable(surveyName);
		LineBuffer lb = new LineBuffer();
		String qry = String.format("SELECT id, state, password, mode, interviewer FROM %s WHERE multi = ? ORDER BY id;", "respid");
		if (filtered) qry = String.format("SELECT id, state, password, mode, interviewer FROM %s WHERE multi = ? AND id = ? ORDER BY id;", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qry);
			stm.setBoolean(1, multi);
			if (filtered) stm.setString(2, respid);
			ResultSet rs = stm.executeQuery();
			while (rs.next()) 
			{
				String idDat = rs.getString(1);
				if (!multi) idDat += (" " + rs.getString(2) + " " + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5));
				lb.addLine(idDat);
			}
		}
		catch (Exception sex) {sex.printStackTrace();}
		finally
		{
			try	{if (stm != null) stm.close(); if (conn != null) conn.close();} 
			catch (SQLException sex) {sex.printStackTrace();}
		}
		return lb;
	}
	
	/**
	 * Returns the state for the submitted ID. Returns IDSTATE.undef if no entry has been found.
	 */
	private synchronized IDSTATE readState(String surveyName, String respid, boolean multi)
	{
		IDSTATE state = IDSTATE.undef;
		String qry = String.format("SELECT state FROM %s WHERE id = ? AND multi = ?;", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qry);
			stm.setString(1, respid);
			stm.setBoolean(2, multi);
			ResultSet rs = stm.executeQuery();
			if (rs.next()) state = multi? IDSTATE.fresh : IDSTATE.valueOf(rs.getString(1)); //multi states are not recorded
		}
		catch (Exception sex) {sex.printStackTrace();}
		finally
		{
			try	{if (stm != null) stm.close(); if (conn != null) conn.close();} 
			catch (SQLException sex) {sex.printStackTrace();}
		}
		return state;
	}
	
	/** Drops the respid table if present */
	public final synchronized void dropTable(String surveyName) 
	{
		createTable(surveyName);
		String qryDrop = String.format("DROP TABLE IF EXISTS %s;", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qryDrop);
			stm.executeUpdate();
		}
		catch (Exception ex) {ex.printStackTrace();}
		finally
		{
			try {if (stm != null) stm.close();	if (conn != null) conn.close();}
			catch (SQLException sqex) {sqex.printStackTrace();}
		}
	}
	
	/**
	 * Updates the state of a single-use ID
	 * @return true for success, false otherwise
	 */
	public final synchronized boolean updateState(final String surveyName, final String respid, final IDSTATE newState)
	{
		createTable(surveyName);
		boolean dbok = false;
		String qry = String.format("UPDATE %s SET state = ? WHERE id = ? AND multi = ?;", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qry);
			stm.setString(1, newState.name());
			stm.setString(2, respid);
			stm.setBoolean(3, false);
			dbok = (stm.executeUpdate() == 1);
		}
		catch (Exception sex) {sex.printStackTrace();}
		finally
		{
			try	{if (stm != null) stm.close(); if (conn != null) conn.close();} 
			catch (SQLException sex) {sex.printStackTrace();}
		}
		return dbok;
	}
	
	/**
	 * Update the info about a single-use ID on the database. The test ID is never updated.
	 * State, mode and interviewer are written as given; a null or undef mode is stored as empty.
	 * @param password (pass null or empty string to remove the password, pass "*****" to leave unchanged)
	 * @return the change set for success, null if nothing changed or on failure
	 */
	public final IdChangeSet updateEntry(String surveyName, String respid, IDSTATE state, String password, MIXEDMODE mode, String interviewer)
	{
		final boolean nonBlankId = (respid != null) && !respid.equals("test");
		if (nonBlankId)
		{
			IDEntry pi = backEnd.findIdEntry(surveyName, respid, false);
			if (pi == null) return null;
			IdChangeSet ics = new IdChangeSet(pi);
			if (state != null && state != pi.state) {ics.setStateChanged(true); pi.state = state;}
			if (DataUtils.isAnyEmpty(password)) password = ""; //convenience for removing the password
			boolean nonBlankPass = !password.equals("*****");
			if (nonBlankPass)
			{
				ics.setPasswordChanged(!(password.isEmpty() && DataUtils.isAnyEmpty(pi.password)));
				pi.password = password.isEmpty()? "" : AesCipher.hashPassword(password);
				password = pi.password; //now password holds the encrypted or empty password
			}
			
			if (mode != null && mode != MIXEDMODE.undef && mode != pi.mode) {ics.setMixedModeChanged(true); pi.mode = mode;}
			final boolean noInterviewer = DataUtils.isAnyEmpty(interviewer);
			if (!(noInterviewer ^ DataUtils.isAnyEmpty(pi.interviewer)) && (noInterviewer || interviewer.equals(pi.interviewer))) {} //catches both blank vs. null and matching 
			else {ics.setInterviewerChanged(true); pi.interviewer = interviewer;}
			boolean update = ics.isStateChanged() || ics.isPasswordChanged() || ics.isMixedModeChanged() || ics.isInterviewerChanged();
			if (!update) return null; //nothing to do
			
			String passpart = ics.isPasswordChanged()? ", password = ?" : "";
			createTable(surveyName);
			String qry = String.format("UPDATE %s SET state = ?%s, mode = ?, interviewer = ? WHERE id = ? AND multi = ?;", "respid", passpart);
			PreparedStatement stm = null;
			Connection conn = null;
			try
			{
				String modeString = (mode == null || mode == MIXEDMODE.undef)? "" : mode.name();
				String interviewerString = (interviewer == null)? "" : interviewer;
				
				conn = DatabaseBackend.mapCasesByRespid(surveyName);
				stm = conn.prepareStatement(qry);
				int position = 1;
				stm.setString(position++, pi.state.name());
				
				if (ics.isPasswordChanged()) stm.setString(position++, password);
				
				stm.setString(position++, modeString);
				
				stm.setString(position++, interviewerString);
				
				stm.setString(position++, respid);
				
				stm.setBoolean(position, false);
				
				if (stm.executeUpdate() != 1) ics = null;
			}
			catch (Exception sex) {ics = null; sex.printStackTrace();}
			finally
			{
				try	{if (stm != null) stm.close(); if (conn != null) conn.close();} 
				catch (SQLException sex) {sex.printStackTrace();}
			}
			return ics;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Check the given password against the stored one.
	 * @param pwd entered password
	 * @return true if the password is correct, false otherwise
	 */
	public final synchronized boolean checkPassword(String surveyName, String respid, String pwd)
	{
		if (DataUtils.isAnyEmpty(pwd)) return false;
		boolean isok = false;
		String qry = String.format("SELECT password FROM %s WHERE id = ? AND multi = ?;", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qry);
			stm.setString(1, respid);
			stm.setBoolean(2, false);
			ResultSet rs = stm.executeQuery();
			if (rs.next()) {String stored = rs.getString(1); if (!DataUtils.isAnyEmpty(stored)) isok = stored.equals(AesCipher.hashPassword(pwd));}
		}
		catch (Exception sex) {sex.printStackTrace();}
		finally
		{
			try	{if (stm != null) stm.close(); if (conn != null) conn.close();} 
			catch (SQLException sex) {sex.printStackTrace();}
		}
		return isok;
	}

	/**
	 * Updates the mode of a single-use ID
	 * @return true for success, false otherwise
	 */
	public final synchronized boolean updateMode(final String surveyName, final String respid, final MIXEDMODE mixedmode)
	{
		createTable(surveyName);
		boolean dbok = false;
		String qry = String.format("UPDATE %s SET mode = ? WHERE id = ? AND multi = ?;", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qry);
			stm.setString(1, mixedmode.name());
			stm.setString(2, respid);
			stm.setBoolean(3, false);
			dbok = (stm.executeUpdate() == 1);
		}
		catch (Exception sex) {sex.printStackTrace();}
		finally
		{
			try	{if (stm != null) stm.close(); if (conn != null) conn.close();} 
			catch (SQLException sex) {sex.printStackTrace();}
		}
		return dbok;
	}
	
	/**
	 * Updates the password stored for the submitted ID
	 * @param password the new password (pass null to remove the password)
	 * @return true for success, false otherwise
	 */
	public final synchronized boolean updatePassword(final String surveyName, final String respid, final String password)
	{
		createTable(surveyName);
		boolean dbok = false;
		String qry = String.format("UPDATE %s SET password = ? WHERE id = ? AND multi = ?;", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		String pword;
		try
		{
			pword = (DataUtils.isAnyEmpty(password))? "" : AesCipher.hashPassword(password);
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qry);
			stm.setString(1, pword);
			stm.setString(2, respid);
			stm.setBoolean(3, false);
			dbok = (stm.executeUpdate() == 1);
		}
		catch (Exception sex) {sex.printStackTrace();}
		finally
		{
			try	{if (stm != null) stm.close(); if (conn != null) conn.close();} 
			catch (SQLException sex) {sex.printStackTrace();}
		}
		return dbok;
	}

	/**
	 * Deletes the entries of accepted unknowns and sets all single-use IDs to fresh.
	 * @return true for success, false otherwise
	 */
	public final synchronized boolean resetStates(String surveyName)
	{
		createTable(surveyName);
		boolean dbok = true;
		String qry = String.format("DELETE FROM %s WHERE accunknown = ?;", "respid");
		String qryUp = String.format("UPDATE %s SET state = ? WHERE multi = ?;", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qry);
			stm.setBoolean(1, true);
			stm.executeUpdate();
			stm.close(); 
			stm = conn.prepareStatement(qryUp);
			stm.setString(1, IDSTATE.fresh.name());
			stm.setBoolean(2, false);
			stm.executeUpdate();
		}
		catch (Exception sex) {dbok = false; sex.printStackTrace();}
		finally
		{
			try {if (stm != null) stm.close(); if (conn != null) conn.close();}
			catch (SQLException sqex) {sqex.printStackTrace();}
		}
		return dbok;
	}

	/**
	 * Deletes the given respid from the database
	 * @return true for success, false otherwise
	 */
	public final synchronized boolean deleteEntry(final String surveyName, final String respid, final boolean multi)
	{
		createTable(surveyName);
		boolean dbok = false;
		String qry = String.format("DELETE FROM %s WHERE id = ? AND multi = ?;", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qry);
			stm.setString(1, respid);
			stm.setBoolean(2, multi);
			dbok = (stm.executeUpdate() == 1);
		}
		catch (Exception sex) {sex.printStackTrace();}
		finally
		{
			try	{if (stm != null) stm.close(); if (conn != null) conn.close();} 
			catch (SQLException sex) {sex.printStackTrace();}
		}
		return dbok;
	}
	
	/**
	 * Delete a group of IDs (single-use or multi-use) from the respid table
	 * @param multi whether to delete the multi-use IDs
	 */
	private synchronized void deleteMulti(String surveyName, boolean multi)
	{
		createTable(surveyName);
		String qry = String.format("DELETE FROM %s WHERE multi = ?;", "respid");
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(qry); 
			stm.setBoolean(1, multi);
			stm.executeUpdate();
		}
		catch (Exception ex) {ex.printStackTrace();}
		finally
		{
			try {if (stm != null) stm.close();	if (conn != null) conn.close();}
			catch (SQLException sqex) {sqex.printStackTrace();}
		}
	}
	/**
	 * Create the respid table
	 */
	private void createTable(String surveyName) 
	{
		if (DataUtils.isAnyEmpty(surveyName)) return;
		String cr = "CREATE TABLE IF NOT EXISTS respid ( "
				+ "id text PRIMARY KEY, multi boolean, state text, password text, mode text, interviewer text, accunknown boolean );";
		PreparedStatement stm = null;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(surveyName);
			stm = conn.prepareStatement(cr);
			stm.executeUpdate();
		}
		catch (Exception ex) {ex.printStackTrace();}
		finally
		{
			try {if (stm != null) stm.close();	if (conn != null) conn.close();}
			catch (SQLException sqex) {sqex.printStackTrace();}
		}
	}
	
	private static final char[] ALPHABET;
	static
	{
		StringBuilder sb = new StringBuilder();
		for (char c = '0'; c <= '9'; ++c) sb.append(c);
		for (char c = 'a'; c <= 'z'; ++c) sb.append(c);
		for (char c = 'A'; c <= 'Z'; ++c) sb.append(c);
		ALPHABET = sb.toString().toCharArray();
	}
	
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/** Returns an alphanumeric ID with upper and lowercase distinguished
	 * @param len the length of the generated ID
	 * @return the generated ID
	 */
	private static String randomId(int len)
	{
		char[] idc = new char[len];
		for (int i = 0; i < len; ++i) idc[i] = ALPHABET[RANDOM.nextInt(ALPHABET.length)];
		return new String(idc);
	}
}
