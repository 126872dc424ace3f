/*
 * Holds the labels and state for the server login settings page. Every label is looked up from the
 * resource map when an instance is built. Callers then replace the connection settings, message
 * and success flag through the setters.
 */
package de.jalvivan.q.capi.model;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

/**
 * Page for the server login settings (<code>UI_PAGE.capiserverlogin</code>)
 * 
 */
public class AdminMenuPage extends Base
{
    private static final long serialVersionUID = -2050931412929975186L;

    private final String txt_default_settings = Ressources.resourceMap.getText("TXT_SERVER_SETTINGS");

    private final String txt_server = Ressources.resourceMap.getText("TXT_SERVER");

    private final String txt_company = Ressources.resourceMap.getText("TXT_COMPANY");

    private final String txt_name = Ressources.resourceMap.getText("TXT_NAME");

    private final String txt_password = Ressources.resourceMap.getText("TXT_PASSWORD");

    private final String txt_enter_login = Ressources.resourceMap.getText("TITLE_LOGIN");

    private final String txt_demo_hint = Ressources.resourceMap.getText("MSG_DEMO_LOGIN");

    private final String txt_login = Ressources.resourceMap.getText("BUTTON_LOGIN");

    private final String txt_save = Ressources.resourceMap.getText("TXT_SAVE");

    private final String txt_cancel = Ressources.resourceMap.getText("TXT_CANCEL");

    private CapiSettings settings;

    /**
     * Defaults to true, so a page built without calling setSuccess reports success; msg stays null
     * until setMsg is called.
     */
    private boolean success = true;

    private String msg;

    public AdminMenuPage()
    {
        super(UI_PAGE.capiserverlogin);
        // Starts from the default server settings, so settings is not null unless setSettings is
        // later given null.
        settings = new CapiSettings();
    }

    public final void setSettings(CapiSettings pSettings)
    {
        settings = pSettings;
    }

    public final void setMsg(String msg)
    {
        this.msg = msg;
    }

    public final void setSuccess(boolean success)
    {
        this.success = success;
    }
}
