// Host stand-in: looks up the installed add-ons.
package com.atlassian.plugin;

import java.util.Collection;

public interface PluginAccessor {
    Plugin getPlugin(String key);

    Collection<Plugin> getPlugins();

    boolean isPluginEnabled(String key);
}
