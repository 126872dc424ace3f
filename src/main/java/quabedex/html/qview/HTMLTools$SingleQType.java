package quabedex.html.qview;

/**
 * Die Fragetypen einer Single Fragen.
 *
 *
 */
public enum HTMLTools$SingleQType {
    DEFAULT,
    GRAPHICAL,
}
