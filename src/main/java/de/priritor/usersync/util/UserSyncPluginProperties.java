package de.priritor.usersync.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads properties from plugin.properties and usersync-embedded.properties. Quote from Wikipedia at <a href=
 * "https://en.wikipedia.org/wiki/.properties">https://en.wikipedia.org/wiki/.properties</a>: <blockquote>a properties file is a simple text file. The format is line based and uses
 * the equal sign ("=")...Lines are terminated by a newline symbol or end of file.</blockquote>
 */
@SuppressWarnings({ "UtilityClass" })
public class UserSyncPluginProperties
{
    private static final Logger logger = LoggerFactory.getLogger(UserSyncPluginProperties.class);

    private UserSyncPluginProperties()
    {
    }

    private static final Properties properties = new Properties();

    // Both files load into one Properties object, so a key in usersync-embedded.properties
    // overrides the same key from plugin.properties.
    static
    {
        try (InputStream is = UserSyncPluginProperties.class.getResourceAsStream("/plugin.properties"))
        {
            // A missing resource is only logged; class loading continues, and affected keys later
            // return null.
            if (is != null)
            {
                properties.load(is);
            }
            else
            {
                logger.error("Cannot load plugin.properties, InputStream is null");
            }
        }
        catch (IOException e)
        {
            // I/O failures are logged rather than rethrown, so the static initializer never fails
            // and the second file is still attempted.
            logger.error("Loading plugin.properties failed!", e);
        }

        try (final InputStream is = UserSyncPluginProperties.class.getResourceAsStream("/usersync-embedded.properties"))
        {
            if (is != null)
            {
                properties.load(is);
            }
            else
            {
                logger.error("Cannot load /usersync-embedded.properties, InputStream is null");
            }
        } catch (IOException e) {
            logger.error("Loading /usersync-embedded.properties failed!", e);
        }
    }

    public static String get(final String key)
    {
        // The guard avoids the extra map lookup when debug logging is off.
        if (logger.isDebugEnabled())
        {
            logger.debug("{} : {}", key, properties.get(key));
        }

        // Returns null for unknown keys, including keys from a file that failed to load.
        return properties.getProperty(key);
    }
}
