package quabedex.base;

import quabedex.base.enums.DATATYPE;

/**
 * Format einer Variablen ohne eigene Ausgabespalten (z.B. Textelemente):
 * ein Wert ohne Breite und Muster.
 */
public final class DefaultConstant extends Constant
{

	public DefaultConstant() {
		super(1, 0, "", DATATYPE.t);
	}
}
