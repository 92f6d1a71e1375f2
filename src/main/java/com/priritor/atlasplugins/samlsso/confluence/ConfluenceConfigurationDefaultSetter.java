/*
 * Supplies Confluence-specific defaults for the plugin's SAML configuration on top of the generic
 * defaults in ConfigurationDefaultSetter. For a new configuration it fills empty non-SSO and
 * enforced-SSO destination lists from the comma-separated strings in ConfluenceDefaults and then
 * delegates to the superclass. The same default lists are also returned by the getters, for
 * callers that need them directly.
 */
package com.priritor.atlasplugins.samlsso.confluence;

import com.atlassian.confluence.setup.settings.Settings;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;
import com.priritor.atlasplugins.samlsso.configuration.SamlIdpConfigurationData;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceConfigurationDefaultSetter extends ConfigurationDefaultSetter {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceConfigurationDefaultSetter.class);

    /**
     * Confluence global settings, read once at construction from the settings manager.
     */
    private final Settings confluenceSettings;

    @Autowired
    public ConfluenceConfigurationDefaultSetter(
            final @ConfluenceImport SettingsManager settingsManager,
            final @ConfluenceImport ApplicationProperties applicationProperties,
            final DirectoryAdapter directoryAdapter,
            final JiraServiceDeskDetector jiraServiceDeskDetector
    ) {
        super(applicationProperties, directoryAdapter, jiraServiceDeskDetector);

        this.confluenceSettings = settingsManager.getGlobalSettings();
    }

    @Override
    public void addSamlDefaults(ConfigurationData configurationData, boolean newConfig) {
        // Defaults apply only to a newly created configuration and only when the list is empty, so
        // an existing configuration whose list was cleared stays empty.
        if (newConfig && configurationData.nonSsoDestinations.isEmpty()) {
            logger.info("Setting nonSsoDestinations to default {}", ConfluenceDefaults.NON_SSO_DESTINATIONS);
            // The constant holds two comma-separated patterns, one for the applinks servlet path
            // and one matching any URL that contains applicationlinks.
            configurationData.nonSsoDestinations = Utils.splitString(ConfluenceDefaults.NON_SSO_DESTINATIONS);
        }

        if (newConfig && configurationData.enforceSsoDestinations.isEmpty()) {
            logger.info("Setting enforceSsoDestinations to default {}", ConfluenceDefaults.ENFORCE_SSO_URLS);
            // The default here is the single entry "/".
            configurationData.enforceSsoDestinations = Utils.splitString(ConfluenceDefaults.ENFORCE_SSO_URLS);
        }

        // Runs after the Confluence defaults are filled in, so the generic logic already sees the
        // populated lists.
        super.addSamlDefaults(configurationData, newConfig);
    }

    @Override
    public void addSamlDefaults(SamlIdpConfigurationData idpConfig) {
        super.addSamlDefaults(idpConfig);
    }

    @Override
    @NotNull
    public List<String> getDefaultEnforceSsoUrls() {
        // Built from the same constant that addSamlDefaults uses, so this matches what a new
        // configuration receives.
        return Utils.splitString(ConfluenceDefaults.ENFORCE_SSO_URLS);
    }

    @Override
    @NotNull
    public List<String> getDefaultNonSsoUrls() {
        // Same source as the non-SSO default applied in addSamlDefaults.
        return Utils.splitString(ConfluenceDefaults.NON_SSO_DESTINATIONS);
    }

}
