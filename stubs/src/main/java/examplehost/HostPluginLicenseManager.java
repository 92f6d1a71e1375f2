// Example host: the add-on manager's licence store. No licence is ever installed here, so getLicense() is always none.
package examplehost;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class HostPluginLicenseManager implements PluginLicenseManager {
    private final String pluginKey;

    public HostPluginLicenseManager(String pluginKey) {
        this.pluginKey = pluginKey;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }
}
