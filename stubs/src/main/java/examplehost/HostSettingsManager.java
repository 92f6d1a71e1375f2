// Example host: Confluence's global settings, one object for the host's lifetime.
package examplehost;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;

public class HostSettingsManager implements SettingsManager {

    private final Settings globalSettings = new Settings();

    @Override
    public Settings getGlobalSettings() {
        return globalSettings;
    }
}
