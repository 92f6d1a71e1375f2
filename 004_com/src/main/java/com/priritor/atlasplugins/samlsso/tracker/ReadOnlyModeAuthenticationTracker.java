/*
 * Placeholder tracker that carries a fixed explanatory message and no throwable. Like the error
 * tracker, it reports the id ERROR and the status ERROR and ignores status changes and every other
 * write. Reads return null or false, so callers that check only the id or the status cannot tell
 * the two apart. Unlike the error tracker, its constructor logs nothing.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;

public class ReadOnlyModeAuthenticationTracker extends DummyAuthenticationTracker implements AuthenticationTracker {

    public ReadOnlyModeAuthenticationTracker() {
        // No throwable is passed, so only the message reaches the parent, and nothing is logged
        // here.
        super("Trackers are not available in read only mode", null);
    }

    @Override
    public String getTrackerId() {
        // This is the same fixed id as ErrorAuthenticationTracker, so code that branches on this
        // id treats read-only mode as an error.
        return "ERROR";
    }

    @Override
    public Status getStatus() {
        return Status.ERROR;
    }

    @Override
    public void setStatus(Status newStatus) {
        // we keep the status at error all the time
    }

    @Override
    public String getSelectionMethod() {
        return null;
    }

    @Override
    public void setSelectionMethod(String selectionMethod) {

    }

    @Override
    public String getOriginalUrl() {
        return null;
    }

    @Override
    public void setOriginalUrl(String originalUrl) {

    }

    @Override
    public String getFullRedirectUrl() {
        return null;
    }

    @Override
    public void setFullRedirectUrl(String fullRedirectUrl) {

    }

    /**
     * User id, name and email writes are dropped, so a login flow using this tracker keeps no
     * record of who signed in.
     */
    @Override
    public void setUserId(String userId) {

    }

    @Override
    public String getUserId() {
        return null;
    }

    @Override
    public void setFullName(String fullName) {

    }

    @Override
    public String getFullName() {
        return null;
    }

    @Override
    public void setEmailAddress(String emailAddress) {

    }

    @Override
    public String getEmailAddress() {
        return null;
    }

    @Override
    public boolean isCreatedUser() {
        return false;
    }

    @Override
    public void setCreatedUser(boolean createdUser) {

    }

    @Override
    public boolean isUpdatedUser() {
        return false;
    }

    @Override
    public void setUpdatedUser(boolean updatedUser) {

    }

    @Override
    public String getConfirmationMessage() {
        return null;
    }

    @Override
    public void setConfirmationMessage(String confirmationMessage) {

    }

    @Override
    public void setProtocolType(ProtocolType protocolType) {

    }

    @Override
    public ProtocolType getProtocolType() {
        return null;
    }

    @Override
    public boolean isConfirmed() {
        return false;
    }

    @Override
    public void setConfirmed(boolean confirmed) {

    }

    @Override
    public void setClientId(String clientId) {

    }

    @Override
    public String getClientId() {
        return null;
    }

    @Override
    public void setNonce(String nonce) {

    }

    @Override
    public String getNonce() {
        return null;
    }
}
