/*
 * Registers a Bamboo component named configurationMigrator whose product-specific migration step
 * returns the given configuration data unchanged, adding no Bamboo-specific changes.
 */
package com.priritor.atlasplugins.samlsso.bamboo;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationMigrator;

@BambooComponent("configurationMigrator")
public class BambooConfigurationMigrator extends ConfigurationMigrator {

	@Override
	public ConfigurationData migrateSpecific(ConfigurationData configData) {
		return configData;
	}
}
