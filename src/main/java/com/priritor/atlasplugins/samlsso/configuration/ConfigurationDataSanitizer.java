/*
 * Overwrites the private key and each OIDC provider's client secret with a placeholder text,
 * changing the given configuration object itself rather than a copy.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import org.springframework.stereotype.Component;

@Component
public class ConfigurationDataSanitizer {

    public void sanitize(ConfigurationData configurationData) {
        configurationData.privateKeyPEM = "<<SENSITIVE DATA REMOVED>>";
        configurationData.idpConfigurations.stream()
                .filter(cfg -> cfg.protocolType == ProtocolType.OIDC)
                .forEach(cfg -> ((OidcIdpConfigurationData) cfg).clientSecret = "<<SENSITIVE DATA REMOVED>>");
    }

}
