/*
 * Bitbucket binding of the plugin's running configuration, registered under the bean name
 * pluginConfiguration so that it can be looked up by that name. The constructor does nothing but
 * pass the settings factory, license checker, validator, default setter, JSON loader, SAML
 * wrapper, application properties, event publisher, Crowd directory service, user sync service,
 * user adapter and audit log service on to RunningConfiguration unchanged. The only member this
 * class adds is getHostProduct.
 */
package com.priritor.atlasplugins.samlsso.bitbucket;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;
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
import org.springframework.beans.factory.annotation.Qualifier;

@BitbucketComponent("pluginConfiguration")
public class BitbucketPluginConfiguration extends RunningConfiguration {

	@Autowired
	public BitbucketPluginConfiguration(@BitbucketImport PluginSettingsFactory pluginSettingsFactory, @Qualifier("licenseChecker") LicenseChecker licenseChecker, ConfigurationDataValidator configurationValidator, @Qualifier("configurationDefaultSetter") ConfigurationDefaultSetter configurationDefaultSetter, JsonConfigurationLoader jsonConfigurationLoader, @BitbucketImport SAMLWrapper samlWrapper, @BitbucketImport ApplicationProperties applicationProperties, @BitbucketImport EventPublisher eventPublisher, @BitbucketImport CrowdDirectoryService crowdDirectoryService, UserSyncService userSyncService, AtlasUserAdapter atlasUserAdapter, AuditLogService auditLogService) {
		super(pluginSettingsFactory, licenseChecker, configurationValidator, configurationDefaultSetter, jsonConfigurationLoader, samlWrapper, applicationProperties, eventPublisher, crowdDirectoryService, userSyncService, atlasUserAdapter, auditLogService);
	}

	@Override
	public HostProduct getHostProduct() {
		// Always returns BITBUCKET, a constant that does not depend on any stored setting.
		return HostProduct.BITBUCKET;
	}

}
