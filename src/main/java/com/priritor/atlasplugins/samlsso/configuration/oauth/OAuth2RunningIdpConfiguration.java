/*
 * Wraps one OAuth2 IdP configuration object for use at runtime and exposes its fields through
 * getters, alongside the user adapter held by the base class. The data object is kept by
 * reference, so later changes to it show through the getters. List getters return a new ArrayList
 * on each call, so callers can modify the result without touching the stored configuration.
 */
package com.priritor.atlasplugins.samlsso.configuration.oauth;

import com.priritor.atlasplugins.samlsso.configuration.CommonRunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.PkceType;
import com.priritor.atlasplugins.samlsso.oidc.OAuthFlow;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/*
This is a Running configuration.
It is enhanced with additional information like the AtlasUserAdapter
 */
public class OAuth2RunningIdpConfiguration extends CommonRunningIdpConfiguration {

    private final OAuth2IdpConfigurationData oauthIdpConfigurationData;

    public OAuth2RunningIdpConfiguration(@Nonnull OAuth2IdpConfigurationData oauthIdpConfigurationData, @Nullable AtlasUserAdapter atlasUserAdapter) {
        super(oauthIdpConfigurationData, atlasUserAdapter);
        this.oauthIdpConfigurationData = oauthIdpConfigurationData;
    }

    @Override
    public String getIdpId() {
        // The IdP id is the client id, the same value the data class's copy constructor puts into
        // idpId.
        return oauthIdpConfigurationData.clientId;
    }

    public String getClientId() {
        return oauthIdpConfigurationData.clientId;
    }

    public String getClientSecret() {
        return oauthIdpConfigurationData.clientSecret;
    }

    public OAuthFlow getOauthFlow() {
        return oauthIdpConfigurationData.oAuthFlow;
    }

    public String getScopesAsString() {
        // Scopes are joined with single spaces, so [openid, email] gives "openid email".
        return String.join(" ", oauthIdpConfigurationData.scopes);
    }

    public List<String> getScopes() {
        return new ArrayList<>(oauthIdpConfigurationData.scopes);
    }

    public String getAuthEndpoint() {
        return oauthIdpConfigurationData.authEndpoint;
    }

    public String getTokenEndpoint() {
        return oauthIdpConfigurationData.tokenEndpoint;
    }

    public List<String> getUserInfoEndpoints() {
        return new ArrayList<>(oauthIdpConfigurationData.userInfoEndpoints);
    }

    public boolean isFetchUserInfo() {
        return oauthIdpConfigurationData.fetchUserInfo;
    }

    /**
     * This getter reads additionalAuthEndpointRequestParameters, although its name drops the word
     * Endpoint. The copy is shallow: the KeyValue objects are the same ones stored in the
     * configuration.
     */
    public List<KeyValue> getAdditionalAuthRequestParameters() {
        return new ArrayList<>(oauthIdpConfigurationData.additionalAuthEndpointRequestParameters);
    }

    public List<KeyValue> getAdditionalTokenEndpointRequestParameters() {
        return new ArrayList<>(oauthIdpConfigurationData.additionalTokenEndpointRequestParameters);
    }
    public List<KeyValue> getAdditionalUserInfoEndpointRequestParameters() {
        return new ArrayList<>(oauthIdpConfigurationData.additionalUserInfoEndpointRequestParameters);
    }

    public List<KeyValue> getAuthEndpointRequestHeaders() {
        return new ArrayList<>(oauthIdpConfigurationData.authEndpointRequestHeaders);
    }
    public List<KeyValue> getTokenEndpointRequestHeaders() {
        return new ArrayList<>(oauthIdpConfigurationData.tokenEndpointRequestHeaders);
    }
    public List<KeyValue> getUserInfoEndpointRequestHeaders() {
        return new ArrayList<>(oauthIdpConfigurationData.userInfoEndpointRequestHeaders);
    }

    public String getAuthScheme() {
        return oauthIdpConfigurationData.authScheme;
    }

    /**
     * This tells whether PKCE is used. getPkceMethod returns a method even when this is false,
     * with S256 as the default.
     */
    public boolean usePkce(){
        return oauthIdpConfigurationData.usePkce;
    }

    public PkceType getPkceMethod(){
        return oauthIdpConfigurationData.pkceMethod;
    }

    public boolean isSingleLoutoutEnabled() {
        // doSingleLogout and endSessionEndpoint are not declared in the OAuth2 data class, so they
        // come from its superclass and are read directly.
        return oauthIdpConfigurationData.doSingleLogout;
    }

    public String getEndSessionEndpoint() {
        return oauthIdpConfigurationData.endSessionEndpoint;
    }

}
