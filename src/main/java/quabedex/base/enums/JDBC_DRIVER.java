/*
 * Three JDBC backends, each pairing a driver class name with a base connection URL prefix, read
 * through the two getters.
 */
package quabedex.base.enums;

public enum JDBC_DRIVER
{
	HSQLDB("org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:file:"), 
	PostgreSQL("org.postgresql.Driver", "jdbc:postgresql://localhost:5432/"), 
	SQLite("org.sqlite.JDBC", "jdbc:sqlite:");
	
	private String driver, baseURL;

	private JDBC_DRIVER(String cds, String baseURL)
	{
		this.driver = cds;
		this.baseURL = baseURL;
	}

	public final String getDriver()
	{
		return this.driver;
	}

	public final String getBaseURL()
	{
		return this.baseURL;
	}
}
