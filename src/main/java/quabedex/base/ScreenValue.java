package quabedex.base;

/**
 * Wert einer Spalte in der Tabellendarstellung eines Bildschirms.
 */
public interface ScreenValue
{
}
