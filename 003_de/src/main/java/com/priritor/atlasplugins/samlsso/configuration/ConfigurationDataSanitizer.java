/*
 * Replaces a configuration's private key PEM in place with a fixed placeholder and leaves every
 * other field unchanged.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationDataSanitizer {

    public void sanitize(ConfigurationData configurationData) {
        configurationData.privateKeyPEM = "<<SENSITIVE DATA REMOVED>>";
    }

}
