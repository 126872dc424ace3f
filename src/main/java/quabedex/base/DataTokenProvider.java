package quabedex.base;

/**
 * TokenProvider, der die Anweisungen eines Skripts als Tokenlisten liefert
 * (ein Datensatz = eine mit <code>;</code> abgeschlossene Anweisung).
 */
public interface DataTokenProvider extends TokenProvider
{
}
