package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Creates default values for the configuration and the IdP configuration.
 *
 */
@BambooComponent("configurationDefaultSetter")
public class BambooConfigurationDefaultSetter extends ConfigurationDefaultSetter {

	/**
	 * Constructor
	 *
	 * @param applicationProperties atlassian application properties
	 * @param directoryAdapter directory adapter
	 * @param jiraServiceDeskDetector allows to determine if this application is
	 * JIRA with useful service desk
	 */
	@Autowired
	public BambooConfigurationDefaultSetter(
			@BambooImport ApplicationProperties applicationProperties,
			DirectoryAdapter directoryAdapter,
			JiraServiceDeskDetector jiraServiceDeskDetector) {
		// Only forwards to the shared base class; Bamboo adds no product-specific defaults of its
		// own.
		super(applicationProperties, directoryAdapter, jiraServiceDeskDetector);
	}

	/**
	 * Override that only delegates; kept so this Bamboo component can be registered under the
	 * qualifier "configurationDefaultSetter".
	 */
	@Override
	public void addSamlDefaults(ConfigurationData configurationData, boolean newConfig) {
		// Whether newConfig is true or false, the base class alone decides which defaults apply.
		super.addSamlDefaults(configurationData, newConfig);
	}

	@Override
	public void addSamlDefaults(SamlIdpConfigurationData idpConfig) {
		// The IdP configuration gets exactly the defaults of the base class, unchanged.
		super.addSamlDefaults(idpConfig);
	}

}
