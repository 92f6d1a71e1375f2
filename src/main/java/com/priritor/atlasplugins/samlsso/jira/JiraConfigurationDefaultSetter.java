/*
 * Supplies Jira-specific defaults for the URL pattern lists that bypass or enforce SSO. For a new
 * configuration with empty lists, it fills in Jira patterns. On every call, it migrates the old
 * application-links pattern to the new one, then hands off to the base class. The two getters
 * return the same default lists as literals.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.priritor.atlasplugins.samlsso.JiraServiceDeskDetector;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationDefaultSetter;

import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered under the name configurationDefaultSetter. Its type is ConfigurationDefaultSetter,
 * the parameter type JiraPluginConfiguration takes.
 */
@JiraComponent(value = "configurationDefaultSetter")
public class JiraConfigurationDefaultSetter extends ConfigurationDefaultSetter {
    private static final Logger logger = LoggerFactory.getLogger(JiraConfigurationDefaultSetter.class);

    /**
     * Matches only paths that begin with /plugins, whereas the leading .* in the new form allows
     * any prefix before /plugins/servlet/applinks.
     */
    public static final String OLD_APPLINKS_NONSSO_DESTINATION = "/plugins/servlet/applinks.*";
    public static final String NEW_APPLINKS_NONSSO_DESTINATION = ".*/plugins/servlet/applinks.*";


    @Autowired
    public JiraConfigurationDefaultSetter(@JiraImport ApplicationProperties applicationProperties,
                                          DirectoryAdapter directoryAdapter,
                                          JiraServiceDeskDetector jiraServiceDeskDetector) {
        super(applicationProperties, directoryAdapter, jiraServiceDeskDetector);
    }

    @Override
    public void addSamlDefaults(ConfigurationData configurationData, boolean newConfig) {
        // Defaults apply only to new configurations whose list is still empty, so existing or
        // admin-filled lists are not overwritten.
        if (newConfig && configurationData.nonSsoDestinations.isEmpty()) {
            logger.info("Setting nonSsoDestinations to default {}", ".*/secure/johnson/events/dismiss,.*/plugins/servlet/applinks.*,.*applicationlinks.*");
            configurationData.nonSsoDestinations = Utils.splitString(".*/secure/johnson/events/dismiss,.*/plugins/servlet/applinks.*,.*applicationlinks.*");
        }
        // The item changed from /plugins/servlet/applinks.* to .*/plugins/servlet/applinks.* . If the old one is found, replace it with the new one
        if (configurationData.nonSsoDestinations.remove(OLD_APPLINKS_NONSSO_DESTINATION)) {
            logger.warn("Replacing application-links nonsso-destination {} with {}", OLD_APPLINKS_NONSSO_DESTINATION, NEW_APPLINKS_NONSSO_DESTINATION);
            configurationData.nonSsoDestinations.add(NEW_APPLINKS_NONSSO_DESTINATION);
        }

        // Example: the pattern /default\.jsp\??.* matches both /default.jsp and /default.jsp?x=1,
        // since \?? makes the literal question mark optional.
        if (newConfig && configurationData.enforceSsoDestinations.isEmpty()) {
            logger.info("Setting enforce SSO destinations to {}", "/,/default\\.jsp\\??.*,/secure/Dashboard\\.jspa\\??.*,/secure/MyJiraHome\\.jspa\\??.*,/plugins/servlet/mobile.*");
            configurationData.enforceSsoDestinations = Utils.splitString("/,/default\\.jsp\\??.*,/secure/Dashboard\\.jspa\\??.*,/secure/MyJiraHome\\.jspa\\??.*,/plugins/servlet/mobile.*");
        }
        // The base defaults run last, so they see the Jira lists already filled.
        super.addSamlDefaults(configurationData, newConfig);
    }

    @Override
    @NotNull
    public List<String> getDefaultEnforceSsoUrls() {
        // The same literal is used in addSamlDefaults, so both places must change together.
        return Utils.splitString("/,/default\\.jsp\\??.*,/secure/Dashboard\\.jspa\\??.*,/secure/MyJiraHome\\.jspa\\??.*,/plugins/servlet/mobile.*");
    }

    @Override
    @NotNull
    public List<String> getDefaultNonSsoUrls() {
        return Utils.splitString(".*/secure/johnson/events/dismiss,.*/plugins/servlet/applinks.*,.*applicationlinks.*");
    }
}
