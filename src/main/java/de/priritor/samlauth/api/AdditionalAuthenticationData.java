package de.priritor.samlauth.api;

/**
 * The answer to a request for additional authentication: whether it can be done for the session,
 * the id whose status can be polled, the URL the user is sent to, and the URL of the status.
 */
public interface AdditionalAuthenticationData {

    boolean isEnabled();

    String getStatusId();

    String getAuthenticationUrl();

    String getStatusUrl();
}
