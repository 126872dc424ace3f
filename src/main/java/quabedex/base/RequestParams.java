/*
 * Captures an HTTP request once, at construction: the server name, the results of
 * SurveyServlet.getUserAgent and getClientAddress, and the parameter map, which the getters then
 * expose.
 */
package quabedex.base;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import quabedex.html.server.SurveyServlet;

/**
 * Parameterset eines http-Request (get oder post)
 */
public final class RequestParams
{

    private String serverName,  surveyName,  sessionId;
    private Map<String, String[]> parameters;
    private HttpServletRequest request;

    public RequestParams(HttpServletRequest request)
    {
        // A null request leaves every field null, so the parameter getters must not be called on
        // such an instance.
        if (request == null)
        {
            return;
        }
        this.request = request;
        serverName = request.getServerName();
        surveyName = SurveyServlet.getUserAgent(request);
        sessionId = SurveyServlet.getClientAddress(request);
        parameters = request.getParameterMap();
    }

    public String getParameter(String pname)
    {
        // For a parameter with several values this returns the first. It returns null when the
        // name is absent or has no values.
        String[] s = parameters.get(pname);
        String result = null;
        if (s != null && s.length > 0)
        {
            result = s[0];
        }
        return result;
    }

    public String[] getParameterValues(String pname)
    {
        return parameters.get(pname);
    }

    public Set<String> getParameterNames()
    {
        return parameters.keySet();
    }

    public String getServerName()
    {
        return serverName;
    }

    public HttpServletRequest getRequest()
    {
        return request;
    }

    public String getSurveyName()
    {
        return surveyName;
    }

    public String getSessionId()
    {
        return sessionId;
    }
}
