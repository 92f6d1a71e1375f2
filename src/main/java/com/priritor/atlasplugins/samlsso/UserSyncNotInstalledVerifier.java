package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * Refuses to create this component while any of the listed UserSync plugins is enabled, by
 * throwing from the constructor during injection.
 */
@Named("UserSyncNotInstalledVerifier")
public class UserSyncNotInstalledVerifier {

    private static final List<String> SAML_PLUGIN_KEYS;

    static {
        SAML_PLUGIN_KEYS = Arrays.asList(
        "de.priritor.usersync.confluence",
        "de.priritor.usersync.jira",
        "de.priritor.usersync.bitbucket",
        "de.priritor.usersync.bamboo",
        "de.priritor.usersync.fecru"
        );
    }

    @Inject
    public UserSyncNotInstalledVerifier( @ComponentImport PluginAccessor pluginAccessor  ) {
        // The check stops at the first enabled key, and the RuntimeException names that plugin so
        // the user knows which one to uninstall.
        for (String pluginKey : SAML_PLUGIN_KEYS) {
            if (pluginAccessor.isPluginEnabled(pluginKey)) {
                throw new RuntimeException("This plugin cannot be enabled while " + pluginKey + " is enabled. The UserSync functionality is included in SAML Single Sign On, so " + pluginKey + " can be uninstalled.");
            }
        }

    }
}
