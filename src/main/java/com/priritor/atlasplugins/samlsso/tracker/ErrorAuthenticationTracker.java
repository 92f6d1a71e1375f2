/*
 * Provides a tracker that reports a failure: its constructors log an error with the message and
 * the throwable through slf4j, then expose a fixed tracker id and a status that is always ERROR.
 * Every setter drops its argument, and every getter answers null or false. The constructors all
 * funnel into the two-argument one. A throwable alone leaves the message null, so the throwable's
 * message is logged instead. A message alone gets a fresh Exception, so a stack trace is still
 * logged.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorAuthenticationTracker
extends DummyAuthenticationTracker
implements AuthenticationTracker
{
	private static final Logger logger = LoggerFactory.getLogger(ErrorAuthenticationTracker.class);


	public ErrorAuthenticationTracker(Throwable t) {
		// The null message makes the two-argument constructor fall back to t.getMessage() for the
		// log line.
		this(null, t);
	}

	public ErrorAuthenticationTracker(String message) {
		// The new Exception records the stack at the point of construction, so the log shows where
		// this tracker was created.
		this(message, new Exception());
	}

	public ErrorAuthenticationTracker(String message, Throwable t) {
		super(message, t);
		String errorMsg = message;
		// A non-null message always wins. If the message is null and t is too, errorMsg stays null
		// and the log prints "null".
		if (message == null && t != null) {
			errorMsg = t.getMessage();
		}
		// t has no matching {} placeholder and is the last argument, so slf4j logs it as the
		// throwable with its stack trace.
		logger.error("Something bad happened, creating ErrorAuthenticationTracker with message {} ", errorMsg, t);
	}

	@Override
	public String getTrackerId() {
		// This id is the same one ReadOnlyModeAuthenticationTracker returns, so the id alone does
		// not tell the two apart.
		return "_____ERROR_____";
	}

	@Override
	public SAMLAuthenticationTracker.Status getStatus() {
		// The status is ERROR no matter what setStatus received.
		return SAMLAuthenticationTracker.Status.ERROR;
	}

	/**
	 * Status changes are ignored, which keeps getStatus fixed at ERROR.
	 */
	@Override
	public void setStatus(SAMLAuthenticationTracker.Status newStatus) {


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
	 * Identity writes are dropped, and the matching getters return null.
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

	/**
	 * Both user flags always read false, whatever was set.
	 */
	@Override
	public boolean isCreatedUser() {
		return false;
	}

	@Override
	public void setCreatedUser(boolean created) {
	}

	@Override
	public boolean isUpdatedUser() {
		return false;
	}

	@Override
	public void setUpdatedUser(boolean updated) {
	}

	@Override
	public String getConfirmationMessage() {
		return null;
	}

	@Override
	public void setConfirmationMessage(String confirmationMessage) {

	}

	@Override
	public void setProtocolType(ProtocolType type) {
		
	}

	@Override
	public String getProtocolType() {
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
     * The OAuth2 setters below discard their values, and the getters always return null.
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

    @Override
    public void setCodeVerifier(String codeVerifier) {
    	
    }

    @Override
    public String getCodeVerifier() {
    	return null;
    }

    @Override
    public void setIdToken(String idToken) {
    	
    }

    @Override
    public String getIdToken() {
    	return null;
    }

}
