package com.priritor.atlasplugins.samlsso.configuration;

import com.auth0.jwk.Jwk;
import com.auth0.jwk.JwkException;
import com.auth0.jwk.JwkProvider;
import com.auth0.jwk.JwkProviderBuilder;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Running view of an OpenID Connect IdP: the OAuth2 settings plus what the id token is checked
 * against.
 */
public class OidcRunningIdpConfiguration extends OAuth2RunningIdpConfiguration {

    private final OidcIdpConfigurationData oidcIdpConfigurationData;
    /**
     * Built on the first key lookup and then kept; a later change to jwksUri in the data is not
     * picked up by this instance.
     */
    private JwkProvider jwkProvider;

    public OidcRunningIdpConfiguration(@Nonnull OidcIdpConfigurationData oidcIdpConfigurationData, @Nullable AtlasUserAdapter atlasUserAdapter) {
        super(oidcIdpConfigurationData, atlasUserAdapter);
        this.oidcIdpConfigurationData = oidcIdpConfigurationData;
    }

    public String getIssuer() {
        return oidcIdpConfigurationData.issuer;
    }

    public String getUserInfoEndpoint() {
        return oidcIdpConfigurationData.userInfoEndpoint;
    }

    public String getWellKnownUrl() {
        return oidcIdpConfigurationData.wellKnownUrl;
    }

    public List<String> getSupportedSigningAlgorithms() {
        // A copy, so callers cannot change the stored list.
        return new ArrayList<>(oidcIdpConfigurationData.supportedSigningAlgorithms);
    }

    /**
     * The key with this id from the IdP's JWKS endpoint; the keys are fetched on first use and
     * cached by the provider.
     */
    public synchronized Jwk getKeyFromKeyStore(String kid) throws JwkException {
        // synchronized keeps concurrent first calls from building two providers.
        if (jwkProvider == null) {
            try {
                jwkProvider = new JwkProviderBuilder(new URL(oidcIdpConfigurationData.jwksUri)).build();
            } catch (MalformedURLException e) {
                // jwkProvider stays null after this, so the next call tries the URI again.
                throw new JwkException("Invalid JWKS URI " + oidcIdpConfigurationData.jwksUri, e);
            }
        }
        // Throws a JwkException when no key with this kid is found or the keys cannot be fetched.
        return jwkProvider.get(kid);
    }
}
