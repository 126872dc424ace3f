/*
 * Maps script variables to one row per key in a database table. save replaces the key's row with
 * the variables' current texts, and load copies a stored row back into them. Each call opens its
 * own connection and reads the columns from the table metadata, so new table columns are picked up
 * without changing the script. A malformed declaration leaves table null, and save and load then
 * do nothing.
 */
package quabedex.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import quabedex.base.tokenizer.Token;

/**
 * a database table declared by the script: one row per key, the other (text) columns are named
 * after script variables; toDB saves the variables of a row, fromDB loads them
 */
public final class DatabaseConnection
{
	private SurveyScriptCompiler compiler;
	private MessageReporter log;
	private String name;
	private String url;
	private String user;
	private String password;
	private String table;
	private String keyColumn;

	// arguments: URL, user name, password, table, key column
	public DatabaseConnection(SurveyScriptCompiler compiler, String name, Token[] args)
	{
		this.compiler = compiler;
		this.log = compiler.getLogger();
		this.name = name;
		// The argument tokens must match this type pattern. The five values sit at the even
		// positions 0 to 8, with a separating token between each pair.
		if (!Token.matchesTypes(args, new int[] {3, 7, 3, 7, 3, 7, 3, 7, 3}))
		{
			log.reportDebugError(String.format("DatabaseConnection %s: Bad arguments.", name));
			return;
		}
		this.url = args[0].getText();
		this.user = args[2].getText();
		this.password = args[4].getText();
		this.table = args[6].getText();
		this.keyColumn = args[8].getText();
	}

	public final String getTableName()
	{
		return table;
	}

	private Connection getConnection() throws SQLException
	{
		return DriverManager.getConnection(this.url, this.user, this.password);
	}

	/** the variable columns of the table */
	private List<String> readColumns(Connection con) throws SQLException
	{
		List<String> columns = new ArrayList<>();
		// The always-false WHERE returns no rows but still yields the column metadata. The key
		// column is skipped, ignoring case.
		try (PreparedStatement st = con.prepareStatement(String.format("SELECT * FROM %s WHERE 1 = 0;", table));
			ResultSet rs = st.executeQuery())
		{
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++)
			{
				String column = meta.getColumnName(i);
				if (!column.equalsIgnoreCase(keyColumn))
					columns.add(column);
			}
		}
		return columns;
	}

	/**
	 * writes the row of the key: the values of the variables named by the columns
	 */
	public synchronized final void save(String key)
	{
		if (table == null)
			return;
		try (Connection con = getConnection())
		{
			List<String> columns = readColumns(con);
			// Deleting first and then inserting replaces any existing row for the key. A key
			// without a row simply gets a new one.
			try (PreparedStatement del = con.prepareStatement(String.format("DELETE FROM %s WHERE %s = ?;", table, keyColumn)))
			{
				del.setString(1, key);
				del.executeUpdate();
			}
			// With columns a and b, this builds (key, a, b) and VALUES (?, ?, ?), in the same
			// order in which the values are bound below.
			StringBuilder names = new StringBuilder(keyColumn);
			StringBuilder marks = new StringBuilder("?");
			for (String column : columns)
			{
				names.append(", ").append(column);
				marks.append(", ?");
			}
			try (PreparedStatement ins = con.prepareStatement(String.format("INSERT INTO %s (%s) VALUES (%s);", table, names, marks)))
			{
				ins.setString(1, key);
				int i = 2;
				for (String column : columns)
				{
					Question q = compiler.getVariable(column);
					// A column without a matching variable is stored as SQL NULL.
					ins.setString(i++, q == null ? null : q.getValueString());
				}
				ins.executeUpdate();
			}
		}
		catch (SQLException e)
		{
			log.reportDebugError(String.format("DatabaseConnection %s: %s", name, e.getMessage()));
		}
	}

	/**
	 * reads the row of the key into the variables named by the columns
	 */
	public synchronized final void load(String key)
	{
		if (table == null)
			return;
		try (Connection con = getConnection();
			PreparedStatement st = con.prepareStatement(String.format("SELECT * FROM %s WHERE %s = ?;", table, keyColumn)))
		{
			st.setString(1, key);
			try (ResultSet rs = st.executeQuery())
			{
				// Only the first matching row is read. If there is none, the variables keep their
				// values.
				if (!rs.next())
					return;
				ResultSetMetaData meta = rs.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++)
				{
					String column = meta.getColumnName(i);
					if (column.equalsIgnoreCase(keyColumn))
						continue;
					Question q = compiler.getVariable(column);
					String value = rs.getString(i);
					// NULL fields and columns without a variable leave the variable unchanged.
					if (q != null && value != null)
						q.setText(value);
				}
			}
		}
		catch (SQLException e)
		{
			log.reportDebugError(String.format("DatabaseConnection %s: %s", name, e.getMessage()));
		}
	}
}
