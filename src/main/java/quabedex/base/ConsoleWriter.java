/*
 * Wraps a PrintStream and writes text lines or an object's string form to it, one call per line.
 */
package quabedex.base;

import java.io.PrintStream;

public class ConsoleWriter {
    private PrintStream out;

    public ConsoleWriter () {}

    public ConsoleWriter (final PrintStream out) {
        this.out = out;
    }

    public void writeLine (final String text) {
        out.println(text);
    }


   public void writeObject (final Object obj) {
        out.println(obj);
    }
}
