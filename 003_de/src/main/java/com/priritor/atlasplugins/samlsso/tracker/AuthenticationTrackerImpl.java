/*
 * Mutable in-memory tracker that stores every field the interface declares, apart from the
 * defaulted transformer and update results. The status, selection method and URL setters call the
 * inherited changed() hook. The user, created, updated and confirmation setters only assign their
 * field. Code that needs a later change to be noticed through changed() must therefore also touch
 * one of the hooked setters.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SimpleSAMLAuthenticationTracker;

public class AuthenticationTrackerImpl extends SimpleSAMLAuthenticationTracker implements AuthenticationTracker {
	private String selectionMethod;

	public AuthenticationTrackerImpl(String trackerId) {
		super(trackerId);
	}

	/**
	 * Every new tracker starts in NEW until setStatus moves it on.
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

	@Override
	public SAMLAuthenticationTracker.Status getStatus() {
		return status;
	}

	/**
	 * changed() is called only on a real transition, so setting NEW on a NEW tracker is a no-op.
	 * newStatus must not be null, because equals is called on it.
	 */
	public void setStatus(SAMLAuthenticationTracker.Status newStatus) {
		if(!newStatus.equals(this.status)) {
			this.status = newStatus;
			changed();
		}
	}

	public String getSelectionMethod() {
		return selectionMethod;
	}

	/**
	 * Unlike the status setter, this calls changed() on every call, even when the value is the
	 * same.
	 */
	public void setSelectionMethod(String selectionMethod) {
		this.selectionMethod = selectionMethod;
		changed();
	}

	public String getOriginalUrl() {
		return originalUrl;
	}

	public void setOriginalUrl(String originalUrl) {
		this.originalUrl = originalUrl;
		changed();
	}

	public String getFullRedirectUrl() {
		return fullRedirectUrl;
	}

	public void setFullRedirectUrl(String fullRedirectUrl) {
		this.fullRedirectUrl = fullRedirectUrl;
		changed();
	}



	public boolean isCreatedUser() {
		return createdUser;
	}

	/**
	 * This and the setters below do not call changed(); they only store the value.
	 */
	public void setCreatedUser(boolean createdUser) {
		this.createdUser = createdUser;
	}

	public boolean isUpdatedUser() {
		return updatedUser;
	}

	public void setUpdatedUser(boolean updatedUser) {
		this.updatedUser = updatedUser;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

	public String getConfirmationMessage() {
		return confirmationMessage;
	}

	public void setConfirmationMessage(String confirmationMessage) {
		this.confirmationMessage = confirmationMessage;
	}
}
