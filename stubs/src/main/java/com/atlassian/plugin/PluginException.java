// Host stand-in: a failure of the plugin system.
package com.atlassian.plugin;

public class PluginException extends RuntimeException {
    public PluginException(String message) {
        super(message);
    }
}
