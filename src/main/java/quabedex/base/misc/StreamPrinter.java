/*
 * A thread that reads an InputStream line by line to its end and prints each line with the label
 * prefix, but only in client builds. The stream is still read through when nothing is printed.
 */
package quabedex.base.misc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import quabedex.base.BuildConfig;

public final class StreamPrinter extends Thread {

	private InputStream stream;
	private String label;

	public StreamPrinter(InputStream is, String label) {
		stream = is;
		this.label = label;
	}

	@Override
	public final void run() {
		try {
			InputStreamReader isr = new InputStreamReader(stream);
			BufferedReader br = new BufferedReader(isr);
			String line;
			while ((line = br.readLine()) != null)
				if (BuildConfig.isClientBuild())
					System.out.println(label + ": " + line);

			br.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
}
