package quabedex.html.qview;

/**
 * Der Fragetypen eine Multi-Grid Frage.
 *
 *
 */
public enum HTMLTools$MultiGridQType {
    DEFAULT,
    GRAPHICAL,
}
