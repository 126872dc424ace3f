/*
 * Checked exception whose only message is the ERR_UTF8BOM text from the shared resource map.
 */
package quabedex.base.exceptions;

import quabedex.base.Ressources;

public class UTF8BOMException extends QException {
    private static final long serialVersionUID = -4498359986004773756l;

    public UTF8BOMException()  {
        super(Ressources.resourceMap.get("ERR_UTF8BOM"));
    }
}
