/*
 * Loads a Java properties file from a path when constructed and serves its values trimmed.
 */
package quabedex.base;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public final class PropertiesFile
{
    private Properties properties;

    public PropertiesFile(String name) throws IOException
    {
        InputStream ins = new FileInputStream(name);
        this.properties = new Properties();
        this.properties.load(ins);
        ins.close();
    }

    public final String getProperty(String key)
    {
        String value = (this.properties == null) ? null : this.properties.getProperty(key);
        // Missing keys give null, and found values lose surrounding whitespace.
        return (value == null) ? null : value.trim();
    }

    public final boolean hasProperty(String key)
    {
        // A key whose value is only whitespace still counts as present, since trimming gives an
        // empty string rather than null.
        return getProperty(key) == null ? false : true;
    }

}
