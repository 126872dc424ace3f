package quabedex.base;

import de.jalvivan.q.capi.model.CapiSettings;
import de.jalvivan.q.capi.model.UploadEntry;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.enums.LOGLEVEL;
import quabedex.base.log.LogEntry;
import quabedex.base.log.ServerLogEntry;
import quabedex.base.misc.FileUtils;

/**
 * Data type for managing persistent data for Q-Client with UID, like Rest-Url and list of pending uploads.
 */
final class CapiStorage
{
    /**
     * Every file lives under this directory. config.json and uploads.json are in its capi
     * subdirectory, while server.log, its archives and server.lst sit directly in it. All public
     * methods are synchronized on this instance, so read-modify-write cycles on uploads.json do
     * not interleave within one CapiStorage.
     */
    private String baseDirectory;

    private final String CFG_DIR_CAPI = "capi";

    private final String SETTINGS_FILE = "config.json";

    private final String LOG_FILE = "server.log";

    private final String UPLOAD_FILE = "uploads.json";

    /**
     * Constructor
     * @param baseDirectory Base directory for CAPI.
     */
    CapiStorage(String baseDirectory)
    {
        this.baseDirectory = baseDirectory;
    }

    /**
     * Read the CAPI settings from config file.
     * 
     * @return The settings, or default settings if the file doesn't exist or could not be read.
     */
    public synchronized final CapiSettings loadSettings()
    {
        // Start from defaults so that a missing or unreadable file still yields usable settings.
        CapiSettings settings = new CapiSettings();
        File capiCfgFile = RessourceAccessImpl.joinPath(baseDirectory, CFG_DIR_CAPI, SETTINGS_FILE);

        if (!capiCfgFile.exists())
        {
            // default config
            return settings;
        }

        try
        {
            settings = FileUtils.readJson(capiCfgFile, CapiSettings.class, "UTF-8");
        }
        catch (IOException e)
        {
            // A read failure is logged to server.log and the defaults are returned, so the caller
            // cannot tell it apart from a missing file.
            appendLog(new LogEntry(LOGLEVEL.ERROR, String.format("%s [%s]", Ressources.resourceMap.get("ERR_READ_FILE"), capiCfgFile.getAbsolutePath())));
        }

        return settings;
    }

    /**
     * Saves the settings to the file config.json.
     * 
     * @param settings The settings to store.
     * 
     * @return {@code True}, wenn die Daten geschrieben werden konnten, sonst {@code False}.
     */
    public synchronized final boolean saveSettings(CapiSettings settings)
    {
        if (settings == null)
        {
            return false;
        }

        File capiCfgFile = RessourceAccessImpl.joinPath(baseDirectory, CFG_DIR_CAPI, SETTINGS_FILE);

        // The capi directory is created here on the first save.
        if (!capiCfgFile.getParentFile().exists())
        {
            capiCfgFile.getParentFile().mkdirs();
        }

        try
        {
            FileUtils.writeJson(capiCfgFile, settings, "UTF-8");
        }
        catch (IOException e)
        {
            // Write failures are not logged, only reported through the return value.
            return false;
        }

        return true;
    }

    /**
     * Adds a entry to the uploads file.
     * 
     * @param upload Der UploadEntry
     */
    public synchronized final void addUpload(UploadEntry upload)
    {
        File uploadFile = RessourceAccessImpl.joinPath(baseDirectory, CFG_DIR_CAPI, UPLOAD_FILE);

        List<UploadEntry> uploadList = readUploads();

        // An entry that is already present is removed first so it ends up once, at the end of the
        // list. The list is read again because removeUpload has just rewritten the file.
        if (uploadList != null && uploadList.contains(upload))
        {
            removeUpload(upload);
            uploadList = readUploads();
        }

        // null means the existing file could not be read. Writing is skipped so that file is not
        // replaced by a list holding only this entry.
        if (uploadList == null)
        {
            return;
        }

        uploadList.add(upload);

        try
        {
            FileUtils.writeJson(uploadFile, uploadList, "UTF-8");
        }
        catch (IOException e)
        {
            appendLog(new LogEntry(LOGLEVEL.ERROR, "Couldn't add CAPI upload entry " + upload));
        }
    }

    /**
     * Removes a entry from the uploads file.
     * 
     * @param upload Der UploadEntry
     */
    public synchronized final void removeUpload(UploadEntry upload)
    {
        File uploadFile = RessourceAccessImpl.joinPath(baseDirectory, CFG_DIR_CAPI, UPLOAD_FILE);

        List<UploadEntry> uploadList = readUploads();
        boolean modified = false;

        if (uploadList != null && uploadList.contains(upload))
        {
            // List.remove drops only the first equal element, so loop until every duplicate is
            // gone.
            while (uploadList.contains(upload))
            {
                if (uploadList.remove(upload))
                {
                    modified = true;
                }
            }
        }
        else
        {
            // Nothing to remove, or the file was unreadable: the file is left untouched.
            return;
        }

        if (!modified)
        {
            // nichts zu tun
            return;
        }

        try
        {
            FileUtils.writeJson(uploadFile, uploadList, "UTF-8");
        }
        catch (IOException e)
        {
            appendLog(new LogEntry(LOGLEVEL.ERROR, "Couldn't remove CAPI upload entry " + upload));
        }
    }

    /**
     * Liefert alle gespeicherten Einträge aus der Upload-Datei
     * 
     * @return The upload entries, or {@code null} if the existing file could not be read
     */
    @SuppressWarnings("unchecked")
    private synchronized final List<UploadEntry> readUploads()
    {
        File uploadFile = RessourceAccessImpl.joinPath(baseDirectory, CFG_DIR_CAPI, UPLOAD_FILE);
        List<UploadEntry> list = new LinkedList<UploadEntry>();

        if (uploadFile.exists())
        {
            try
            {
                // The TypeToken subclass carries the element type, which List.class alone would
                // lose, so Gson can build UploadEntry objects.
                list = (List<UploadEntry>) FileUtils.readJson(uploadFile, new UploadEntryListType(this).getType(), "UTF-8");
            }
            catch (IOException e)
            {
                appendLog(new LogEntry(LOGLEVEL.ERROR, "Couldn't read " + uploadFile.getAbsolutePath()));
                // Return null rather than an empty list so writers can tell an unreadable file
                // from an empty one.
                return null;
            }
        }

        return list;
    }

    /**
     * Retrieves the uploads for a specific survey.
     * 
     * @param survey Die Umfrage
     * @return Liste
     */
    public synchronized final List<UploadEntry> getUploadsFor(String survey)
    {
        List<UploadEntry> res = new LinkedList<UploadEntry>();
        List<UploadEntry> list = readUploads();

        if (list == null)
        {
            return res;
        }

        for (UploadEntry upload : list)
        {
            // Exact, case-sensitive match on the survey name.
            if (upload.getSurvey().equals(survey))
            {
                res.add(upload);
            }
        }

        return res;
    }

    /**
     * Read the server.lst with valid servers.
     * 
     * @return The URL list.
     */
    public synchronized final LinkedList<URL> getServerUrls()
    {
        LinkedList<URL> list = new LinkedList<URL>();

        try
        {
            // One URL per line; blank lines are skipped.
            File capiCfgFile = RessourceAccessImpl.joinPath(baseDirectory, "server.lst");

            if (capiCfgFile.exists())
            {
                LineBuffer buffer = new LineBuffer();
                buffer.loadFile(capiCfgFile.getAbsolutePath(), null);
                buffer.rewind();

                while (buffer.hasNext())
                {
                    String bufferline = buffer.next();
                    if (!bufferline.trim().isEmpty())
                    {
                        // A malformed line throws and ends the loop, but the URLs read before it
                        // are still returned.
                        list.add(new URL(bufferline));
                    }
                }

                return list;
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return list;
    }

    /**
     * Check if the given URL is known as a valid server url.
     * 
     * @param url http(s) - URL
     * @return {@code True}, if its valid, otherwise {@code false}
     */
    public synchronized final boolean hasServerUrl(String url)
    {
        for (URL item : getServerUrls())
        {
            // The string forms must match exactly, so a trailing slash or a case difference counts
            // as unknown.
            if (item.toString().equals(url))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Copies the log file to a new file named after the current time.
     * 
     * @return The archiv file
     */
    public synchronized final File archiveServerLog()
    {
        File file = RessourceAccessImpl.joinPath(baseDirectory, LOG_FILE);

        // A missing log is created empty so an archive can still be produced.
        if (!file.exists() && !FileUtils.createFile(file))
        {
            this.appendLog(new LogEntry(LOGLEVEL.ERROR, "Couldn't create empty file: " + LOG_FILE));
            return null;
        }

        File archiv = null;
        // The name is the current millisecond count prefixed to server.log, for example
        // 123456789server.log. A new name is taken until none exists yet.
        while (archiv == null || archiv.exists())
        {
            archiv = RessourceAccessImpl.joinPath(baseDirectory, new Date().getTime() + LOG_FILE);
        }

        try
        {
            // The log is copied, not moved, so server.log keeps growing after archiving.
            FileUtils.copyFile(file, archiv);
        }
        catch (IOException ex)
        {
            this.appendLog(new LogEntry(LOGLEVEL.ERROR, "Couldn't create copy of " + LOG_FILE));
            return null;
        }

        return archiv;
    }

    /**
     * Adds a entry to the logfile.
     * 
     * @param entry The log entry.
     */
    public synchronized final void appendLog(LogEntry entry)
    {
        File logFile = RessourceAccessImpl.joinPath(baseDirectory, LOG_FILE);

        BufferedWriter writer = null;

        try
        {
            writer = new BufferedWriter(FileUtils.openWriter(logFile, true));
            // Each entry is one CRLF-terminated line, which is the unit readLogEntries parses
            // back.
            writer.write(String.format("%s\r\n", entry));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (writer != null)
            {
                try
                {
                    writer.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        // Rotation runs after every append, even when the write failed.
        FileUtils.rotateLog(logFile, 25, 5);
    }

    /**
     * Read log entries from logfile.
     * 
     * @return an empty list if no logs present.
     */
    public synchronized final List<ServerLogEntry> readLogEntries()
    {
        List<ServerLogEntry> logList = new LinkedList<ServerLogEntry>();
        File logFile = RessourceAccessImpl.joinPath(baseDirectory, LOG_FILE);

        BufferedReader reader = null;

        try
        {
            reader = FileUtils.openReader(logFile);
            String line;
            while ((line = reader.readLine()) != null)
            {
                // Lines that ServerLogEntry.parse rejects with null are skipped.
                ServerLogEntry entry = ServerLogEntry.parse(line);
                if (entry != null)
                {
                    logList.add(entry);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return logList;
    }

}
