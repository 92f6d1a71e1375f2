/*
 * Builds a PluginInformation for each request from the host's licence manager and plugin accessor.
 * The licence manager supplies the plugin key, which is then used to look up the installed plugin.
 * The licence is read fresh on every call, so the result reflects the current licence.
 */
package de.priritor.reconfigure;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseManager;

import de.priritor.reconfigure.api.PluginInformation;
import de.priritor.reconfigure.api.PluginInformationProvider;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

/**
 * {@link PluginInformationProvider} over the host's plugin accessor and licence manager.
 */
@Named
public class DefaultPluginInformationProvider implements PluginInformationProvider {

    private final PluginLicenseManager pluginLicenseManager;
    private final PluginAccessor pluginAccessor;

    @Inject
    public DefaultPluginInformationProvider(@ComponentImport final PluginLicenseManager pluginLicenseManager,
                                            @ComponentImport final PluginAccessor pluginAccessor) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public PluginInformation getPluginInformation(final HttpServletRequest request) {
        // The key comes from the licence manager, so the accessor looks up the plugin that this
        // licence manager belongs to.
        final String pluginKey = pluginLicenseManager.getPluginKey();
        // The plugin from the accessor is passed on as it is; PluginInformationImpl accepts null.
        // When no licence is defined, null is passed, which PluginInformationImpl reports as type
        // NONE.
        return new PluginInformationImpl(pluginKey, pluginAccessor.getPlugin(pluginKey),
                pluginLicenseManager.getLicense().isDefined() ? pluginLicenseManager.getLicense().get() : null,
                request);
    }
}
