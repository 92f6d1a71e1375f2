/*
 * Passes each key straight to the commons library's reader, so callers need no instance.
 */
package com.priritor.samlwrapper.api;

/**
 * The add-on's plugin.properties, read by de.priritor.commons.license.PluginProperties.
 */
public final class PluginProperties {

    private PluginProperties() {
    }

    public static String get(String key) {
        return de.priritor.commons.license.PluginProperties.get(key);
    }
}
