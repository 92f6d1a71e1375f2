package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.LoginInformation;

import java.util.List;

import org.slf4j.Logger;

/**
 * The record of one login or logout attempt: its state, the messages, exceptions, requests and SAML
 * messages seen on the way, and the ids and relay states the SAML engine needs to match an answer to
 * its request.
 */
public interface SAMLAuthenticationTracker {

    enum Status { NEW, IN_PROGRESS, IDP_SELECTION, LOGIN_PAGE, SESSION_PRESENT, LOGGED_IN, LOGGED_OUT, REAUTHENTICATED, FAILED, ERROR }

    enum Level { DEBUG, INFO, WARNING, ERROR }

    /**
     * Where the SAML exchange stands, as the engine sees it.
     */
    enum SamlStatus { NONE, SENT_AUTHN_REQUEST, RECEIVED_RESPONSE, RESPONSE_VALID, SENT_LOGOUT_REQUEST, RECEIVED_LOGOUT_REQUEST,
        SENT_LOGOUT_RESPONSE, RECEIVED_LOGOUT_RESPONSE, ERROR }

    String getTrackerId();

    Status getStatus();

    void setStatus(Status status);

    String getStatusMessage();

    void setStatusMessage(String statusMessage);

    SamlStatus getSamlStatus();

    void setSamlStatus(SamlStatus samlStatus);

    String getNotificationMail();

    void setNotificationMail(String emailAddress);

    LoginInformation getLoginInformation();

    void setLoginInformation(LoginInformation loginInformation);

    /**
     * Stores the message with its placeholders filled in and logs it to the given logger at the given
     * level; a Throwable as the last argument is kept as an exception info too.
     */
    void add(Logger logger, Level level, String message, Object... args);

    /**
     * Kept as an exception info together with its cause chain.
     */
    void add(Throwable throwable);

    void add(RequestInfo requestInfo);

    /**
     * An equal information (same message id and direction) replaces the one kept before.
     */
    void add(SAMLMessageInformation samlMessageInformation);

    /**
     * Each entry holds the text with its placeholders filled in, while the logger is given the raw
     * pattern and arguments.
     */
    List<MessageWithTimestamp> getMessages();

    List<ExceptionInfo> getExceptionInfos();

    List<RequestInfo> getRequestInfos();

    /**
     * One entry per message id and direction, as SAMLMessageInformation.equals defines them.
     */
    List<SAMLMessageInformation> getSAMLMessageInformations();

    long getCreated();

    /**
     * Milliseconds since the epoch. Equal to getCreated until the first change.
     */
    long getLastModified();

    String getCreatedUTCString();

    String getLastModifiedUTCString();

    String getIncomingRelayState();

    void setIncomingRelayState(String relayState);

    String getOutgoingRelayState();

    void setOutgoingRelayState(String relayState);

    String getSamlRequestId();

    void setSamlRequestId(String requestId);

    String getSamlLogoutRequestId();

    void setSamlLogoutRequestId(String logoutRequestId);

    /**
     * Listeners hear only of changes the implementation reports. SimpleSAMLAuthenticationTracker
     * reports only status, status message and SAML status.
     */
    void addListener(SAMLAuthenticationTrackerListener listener);
}
