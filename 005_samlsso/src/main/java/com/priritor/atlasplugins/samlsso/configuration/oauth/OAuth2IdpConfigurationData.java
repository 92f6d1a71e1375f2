/*
 * Holds the settings of one OAuth2 identity provider as public fields that are read and written as
 * JSON: client credentials, flow, scopes, the authorization, token and user-info endpoints, extra
 * request parameters and headers for each endpoint, the auth scheme and the PKCE options. Unknown
 * JSON properties are ignored on reading. The copy constructor builds independent lists from
 * another instance and derives idpId from its client id, while the no-argument constructor leaves
 * the field defaults in place.
 */
package com.priritor.atlasplugins.samlsso.configuration.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.PkceType;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oidc.OAuthFlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class OAuth2IdpConfigurationData extends CommonIdpConfigurationData {

    public String clientId;
    public String clientSecret;
    /**
     * Defaults apply when a value is absent: the authorization-code flow, empty lists, user info
     * fetched and the Bearer scheme. PKCE is off but preset to S256, so switching it on needs no
     * separate method choice.
     */
    public OAuthFlow oAuthFlow = OAuthFlow.AUTHN_CODE;
    public List<String> scopes = new ArrayList<>();
    public String authEndpoint;
    public String tokenEndpoint;
    public List<String> userInfoEndpoints = new ArrayList<>();
    public boolean fetchUserInfo = true;
    public List<KeyValue> additionalAuthEndpointRequestParameters = new ArrayList<>();
    public List<KeyValue> additionalTokenEndpointRequestParameters = new ArrayList<>();
    public List<KeyValue> additionalUserInfoEndpointRequestParameters = new ArrayList<>();
    public List<KeyValue> authEndpointRequestHeaders = new ArrayList<>();
    public List<KeyValue> tokenEndpointRequestHeaders = new ArrayList<>();
    public List<KeyValue> userInfoEndpointRequestHeaders = new ArrayList<>();
    public String authScheme = "Bearer";
    public boolean usePkce = false;
    public PkceType pkceMethod = PkceType.S256;

    public OAuth2IdpConfigurationData(OAuth2IdpConfigurationData other) {
        super(other);
        this.clientId = other.clientId;
        this.clientSecret = other.clientSecret;
        this.oAuthFlow = other.oAuthFlow;
        // Each list is copied into a new ArrayList, so adding to or removing from the copy leaves
        // the source untouched. The KeyValue elements themselves are shared between both
        // instances.
        this.scopes = new ArrayList<>(other.scopes);
        this.authEndpoint = other.authEndpoint;
        this.tokenEndpoint = other.tokenEndpoint;
        if (other.userInfoEndpoints != null) {
            this.userInfoEndpoints = new ArrayList<>(other.userInfoEndpoints);
        } else {
            // A null source list yields an empty, immutable list rather than null.
            userInfoEndpoints = Collections.emptyList();
        }
        this.fetchUserInfo = other.fetchUserInfo;
        this.additionalAuthEndpointRequestParameters = new ArrayList<>(other.additionalAuthEndpointRequestParameters);
        this.additionalTokenEndpointRequestParameters = new ArrayList<>(other.additionalTokenEndpointRequestParameters);
        this.additionalUserInfoEndpointRequestParameters = new ArrayList<>(other.additionalUserInfoEndpointRequestParameters);
        this.authEndpointRequestHeaders = new ArrayList<>(other.authEndpointRequestHeaders);
        this.tokenEndpointRequestHeaders = new ArrayList<>(other.tokenEndpointRequestHeaders);
        this.userInfoEndpointRequestHeaders = new ArrayList<>(other.userInfoEndpointRequestHeaders);
        this.authScheme = other.authScheme;
        this.usePkce = other.usePkce;
        this.pkceMethod = other.pkceMethod;

        // idpId is taken from the client id, which matches how the running configuration reports
        // its IdP id.
        this.idpId = other.clientId;
    }


    public OAuth2IdpConfigurationData() {
    }



}
