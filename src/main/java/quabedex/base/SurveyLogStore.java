/*
 * Keeps a survey's script log in basePath/<surveyid>/surveylog.lst, one line per ScriptCommand2,
 * written with toString and parsed back with the String constructor. appendEntry adds one line,
 * readEntries and openReader read the whole file, updateEntries rewrites it through a temporary
 * file to change the commented state of labelled entries, and deleteLog removes it. Every public
 * method is synchronized on the instance.
 */
package quabedex.base;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import quabedex.base.misc.FileUtils;

/**
 * Konvertiert Strukturen der ScriptLogging-Schnittstelle zum Filesystem
 * 
 */
final class SurveyLogStore {

    /**
     * Only appendEntry reports its failures here.
     */
    private ConsoleWriter errorSink;

    private String basePath;

    SurveyLogStore(String basePath, ConsoleWriter errorSink) {
        this.errorSink = errorSink;
        this.basePath = basePath;
    }

    /**
     * A failure while appending is written to errorSink rather than thrown.
     */
    public final synchronized void appendEntry(String surveyid,
            ScriptCommand2 entry) {
        LineBuffer buffer = new LineBuffer();
        buffer.addLine(entry.toString());

        File sysFile = RessourceAccessImpl.joinPath(new String[] { basePath, surveyid,
                "surveylog.lst" });
        try {
            buffer.appendFile(new File(sysFile.getAbsolutePath()),"UTF-8");
        } catch (Exception e) {
            errorSink.writeObject(e);
        }
    }

    /**
     * Returns an empty list when the log file does not exist, and otherwise one ScriptCommand2 per
     * line in file order.
     */
    public final synchronized LinkedList<ScriptCommand2> readEntries(String surveyid) {
        LinkedList<ScriptCommand2> entries = new LinkedList<>();
        File sysFile = RessourceAccessImpl.joinPath(new String[] { basePath, surveyid,
                "surveylog.lst" });
        if (!sysFile.exists()) {
            return entries;
        }
        LineBuffer reader = new LineBuffer();
        reader.loadFile(sysFile.getAbsolutePath(),"UTF-8");
        // Durchlaufe Eintraege
        reader.rewind();
        while (reader.hasNext()) {
        	entries.add(new ScriptCommand2(reader.next()));
        }
        return entries;
    }
    
    /**
     * Returns the loaded LineBuffer without rewinding it, unlike readEntries, which rewinds before
     * iterating; it stays empty when no log exists.
     */
    public final synchronized LineBuffer openReader(String surveyid) {
    	LineBuffer reader = new LineBuffer();    	
        File sysFile = RessourceAccessImpl.joinPath(new String[] { basePath, surveyid,"surveylog.lst" });
        if (sysFile.exists()) {        	
        	reader.loadFile(sysFile.getAbsolutePath(),"UTF-8");
        } 
        return reader;
    }
    
	/**
	 * Calls setCommented with bUnComment on each entry whose label is in permalabels and copies
	 * every other line unchanged; it does nothing when the log is missing or the list is empty.
	 */
	public final synchronized void updateEntries(String surveyID, List<String> permalabels, boolean bUnComment) {
		File sysLogFile = RessourceAccessImpl.joinPath(new String[] { basePath, surveyID, "surveylog.lst" });
		if (!sysLogFile.exists()||permalabels.isEmpty())
			return;
        // Writing to a temporary file first keeps the original untouched until every line has been
        // copied.
        File tempFile = RessourceAccessImpl.joinPath(new String[] { basePath, surveyID, "_surveylog.lst" });
        BufferedReader reader = null;
        BufferedWriter writer = null;
        boolean failed = false;
        try {
            reader = FileUtils.openReader(sysLogFile);
            writer = new BufferedWriter(FileUtils.openWriter(tempFile, false));
            String line;
            while ((line = reader.readLine()) != null) {
                ScriptCommand2 command = new ScriptCommand2(line);
                if (permalabels.contains(command.getLabel())){
                	command.setCommented(bUnComment);
                }
                writer.write(command.toString());
                writer.newLine();
            }
        } catch (Exception e) {
            e.printStackTrace();
            failed = true;
        } finally {
            try {
                reader.close();
                writer.close();
            } catch (Exception x1) {
                failed = true;
            }
            // Bei einem Fehler bleibt die urspruengliche Datei erhalten
            if (!failed) {
                // Deleting and then renaming replaces the log with the rewritten copy.
                sysLogFile.delete();
                tempFile.renameTo(sysLogFile);
            }
        }
	}

    public final synchronized void deleteLog(String surveyid) {
        File sysFile = RessourceAccessImpl.joinPath(new String[] { basePath, surveyid,
                "surveylog.lst" });
        if (sysFile.exists()) {
            sysFile.delete();
        }
    }

}
