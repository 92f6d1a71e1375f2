package com.priritor.atlasplugins.samlsso.userauth;

import java.security.Principal;

import javax.annotation.Nullable;

/**
 * The user to log in, and whether this login changed the user, which stays active.
 */
public class PrincipalAndModified {

    /**
     * Null when no user is to be logged in; callers check before use.
     */
    private final Principal principal;
    /**
     * False when the login did not change the user, or the user is not active.
     */
    private final boolean modifiedAndActive;

    public PrincipalAndModified(@Nullable Principal principal, boolean modifiedAndActive) {
        this.principal = principal;
        this.modifiedAndActive = modifiedAndActive;
    }

    @Nullable
    public Principal getPrincipal() {
        return principal;
    }

    public boolean isModifiedAndActive() {
        return modifiedAndActive;
    }
}
