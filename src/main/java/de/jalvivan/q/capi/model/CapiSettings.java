/*
 * Serializable holder for a server connection: URL, company, login name and password, plus an
 * interviewer that is set separately. The no-argument constructor fills in a demo URL, company and
 * name.
 */
package de.jalvivan.q.capi.model;

import java.io.Serializable;

/**
 * Server connection settings (url, company, name, password) and the interviewer
 * 
 */
public class CapiSettings implements Serializable
{
    private static final long serialVersionUID = -1111089573474728326L;

    private String url;

    private String company;

    private String interviewer;

    private String name;

    private String password;

    public CapiSettings()
    {
        // Delegates to the three-argument constructor; password and interviewer stay null until
        // their setters are called.
        this("https://android.survey.example/app/SurveyServlet","ExampleCo","demo");
    }

    /**
     * Only url, company and name are set here, and none is checked, so null or blank arguments are
     * stored as given.
     */
    public CapiSettings(String url, String company, String name)
    {
        this.url = url;
        this.company = company;
        this.name = name;
    }

    public final String getInterviewer()
    {
        return interviewer;
    }

    public final void setInterviewer(String interviewer)
    {
        this.interviewer = interviewer;
    }

    public final String getUrl()
    {
        return url;
    }

    public final void setUrl(String url)
    {
        this.url = url;
    }

    public final void setCompany(String company)
    {
        this.company = company;
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final void setPassword(String password)
    {
        this.password = password;
    }
}
