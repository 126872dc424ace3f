/*
 * Captures an HTTP servlet request once, at construction, as a loggable snapshot: session id, full
 * URL, flattened parameters, protocol and method, plus a sequential id and creation time.
 * RequestLogger files entries by getId and uses isDone to choose the pending or completed list,
 * and toString renders the tab-separated line written to the log with password-style parameters
 * masked.
 */
package quabedex.html.server.a;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * http request info
 */
public final class RequestEntry {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static long nextId = 0;
    private Date created = new Date();
    /**
     * Each new entry takes the current counter value and increments it, so ids run 0, 1, 2 in
     * construction order.
     */
    private long requestId = nextId++;
    private boolean done;
    private String sessionId;
    private String url;
    private String parameters;
    private String protocol;
    private String httpMethod;
    private long elapsed;

    public RequestEntry(final HttpServletRequest request) {
        this.sessionId = request.getSession().getId();
        this.url = request.getRequestURL().toString();
        this.parameters = RequestEntry.buildQueryString(request.getParameterMap());
        this.protocol = request.getProtocol();
        this.httpMethod = request.getMethod();
        this.elapsed = 0;
    }

    /**
     * Flattens the parameter map into "&key=value" pairs, repeating the key for each value, so
     * {a=[1,2]} gives "&a=1&a=2"; a null or empty map gives "". Every pair starts with "&", never
     * "?", and pairs follow the map's key order.
     */
    private static String buildQueryString(final Map<String, String[]> parameters) {
        if (parameters == null || parameters.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            for (String key : parameters.keySet()) {
                String[] val;
                if ((val = parameters.get(key)) != null) {
                    for (String v: val) {
                        sb.append(String.format("&%s=%s", key, v));
                    }
                }
            }
            return sb.toString();
        }
    }

    public final long getId() {
        return requestId;
    }

    public final boolean isDone() {
        return done;
    }

    public final void markDone(boolean b) {
        this.done = true;
    }

    public final void setElapsed(long elapsed) {
        this.elapsed = elapsed;
    }

    /**
     * Formatiere Request-String (Die URL Uebernehmen wir dabei komplett wie sie ist!)
     */
    @Override
    public final String toString() {
        // The flattened parameters are appended directly to the request URL, which carries no
        // query string of its own.
        String request = url + parameters;
        //Passwort-Parameter maskieren
        request = request.replaceAll("(?i)(&|\\?)((client|l)?pass(word)?)=[^&]*", "$1$2=*****");
        // Field order: id, creation timestamp, elapsed, protocol, method, session id, masked
        // request.
        return String.format("%d\t%s\t%d\t%s\t%s\t%s\t%s", requestId, dateFormat.format(created), elapsed, protocol, httpMethod, sessionId, request);
    }

}
