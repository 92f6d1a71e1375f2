// Host stand-in: tells add-ons that a user installed from those the product ships.
package com.atlassian.plugin.metadata;

import com.atlassian.plugin.Plugin;

public interface PluginMetadataManager {
    boolean isUserInstalled(Plugin plugin);
}
