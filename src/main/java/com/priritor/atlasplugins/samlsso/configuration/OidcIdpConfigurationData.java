package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;

import java.util.ArrayList;
import java.util.List;

/**
 * An OpenID Connect IdP: an OAuth2 IdP whose id token is checked against the issuer and the keys
 * of its JWKS endpoint.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OidcIdpConfigurationData extends OAuth2IdpConfigurationData {

    public String issuer;

    public String userInfoEndpoint;

    public String jwksUri;

    /**
     * The discovery document the endpoints were read from, if any.
     */
    public String wellKnownUrl;

    /**
     * Starts empty so the copy constructor can copy it; a null set through JSON would make that
     * copy throw.
     */
    public List<String> supportedSigningAlgorithms = new ArrayList<>();

    public OidcIdpConfigurationData() {
        super();
        // Set after super() so every instance, including ones Jackson builds, reports OIDC.
        protocolType = ProtocolType.OIDC;
    }

    public OidcIdpConfigurationData(OidcIdpConfigurationData other) {
        super(other);
        issuer = other.issuer;
        userInfoEndpoint = other.userInfoEndpoint;
        jwksUri = other.jwksUri;
        wellKnownUrl = other.wellKnownUrl;
        // A new list, so edits to the copy do not reach the original.
        supportedSigningAlgorithms = new ArrayList<>(other.supportedSigningAlgorithms);
    }
}
