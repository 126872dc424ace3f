/*
 * Model for the local survey list page, mapping each survey name to an info string.
 */
package de.jalvivan.q.capi.model;

import java.util.LinkedHashMap;
import java.util.Map;

import quabedex.base.Ressources;
import quabedex.base.enums.UI_PAGE;
import quabedex.base.json.model.Base;

/**
 * Page listing the local surveys (<code>UI_PAGE.capisurveylist</code>)
 * 
 */
public class SurveyListPage extends Base
{
    private static final long serialVersionUID = 5712452279779214339L;

    private final String txt_title = Ressources.resourceMap.getText("MSG_SELECT_SURVEY");

    private final String txt_no_surveys = Ressources.resourceMap.getText("TXT_NO_SURVEYS");

    private Map<String, String> surveys = new LinkedHashMap<String, String>();

    public SurveyListPage()
    {
        super(UI_PAGE.capisurveylist);
    }

    public final void putSurvey(final String name, final String info)
    {
        // Keyed by name in a LinkedHashMap, so entries keep their first-insertion order and a
        // repeated name replaces its info in place.
        surveys.put(name, info);
    }
}
