/*
 * Signals a malformed input line: the message is the ERR_FILE_FORMAT text from the shared resource
 * map, and getMessages appends the offending line between >> and << markers.
 */
package quabedex.base.exceptions;

import java.util.List;

import quabedex.base.Ressources;

public class FileFormatException extends QException    {
    private static final long serialVersionUID = -4498359986004773756l;

    public FileFormatException(String inLine)   {
        super(Ressources.resourceMap.get("ERR_FILE_FORMAT"));
        this.line = inLine;
    }

    private String  line;

    @Override
    public final List<String> getMessages() {
        List<String> ret = super.getMessages();
        ret.add(String.format(">>%s<<", line));
        return(ret);
    }
}
