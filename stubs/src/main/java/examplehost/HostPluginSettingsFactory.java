// Example host: SAL's plugin settings, kept in a map for the life of the host.
package examplehost;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettingsFactory implements PluginSettingsFactory {
    private final Map<String, Object> global = new ConcurrentHashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return new PluginSettings() {
            @Override
            public Object get(String key) {
                return global.get(key);
            }

            @Override
            public Object put(String key, Object value) {
                // Any value type is stored here, whereas SAL's settings accept only String, List,
                // Map or Properties values and reject others.
                return value == null ? global.remove(key) : global.put(key, value);
            }

            @Override
            public Object remove(String key) {
                return global.remove(key);
            }
        };
    }
}
