// Host stand-in: an installed add-on as the plugin system describes it.
package com.atlassian.plugin;

public interface Plugin {
    String getKey();

    String getName();

    PluginInformation getPluginInformation();

    PluginState getPluginState();
}
