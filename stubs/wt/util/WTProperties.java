/*
 * Stand-in for Windchill's wt.util.WTProperties, used by the EPM upgrade tools
 * where Windchill itself can't be had.
 */
package wt.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's settings, read from wt.properties on the class path:
 * wt.logs.dir and the database's wt.db.url, wt.db.user and wt.db.password.
 */
public class WTProperties extends Properties {

    private static WTProperties localProperties;

    /** @return the settings of this server, read once */
    public static synchronized WTProperties getLocalProperties() throws IOException {
        if (localProperties == null) {
            InputStream in = WTProperties.class.getResourceAsStream("/wt.properties");
            if (in == null) {
                throw new IOException("wt.properties is not on the class path");
            }
            WTProperties properties = new WTProperties();
            try {
                properties.load(in);
            } finally {
                in.close();
            }
            localProperties = properties;
        }
        return localProperties;
    }
}
