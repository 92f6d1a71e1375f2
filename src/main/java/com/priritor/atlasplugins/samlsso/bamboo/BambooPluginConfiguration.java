/*
 * Bamboo's running configuration. Spring injects Bamboo-imported services and plugin beans and
 * hands them unchanged to RunningConfiguration; the only behaviour added here is reporting Bamboo
 * as the host product. The qualifiers select the beans named "licenseChecker" and
 * "configurationDefaultSetter", the latter being the Bamboo default setter registered under that
 * name. The class is itself registered as "pluginConfiguration", the name that
 * BambooSamlSsoService requests.
 */
package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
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

/**
 * Bamboo plugin configuration.
 */
@BambooComponent("pluginConfiguration")
public class BambooPluginConfiguration extends RunningConfiguration {

	/**
	 * Constructor
	 */
	@Autowired
	public BambooPluginConfiguration(
			@BambooImport PluginSettingsFactory pluginSettingsFactory,
			@Qualifier("licenseChecker") LicenseChecker licenseChecker,
			ConfigurationDataValidator configurationValidator,
			@Qualifier("configurationDefaultSetter") ConfigurationDefaultSetter configurationDefaultSetter,
			JsonConfigurationLoader jsonConfigurationLoader,
			@BambooImport SAMLWrapper samlWrapper,
			@BambooImport ApplicationProperties applicationProperties,
			@BambooImport EventPublisher eventPublisher,
			@BambooImport CrowdDirectoryService crowdDirectoryService,
			UserSyncService userSyncService,
			AtlasUserAdapter atlasUserAdapter,
			AuditLogService auditLogService) {
		// Arguments are passed by position, so their order must match the superclass constructor.
		super(pluginSettingsFactory,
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
				auditLogService);
	}

	@Override
	public HostProduct getHostProduct() {
		// Shared code uses this value to branch on the product it runs in.
		return HostProduct.BAMBOO;
	}
}
