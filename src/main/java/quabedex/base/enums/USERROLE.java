package quabedex.base.enums;

import java.util.EnumSet;

/**
 * Rolle eines Logins (in users.lst als access=&lt;name&gt; gespeichert) mit den Rechten, die sie gewährt.
 */
public enum USERROLE
{
	full("Administrator (alle Rechte)", EnumSet.allOf(USERRIGHT.class)),
	interviewer("Interviewer", EnumSet.noneOf(USERRIGHT.class)),
	reduced("Eingeschränkt (Berichte und Datenexport)", EnumSet.of(USERRIGHT.exportdata, USERRIGHT.viewreporting)),
	translator("Übersetzer", EnumSet.of(USERRIGHT.translate));

	private final String description;

	private final EnumSet<USERRIGHT> rights;

	private USERROLE(String description, EnumSet<USERRIGHT> rights)
	{
		this.description = description;
		this.rights = rights;
	}

	public final String getDescription()
	{
		return this.description;
	}

	public final boolean hasRight(USERRIGHT right)
	{
		return right != null && this.rights.contains(right);
	}

	/** true, wenn die Rolle mindestens eines der Rechte hat */
	public final boolean hasARight(USERRIGHT... list)
	{
		if (list == null)
			return false;
		for (USERRIGHT right : list)
		{
			if (hasRight(right))
				return true;
		}
		return false;
	}
}
