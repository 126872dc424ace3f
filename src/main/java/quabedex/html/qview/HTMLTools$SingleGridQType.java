package quabedex.html.qview;

/**
 * Der Fragetypen einer Single-Grid Frage.
 *
 *
 */
public enum HTMLTools$SingleGridQType {
    DEFAULT,
    GRAPHICAL,
}
