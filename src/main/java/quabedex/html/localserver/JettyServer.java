/*
 * Starts an embedded Jetty server that serves a web application from a root directory for local
 * use. It refuses to run unless BuildConfig reports a client build. It takes an optional root path
 * and port from the arguments and stops if the root does not exist. Once the server starts, it
 * opens the default browser on the local URL unless noautostart.txt exists, then blocks in join;
 * if startup fails, ShutdownThread stops the server and exits.
 */
package quabedex.html.localserver;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.bio.SocketConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import quabedex.base.BuildConfig;

/**
 * Server fuer den lokalen Betrieb.
 *
 *
 */
public class JettyServer {
    public static void main(String[] args) {
    	if (!BuildConfig.isClientBuild()) {
    		System.out.println("Sorry. This version of Questionnaire Studio is not allowed to run as a local installation.");
    		return;
    	}
        // Defaults are port 8080 and a "root" folder relative to the working directory.
        int port = 8080;
        File root = new File("root");
    	if (args != null) {
	    	switch (args.length) {
	    	case 0:
	    		break;
	    	case 1:
	    		root = new File(args[0]);
	    		break;
	    	case 2:
	    		root = new File(args[0]);
	    		// An unparsable port is reported, but startup goes on with 8080.
	    		try {
	    			port = Integer.parseInt(args[1]);
	    		}
	    		catch (NumberFormatException e) {
	    			System.out.println("Invalid port in args[1]");
	    		}
	    		System.out.println("Using port "+port);
	    		break;
	    	default:
	    		System.out.println("Startup mustn't have more than 2 parameter.");
	    		return;
	    	}
    	}
    	if (!root.exists()) {
    		System.out.println("Can't find root location: "+root.getAbsolutePath());
    		return;
    	}

        System.out.println("Starting rev.2900 with root location: "+root.getAbsolutePath());

        Server server = new Server();

        SocketConnector connector = new SocketConnector();
        connector.setPort(port);
        // Request and response buffers and headers are each sized to 65536 bytes.
        connector.setRequestBufferSize(65536);
        connector.setRequestHeaderSize(65536);
        connector.setResponseBufferSize(65536);
        connector.setResponseHeaderSize(65536);
        server.setConnectors(new Connector[] { connector });

        WebAppContext webapp = new WebAppContext();
        webapp.setDescriptor("WebContent/WEB-INF/web.xml");
        webapp.setResourceBase(root.getAbsolutePath());
        webapp.setContextPath("/");
        webapp.setInitParameter("pathInfoOnly", "true");
        webapp.setParentLoaderPriority(true);
        // Sessions expire after 7200 seconds (two hours) without activity.
        webapp.getSessionHandler().getSessionManager().setMaxInactiveInterval(7200);
        server.setHandler(webapp);

        try {
            server.start();
            File noStartFile = new File("noautostart.txt");
            // A noautostart.txt in the working directory suppresses the browser; a browse failure
            // is only printed and the server keeps running.
            if (noStartFile.exists() == false && Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().browse(new URI("http://localhost:"+port+"/"));
                }
                catch (Exception browseException) {
                    browseException.printStackTrace();
                }
            }

            // Blocks the main thread until the server stops.
            server.join();
        }
        catch (Exception e) {
            e.printStackTrace();
            new ShutdownThread(server).start();
        }
    }
}
