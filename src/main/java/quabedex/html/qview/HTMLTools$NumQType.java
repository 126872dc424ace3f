package quabedex.html.qview;

/**
 * Die Fragetypen einer num Frage.
 *
 *
 */
public enum HTMLTools$NumQType {
    DEFAULT,
    GNUMQ,
    SLIDER,
    RANKING,
}
