package quabedex.html.qview;

/**
 * html-Tags.
 *
 *
 */
public enum HTMLTools$HTMLTag {
	SPAN,
	DIV,
	;

}
