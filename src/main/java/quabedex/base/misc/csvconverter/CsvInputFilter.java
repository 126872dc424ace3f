package quabedex.base.misc.csvconverter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * Input stream of a CSV/text export that can skip a leading UTF-8 byte order
 * mark.
 */
public class CsvInputFilter extends FilterInputStream {

	private static final byte[] UTF8_BOM = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };

	public CsvInputFilter(InputStream in) {
		super(new PushbackInputStream(in, UTF8_BOM.length));
	}

	/**
	 * Skips the UTF-8 byte order mark if the stream starts with one; call it
	 * before the first read.
	 */
	public void skipBom() throws IOException {
		PushbackInputStream pin = (PushbackInputStream) this.in;
		byte[] buf = new byte[UTF8_BOM.length];
		int n = 0;
		int r;
		while (n < buf.length && (r = pin.read(buf, n, buf.length - n)) > 0) {
			n += r;
		}
		boolean bom = n == buf.length && buf[0] == UTF8_BOM[0] && buf[1] == UTF8_BOM[1] && buf[2] == UTF8_BOM[2];
		if (!bom && n > 0) {
			pin.unread(buf, 0, n);
		}
	}
}
