package quabedex.html.server.a;

import quabedex.base.RessourceAccess;
import quabedex.base.enums.LOGLEVEL;

/**
 * Background loop that rewrites the request log every two minutes for as long as the server
 * accepts requests. An interrupt only skips that round's write and rechecks isAccepting, so the
 * loop ends only when accepting stops.
 */
final class RequestLoggerThread extends Thread {
    private RequestLogger logger;

    RequestLoggerThread(RequestLogger rlogger) {
        this.logger = rlogger;
    }

    @Override
    public final void run() {
        RessourceAccess ra = logger.context.getFileRessources();
        ra.logMessage(LOGLEVEL.INFO, "Starting RequestLogger. " + logger.startTime);
        while (logger.context.isAccepting()) {
            try {
                // alle 2 Minuten schreiben
                Thread.sleep(120000L);
                logger.writeLogFile();
            } catch (InterruptedException ie) {
                //nothing to do here.
            }
        }
        ra.logMessage(LOGLEVEL.INFO, "Stopping RequestLogger. " + logger.startTime);
    }
}
