/*
 * Keeps field specifications keyed by name in insertion order, read line by line from a
 * LineBuffer. It also keeps a blacklist of names taken from lines that start with the BLACKLISTED:
 * prefix. serialize writes both back so that a new Colmap can read them again.
 */
package quabedex.base;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.misc.DataUtils;

public class Colmap extends LinkedHashMap<String, FieldSpec>
{
	private static final long serialVersionUID = -7023664658832726598L;
	private static final String BL_KEY = "BLACKLISTED:";
	
	private List<String> blacklisted;
	
	public Colmap()
	{
		this(null);
	}
	
	public Colmap(LineBuffer buffer)
	{
		this.blacklisted = new LinkedList<String>();
		if ((buffer == null) || buffer.isEmpty())
			return;
		
		buffer.rewind();
		while (buffer.hasNext())
			addEntry(buffer.next());
	}
	
	public final void addEntry(String line)
	{
		if (DataUtils.isAnyEmpty(line))
			return;
		if (line.startsWith(BL_KEY))
		{
			for (String name : line.substring(BL_KEY.length()).split("\\s"))
			{
				if (!DataUtils.isAnyEmpty(name)) blacklisted.add(name);
			}
		}
		else
		{
			FieldSpec spec = new FieldSpec(line);
			// A spec whose name already exists replaces the old one but keeps its original
			// position.
			this.put(spec.getName(), spec);
		}
	}
	
	/**
	 * Returns the zero-based position in insertion order, or -1 when the key is absent.
	 */
	public final int indexOfKey(String key)
	{
		int index = -1;
		Iterator<String> iter = keySet().iterator();
		String val = null;
		while (iter.hasNext())
		{
			index++;
			if ( (val = iter.next()).equals(key))
				return index;
		}
		return -1;
	}
	
	public final LineBuffer serialize()
	{
		LineBuffer buffer = new LineBuffer();
		for (FieldSpec spec : this.values())
			buffer.addLine(spec.toString());
		for (String name : blacklisted)
			buffer.addLine(String.format("%s %s", BL_KEY, name));
		return buffer;
	}
	
	public static String formatBlacklist(List<String> blacklist)
	{
		// Returns null for an empty list; otherwise returns the prefix followed by each name after
		// one space.
		if (blacklist.isEmpty())
			return null;
		final StringBuilder bl = new StringBuilder(BL_KEY);
		for (String name : blacklist)
		{
			bl.append(' ');
			bl.append(name);
		}
		return bl.toString();
	}
}
