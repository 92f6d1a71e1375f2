package de.priritor.reconfigure.api;

/**
 * Information about the plugin, shown in the admin page and the support information.
 */
public interface PluginInformation {

    /**
     * A plain string; this interface fixes no format for the key.
     */
    String getPluginKey();
}
