/*
 * Keeps request entries in two insertion-ordered maps keyed by request id, one pending and one
 * completed, and mirrors them into request.log. storeEntry moves an entry into whichever map
 * matches its done flag. The constructor starts a RequestLoggerThread that calls writeLogFile
 * periodically, and downloadLog rewrites the file before sending it as an attachment. All three
 * methods synchronize on the logger, so a write never sees the maps mid-update.
 */
package quabedex.html.server.a;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.map.LinkedMap;

import quabedex.base.Ressources;
import quabedex.base.RessourceAccessImpl;
import quabedex.base.enums.LOGLEVEL;
import quabedex.base.misc.FileUtils;
import quabedex.html.server.SurveyAdminHandler;
import quabedex.html.server.SurveyServer;

/**
 * der RequestLogger schreibt threadsicher nach request.log
 *
 */
public final class RequestLogger {
    private LinkedMap<Long, RequestEntry> pendingEntries;
    private LinkedMap<Long, RequestEntry> completedEntries;
    SurveyServer context;
    private Thread worker;
    /**
     * Millisecond timestamp taken at construction; the worker thread prints it in its start and
     * stop messages.
     */
    long startTime;

    public RequestLogger(SurveyServer context) {
        this.context = context;
        this.startTime = new Date().getTime();
        this.pendingEntries = new LinkedMap<Long, RequestEntry>();
        this.completedEntries = new LinkedMap<Long, RequestEntry>();
        this.worker = new RequestLoggerThread(this);
        worker.start();
    }

    public final Thread getWorker() {
        return worker;
    }

    /**
     * If the path cannot be resolved an error page is sent; otherwise a missing file is created
     * empty before sending, and if creation fails only an error message is logged.
     */
    public final synchronized void downloadLog(final HttpServletResponse response) {
        writeLogFile();
        File f = RessourceAccessImpl.joinPath(new String[]{context.getBaseDir(), "request.log"});
        if (f == null) {
            context.getDispatcher();
            SurveyAdminHandler.showError(response, Ressources.resourceMap.getText("ERR_UNKNOWN"));
        } else if (f.exists() || FileUtils.createFile(f)) { //Datei anhaengen
            try {
                SurveyServer.sendFileAttachment(response, f, "request.log");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            context.getFileRessources().logMessage(LOGLEVEL.ERROR, "Couldn't create empty file: request.log");
        }
    }

    /**
     * RequestEntry anscheinend abgeschlossen
     *
     * @param entry
     */
    public final synchronized void storeEntry(RequestEntry entry) {
        final long id = entry.getId();
        // The long id boxes to a Long key here, so these calls remove by key; removing from both
        // maps first means a re-stored entry ends up in exactly one map, at the end of its order.
        pendingEntries.remove(id);
        completedEntries.remove(id);
        if (entry.isDone()) {
            completedEntries.put(id, entry);
            while (completedEntries.size() > 25000) {
                //maximal 25000 Requests behalten
                completedEntries.remove(0);
            }
        } else { //den hier sollte man besser nochmal speichern
            pendingEntries.put(id, entry);
        }
    }

    public final synchronized void writeLogFile() {
        OutputStreamWriter writer = null;
        File f = RessourceAccessImpl.joinPath(new String[]{context.getBaseDir(), "request.log"});
        try {
            // Opened without append, so each call replaces the whole file with a PENDING section,
            // a blank line and a DONE section, using CRLF line endings.
            writer = FileUtils.openWriter(f, false);
            writer.write("PENDING:\r\n");
            for (RequestEntry entry: pendingEntries.values()) {
                writer.write(String.format("%s\r\n", entry));
            }
            writer.write("\r\n");
            writer.write("DONE:\r\n");
            for (RequestEntry entry: completedEntries.values()) {
                writer.write(String.format("%s\r\n", entry));
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    //nothing to do here
                }
            }
        }
    }

}
