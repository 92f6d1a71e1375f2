/*
 * Implements a tracker that stores nothing, for places where no real tracker exists. It always
 * reports status ERROR and SAML status NONE. Its status message is the one it was made with, and
 * it holds at most one exception info, built from the constructor's throwable. Every setter, the
 * add methods for exceptions, requests and SAML messages, and addListener do nothing. Messages
 * given to add with a logger are only logged, prefixed with the fixed id DUMMY.
 */
package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.LoginInformation;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * A tracker that keeps nothing: for places where no real tracker can be had. It answers with the
 * message and exception it was made with; setters are ignored and added messages only logged.
 */
public class DummyAuthenticationTracker implements SAMLAuthenticationTracker {

    private final String message;
    private final List<ExceptionInfo> exceptionInfos;
    /**
     * Fixed at construction and reported as both created and last modified, since nothing can
     * change the tracker.
     */
    private final long created = System.currentTimeMillis();

    public DummyAuthenticationTracker(String message, Throwable throwable) {
        this.message = message;
        // A null throwable gives an empty list, and any other throwable a one-element list. Both
        // lists are immutable, so callers cannot add to what getExceptionInfos returns.
        this.exceptionInfos = throwable == null ? Collections.emptyList()
                : Collections.singletonList(new ImmutableExceptionInfo(throwable));
    }

    @Override
    public String getTrackerId() {
        // Every instance returns the same fixed id, which also prefixes each logged message.
        return "DUMMY";
    }

    @Override
    public Status getStatus() {
        return Status.ERROR;
    }

    @Override
    public void setStatus(Status status) {
    }

    @Override
    public String getStatusMessage() {
        return message;
    }

    @Override
    public void setStatusMessage(String statusMessage) {
    }

    @Override
    public SamlStatus getSamlStatus() {
        return SamlStatus.NONE;
    }

    @Override
    public void setSamlStatus(SamlStatus samlStatus) {
    }

    @Override
    public String getNotificationMail() {
        return null;
    }

    @Override
    public void setNotificationMail(String emailAddress) {
    }

    @Override
    public LoginInformation getLoginInformation() {
        return null;
    }

    @Override
    public void setLoginInformation(LoginInformation loginInformation) {
    }

    @Override
    public void add(Logger logger, Level level, String message, Object... args) {
        // Logs only; nothing is stored, so getMessages stays empty. For the message "x" the logged
        // text is "DUMMY: x". A trailing Throwable argument is not kept as an exception info.
        TrackerUtil.log(getTrackerId() + ": " + message, level, logger, args);
    }

    @Override
    public void add(Throwable throwable) {
    }

    @Override
    public void add(RequestInfo requestInfo) {
    }

    @Override
    public void add(SAMLMessageInformation samlMessageInformation) {
    }

    @Override
    public List<MessageWithTimestamp> getMessages() {
        return Collections.emptyList();
    }

    @Override
    public List<ExceptionInfo> getExceptionInfos() {
        return exceptionInfos;
    }

    @Override
    public List<RequestInfo> getRequestInfos() {
        return Collections.emptyList();
    }

    @Override
    public List<SAMLMessageInformation> getSAMLMessageInformations() {
        return Collections.emptyList();
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public long getLastModified() {
        // Same as created, because no call records a change.
        return created;
    }

    @Override
    public String getCreatedUTCString() {
        return TrackerUtil.toUTCString(created);
    }

    @Override
    public String getLastModifiedUTCString() {
        return TrackerUtil.toUTCString(created);
    }

    @Override
    public String getIncomingRelayState() {
        return null;
    }

    @Override
    public void setIncomingRelayState(String relayState) {
    }

    @Override
    public String getOutgoingRelayState() {
        return null;
    }

    @Override
    public void setOutgoingRelayState(String relayState) {
    }

    @Override
    public String getSamlRequestId() {
        return null;
    }

    @Override
    public void setSamlRequestId(String requestId) {
    }

    @Override
    public String getSamlLogoutRequestId() {
        return null;
    }

    @Override
    public void setSamlLogoutRequestId(String logoutRequestId) {
    }

    @Override
    public void addListener(SAMLAuthenticationTrackerListener listener) {
    }
}
