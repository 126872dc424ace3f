package quabedex.base.tokenizer;

import java.io.IOException;
import java.io.Reader;

/**
 * Zeichenquelle, die aus einem {@link Reader} liest.
 */
public class ReaderCharSource implements CharSource
{

	private final Reader reader;

	public ReaderCharSource(Reader reader) {
		this.reader = reader;
	}

	@Override
	public int nextChar() throws IOException {
		return reader.read();
	}
}
