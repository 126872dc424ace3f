package quabedex.base.enums;

/**
 * Zustand eines Variablenwerts: gesetzt oder fehlend.
 */
public enum VARSTATE
{
	set, missing;
}
