/*
 * Holds a name and a value; getKey returns the name, and equality and ordering use the name only,
 * ignoring the value.
 */
package quabedex.base;

import java.io.Serializable;

/**
 * Represents a simple key-value dataEntity
 */
public class DataEntity implements Serializable, Comparable, Named
{
	private static final long serialVersionUID = -7313816174948670149L;
	private String name, value;
	
	public DataEntity() {
	}
	
	public DataEntity(final String name, final String value)
	{
		this.name = name;
		this.value = value;
	}

	
	@Override
	public final String getKey()
	{
		return name;
	}

	public final void setName(final String name)
	{
		this.name = name;
	}

	public final String getValue()
	{
		return value;
	}

	public final void setValue(final String value)
	{
		this.value = value;
	}

	@Override
	public String toString()
	{
		// Renders as name=value, printing null for unset parts.
		return name + "=" + value;
	}

	@Override
	public boolean equals(final Object obj)
	{
		DataEntity f;
		if (!(obj instanceof DataEntity))
			return false;
		f = (DataEntity) obj;
		return f.name.equals(name);
	}

	@Override
	public int compareTo(final Object obj)
	{
		// Casts the argument, so comparing with anything other than a DataEntity throws
		// ClassCastException.
		return name.compareTo(((DataEntity) obj).name);
	}
}
