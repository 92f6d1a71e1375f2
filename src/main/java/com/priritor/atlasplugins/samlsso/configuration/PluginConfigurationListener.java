/*
 * Callback contract for listeners notified when plugin configuration is updated or cleared.
 */
package com.priritor.atlasplugins.samlsso.configuration;

public interface PluginConfigurationListener {
    void configurationUpdated();
    void configurationCleared();
}
