/*
 * Appends one line per call to the file actionlog.txt under folder/session/text, reporting write
 * failures through the shared RessourceAccess. The synchronized method keeps concurrent appends
 * apart.
 */
package quabedex.base;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import quabedex.base.enums.LOGLEVEL;

final class ActionLogger
{

    private String folder;
    private RessourceAccess serverRes;

    ActionLogger(String folder, RessourceAccess serverRes)
    {
        this.folder = folder;
        this.serverRes = serverRes;
    }

    public synchronized void writeLog(String sess, String data)
    {
        File f = RessourceAccessImpl.joinPath(new String[]{folder, sess, "text",
                "actionlog.txt"});
        FileWriter w = null;
        try
        {
            // Opening in append mode keeps earlier entries, and the newline written after the data
            // ends each entry on its own line.
            w = new FileWriter(f, true);
            w.write(data);
            w.write("\n");
        } catch (IOException io)
        {
            io.printStackTrace();
            // A failed write is logged under the session and not rethrown, so the caller never
            // sees the exception.
            serverRes.logDetail(LOGLEVEL.ERROR, sess,
                    "Error executing print() command: " + io.getMessage());
        } finally
        {
            if (w != null)
            {
                try
                {
                    w.close();
                } catch (IOException io2)
                {
                    io2.printStackTrace();
                }
            }
        }
    }
};
