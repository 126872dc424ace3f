package quabedex.html.qview;

/**
 * Die Fragetypen einer Multi Fragen.
 *
 *
 */
public enum HTMLTools$MultiQType {
    DEFAULT,
    GRAPHICAL,
    PACKAGING,
	DECISIONLAB,
}
