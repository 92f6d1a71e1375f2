/*
 * Confluence variant of the configuration migrator whose product-specific migration step changes
 * nothing and hands back the same configuration object it received.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationMigrator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
public class ConfluenceConfigurationMigrator extends ConfigurationMigrator {
    private static final Logger logger = LoggerFactory.getLogger(ConfluenceConfigurationMigrator.class);

    @Override
    public ConfigurationData migrateSpecific(ConfigurationData configData) {
        // No Confluence-specific fields are rewritten; the very instance passed in is returned,
        // not a copy.
        return configData;
    }
}
