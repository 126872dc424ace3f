/*
 * Thread that stops the given Jetty server, reports the outcome on standard output and then always
 * exits the JVM with status 0, even when stopping fails.
 */
package quabedex.html.localserver;

import org.eclipse.jetty.server.Server;

/**
 * Stoppt den Service.
 *
 *
 */
final class ShutdownThread extends Thread {
    private final Server server;

    /**
     * Konstruktor
     *
     * @param server
     */
    ShutdownThread(Server server) {
        super();
        this.server = server;
    }

    @Override
    public final void run() {
        try {
            System.out.println("Shutting down the server...");
            server.stop();
            System.out.println("Server has stopped.");
        }
        catch (Exception e) {
            System.out.println("Error when stopping Jetty server: "+e.getMessage());
        }
        finally {
            System.exit(0);
        }
    }
}
