/*
 * Provides the tracker handed out while trackers are unavailable in read-only mode. It passes a
 * fixed message and a null throwable to DummyAuthenticationTracker and logs nothing, unlike
 * ErrorAuthenticationTracker. It reports the same fixed id and an ERROR status. Every setter drops
 * its argument, and every getter returns null or false.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class ReadOnlyModeAuthenticationTracker
extends DummyAuthenticationTracker
implements AuthenticationTracker {

	public ReadOnlyModeAuthenticationTracker() {
		// No throwable is passed and nothing is logged here, so only the fixed message describes
		// the condition.
		super("Trackers are not available in read only mode", null);
	}

	@Override
	public String getTrackerId() {
		// This is the same fixed id ErrorAuthenticationTracker uses.
		return "_____ERROR_____";
	}

	@Override
	public SAMLAuthenticationTracker.Status getStatus() {
		// The status is always ERROR, because setStatus below stores nothing.
		return SAMLAuthenticationTracker.Status.ERROR;
	}

	/**
	 * Ignored, so the reported status can never change.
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
	 * User identity values are discarded, and the getters return null.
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
	 * Both the created and updated flags always read false.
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

	/**
	 * The protocol type is dropped, and getProtocolType returns null.
	 */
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
	 * The OAuth2 values through the id token are never stored, and their getters return null.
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
