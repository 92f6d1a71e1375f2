/*
 * Reads plugin.properties from the classpath once, at class initialization, into a shared table
 * that get() queries by key.
 */
package de.priritor.retransform.frontend;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties loaded from plugin.properties.
 */
public class PluginProperties {

	private PluginProperties() {
	}

	private static final Logger logger = LoggerFactory.getLogger(PluginProperties.class);

	private static final Properties properties = new Properties();

	static {
		try (InputStream is = PluginProperties.class.getClassLoader().getResourceAsStream("plugin.properties")) {
			// A missing resource gives a null stream, so loading is skipped and the table stays
			// empty.
			if (is != null) {
				properties.load(is);
			}
		} catch (final IOException e) {
			// The failure is only logged, so class initialization still succeeds.
			logger.error("Loading plugin.properties failed!", e);
		}
	}

	/**
	 * Returns null for any key absent from the file.
	 */
	public static String get(final String key) {
		return properties.getProperty(key);
	}
}
