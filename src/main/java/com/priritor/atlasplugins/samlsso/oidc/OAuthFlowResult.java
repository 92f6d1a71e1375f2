package com.priritor.atlasplugins.samlsso.oidc;

import de.priritor.commons.data.StructuredData;

import javax.annotation.Nonnull;

/**
 * Holds the result of the OAuth process. Either you get an error,
 * meaning not success or join any user with the claims as well
 * as other options from the configuration.
 */
public class OAuthFlowResult {

    private final boolean isSuccess;
    private final String errorMessage;
    private final StructuredData userClaims;

    /**
     * On failure.
     *
     * @param errorMessage Not null. Message to display to the user.
     */
    public OAuthFlowResult(@Nonnull String errorMessage) {
        // A failure result never carries claims, so callers cannot use data from a failed flow.
        this.isSuccess = false;
        this.errorMessage = errorMessage;
        this.userClaims = StructuredData.create();
    }

    /**
     * On success.
     *
     * @param userClaims All claims coming from the IdP. Not null.
     */
    public OAuthFlowResult(@Nonnull StructuredData userClaims) {
        this.isSuccess = true;
        // An empty message marks success, as getErrorMessage promises.
        this.errorMessage = "";
        // The claims are copied so the result does not depend on later changes to the caller's
        // object.
        this.userClaims = StructuredData.create(userClaims);
    }

    /**
     * True, if all worked out as expected.
     *
     * @return True, if we can trust the {@link #getUserClaims()} data to create
     * the user.
     */
    public boolean isSuccess() {
        return isSuccess;
    }

    /**
     * Message to display to the user/log.
     *
     * @return Empty on success. Otherwise error message to display.
     */
    @Nonnull
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Returns all user claims.
     *
     * @return The user claims. Empty on failure.
     */
    @Nonnull
    public StructuredData getUserClaims() {
        return userClaims;
    }
}
