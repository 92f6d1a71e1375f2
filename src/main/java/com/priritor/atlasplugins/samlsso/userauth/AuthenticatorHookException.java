/*
 * Unchecked exception for AuthenticatorHook failures that carries the AuthenticationTracker of the
 * login in progress, so login handlers can catch it and attach the same tracker to a
 * LoginHandlerException.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.WithTracker;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AuthenticatorHookException extends RuntimeException implements WithTracker<AuthenticationTracker> {

    /** Class version number for serialization */
    private static final long serialVersionUID = 1L;

    private final AuthenticationTracker tracker;

    /**
     * Only this constructor registers the exception with the tracker through add; the cause-based
     * constructors just keep a reference to it.
     */
    public AuthenticatorHookException(@Nonnull String message, @Nonnull AuthenticationTracker tracker) {
        super(message);
        this.tracker = tracker;
        tracker.add(this);
    }

    public AuthenticatorHookException(@Nonnull Throwable cause, @Nonnull AuthenticationTracker tracker) {
        // The message is copied from the cause and may be null, and the login handler then falls
        // back to the cause's class and message.
        super(cause.getMessage(), cause);
        this.tracker = tracker;
    }

    public AuthenticatorHookException(@Nonnull String message, @Nonnull Throwable cause, @Nonnull AuthenticationTracker tracker) {
        super(message, cause);
        this.tracker = tracker;
    }

    @Override
    @Nullable
    public AuthenticationTracker getTracker() {
        return this.tracker;
    }

}
