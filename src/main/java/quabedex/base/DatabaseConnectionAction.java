package quabedex.base;

/**
 * An executable for storing the value of ANY expression in a DatabaseConnection
 */
class DatabaseConnectionAction implements Action {
  protected String label="toDB";

  private SurveyScriptCompiler script;
  private String connectionKey;
  private String connectionName;

  /** the database value expression */
  protected BaseText dbValue;

  /** the connection objects */
  protected DatabaseConnection connection=null;
  protected SimpleDatabaseConnection simpleConnection=null;

  /** the optional simple database variable name */
  private String variableName=null;

  /** the simple variable or null if not present */
  protected Question variable=null;


  /**
   * Creates a new DatabaseConnection action
   * @param connectionName the connection name
   * @param connectionKey the expression to store ( base text )
   */
  DatabaseConnectionAction(String connectionName,String connectionKey) {
	 // With no variable name, only a full DatabaseConnection can be used at run time.
	 this(connectionName,connectionKey,null);
  }

  /**
   * Creates a new ( Simple ) DatabaseConnection action
   * @param connectionName the database connection name
   * @param connectionKey the expression to store ( base text )
   * @param variableName the database field name to store into
   */
  DatabaseConnectionAction(String connectionName,String connectionKey,String variableName) {
	this.connectionName=connectionName;
	this.connectionKey=connectionKey;
    this.variableName=variableName;
  }

  @Override
  public void run() {
    // A full connection wins when both kinds exist under the same name; the simple one also needs
    // a resolved variable, otherwise nothing is written.
    if (connection!=null)
      connection.save(dbValue.toString());
    else if (simpleConnection!=null && variable!=null)
      simpleConnection.writeValue(dbValue.toString(),variable);
  }

  @Override
  public final void execute(SurveyScriptCompiler c) {
    script=c;
    // The value expression is compiled here rather than in the constructor because the compiler
    // object is only available at execute time.
    dbValue=new TextExpression(null,connectionKey,script);
    dbValue.onLoad(script);
    // check connection object
    connection=script.getDbConnection(connectionName);
    // Both lookups are always made, so run can fall back to the simple connection.
    simpleConnection=script.getSimpleDbConnection(connectionName);

    if(connection==null&&simpleConnection==null) {
      script.getLogger().reportDebugError(String.format("%s: Unknown (Simple)DatabaseConnection %s",label,connectionName));
    } else if(simpleConnection!=null) {
      // check variable name
      variable=script.getVariable(variableName);
      // The variable is only resolved for simple connections; a full connection saves the value
      // without a field name.
      if(variable==null) {
        script.getLogger().reportDebugError(String.format("%s: Unknown variable %s",label,variableName));
      }
    }
  }
}
