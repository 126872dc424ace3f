/*
 * Model for the page that lists downloadable server surveys. addSurvey appends names in call
 * order, while callers set the message, success flag and connection settings.
 */
package de.jalvivan.q.capi.model;

import java.util.LinkedList;
import java.util.List;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

/**
 * Page listing the surveys on the server that can be downloaded (<code>UI_PAGE.capiserversurveylist</code>)
 * 
 */
public class ServerSurveyListPage extends Base
{
    private static final long serialVersionUID = -7462667219973971023L;

    private final String txt_ok = Ressources.resourceMap.getText("TXT_OK");

    private final String txt_cancel = Ressources.resourceMap.getText("TXT_CANCEL");

    private final String txt_title = Ressources.resourceMap.getText("TXT_SURVEY_DOWNLOAD");

    private final String txt_download_info = Ressources.resourceMap.getText("MSG_SURVEY_DOWNLOAD");

    /**
     * Null until setSettings is called, because no default settings are created here.
     */
    private CapiSettings settings;

    private boolean success = true;

    /**
     * Starts with the prompt to pick a survey, with success true, so a page filled only through
     * addSurvey shows that prompt.
     */
    private String msg = Ressources.resourceMap.getText("MSG_SELECT_SURVEYDOWNLOAD");

    private List<String> surveys = new LinkedList<String>();

    public ServerSurveyListPage()
    {
        super(UI_PAGE.capiserversurveylist);
    }

    public final void setMsg(String msg)
    {
        this.msg = msg;
    }

    public final void setSuccess(boolean success)
    {
        this.success = success;
    }

    public final void addSurvey(String name)
    {
        // Duplicate names are kept as separate entries.
        surveys.add(name);
    }

    public final void setSettings(CapiSettings settings)
    {
        this.settings = settings;
    }
}
