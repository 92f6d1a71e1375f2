/*
 * Keeps one login's tracker state in plain fields on top of SimpleSAMLAuthenticationTracker, which
 * supplies the tracker id and the changed() hook. Only the status, selection-method, original-URL
 * and full-redirect-URL setters call changed(), and the status setter does so only when the value
 * differs. Every other setter just assigns its field. The interface's transformer and sync-result
 * defaults are not overridden here, so those results are not kept.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SimpleSAMLAuthenticationTracker;

public class AuthenticationTrackerImpl
extends SimpleSAMLAuthenticationTracker
implements AuthenticationTracker {

	private String selectionMethod;

	public AuthenticationTrackerImpl(String trackerId) {
		super(trackerId);
	}

	/**
	 * Every new tracker starts as NEW.
	 */
	private SAMLAuthenticationTracker.Status status = SAMLAuthenticationTracker.Status.NEW;
	private String originalUrl;
	private String fullRedirectUrl;
	private boolean createdUser;
	private boolean updatedUser;
	private String fullName;
	private String userId;
	private String emailAddress;
	private boolean confirmed;
	private String confirmationMessage;
	private String protocolType;
	private String clientId;
	private String nonce;
	private String codeVerifier;
	private String idToken;

	@Override
	public SAMLAuthenticationTracker.Status getStatus() {
		return status;
	}

	@Override
	public void setStatus(SAMLAuthenticationTracker.Status newStatus) {
		// newStatus must not be null, since equals is called on it. Setting the current status
		// again skips changed(). For example, with status NEW, setStatus(NEW) does nothing, while
		// setStatus(ERROR) assigns ERROR and calls changed() once.
		if (!newStatus.equals(status)) {
			status = newStatus;
			changed();
		}
	}

	@Override
	public String getSelectionMethod() {
		return selectionMethod;
	}

	@Override
	public void setSelectionMethod(String selectionMethod) {
		this.selectionMethod = selectionMethod;
		// Unlike setStatus, this calls changed() even when the new value equals the old one, and
		// the two URL setters below do the same.
		changed();
	}

	@Override
	public String getOriginalUrl() {
		return originalUrl;
	}

	@Override
	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
		changed();
	}

	@Override
	public String getFullRedirectUrl() {
		return fullRedirectUrl;
	}

	@Override
	public void setFullRedirectUrl(String fullRedirectUrl) {
		this.fullRedirectUrl = fullRedirectUrl;
		changed();
	}

	@Override
	public boolean isCreatedUser() {
		return createdUser;
	}

	/**
	 * From here to the end of the class, setters only assign their field and never call changed(),
	 * so updates to the user flags, identity, confirmation, protocol and OAuth2 values do not pass
	 * through that hook.
	 */
	@Override
	public void setCreatedUser(boolean createdUser) {
		this.createdUser = createdUser;
	}

	@Override
	public boolean isUpdatedUser() {
		return updatedUser;
	}

	@Override
	public void setUpdatedUser(boolean updatedUser) {
		this.updatedUser = updatedUser;
	}

	@Override
	public String getFullName() {
		return fullName;
	}

	@Override
	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	@Override
	public String getUserId() {
		return userId;
	}

	@Override
	public void setUserId(String userId) {
		this.userId = userId;
	}

	@Override
	public String getEmailAddress() {
		return emailAddress;
	}

	@Override
	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	@Override
	public boolean isConfirmed() {
		return confirmed;
	}

	@Override
	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	@Override
	public String getConfirmationMessage() {
		return confirmationMessage;
	}

	@Override
	public void setConfirmationMessage(String confirmationMessage) {
		this.confirmationMessage = confirmationMessage;
	}

	@Override
	public void setProtocolType(ProtocolType type) {
		// Only the string form produced by ProtocolType.stringFromType is kept, and the getter
		// returns that string.
		this.protocolType = ProtocolType.stringFromType(type);
	}

	@Override
	public String getProtocolType() {
		return this.protocolType;
	}

	/**
	 * The OAuth2 values (client id, nonce, code verifier and id token) are stored exactly as
	 * given, without checks.
	 */
	@Override
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	@Override
	public String getClientId() {
		return this.clientId;
	}

	@Override
	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	@Override
	public String getNonce() {
		return this.nonce;
	}

	@Override
	public void setCodeVerifier(String codeVerifier) {
		this.codeVerifier = codeVerifier;
	}

	@Override
	public String getCodeVerifier() {
		return this.codeVerifier;
	}

	@Override
	public void setIdToken(String idToken) {
		this.idToken = idToken;
	}

	@Override
	public String getIdToken() {
		return this.idToken;
	}
}
