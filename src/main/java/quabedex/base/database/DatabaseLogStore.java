/*
 * Stores per-respondent log rows in a database named after the respondent id plus ".log", with one
 * text-only table per log name. insertRow creates the table on demand and then adds one row. The
 * other methods list the tables, export one table to a semicolon-separated file, or delete rows by
 * case or respondent. Each operation opens and closes its own connection. The public methods are
 * synchronized on the instance, so calls through one store never overlap.
 */
package quabedex.base.database;

import java.io.File;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.DataUtils;
import quabedex.base.misc.FileUtils;

final class DatabaseLogStore {
	/**
	 * Backend used for error logging and for resolving local export file paths; set once by the
	 * constructor.
	 */
	private DatabaseBackend logger;

	public DatabaseLogStore(DatabaseBackend logger) {
		this.logger = logger;
	}

	/**
	 * Returns null for an empty name. Otherwise the database name is the user name plus ".log", so
	 * "r17" opens "r17.log", after first passing that same name to nodataDir.
	 */
	private Connection getConnection(String userName)
			throws ClassNotFoundException, SQLException {
		if (DataUtils.isAnyEmpty(userName)) {
			return null;
		}
		DatabaseBackend.nodataDir(userName + ".log");
		return DatabaseBackend.openConnection(DatabaseBackend.getServer(), userName + ".log");
	}

	/**
	 * Identifiers cannot be bound as parameters, so table names are quoted instead. Inner quotes
	 * are doubled, so my"log becomes "my""log" and stays a single identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Values are inserted by position. The list order must be timestamp, respid, caseid, screen,
	 * mode, interviewer, then data1 onward.
	 */
	public final synchronized void insertRow(String respId, String logName,
			List<String> data) {
		if (DataUtils.isAnyEmpty(respId, logName) || data == null
				|| data.isEmpty()) {
			logger.logDetail(LOGLEVEL.ERROR, respId,
					"Missing information to insert into database logging table: "
							+ logName);
			return;
		}
		// The table is sized from this row. An existing table is left as it is, so later rows must
		// match its column count.
		createLogTable(respId, logName, data);
		// One placeholder per value, so three values give "?, ?, ?".
		String dataQm = "?";
		for (int i = 1; i < data.size(); i++) {
			dataQm += ", ?";
		}
		String q = String.format("INSERT INTO %s VALUES(%s);",
				quoteIdentifier(logName), dataQm);
		PreparedStatement ps = null;
		Connection con = null;
		try {
			con = getConnection(respId);
			ps = con.prepareStatement(q);
			for (int i = 0; i < data.size(); i++) {
				ps.setString(i + 1, data.get(i));
			}
			ps.execute();
		} catch (Exception e) {
			logger.logDetail(LOGLEVEL.ERROR, respId,
					"Couldn't insert into database logging table: " + logName);
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when deletedDir reports false, when the query fails, or when no tables are
	 * found, so callers need to test only for null.
	 */
	public final synchronized List<String> listTables(String respid) {
		if (!DatabaseBackend.deletedDir(respid + ".log")) {
			return null;
		}
		List<String> tables = new LinkedList<String>();
		// Limits the result to ordinary tables in the public schema, which excludes views.
		String query = "SELECT table_name FROM information_schema.tables WHERE table_schema='public' AND table_type='BASE TABLE'";
		PreparedStatement ps = null;
		Connection con = null;
		try {
			con = getConnection(respid);
			ps = con.prepareStatement(query);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
		} catch (Exception e) {
			logger.logDetail(LOGLEVEL.ERROR, respid,
					"Couldn't retreive list of logfiles for " + respid);
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (tables.isEmpty()) {
			return null;
		}
		return tables;
	}

	/**
	 * Returns the written file, or null after adding the exception message to errors. A row (t1,
	 * a"b, null) is written as "t1";"a'b";"". The header line holds the bare column names.
	 */
	public final synchronized File exportCsv(String respid, String logtable,
			String caseid, List<String> errors) {
		File export = logger.getLocalFile(String.format("%s_%s.csv", respid,
				logtable));
		// With no caseid, every row of the table is exported.
		String where = DataUtils.isAnyEmpty(caseid) ? "" : "WHERE caseid = ?";
		String q = String.format("SELECT * FROM %s %s ORDER BY timestamp ASC;",
				quoteIdentifier(logtable), where);

		PreparedStatement ps = null;
		Connection con = null;
		OutputStreamWriter out = null;
		try {
			con = getConnection(respid);
			ps = con.prepareStatement(q);
			if (!where.isEmpty()) {
				ps.setString(1, caseid);
			}
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData meta = rs.getMetaData();
			StringBuilder sb = new StringBuilder();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				if (i > 1) {
					sb.append(';');
				}
				sb.append(meta.getColumnName(i));
			}
			sb.append("\n");
			// The writer is opened only after the query and header succeed, so a failed query
			// creates no file.
			out = FileUtils.openWriter(export, false);
			out.write(sb.toString());
			while (rs.next()) {
				sb = new StringBuilder();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					if (i > 1) {
						sb.append(';');
					}
					String value = rs.getString(i);
					sb.append("\"" + (value == null ? "" : value.replaceAll("\"", "'"))
							+ "\"");
				}
				sb.append("\n");
				out.write(sb.toString());
			}
			rs.close();
			ps.close();
		} catch (Exception e) {
			errors.add(e.getMessage());
			export = null;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (ps != null) {
					ps.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				errors.add(e.getMessage());
			}
		}
		return export;
	}

	/**
	 * Does nothing unless all three arguments are non-empty. Failures are logged rather than
	 * thrown.
	 */
	private synchronized void deleteCaseLogs(String respid, String logname,
			String caseid) {
		if (DataUtils.isAnyEmpty(respid, logname, caseid)) {
			return;
		}
		String q = String.format(
				"DELETE FROM %s WHERE caseid = ?;", quoteIdentifier(logname));
		PreparedStatement ps = null;
		Connection con = null;
		try {
			con = getConnection(respid);
			ps = con.prepareStatement(q);
			ps.setString(1, caseid);
			ps.executeUpdate();
			ps.close();
		} catch (Exception e) {
			logger.logDetail(LOGLEVEL.ERROR,respid, String.format(
					"An unexpected error occured while deleting logs for case %s from logtable %s",
					caseid, logname));
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (Exception e) {
				logger.logDetail(LOGLEVEL.ERROR,respid, String.format(
						"Couldn't close database connection while deleting logs from logtable %s",
						logname));
			}
		}
	}

	/**
	 * respid picks the database. With a caseid, that case's rows are removed from every table.
	 * Without one, rows whose respid column equals testid are removed.
	 */
	public final synchronized void deleteRespondentLogs(String respid,
			String testid, String caseid) {
		List<String> logs;
		// No tables, or a failed listing, means there is nothing to delete.
		if ((logs = listTables(respid)) == null) {
			return;
		}
		if (!DataUtils.isAnyEmpty(caseid)) {
			for (String log : logs) {
				deleteCaseLogs(respid, log, caseid);
			}
			return;
		}
		for (String logtable : logs) {
			String q = String.format(
					"DELETE FROM %s WHERE respid = ?;", quoteIdentifier(logtable));
			PreparedStatement ps = null;
			Connection con = null;
			try {
				// Each table gets its own connection and its own error handling, so a failure on
				// one table is logged and the loop goes on with the rest.
				con = getConnection(respid);
				ps = con.prepareStatement(q);
				ps.setString(1, testid);
				ps.executeUpdate();
				ps.close();
			} catch (Exception e) {
				logger.logDetail(LOGLEVEL.ERROR,respid, String.format(
						"An unexpected error occured while deleting logs for respid %s from logtable %s",
						testid, logtable));
			} finally {
				try {
					if (ps != null) {
						ps.close();
					}
					if (con != null) {
						con.close();
					}
				} catch (Exception e) {
					logger.logDetail(LOGLEVEL.ERROR,respid, String.format(
						"Couldn't close database connection while deleting logs from logtable %s",
						logtable));
				}
			}
		}
	}

	private void createLogTable(String respid, String logtable,
			List<String> datalist) {
		if (DataUtils.isAnyEmpty(respid, logtable) || datalist == null
				|| datalist.isEmpty()) {
			logger.logDetail(LOGLEVEL.ERROR, respid,
					"Missing information to create database logging table: "
							+ logtable);
			return;
		}
		// the first six values fill the fixed columns, the rest go to dataN
		int numOfFields = datalist.size() - 6;
		StringBuilder q = new StringBuilder();
		q.append("CREATE TABLE IF NOT EXISTS ");
		q.append(quoteIdentifier(logtable));
		q.append(" ( timestamp text, respid text, caseid text, screen text, mode text, interviewer text");
		// Nine values give data1 to data3. With fewer than six values the count is negative, and
		// only the six fixed columns are created.
		for (int i = 1; i <= numOfFields; i++) {
			q.append(", data");
			q.append(i);
			q.append(" text");
		}
		q.append(");");
		PreparedStatement ps = null;
		Connection con = null;
		try {
			con = getConnection(respid);
			ps = con.prepareStatement(q.toString());
			ps.executeUpdate();
		} catch (Exception e) {
			logger.logDetail(LOGLEVEL.ERROR, respid,
					"Couldn't create database logging table: " + logtable);
			e.printStackTrace();
		} finally {
			try {
				if (ps != null) {
					ps.close();
				}
				if (con != null) {
					con.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Passes the respondent's log database name, respid plus ".log", to the backend's
	 * listUnfilteredCases and does nothing else itself.
	 */
	public final synchronized void deleteLogFile(String respid) {
		logger.listUnfilteredCases(respid + ".log");
	}

}
