package quabedex.html.qview.graphical;

import quabedex.base.GridSpecBase;

/**
 * Especificaciones de grilla
 */
public final class GridSpec extends GridSpecBase {
	
}
