package quabedex.base;

/**
 * Meldung eines Pruefergebnisses ({@link AssertionResult}): Text, Art und
 * Name des Bildschirms bzw. der Frage, zu der sie gehoert.
 * Arten: 1 Fehler einer Frage, 2 Fehler eines Bildschirms, 4 allgemein, 5 Ausstieg.
 */
public final class Message2
{

	/** angezeigter Text */
	public String text;

	/** Art der Meldung */
	public int type;

	/** Name des Bildschirms oder der Frage */
	public String name;

	public Message2(String text, int type, String name) {
		this.text = text;
		this.type = type;
		this.name = name;
	}

	@Override
	public String toString() {
		return text;
	}
}
