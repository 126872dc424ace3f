package quabedex.base;

/**
 * Ein Objekt mit einem Namen, unter dem es in Tabellen abgelegt wird.
 * Implementierungen ueberschreiben mindestens eine der beiden Methoden;
 * die andere liefert dann denselben Wert.
 */
public interface Named
{

	/**
	 * @return der Name (ohne eigene Implementierung der Schluessel).
	 */
	default String getName() {
		return getKey();
	}

	/**
	 * @return der Schluessel (ohne eigene Implementierung der Name).
	 */
	default String getKey() {
		return getName();
	}
}
