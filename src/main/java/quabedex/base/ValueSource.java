package quabedex.base;

/**
 * Herkunft des Werts einer Textvariablen (z.B. das offene Feld einer Antwortvorgabe).
 */
public interface ValueSource
{
}
