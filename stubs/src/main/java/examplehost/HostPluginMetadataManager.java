// Example host: plugin metadata; the host ships no plugins of its own, so every installed plugin was installed by a user.
package examplehost;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.metadata.PluginMetadataManager;

public class HostPluginMetadataManager implements PluginMetadataManager {
    @Override
    public boolean isUserInstalled(Plugin plugin) {
        return true;
    }
}
