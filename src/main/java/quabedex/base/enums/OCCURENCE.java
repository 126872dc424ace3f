package quabedex.base.enums;

public enum OCCURENCE
{
	/**
	 * ordinal() follows this order: first, last, all, none.
	 */
	first,
	last,
	all,
	none
	;
}
