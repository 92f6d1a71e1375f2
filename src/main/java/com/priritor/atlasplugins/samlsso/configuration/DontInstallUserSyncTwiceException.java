/*
 * Runtime exception whose message names the given plugin key twice: it blocks enabling this plugin
 * and says that plugin can be uninstalled.
 */
package com.priritor.atlasplugins.samlsso.configuration;

public class DontInstallUserSyncTwiceException extends RuntimeException {

    public DontInstallUserSyncTwiceException(String pluginKey) {
        super("This plugin cannot be enabled while " + pluginKey + " is enabled. " +
                "The UserSync functionality is included in SAML Single Sign On, so " + pluginKey + " can be uninstalled.");
    }
}
