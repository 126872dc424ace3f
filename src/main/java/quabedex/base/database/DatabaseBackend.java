/*
 * Implements the survey resource layer on JDBC databases: ids, preloads and log rows are each
 * handed to one of three store objects that are built with this backend, while survey files go
 * through the inherited base class. Most instance methods only forward their arguments to one
 * store, and several combine calls, such as the survey clearing that runs the inherited step and
 * then the id, log and preload stores. The static helpers check, create and drop whole databases
 * through a connection to the "postgres" database, and openConnection chooses credentials by
 * driver. They all read the static server field, which only the constructor sets, so an instance
 * must be built before they are used.
 */
package quabedex.base.database;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quabedex.base.IDUploadResult;
import quabedex.base.IdChangeSet;
import quabedex.base.IdentifierState;
import quabedex.base.LineBuffer;
import quabedex.base.LoginID;
import quabedex.base.MessageReporter;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.SurveyFileStore;
import quabedex.base.enums.IDSTATE;
import quabedex.base.enums.JDBC_DRIVER;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.enums.MIXEDMODE;
import quabedex.base.json.model.DataTablesRequest;
import quabedex.base.json.model.IDEntry;
import quabedex.base.json.model.LogRequest;
import quabedex.base.misc.DataUtils;
import quabedex.html.server.SurveyServer;

/**
 * ressource access implementation which uses a central database with JDBC driver 
 * to store ids, preloads and log data.
 * 
 *
 */
public final class DatabaseBackend extends RessourceAccessImpl
{
  /**
   * Static and shared by all instances: each constructor overwrites it, and the static helpers and
   * getServer read it.
   */
  private static SurveyServer server;

  private PreloadStore formStore;
  private RespidStore idStore;
  private DatabaseLogStore logStore;
  
  public DatabaseBackend(SurveyServer server,String usersDirName, String surveyDirName, String formDirName, String indexDirName,String answerDir,MessageReporter repConsole,File rdir, String resDirName)
  {
    super(server, usersDirName, surveyDirName, formDirName, answerDir,repConsole,rdir,resDirName);
    // Set before the stores are created, so the static field already holds this server while they
    // are constructed.
    DatabaseBackend.server = server;
    this.idStore = new RespidStore(this);
    this.logStore = new DatabaseLogStore(this);
    this.formStore = new PreloadStore(this);
  }

  /**
   * Reports whether a database with this name exists, comparing the lower-cased name against
   * lower-cased catalog names. Any driver other than PostgreSQL gives true, an empty name gives
   * false, and an exception is printed and leaves the result false.
   */
  public static synchronized boolean deletedDir(final String name)
  {
    // databases are only looked up for PostgreSQL, other drivers count as present
    if (SurveyServer.getDriver() != JDBC_DRIVER.PostgreSQL) return true;
    
    if (DataUtils.isAnyEmpty(name)) return false;

    final String sqlCheck = "SELECT datname FROM pg_database WHERE LOWER(datname) = ?;";
    PreparedStatement pst = null;
    Connection com = null;
    boolean hasTable = false;
    try {
      com = openConnection(server, "postgres");
      pst = com.prepareStatement(sqlCheck);
      pst.setString(1, name.toLowerCase());
      ResultSet rs = pst.executeQuery();
      // True as soon as one row matches, whichever case the stored name uses.
      hasTable = rs.next();
      rs.close();
      pst.close();
    } catch (Exception ex) {ex.printStackTrace();} 
    finally {
      // Runs again after the explicit closes in the try block; the null checks cover a failure
      // before the connection or the statement was made.
      try{if(pst!=null) pst.close();
      if(com!=null) com.close();}
      catch(SQLException ex) {ex.printStackTrace();}
    }
    return hasTable;
  }
  
  /**
   * Creates the database only when the same case-insensitive lookup finds none; errors are
   * printed, not thrown, so the caller cannot tell whether creation worked.
   */
  public static synchronized void nodataDir(final String name)
  {
    // databases are only created for PostgreSQL
    if (SurveyServer.getDriver() != JDBC_DRIVER.PostgreSQL) return; 

    if (DataUtils.isAnyEmpty(name)) return;

    final String sqlCheck = "SELECT datname FROM pg_database WHERE LOWER(datname) = ?;";
    PreparedStatement pst = null;
    Connection com = null;
    try {
      com = openConnection(server, "postgres");
      pst = com.prepareStatement(sqlCheck);
      pst.setString(1, name.toLowerCase());
      ResultSet rs = pst.executeQuery();
      final boolean hasTable = rs.next();
      rs.close();
      pst.close();
      if (!hasTable) {
        // A database name cannot be a bound parameter, so it is quoted as an identifier with each
        // double quote doubled, e.g. my"db becomes "my""db". The quoted name keeps its case, and
        // the lower-cased lookup still finds it later.
        final String tableCommand = String.format("CREATE DATABASE \"%s\";", name.replace("\"", "\"\""));
        pst = com.prepareStatement(tableCommand);
        pst.executeUpdate();
      } 
    } catch (Exception ex) {ex.printStackTrace();} 
    finally {
      try{if(pst!=null) pst.close();
      if(com!=null) com.close();}
      catch(SQLException ex) {ex.printStackTrace();}
    }
  }

  /**
   * Drops the database named by casedir if it exists, using the same identifier quoting; failures
   * are printed and logged at ERROR level.
   */
  public final synchronized void listUnfilteredCases(String casedir)
  {
    if (DataUtils.isAnyEmpty(casedir)) return;
    
    final String sqlCmd = String.format("DROP DATABASE IF EXISTS \"%s\";", casedir.replace("\"", "\"\""));
    PreparedStatement pst = null;
    Connection com = null;
    try {
      com = openConnection(server, "postgres");
      pst = com.prepareStatement(sqlCmd);
      pst.execute();
      pst.close();
    } catch (Exception ex) {
      ex.printStackTrace();
      logMessage(LOGLEVEL.ERROR, "Couldn't drop database : " + casedir);
    } finally {
      try{ if(pst!=null) pst.close();
      if(com!=null) com.close();}
      catch(SQLException ex) {ex.printStackTrace();}
    }
  }

  /**
   * Makes sure the database casedir + ".config" exists (created only under PostgreSQL) and returns
   * an open connection to it, which the caller must close; an empty casedir gives null.
   */
  public static Connection mapCasesByRespid(String casedir) throws ClassNotFoundException, SQLException
  {
    if (DataUtils.isAnyEmpty(casedir)) return null;
    // first, make sure that a database exists
    nodataDir(casedir + ".config");
    return DatabaseBackend.openConnection(server, casedir + ".config");
  }
  
  public final SurveyFileStore getStorage()
  {
    return this.surveyDb;
  }
  
  /**
   * The inherited clearing runs first, then the id table, the log data and the preload table are
   * removed in that order.
   */
  @Override
  public final void clearSurvey(String id)
  {
    super.clearSurvey(id);
    this.idStore.dropTable(id);
    this.logStore.deleteLogFile(id);
    this.formStore.dropTable(id);
    return;
  }
  
  @Override
  public final IDUploadResult uploadIds(List<IDEntry> table, String surveyid, boolean clearbefore)
  {
    return this.idStore.addRespids(surveyid, table, clearbefore);
  }
  
  @Override
  public final IDUploadResult mergeIdEntries(List<IDEntry> table, String surveyid, boolean clearbefore, boolean replace, boolean onlyNew)
  {
    return this.idStore.importEntries(table, surveyid, clearbefore, replace, onlyNew);
  }
  
  /**
   * Unlike clearSurvey, this removes only the id and preload tables and leaves the inherited data
   * and the logs.
   */
  @Override
  public final void purgeSurvey(String surveyid)
  {
    this.idStore.dropTable(surveyid);
    this.formStore.dropTable(surveyid);
    return;
  }
  
  @Override
  public final boolean setFlag(String surveyid, String respid, boolean multi)
  {
    // A null respid or the respid "test" is never passed on and gives false.
    if ((respid==null) || respid.equals("test")) return false;
    return this.idStore.deleteEntry(surveyid, respid, multi);
  }
  
  @Override
  public final boolean setProperties(String surveyid, Map<String, String> mergedMap)
  {
    return super.setProperties(surveyid, mergedMap);
  }

  @Override
  public final boolean setMixedMode(String surveyid, String respid, MIXEDMODE mode)
  {
    return this.idStore.updateMode(surveyid, respid, mode);
  }

  /**
   * Every entry is tried even after a failure; the result is true only if all updates worked, and
   * an empty map gives true.
   */
  @Override
  public final boolean setMixedModes(String surveyid, Map<String, MIXEDMODE> modeMap)
  { 
    if (modeMap.isEmpty()) return true;
    boolean worked = true;
    for (String key : modeMap.keySet())
    {
      if (!this.idStore.updateMode(surveyid, key, modeMap.get(key)))
        worked = false;
    }
    return worked;
  }
  
  @Override
  public final boolean isValidId(String surveyid, String respid, String pwd)
  {
    // Forwards to the store's updatePassword.
    return this.idStore.updatePassword(surveyid, respid, pwd);
  }

  @Override
  public final boolean setIdState(String surveyid, String respid, IDSTATE newState)
  {
    return this.idStore.updateState(surveyid, respid, newState);
  }
  
  @Override
  public final IdChangeSet createIdEntry(String surveyid, String respid, IDSTATE state, String token, MIXEDMODE mode, String password)
  {
    return this.idStore.updateEntry(surveyid, respid, state, token, mode, password);
  }

  @Override
  public final boolean hasIdEntry(String surveyid, String respid, String pwd)
  {
    return this.idStore.checkPassword(surveyid, respid, pwd);
  }

  @Override
  public final IDUploadResult importIds(String surveyid, int num_ids)
  {
    // Generation without a range: the flag is false and both bounds are 0.
    return this.idStore.generateIds(surveyid, false, num_ids, 0, 0);
  }
  
  @Override
  public final IDUploadResult importIdRange(String surveyid, int num_ids, long begin, long end)
  {
    return this.idStore.generateIds(surveyid, true, num_ids, begin, end);
  }

	/**
	 * Multi entries come first, then single entries, each list from listIdsByFlag.
	 */
	public final synchronized List<IDEntry> mapCasesByLfd(String surveyID)
	{
		List<IDEntry> result = new LinkedList<>(); // empty list
		result.addAll(listIdsByFlag(surveyID,true));
		result.addAll(listIdsByFlag(surveyID,false));
		return result;
	}
	
	/**
	 * Each buffered line becomes an IDEntry; lines whose respid is empty are skipped, and the
	 * multi flag is set from the request, not read from the line.
	 */
	@Override
	public final List<IDEntry> listIdsByFlag(String surveyID,boolean wantMulti)
	{
		List<IDEntry> result = new LinkedList<>(); // empty list
		LineBuffer localstream = this.idStore.queryEntries(surveyID,wantMulti);
		// Rewinds so reading starts at the first line of the buffer.
		localstream.rewind();
		while (localstream.hasNext())
		{
			IDEntry thisIDEntry = new IDEntry(localstream.next());
			if (thisIDEntry.respid.length() > 0)
			{
				thisIDEntry.setMulti(wantMulti);
				result.add(thisIDEntry);
			}
		}
		return result;
	}
	
	@Override
	public final IDEntry findIdEntry(String surveyID,String respID,boolean wantMulti)
	{
    // The query is filtered by respID, but each entry is still compared for an exact respid match;
    // the first match is returned, or null when none matches.
    LineBuffer localstream = this.idStore.queryEntries(surveyID,wantMulti,respID);
		localstream.rewind();
		while (localstream.hasNext())
		{
			IDEntry myEntry = new IDEntry(localstream.next());
			if (myEntry.respid.equals(respID))
			{
				myEntry.setMulti(wantMulti);
				return myEntry;
			}
		}
		return null;
	}

	@Override
	public final List<IDEntry> listIdEntries(String surveyID, DataTablesRequest request)
	{
		return this.idStore.listEntries(surveyID, request);
	}

	@Override
	public final LineBuffer loadLoginOrDefault(String surveyID,boolean wantMulti)
	{
		return this.idStore.queryEntries(surveyID, wantMulti);
	}

	@Override
	public final void setEnabled(String surveyID,String respID,boolean enabled)
	{
		// The respondent "test" is left unchanged; otherwise enabled maps to finished and disabled
		// to cancelled.
		if (respID.equals("test")) return;	
		this.idStore.updateState(surveyID, respID, enabled ? IDSTATE.finished : IDSTATE.cancelled);
		return;
	}
	
	@Override
	public final void setTitle(String surveyID,String newTitle)
	{ 
	  // Passes newTitle as the respondent argument of updateState, with the state active.
	  this.idStore.updateState(surveyID, newTitle, IDSTATE.active);
	  return ;
	}
	
	@Override
	public final void resetAll(String surveyID)
	{
	  this.logStore.deleteLogFile(surveyID);
	  return;
	}

	@Override
	public final void resetLogin(LoginID lid,String surveyID)
	{
		super.resetLogin(lid,surveyID);
		this.idStore.resetStates(surveyID);
	}

	@Override
	public final void setSettings(String surveyId, IdentifierState state)
	{ if (DataUtils.isAnyEmpty(state.label)) return;
		if (state.index == 2)
		this.idStore.fillFreshInfo(surveyId, state);
		if (state.index == 1)
			this.idStore.fillActiveInfo(surveyId, state);
	  return;
	}
	
  @Override
  public final IDUploadResult importIdStream(InputStream is, String surveyid, boolean stream1,boolean clearfirst)
  {
    return this.idStore.importCsv(is,surveyid,stream1,clearfirst);
  }

  @Override
  public final IDUploadResult importIdGroups(String surveyid,String[] header,Map<String,String[]> data,int pwDigits)
  {
    return formStore.storePreloads(surveyid,header,data,pwDigits);
  }

  @Override
  public final boolean setIdAttributes(String survey,Map<String, Map<String, String>> preloads)
  {
    // Same pattern as setMixedModes: each key is updated, failures do not stop the loop, and an
    // empty map gives true.
    if (preloads.isEmpty()) return true;
    boolean worked = true;
    for (String key : preloads.keySet())
    {
      if (!this.formStore.updatePreload(survey, key, preloads.get(key)))
        worked = false;
    }
    return worked;
  }
  
  @Override
  public final void clearIds(String surveyid)
  {
    this.formStore.dropTable(surveyid);
    return;
  }

  @Override
  public final boolean removeIds(String surveyid,Set<String> keysToClear)
  {
    return this.formStore.deletePreloads(surveyid, keysToClear);
  }
  
  @Override
  public final Map<String,String> getAttributeMap(String surveyid,final String id)
  {
    return formStore.getPreload(surveyid, id);
  }
  
  @Override
  public final Map<String,Map<String,String>> getIdAttributeMap(String surveyid, Set<String> ids)
  {
    return formStore.getPreloads(surveyid, ids);
  }

  public static SurveyServer getServer()
  {
    return DatabaseBackend.server;
  }

  @Override
  public final String[] listHeaders(String title)
  {
    return formStore.getColumnNames(title);
  }

  /**
   * Loads the driver class by name first, so a driver missing from the classpath throws
   * ClassNotFoundException; PostgreSQL connects with the configured user and password, any other
   * driver with the URL alone.
   */
  public static Connection openConnection(SurveyServer server, String dbName) throws ClassNotFoundException, SQLException
  {
    final JDBC_DRIVER driver = SurveyServer.getDriver();
    final String jdbcUrl = server.getJdbcUrl(dbName);
    Class.forName(driver.getDriver());
    if (driver == JDBC_DRIVER.PostgreSQL)
      return DriverManager.getConnection(jdbcUrl,SurveyServer.getDbUser(),SurveyServer.getDbPassword());
    return DriverManager.getConnection(jdbcUrl);
  }
  
  @Override  
  public final void appendLogRequest(LogRequest request)
  {
    if (request == null) return;
    // The row starts with respid, case id as text, screen, mode and interviewer, then the
    // request's column values, and is stored in the log table named by the filename.
    List<String> entries = DataUtils.buildInfoList(request.getRespid(), request.getCaseid()+"", request.getScreen(), request.getMode(), request.getInterviewer());
    for (String meta : request.getColumns()) entries.add(meta);
    this.setStringList(request.getSurvey(), request.getFilename(), entries);
  }
  
  @Override
  public final void setStringList(String survey, String form, List<String> logEntry)
  {
    this.logStore.insertRow(survey, form, logEntry);
    return;
  }

  @Override
  public final List<String> listNames(String surveyId)
  {
    return this.logStore.listTables(surveyId);
  }

  @Override
  public final File buildArchive(String host, String surveyid, List<String> formList)
  {
    // Passes null as the form, whereas buildExport passes the single form it gets.
    return this.logStore.exportCsv(host, surveyid, null, formList);
  }

  @Override
  public final File buildExport(String host, String surveyid, String form, List<String> formList)
  {
    return this.logStore.exportCsv(host, surveyid, form, formList);
  }

  @Override
  public final void setValue(String surveyId, String respid, String name)
  {
    // Deletes the log rows of this respondent from the log named by name.
    this.logStore.deleteRespondentLogs(surveyId, respid, name);
    return;
  }
}
