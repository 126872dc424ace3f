/*
 * Holds an output format that cannot change: the value count, the column width per value, the
 * format pattern and the data type. The three-argument constructor sets the type to DATATYPE.s.
 */
package quabedex.base;

import quabedex.base.enums.DATATYPE;

/**
 * Festes Ausgabeformat einer Variablen: Anzahl der Werte, Spaltenbreite je Wert,
 * Formatmuster und Datentyp.
 */
public class Constant
{

	/**
	 * Set once in the constructor; the getters only read them.
	 */
	private final int count;
	private final int width;
	private final String format;
	private final DATATYPE type;

	public Constant(int count, int width, String format) {
		this(count, width, format, DATATYPE.s);
	}

	public Constant(int count, int width, String format, DATATYPE type) {
		this.count = count;
		this.width = width;
		this.format = format;
		this.type = type;
	}

	public final int getCount() {
		return count;
	}

	public final int getWidth() {
		return width;
	}

	public final String getFormat() {
		return format;
	}

	public final DATATYPE getType() {
		return type;
	}
}
