// Host stand-in: Confluence's access to its global settings.
package com.atlassian.confluence.setup.settings;

public interface SettingsManager {

    Settings getGlobalSettings();
}
