/*
 * Ties the shared RunningConfiguration to FishEye/Crucible. Spring injects its twelve
 * dependencies, four of them imported from the host, and the constructor hands them on in the same
 * order to the base class. The product-specific part is getHostProduct, which always reports
 * FECRU. FecruSamlSsoService asks for this bean by the name pluginConfiguration.
 */
package com.priritor.atlasplugins.samlsso.fecru;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.FecruImport;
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
 * FishEye/Crucible plugin configuration, registered under the bean name "pluginConfiguration".
 */
@FecruComponent("pluginConfiguration")
public class FecruPluginConfiguration extends RunningConfiguration {

	/**
	 * The qualifier picks the bean named configurationDefaultSetter, which is
	 * FecruConfigurationDefaultSetter as registered by its own annotation, rather than any other
	 * ConfigurationDefaultSetter.
	 */
	@Autowired
	public FecruPluginConfiguration(
			@FecruImport PluginSettingsFactory pluginSettingsFactory,
			LicenseChecker licenseChecker,
			ConfigurationDataValidator configurationValidator,
			@Qualifier("configurationDefaultSetter") ConfigurationDefaultSetter configurationDefaultSetter,
			JsonConfigurationLoader jsonConfigurationLoader,
			SAMLWrapper samlWrapper,
			@FecruImport ApplicationProperties applicationProperties,
			@FecruImport EventPublisher eventPublisher,
			@FecruImport CrowdDirectoryService crowdDirectoryService,
			UserSyncService userSyncService,
			AtlasUserAdapter atlasUserAdapter,
			AuditLogService auditLogService) {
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

	/**
	 * Returns the same constant on every call; the result does not depend on the configuration or
	 * on any request.
	 */
	@Override
	public HostProduct getHostProduct() {
		return HostProduct.FECRU;
	}
}
