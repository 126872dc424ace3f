/*
 * Parses a nine-element argument array into server login and survey settings, trimming each value
 * and accepting only modes 1 and 2.
 */
package de.jalvivan.q.iab;

public final class ServerConfig
{
    private String url;

    private String company;

    private String interviewer;

    private String name;

    private String password;

    private String mode;

    private String survey;

    public static ServerConfig fromArray(final String[] args)
    {
        // Returns null for a null array or for any length other than nine; a null element throws
        // NullPointerException on trim.
        if (args == null || args.length != 9) return null;

        ServerConfig c = new ServerConfig();
        c.url = args[0].trim();
        c.company = args[1].trim();
        c.interviewer = args[2].trim();
        c.name = args[3].trim();
        c.password = args[4].trim();
        // args[5] and args[7] are read but not kept
        args[5].trim();
        c.mode = args[6].trim();
        args[7].trim();
        c.survey = args[8].trim();
        // Example: the mode " 2 " is trimmed to "2" and accepted, while "3" makes the whole call
        // return null.
        if (c.mode.equals("1") || c.mode.equals("2")) return c;
        return null;
    }

    public final String getUrl()
    {
        return url;
    }

    public final String getName()
    {
        return name;
    }

    public final String getPassword()
    {
        return password;
    }

    public final String getSurvey()
    {
        return survey;
    }

    public final String getMode()
    {
        return mode;
    }

    @Override
    public final String toString()
    {
        // The password is replaced by a fixed mask, so printing the object does not reveal it.
        return String.format("%s %s %s %s %s %s", url, company, interviewer, name, "****", survey);
    }
}
