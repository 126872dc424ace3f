package quabedex.base;

/**
 * Darstellungsstil, der unter dem Namen einer Frage abgelegt ist.
 */
public interface Style
{

	/**
	 * Setzt den Stil auf seine Vorgaben zurueck.
	 */
	void reset();
}
