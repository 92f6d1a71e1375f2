/*
 * Keeps one tracker in memory. Setting the status, status message or SAML status calls changed(),
 * which updates lastModified and notifies every listener. The other setters and every add method
 * call only touched(), which updates lastModified without notifying. Messages, exceptions,
 * requests and listeners sit in copy-on-write lists, so iterating them needs no lock. SAML message
 * informations use a plain list guarded by synchronizing on it, because adding one must find and
 * replace an equal entry as one step. Getters return read-only views or copies.
 */
package com.priritor.samlwrapper.api.tracker;

import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.tracker.formatter.FormattingTuple;
import com.priritor.samlwrapper.api.tracker.formatter.MessageFormatter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

/**
 * A tracker kept in memory. Subclasses call changed() when a change should reach the listeners.
 */
public class SimpleSAMLAuthenticationTracker implements SAMLAuthenticationTracker {

    private final String trackerId;
    private final long created = System.currentTimeMillis();
    /**
     * Volatile, so a time written on one thread is seen by readers on another; it starts equal to
     * created.
     */
    private volatile long lastModified = created;
    /**
     * Starts at NEW, and samlStatus at NONE, until a setter changes them.
     */
    private Status status = Status.NEW;
    private String statusMessage;
    private SamlStatus samlStatus = SamlStatus.NONE;
    private String notificationMail;
    private LoginInformation loginInformation;
    private String incomingRelayState;
    private String outgoingRelayState;
    private String samlRequestId;
    private String samlLogoutRequestId;
    private final List<MessageWithTimestamp> messages = new CopyOnWriteArrayList<>();
    private final List<ExceptionInfo> exceptionInfos = new CopyOnWriteArrayList<>();
    private final List<RequestInfo> requestInfos = new CopyOnWriteArrayList<>();
    /**
     * A plain ArrayList, so every access to it locks on the list itself.
     */
    private final List<SAMLMessageInformation> samlMessageInformations = new ArrayList<>();
    /**
     * Copy-on-write: a listener added while notification is running is not called in that round.
     */
    private final List<SAMLAuthenticationTrackerListener> listeners = new CopyOnWriteArrayList<>();

    public SimpleSAMLAuthenticationTracker(String trackerId) {
        this.trackerId = trackerId;
    }

    /**
     * Marks the tracker modified and tells the listeners.
     */
    protected void changed() {
        // Listeners run on the caller's thread after lastModified is updated, so they see the new
        // time.
        lastModified = System.currentTimeMillis();
        for (SAMLAuthenticationTrackerListener listener : listeners) {
            listener.trackerChanged(this);
        }
    }

    /**
     * Updates the time only; no listener hears of the change.
     */
    private void touched() {
        lastModified = System.currentTimeMillis();
    }

    @Override
    public String getTrackerId() {
        return trackerId;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public void setStatus(Status status) {
        this.status = status;
        // Notifies after the field is set, so listeners read the new status.
        changed();
    }

    @Override
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        changed();
    }

    @Override
    public SamlStatus getSamlStatus() {
        return samlStatus;
    }

    @Override
    public void setSamlStatus(SamlStatus samlStatus) {
        this.samlStatus = samlStatus;
        changed();
    }

    @Override
    public String getNotificationMail() {
        return notificationMail;
    }

    @Override
    public void setNotificationMail(String emailAddress) {
        this.notificationMail = emailAddress;
        touched();
    }

    @Override
    public LoginInformation getLoginInformation() {
        return loginInformation;
    }

    @Override
    public void setLoginInformation(LoginInformation loginInformation) {
        this.loginInformation = loginInformation;
        touched();
    }

    @Override
    public void add(Logger logger, Level level, String message, Object... args) {
        // Fills the placeholders; for example, "user {} failed" with the argument 42 gives "user
        // 42 failed".
        FormattingTuple tuple = MessageFormatter.arrayFormat(message, args);
        messages.add(new Message(tuple.getMessage(), System.currentTimeMillis(), level));
        if (tuple.getThrowable() != null) {
            // A trailing Throwable argument is also stored through add(Throwable), so it appears
            // in getExceptionInfos.
            add(tuple.getThrowable());
        }
        touched();
        // Logs the raw message and arguments with the id as a prefix, such as "t1: user {}
        // failed", so the log line is formatted apart from the stored text.
        TrackerUtil.log(trackerId + ": " + message, level, logger, args);
    }

    @Override
    public void add(Throwable throwable) {
        // A null throwable fails here, because ImmutableExceptionInfo reads its class.
        exceptionInfos.add(new ImmutableExceptionInfo(throwable));
        touched();
    }

    @Override
    public void add(RequestInfo requestInfo) {
        requestInfos.add(requestInfo);
        touched();
    }

    @Override
    public void add(SAMLMessageInformation samlMessageInformation) {
        // The lookup and the set or add must happen under one lock; otherwise two threads could
        // both miss an equal entry and each add it.
        synchronized (samlMessageInformations) {
            int index = samlMessageInformations.indexOf(samlMessageInformation);
            if (index >= 0) {
                // Replaces the entry in place and keeps its position; for example, a second
                // OUTGOING info with id A overwrites the first one at index 0.
                samlMessageInformations.set(index, samlMessageInformation);
            } else {
                samlMessageInformations.add(samlMessageInformation);
            }
        }
        touched();
    }

    @Override
    public List<MessageWithTimestamp> getMessages() {
        // A read-only view of the live list, so later adds show through it.
        return Collections.unmodifiableList(messages);
    }

    @Override
    public List<ExceptionInfo> getExceptionInfos() {
        return Collections.unmodifiableList(exceptionInfos);
    }

    @Override
    public List<RequestInfo> getRequestInfos() {
        return Collections.unmodifiableList(requestInfos);
    }

    @Override
    public List<SAMLMessageInformation> getSAMLMessageInformations() {
        synchronized (samlMessageInformations) {
            // Copied under the lock, so the caller never iterates the list while another thread
            // changes it, and may change the copy freely.
            return new ArrayList<>(samlMessageInformations);
        }
    }

    @Override
    public long getCreated() {
        return created;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public String getCreatedUTCString() {
        return TrackerUtil.toUTCString(created);
    }

    @Override
    public String getLastModifiedUTCString() {
        return TrackerUtil.toUTCString(lastModified);
    }

    @Override
    public String getIncomingRelayState() {
        return incomingRelayState;
    }

    @Override
    public void setIncomingRelayState(String relayState) {
        this.incomingRelayState = relayState;
        touched();
    }

    @Override
    public String getOutgoingRelayState() {
        return outgoingRelayState;
    }

    @Override
    public void setOutgoingRelayState(String relayState) {
        this.outgoingRelayState = relayState;
        touched();
    }

    @Override
    public String getSamlRequestId() {
        return samlRequestId;
    }

    @Override
    public void setSamlRequestId(String requestId) {
        this.samlRequestId = requestId;
        touched();
    }

    @Override
    public String getSamlLogoutRequestId() {
        return samlLogoutRequestId;
    }

    @Override
    public void setSamlLogoutRequestId(String logoutRequestId) {
        this.samlLogoutRequestId = logoutRequestId;
        touched();
    }

    @Override
    public void addListener(SAMLAuthenticationTrackerListener listener) {
        // Duplicates are kept, so a listener added twice is called twice on each change.
        listeners.add(listener);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + trackerId + " " + status;
    }

    /**
     * An immutable message entry; getUTCString formats its timestamp on each call.
     */
    private static final class Message implements MessageWithTimestamp {
        private final String message;
        private final long timestamp;
        private final Level level;

        private Message(String message, long timestamp, Level level) {
            this.message = message;
            this.timestamp = timestamp;
            this.level = level;
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public Level getLevel() {
            return level;
        }

        @Override
        public String getUTCString() {
            return TrackerUtil.toUTCString(timestamp);
        }

        @Override
        public String toString() {
            return getUTCString() + ": " + message;
        }
    }
}
