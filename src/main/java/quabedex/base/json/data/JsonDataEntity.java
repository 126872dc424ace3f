/*
 * Serializable holder pairing a DATATYPE with a name and a string value, all three fixed once by
 * the constructor.
 */
package quabedex.base.json.data;

import java.io.Serializable;

import quabedex.base.enums.DATATYPE;

public class JsonDataEntity implements Serializable 
{
	private static final long serialVersionUID = -3168776951972335789L;
	private String name;
	private DATATYPE type;
	private String value;

	public JsonDataEntity(DATATYPE type, String name, String value) 
	{
		super();
		this.name = name;
		this.type = type;
		this.value = value;
	}
}
