/*
 * Reads and writes one text value per key in a database table over JDBC. parseArgs must run before
 * readValue or writeValue, because it fills the URL, credentials, table and column names they use.
 * Each read or write opens its own connection and closes it in finally. The connection and
 * statement fields are shared, so both methods are synchronized.
 */
package quabedex.base;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import quabedex.base.tokenizer.Token;

public final class SimpleDatabaseConnection
{
	private MessageReporter log;
	private String name;
	private Token[] args;
	private String url;
	private String user;
	private String password;
	private String table;
	private String keyColumn;
	private String valueColumn;

	private Connection connection = null;
	private PreparedStatement statement = null;

	// arguments: URL, user name, password, table, key column, value column
	public SimpleDatabaseConnection(SurveyScriptCompiler compiler, String name, Token[] args)
	{
		log = compiler.getLogger();
		this.name = name;
		this.args = args;
	}
	
	public final void parseArgs()
	{		
		// Expects 11 tokens, kind 3 and kind 7 in turn. The six values sit at even indexes, in
		// this order: URL, user, password, table, key column, value column. On a mismatch, all
		// fields stay null.
		if (!Token.matchesTypes(args, new int[] {3, 7, 3, 7, 3, 7, 3, 7, 3, 7, 3}))
		{
			log.reportDebugError(String.format("SimpleDatabaseConnection %s: Bad arguments.", name));
			return;
		}
		this.url = args[0].getText();
		this.user = args[2].getText();
		this.password = args[4].getText();
		this.table = args[6].getText();
		this.keyColumn = args[8].getText();
		this.valueColumn = args[10].getText();
	}

	private Connection getConnection() throws ClassNotFoundException, SQLException
	{
		// Loads the SQL Server JDBC driver class before DriverManager is asked for a connection to
		// this.url.
		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		return DriverManager.getConnection(this.url, this.user, this.password);
	}
	
	public synchronized final void readValue(String fieldName, Variable target)
	{
		String queryFormat = "SELECT %s FROM %s WHERE %s = ?;";
		// Table and column names are inserted into the query text, while the key is bound as a
		// parameter. For example, value column "v", table "t" and key column "k" give "SELECT v
		// FROM t WHERE k = ?;".
		String queryString = String.format(queryFormat, this.valueColumn, this.table, this.keyColumn);
		
		try
		{
			this.connection = getConnection();
			this.statement = connection.prepareStatement(queryString);
			this.statement.setString(1, fieldName);

			ResultSet result = this.statement.executeQuery();
			// Only the first column of the first row is used. With no row, target keeps its
			// previous text.
			if (result.next())
				target.setText(result.getString(1));
			
			result.close();
			statement.close();

		}
		catch (Exception e)
		{
			// Read failures are only printed. The caller gets no signal, and target is left
			// unchanged.
			e.printStackTrace();
		}
		finally
		{
			try
			{
				// The statement may already be closed above. Closing it again here also covers the
				// case where executeQuery threw.
				if (this.statement != null)
					this.statement.close();
				if (this.connection != null)
					this.connection.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public synchronized final void writeValue(String fieldName, Variable value)
	{
		String formatString = "UPDATE %s SET %s = ? WHERE %s = ?;";
		String queryString = String.format(formatString, this.table, this.valueColumn, this.keyColumn);
		
		try
		{
			this.connection = getConnection();
			this.statement = connection.prepareStatement(queryString);
			// Parameter 1 is the new value, taken as the variable's integer string. Parameter 2 is
			// the key that selects the rows.
			statement.setString(1, value.toIntegerString());
			statement.setString(2, fieldName);
			
			// Only existing rows are updated. If no row has this key, no row is added and nothing
			// changes.
			statement.executeUpdate();
			
			statement.close();
		}
		catch (Exception e)
		{
			log.reportDebugError(String.format("SimpleDatabaseConnection %s: Could not write value for %s.", name, fieldName));
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (this.statement != null)
					this.statement.close();
				if (this.connection != null)
					this.connection.close();
			}
			catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}
}
