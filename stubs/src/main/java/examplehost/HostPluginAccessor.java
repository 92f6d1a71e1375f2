// Example host: the plugin system; the only add-on installed and enabled is this one.
package examplehost;

import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginController;
import com.atlassian.plugin.PluginException;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.PluginState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginAccessor implements PluginAccessor, PluginController {
    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();

    public HostPluginAccessor(String key, String name, String version) {
        PluginInformation information = new PluginInformation() {
            @Override
            public String getVendorName() {
                return "priritor";
            }

            @Override
            public String getVersion() {
                return version;
            }
        };
        plugins.put(key, new Plugin() {
            @Override
            public String getKey() {
                return key;
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public PluginInformation getPluginInformation() {
                return information;
            }

            @Override
            public PluginState getPluginState() {
                // The state is fixed, so it stays ENABLED even after uninstall(), whereas the
                // library's plugins change state when they are disabled or removed.
                return PluginState.ENABLED;
            }
        });
    }

    @Override
    public Plugin getPlugin(String key) {
        return plugins.get(key);
    }

    @Override
    public Collection<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public boolean isPluginEnabled(String key) {
        Plugin plugin = plugins.get(key);
        return plugin != null && plugin.getPluginState() == PluginState.ENABLED;
    }

    @Override
    public void uninstall(Plugin plugin) {
        if (plugins.remove(plugin.getKey()) == null) {
            throw new PluginException("Not installed: " + plugin.getKey());
        }
    }
}
