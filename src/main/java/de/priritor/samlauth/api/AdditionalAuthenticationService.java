/*
 * Second-step authentication within SAML sessions, tracked by id. It can request authentication
 * for a user, issue and confirm tokens, report status, and check whether a status belongs to the
 * current request's session.
 */
package de.priritor.samlauth.api;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServletRequest;

public interface AdditionalAuthenticationService {

    String SESSION_ATTRIBUTE_PREFIX = "ADDITIONALAUTH_";

    AdditionalAuthenticationData requestAuthentication(@Nonnull HttpServletRequest request, String userId);

    String createConfirmToken(@Nonnull String id);

    boolean confirm(@Nonnull String token);

    AdditionalAuthenticationStatus getStatus(@Nonnull String id);

    boolean isEnabledAndSamlSession(@Nonnull HttpServletRequest request);

    boolean isSameSession(final AdditionalAuthenticationStatus status, final HttpServletRequest request, boolean strict);

    default boolean isSameSession(final AdditionalAuthenticationStatus status, final HttpServletRequest request) {
        // The shorter form always performs the strict session comparison.
        return isSameSession(status, request, true);
    }

}
