/*
 * Binds RunningConfiguration to Jira by gathering host and plugin services through injection and
 * passing them all to the base constructor. Jira-provided services, namely plugin settings, the
 * Crowd directory service and the event publisher, are marked as Jira imports. The only behaviour
 * added here is naming the host product.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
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

/**
 * Registered under the name pluginConfiguration. This is a RunningConfiguration, the type
 * IdpByEmailDomainSelector and DefaultIdpSelector take.
 */
@JiraComponent(value = "pluginConfiguration")
public class JiraPluginConfiguration extends RunningConfiguration {

    @Autowired
    public JiraPluginConfiguration(@JiraImport PluginSettingsFactory pluginSettingsFactory,
                                   LicenseChecker licenseChecker,
                                   ConfigurationDataValidator configurationValidator,
                                   ConfigurationDefaultSetter configurationDefaultSetter,
                                   JsonConfigurationLoader jsonConfigurationLoader,
                                   SAMLWrapper samlWrapper,
                                   ApplicationProperties applicationProperties,
                                   @JiraImport CrowdDirectoryService crowdDirectoryService,
                                   @JiraImport EventPublisher eventPublisher,
                                   UserSyncService userSyncService,
                                   AtlasUserAdapter atlasUserAdapter,
                                   AuditLogService auditLogService
    ) {
        // Arguments follow the base constructor's order, which puts eventPublisher before
        // crowdDirectoryService, the reverse of this constructor's list, so check positions when
        // adding or moving parameters.
        super(pluginSettingsFactory, licenseChecker, configurationValidator,
                configurationDefaultSetter, jsonConfigurationLoader, samlWrapper,
                applicationProperties, eventPublisher, crowdDirectoryService, userSyncService, atlasUserAdapter, auditLogService);
    }

    @Override
    public HostProduct getHostProduct() {
        return HostProduct.JIRA;
    }
}
