// Host stand-in: the life-cycle state of an add-on.
package com.atlassian.plugin;

public enum PluginState {
    INSTALLED, ENABLING, ENABLED, DISABLING, DISABLED, UNINSTALLED
}
