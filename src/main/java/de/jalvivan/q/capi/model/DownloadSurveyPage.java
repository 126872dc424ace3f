/*
 * Builds the result page shown after a survey download, choosing its message from the flag given
 * to the constructor.
 */
package de.jalvivan.q.capi.model;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

/**
 * Result page shown after a survey download (<code>UI_PAGE.capidownloadsurvey</code>)
 * 
 */
public class DownloadSurveyPage extends Base
{
    private static final long serialVersionUID = 4050597830484767500L;

    private final String txt_ok = Ressources.resourceMap.getText("TXT_OK");

    private boolean success = true;

    private String msg;

    public DownloadSurveyPage(boolean success)
    {
        super(UI_PAGE.capidownloadsurvey);
        this.success = success;
        // True picks the download-success text and false the server-connection error text; both
        // are read from the resource map at construction.
        msg = success
                ? Ressources.resourceMap.getText("MSG_DOWNLOAD_SUCCESS")
                : Ressources.resourceMap.getText("ERR_SERVER_CONNECT");
    }
}
