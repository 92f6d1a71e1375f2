package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;

import de.priritor.atlasuser.api.user.AtlasUserResult;

import javax.annotation.Nonnull;

/**
 * Signals a SAML authentication failure caused by an unexpected AtlasUserResult and carries the
 * AuthenticationTracker to the parent exception; both constructors build the message from the
 * result's messages.
 */
public class UnexpectedAtlasUserResultException  extends SamlAuthenticationException {

    public UnexpectedAtlasUserResultException(@Nonnull String message, @Nonnull AtlasUserResult atlasUserResult, @Nonnull AuthenticationTracker tracker) {
        super(createMessage(message, atlasUserResult), tracker);
    }

    public UnexpectedAtlasUserResultException(@Nonnull AtlasUserResult atlasUserResult, @Nonnull AuthenticationTracker tracker) {
        super(createMessage("Unexpected AtlasUser-Result", atlasUserResult), tracker);
    }

    /**
     * Appends ": " and the result's messages joined by spaces when they are present, e.g.
     * "Unexpected AtlasUser-Result: a b". A null message leaves only that suffix.
     */
    private static String createMessage(String message, AtlasUserResult atlasUserResult) {
        StringBuilder msgBuilder = new StringBuilder();
        if (message != null) {
            msgBuilder.append(message);
        }
        atlasUserResult.getMessages().ifPresent(msg -> {
            msgBuilder.append(": ").append(String.join(" ", msg));
        });
        return msgBuilder.toString();
    }
}
