// Host stand-in: installs and removes add-ons.
package com.atlassian.plugin;

public interface PluginController {
    void uninstall(Plugin plugin) throws PluginException;
}
