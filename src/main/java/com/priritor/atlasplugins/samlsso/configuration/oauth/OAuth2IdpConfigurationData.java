/*
 * Holds the settings for one OAuth 2 identity provider as public fields that Jackson serializes:
 * client credentials, flow, scopes, endpoints, extra request parameters and headers, PKCE and
 * single-logout options. Unknown JSON properties are ignored when reading. The copy constructor
 * builds a duplicate with its own lists, and the no-arg constructor turns off the inherited
 * additional-authentication flag.
 */
package com.priritor.atlasplugins.samlsso.configuration.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.configuration.CommonIdpConfigurationData;
import com.priritor.atlasplugins.samlsso.oidcandoauth.oauth2.PkceType;
import com.priritor.atlasplugins.samlsso.oidc.OAuthFlow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude
public class OAuth2IdpConfigurationData extends CommonIdpConfigurationData {

    public String clientId;
    public String clientSecret;

    public OAuthFlow oAuthFlow = OAuthFlow.AUTHN_CODE;

    public List<String> scopes = new ArrayList<>();

    public String authEndpoint;
    public String tokenEndpoint;

    /*
     * Multiple endpoints can be configured
     */
    public List<String> userInfoEndpoints = new ArrayList<>();

    public boolean fetchUserInfo = true;

    //=== Additional Key/Value Pairs
    public List<KeyValue> additionalAuthEndpointRequestParameters = new ArrayList<>();
    public List<KeyValue> additionalTokenEndpointRequestParameters = new ArrayList<>();
    public List<KeyValue> additionalUserInfoEndpointRequestParameters = new ArrayList<>();

    public List<KeyValue> authEndpointRequestHeaders = new ArrayList<>();
    public List<KeyValue> tokenEndpointRequestHeaders = new ArrayList<>();
    public List<KeyValue> userInfoEndpointRequestHeaders = new ArrayList<>();

    public String authScheme = "Bearer";

    public boolean usePkce = false;
    public PkceType pkceMethod = PkceType.S256;

    public boolean doSingleLogout = false;

    public String endSessionEndpoint;

    public OAuth2IdpConfigurationData(OAuth2IdpConfigurationData other) {
        super(other);

        clientId = other.clientId;
        clientSecret = other.clientSecret;

        oAuthFlow = other.oAuthFlow;
        // new ArrayList gives the copy its own list, so adding to or removing from it leaves the
        // source alone. The elements themselves are shared, not cloned.
        scopes = new ArrayList<>(other.scopes);

        authEndpoint = other.authEndpoint;
        tokenEndpoint = other.tokenEndpoint;

        if (other.userInfoEndpoints != null) {
            userInfoEndpoints = new ArrayList<>(other.userInfoEndpoints);
        } else {
            // Collections.emptyList is immutable, so a copy made from a source with null endpoints
            // cannot have endpoints added to it later.
            userInfoEndpoints = Collections.emptyList();
        }

        fetchUserInfo = other.fetchUserInfo;

        additionalAuthEndpointRequestParameters = new ArrayList<>(other.additionalAuthEndpointRequestParameters);
        additionalTokenEndpointRequestParameters = new ArrayList<>(other.additionalTokenEndpointRequestParameters);
        additionalUserInfoEndpointRequestParameters = new ArrayList<>(other.additionalUserInfoEndpointRequestParameters);

        authEndpointRequestHeaders = new ArrayList<>(other.authEndpointRequestHeaders);
        tokenEndpointRequestHeaders = new ArrayList<>(other.tokenEndpointRequestHeaders);
        userInfoEndpointRequestHeaders = new ArrayList<>(other.userInfoEndpointRequestHeaders);

        authScheme = other.authScheme;

        usePkce = other.usePkce;
        pkceMethod = other.pkceMethod;

        // idpId takes the source's clientId, not the source's idpId.
        idpId = other.clientId;
        doSingleLogout = other.doSingleLogout;
        endSessionEndpoint = other.endSessionEndpoint;

    }

    public OAuth2IdpConfigurationData() {
        super();
        // Only this constructor sets enableAdditionalAuthentication here. The copy constructor
        // leaves that field to super(other).
        this.enableAdditionalAuthentication = false;
    }

}
