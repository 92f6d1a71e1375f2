/*
 * Read-only state of one additional-authentication attempt, which may carry no user id.
 */
package de.priritor.samlauth.api;

import javax.annotation.Nullable;

public interface AdditionalAuthenticationStatus {

    String getId();

    String getStatusMessage();

    boolean isSuccess();

    boolean isConfirmed();

    boolean isDone();

    long getLastModified();

    @Nullable String getUserId();

}
