/*
 * Confluence binding of the plugin's running configuration, registered under the bean name
 * pluginConfiguration. It passes the Confluence host services and the plugin's own components
 * unchanged to RunningConfiguration, which holds the configuration logic, and only adds the host
 * product identification. Other beans pick this instance by that name, as ConfluenceSamlSsoService
 * does through its qualifier.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.priritor.atlasplugins.samlsso.HostProduct;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.JsonConfigurationLoader;
import com.priritor.atlasplugins.samlsso.configuration.RunningConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.samlwrapper.api.SAMLWrapper;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.usersync.api.UserSyncService;

import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent( "pluginConfiguration" )
public class ConfluencePluginConfiguration extends RunningConfiguration {
    @Autowired
    public ConfluencePluginConfiguration(
            final @ConfluenceImport PluginSettingsFactory pluginSettingsFactory,
            final LicenseChecker licenseChecker,
            final ConfigurationDataValidator configurationValidator,
            final ConfigurationDefaultSetter configurationDefaultSetter,
            final JsonConfigurationLoader jsonConfigurationLoader,
            final SAMLWrapper samlWrapper,
            final @ConfluenceImport ApplicationProperties applicationProperties,
            final @ConfluenceImport EventPublisher eventPublisher,
            final @ConfluenceImport CrowdDirectoryService crowdDirectoryService,
            final UserSyncService userSyncService,
            final AtlasUserAdapter atlasUserAdapter,
            final AuditLogService auditLogService
    ) {
        super(
            pluginSettingsFactory,
            licenseChecker,
            configurationValidator,
            configurationDefaultSetter,
            jsonConfigurationLoader,
            samlWrapper,
            applicationProperties,
            eventPublisher,
            crowdDirectoryService,
            userSyncService,
            atlasUserAdapter,
            auditLogService
        );
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.CONFLUENCE;
    }
}
