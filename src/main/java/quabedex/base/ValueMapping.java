package quabedex.base;

/**
 * Zuordnung von Werten, die unter einem Variablennamen auf die Elemente eines Bildschirms angewendet wird.
 */
public interface ValueMapping
{
}
