package com.priritor.atlasplugins.samlsso.oidc;

import javax.annotation.Nonnull;

/**
 * States all possible OAuth2/OIDC flows.
 */
public enum OAuthFlow {

    /**
     * The names are sent as the response_type parameter, so they must match the OAuth values.
     */
    AUTHN_CODE("code"),
    IMPLICIT("id_token");

    private final String flowName;

    OAuthFlow(@Nonnull String flowName) {
        this.flowName = flowName;
    }

    /**
     * The flow name string to communicate
     * arcoss the wire.
     *
     * @return The flow name.
     */
    @Nonnull
    public String getFlowName() {
        return flowName;
    }
}
