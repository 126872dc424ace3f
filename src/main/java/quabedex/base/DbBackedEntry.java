/*
 * Action labelled "fromDB" whose run passes the text of dbValue to connection.load, or, when
 * connection is null, to simpleConnection.readValue with variable; with neither usable it does
 * nothing.
 */
package quabedex.base;

final class DbBackedEntry extends DatabaseConnectionAction {

	DbBackedEntry(String expr, String divId) {
		this(expr, divId,null);
	}
	
	DbBackedEntry(String expr, String divId,String actionType) {
		super(expr,divId,actionType);
		label="fromDB";
	}

	@Override
	public final void run() {
		if (connection!=null)
			connection.load(dbValue.toString());
		else if ((simpleConnection!=null)&&(variable!=null))
			simpleConnection.readValue(dbValue.toString(),variable);
	}

}
