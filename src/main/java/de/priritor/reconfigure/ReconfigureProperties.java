package de.priritor.reconfigure;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Build information of the reconfigure frontend, read from {@code reconfigure.properties} on the classpath.
 */
public final class ReconfigureProperties {

    private static final Logger logger = LoggerFactory.getLogger(ReconfigureProperties.class);
    /**
     * Loaded once, when the class initializes. Later changes to the file are not seen while the
     * class stays loaded.
     */
    private static final Properties properties = load();

    private ReconfigureProperties() {
    }

    private static Properties load() {
        final Properties loaded = new Properties();
        // A missing resource or a read error only logs a warning and leaves the properties empty.
        // get then returns null for every key instead of failing class initialization.
        try (InputStream in = ReconfigureProperties.class.getResourceAsStream("/reconfigure.properties")) {
            if (in != null) {
                loaded.load(in);
            } else {
                logger.warn("reconfigure.properties not found on the classpath");
            }
        } catch (IOException e) {
            logger.warn("Reading reconfigure.properties failed", e);
        }
        return loaded;
    }

    /**
     * @param key the property key, e.g. {@code reconfigureVersion}
     * @return the value, or null if the key is not set
     */
    public static String get(final String key) {
        return properties.getProperty(key);
    }
}
