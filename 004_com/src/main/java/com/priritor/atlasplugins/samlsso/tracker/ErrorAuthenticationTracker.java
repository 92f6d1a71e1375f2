/*
 * Stands in for a real tracker when tracking fails. It logs the failure once at construction and
 * reports a fixed tracker id and a fixed ERROR status. Every value written through the accessors
 * it declares is discarded, and every read returns null or false. The one-argument constructors
 * funnel into the two-argument form, which hands the message and throwable to the parent and then
 * logs them.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorAuthenticationTracker extends DummyAuthenticationTracker implements AuthenticationTracker {
    private static final Logger logger = LoggerFactory.getLogger(ErrorAuthenticationTracker.class);
    public ErrorAuthenticationTracker(Throwable t) {
        this(null, t);
    }

    /**
     * A fresh Exception is created so that the logged stack trace shows where this tracker was
     * built, even though nothing was thrown.
     */
    public ErrorAuthenticationTracker(String message) {
        this(message, new Exception());
    }

    public ErrorAuthenticationTracker(String error, Throwable throwable) {
        super(error, throwable);
        // When no message is given, the throwable's own message is logged instead. If both are
        // null, the log line shows a null message.
        String errorMsg = error;
        if (error == null && throwable != null) {
            errorMsg = throwable.getMessage();
        }
        // The throwable comes last, after the only placeholder, so SLF4J logs it with its stack
        // trace rather than substituting it into the text.
        logger.error("Something bad happened, creating ErrorAuthenticationTracker with message {} ", errorMsg, throwable);
    }

    /**
     * Every instance returns this same id, whatever the error was.
     */
    @Override
    public String getTrackerId() {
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

    /**
     * The OIDC client id and nonce are dropped like the other fields, and reads give null.
     */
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
