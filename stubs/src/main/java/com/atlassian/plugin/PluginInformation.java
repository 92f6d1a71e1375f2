// Host stand-in: vendor and version of an add-on.
package com.atlassian.plugin;

public interface PluginInformation {
    String getVendorName();

    String getVersion();
}
