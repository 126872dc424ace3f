/*
 * Keeps per-survey preload rows in a table named preloads: each row is keyed by a text id and
 * holds text columns named after the uploaded column names. Every public method is synchronized on
 * the instance, so calls on one store run one at a time. Each method opens its own connection
 * through DatabaseBackend.mapCasesByRespid for the survey and closes the statement before the
 * connection in a finally block. Reads and deletes first check that the table exists, while
 * storePreloads creates it on demand and replaces rows whose id is already present.
 */
package quabedex.base.database;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import quabedex.base.IDUploadResult;
import quabedex.base.Ressources;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.DataUtils;

final class PreloadStore
{
	/**
	 * Used only for warning and error logging in updatePreload.
	 */
	private DatabaseBackend database;

	public PreloadStore(DatabaseBackend database)
	{
		this.database = database;
	}
	
	/**
	 * Returns which ids were merged or added, plus an error entry if the delete/insert phase
	 * throws; with null colnames or null or empty preloads it returns an empty result.
	 */
	public final synchronized IDUploadResult storePreloads(String survey, String[] colnames, Map<String, String[]> preloads, int PRELOAD_OFFSET)
	{
		IDUploadResult result = new IDUploadResult();
		if(colnames!=null && preloads != null && !preloads.isEmpty())
		{
			// the table is only created when the survey is known and enough columns are given
			if(!DataUtils.isAnyEmpty(new String[] { survey }) && colnames.length>=3)
			{
				String preload_create_table_sql = "id text PRIMARY KEY";
				// Columns before PRELOAD_OFFSET are left out of the table; the id column stands in
				// front of the rest.
				for(int i = PRELOAD_OFFSET; i < colnames.length; ++i)
				{
					// Embedded double quotes are doubled so each name stays one quoted identifier.
					preload_create_table_sql = preload_create_table_sql.concat(String.format(", \"%s\" text", String.valueOf(colnames[i]).replace("\"", "\"\"")));
				}
				preload_create_table_sql = "CREATE TABLE IF NOT EXISTS preloads ( " + preload_create_table_sql + " );";
				PreparedStatement stmt = null;
				Connection conn = null;
				try
				{
					// A failure while creating the table is only printed; the insert phase below
					// still runs.
					conn = DatabaseBackend.mapCasesByRespid(survey);
					stmt = conn.prepareStatement(preload_create_table_sql);
					stmt.executeUpdate();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				finally
				{
					try 
					{
						if(stmt != null) stmt.close();
						if(conn != null) conn.close();
					} 
					catch (SQLException ex) 
					{
						ex.printStackTrace();
					}
				}
			}

			String delete_preload_sql = String.format("DELETE FROM %s WHERE id = ?;", "preloads");
			String preload_insert_parm_sql = "?";
			// One placeholder for id plus one per column from PRELOAD_OFFSET, e.g. 5 colnames with
			// offset 2 give "?, ?, ?, ?".
			for(int i = PRELOAD_OFFSET; i < colnames.length; ++i)
				preload_insert_parm_sql = preload_insert_parm_sql.concat(", ?");
			String preload_insert_sql = String.format("INSERT INTO %s VALUES(%s);", "preloads", preload_insert_parm_sql);
			PreparedStatement stmtDelete = null;
			PreparedStatement stmt = null;
			Connection conn = null;
			try
			{
				conn = DatabaseBackend.mapCasesByRespid(survey);
				stmtDelete = conn.prepareStatement(delete_preload_sql);
				boolean delete_action = false;
				stmt = conn.prepareStatement(preload_insert_sql);
				for(String[] preload : preloads.values())
				{
					// The first array element is taken as the row id.
					stmtDelete.setString(1, preload[0]);
					// Deletes run immediately, one per row, so an existing row is gone before the
					// batched insert re-adds it; exactly one deleted row counts as a merge.
					delete_action = (stmtDelete.executeUpdate()==1);
					if(delete_action)
						result.getPreloadsMerged().add(preload[0]);
					else
						result.getPreloadsAdded().add(preload[0]);
					
					int parm = 1;
					stmt.setString(parm++, preload[0]);
					// Values are bound from the same offset as the columns, after the id in
					// parameter 1.
					for(int i = PRELOAD_OFFSET; i < preload.length; ++i)
						stmt.setString(parm++, preload[i]);
					stmt.addBatch();
				}
				// All inserts are sent together only after every delete has run.
				stmt.executeBatch();
			}
			catch(Exception ex)
			{
				result.getErrLog().add(Ressources.resourceMap.get("ERR_PRELOADS_BUSY"));
				ex.printStackTrace();
			}
			finally
			{
				try 
				{
					if(stmtDelete != null) stmtDelete.close();
					if(stmt != null) stmt.close();
					if(conn != null) conn.close();
				} 
				catch (SQLException ex) 
				{
					ex.printStackTrace();
				}
			}
		}
		return result;
	}

	
	/**
	 * Returns true only when exactly one row with the given id was updated; empty survey or
	 * respid, or a null or empty map, give false without touching the database.
	 */
	public final synchronized boolean updatePreload(String survey, String respid, Map<String, String> preload_updates)
	{
		if(!DataUtils.isAnyEmpty(new String[] { survey, respid }) && preload_updates != null && !preload_updates.isEmpty())
		{
			String parm = "";
			// Builds the SET list in key-set order, e.g. keys a and b give " \"a\" = ?, \"b\" =
			// ?".
			for(String key : preload_updates.keySet())
			{
				if(!parm.isEmpty()) parm += ",";
				parm += String.format(" \"%s\" = ?", String.valueOf(key).replace("\"", "\"\""));
			}
			boolean success = true;
			String update_preload_sql = String.format("UPDATE %s SET%s WHERE id = ?;", "preloads", parm);
			PreparedStatement stmt = null;
			Connection conn = null;
			try
			{
				conn = DatabaseBackend.mapCasesByRespid(survey);
				stmt = conn.prepareStatement(update_preload_sql);
				int count = 1;
				// Binds values by iterating the same key set again, so placeholder order matches
				// the SET list; respid then takes the last index (3 in the two-key example).
				for(String key : preload_updates.keySet())
				{
					stmt.setString(count++, preload_updates.get(key));
				}
				stmt.setString(count, respid);
				// Zero updated rows, such as an unknown respid, logs a warning and returns false.
				success = (stmt.executeUpdate() == 1);
				if(!success)
				{
					database.logDetail(LOGLEVEL.WARNING, survey, String.format("Couldn't change preload(s) for respid %s [%s]", respid, preload_updates));
				}
				return success;
			}
			catch(Exception ex)
			{
				database.logDetail(LOGLEVEL.ERROR, survey, String.format("Error accessing database while changing preload(s) for respid %s [%s]", respid, preload_updates));
				return false;
			}
			finally
			{
				try 
				{
					if(stmt != null) stmt.close();
					if(conn != null) conn.close();
				} 
				catch (SQLException ex) 
				{
					ex.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Removes the whole preloads table for the survey; errors are only printed.
	 */
	public final synchronized void dropTable(String survey)
	{
		if(DataUtils.isAnyEmpty(new String[] { survey }))
			return;

		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(survey);
			stmt = conn.prepareStatement("DROP TABLE IF EXISTS preloads;"); 
			stmt.executeUpdate();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try {
				if(stmt != null) stmt.close();
				if(conn != null) conn.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Returns false for an empty context or an empty or null id set, true when there is no table
	 * to delete from, and false only if the batch throws.
	 */
	public final synchronized boolean deletePreloads(String context, Set<String> remove) 
	{
		if(DataUtils.isAnyEmpty(new String[] { context }) || remove == null || remove.isEmpty())
			return false;

		if(!this.tableExists(context))
			return true;

		boolean ok = true;
		Connection conn = null;
		PreparedStatement stmt = null;
		String delete_preload_sql = String.format("DELETE FROM %s WHERE id = ?;", "preloads");
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(context);
			stmt = conn.prepareStatement(delete_preload_sql);
			// Ids with no matching row simply delete nothing in the batch.
			for(String id : remove)
			{
				stmt.setString(1, id);
				stmt.addBatch();
			}
			stmt.executeBatch();
		}
		catch(Exception ex)
		{
			ok = false;
			ex.printStackTrace();
		}
		finally
		{
			try 
			{
				if(stmt != null) stmt.close();
				if(conn != null) conn.close();
			} 
			catch (SQLException ex) 
			{
				ex.printStackTrace();
			}
		}
		return ok;
	}
	
	/**
	 * Returns a column-name-to-value map for one id, or an empty map when the table, the row or
	 * the arguments are missing or an error occurs.
	 */
	public final synchronized Map<String, String> getPreload(String survey, String respid)
	{
		Map<String, String> result = new HashMap<String, String>();
		if(this.tableExists(survey) && !DataUtils.isAnyEmpty(new String[] { survey }) && !DataUtils.isAnyEmpty(new String[] { respid }))
		{
			Connection conn = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			String query = String.format("SELECT * FROM %s WHERE id = ?;", "preloads");
			try
			{
				conn = DatabaseBackend.mapCasesByRespid(survey);
				stmt = conn.prepareStatement(query);
				int parm = 1;
				stmt.setString(parm++, respid);
				rs = stmt.executeQuery();
				if(rs.next())
				{
					ResultSetMetaData rsmd = rs.getMetaData();
					int count = rsmd.getColumnCount();
					// the first column (id) is skipped
					for(int i = 1; i < count; ++i)
					{
						result.put(rsmd.getColumnName(i+1), rs.getString(i+1));
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try 
				{
					if(stmt != null) stmt.close();
					if(conn != null) conn.close();
				} 
				catch (SQLException ex) 
				{
					ex.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Each respid is looked up through getPreload, so every id opens its own connection; the lock
	 * is reentrant, so that nested synchronized call does not block.
	 */
	public final synchronized Map<String,Map<String,String>> getPreloads(String context, Set<String> respids)
	{
		Map<String,Map<String,String>> result = new HashMap<String,Map<String,String>>();
		if(this.tableExists(context) && !DataUtils.isAnyEmpty(new String[] { context }) && respids != null && !respids.isEmpty())
		{
			for(String id : respids)
			{
				// Ids without a row still get an entry, mapped to an empty map.
				result.put(id, this.getPreload(context, id));
			}
		}
		return result;
	}

	
	
	/**
	 * Returns all column names including id, read from the result metadata so an empty table still
	 * reports them; null when the table is absent or the query fails.
	 */
	public final synchronized String[] getColumnNames(String survey)
	{
		if(this.tableExists(survey) && !DataUtils.isAnyEmpty(new String[] { survey }))
		{
			String[] result = null;
			Connection conn = null;
			PreparedStatement stmt = null;
			try
			{
				String sql = String.format("SELECT * FROM %s LIMIT 1;", "preloads");
				conn = DatabaseBackend.mapCasesByRespid(survey);
				stmt = conn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery();
				ResultSetMetaData metaData = rs.getMetaData();
				result = new String[metaData.getColumnCount()];
				for (int i = 1; i <= metaData.getColumnCount(); i++) 
					result[i-1] = metaData.getColumnName(i);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				try 
				{
					if(stmt != null) stmt.close();
					if(conn != null) conn.close();
				} 
				catch (SQLException ex) 
				{
					ex.printStackTrace();
				}
			}
			return result;
		}
		return null;
	}

	/**
	 * Any table the metadata lookup reports for the pattern "preloads" counts as existing; a
	 * lookup error is printed and reported as false.
	 */
	private boolean tableExists(String survey) 
	{
		if(DataUtils.isAnyEmpty(new String[] { survey }))
			return false;

		boolean exists = false;
		Connection conn = null;
		try
		{
			conn = DatabaseBackend.mapCasesByRespid(survey);
			DatabaseMetaData dbm = conn.getMetaData();
		    ResultSet tables = dbm.getTables(null, null, "preloads", null);
		    exists = tables.next();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			try {
				if(conn != null) conn.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		return exists;
	}
}
