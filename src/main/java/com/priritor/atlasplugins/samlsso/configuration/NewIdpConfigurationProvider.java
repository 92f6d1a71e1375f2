/*
 * Builds a new IdP configuration from a JSON template on the classpath, chosen by IdP type, and
 * falls back to a default template when no type-specific one exists. Jackson reads the template
 * into the SAML or OIDC subtype, the matching defaults are applied, and the given id, weight and
 * type are set last. A template that cannot be parsed raises LoadDefaultJsonFailedException.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.priritor.atlasplugins.samlsso.ResourceLoader;
import com.priritor.atlasplugins.samlsso.SAMLSSORuntimeException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NewIdpConfigurationProvider {

    private static final Logger logger = LoggerFactory.getLogger(com.priritor.atlasplugins.samlsso.configuration.NewIdpConfigurationProvider.class);

    private final ConfigurationDefaultSetter configurationDefaultSetter;
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    public NewIdpConfigurationProvider(ConfigurationDefaultSetter configurationDefaultSetter) {
        this.configurationDefaultSetter = configurationDefaultSetter;
    }

    public CommonIdpConfigurationData createNewIdPConfiguration(IdPType idPType, int id, int weight) {
        // Built from the enum constant's name, so IdPType.OTHER maps to
        // data/idpDefaults/OTHER.json.
        String filename = "data/idpDefaults/" + idPType.name() + ".json";
        if (!ResourceLoader.exists(filename)) {
            logger.debug("Could not find {}, loading default.json", filename);
            filename = "data/idpDefaults/default.json";
        }
        String jsonString = ResourceLoader.load(filename);
        CommonIdpConfigurationData idpConfiguration;
        try {
            // The template's protocolType decides whether a SAML or an OIDC IdP is read.
            idpConfiguration = objectMapper.readValue(jsonString, CommonIdpConfigurationData.class);
        } catch (IOException e) {
            // A parse failure becomes an unchecked exception that names the template file and
            // keeps the cause.
            throw new LoadDefaultJsonFailedException(filename, e);
        }
        // A template that maps to neither subtype gets no extra defaults.
        if (idpConfiguration instanceof SamlIdpConfigurationData) {
            configurationDefaultSetter.addSamlDefaults((SamlIdpConfigurationData) idpConfiguration);
        } else if (idpConfiguration instanceof OidcIdpConfigurationData) {
            configurationDefaultSetter.addOidcDefaults((OidcIdpConfigurationData) idpConfiguration);
        }
        // These are set after the defaults, so the caller's id, weight and type override any
        // values from the template or the defaults.
        idpConfiguration.id = id;
        idpConfiguration.weight = weight;
        idpConfiguration.idpType = idPType;
        return idpConfiguration;
    }

    /**
     * Thrown when a template cannot be parsed; the message includes the file that failed.
     */
    public static class LoadDefaultJsonFailedException extends SAMLSSORuntimeException {
        public LoadDefaultJsonFailedException(String filename, Throwable cause) {
            super("Loading default IdPConfiguration from JSON " + filename + " failed", cause);
        }
    }
}
