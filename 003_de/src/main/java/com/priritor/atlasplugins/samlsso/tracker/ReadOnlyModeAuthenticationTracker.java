/*
 * Placeholder tracker used when trackers are unavailable in read-only mode. It carries a fixed
 * message and no throwable, reports the id ERROR and status ERROR, and its setters discard values
 * while its getters return null or false. Unlike ErrorAuthenticationTracker it logs nothing when
 * created.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

public class ReadOnlyModeAuthenticationTracker extends DummyAuthenticationTracker implements AuthenticationTracker {

	public ReadOnlyModeAuthenticationTracker() {
		// No throwable is passed, so the fixed message is the only error detail.
		super("Trackers are not available in read only mode", null);
	}

	@Override
	public String getTrackerId() {
		// Same id as ErrorAuthenticationTracker, so the id alone does not tell the two
		// placeholders apart.
		return "ERROR";
	}

	@Override
	public SAMLAuthenticationTracker.Status getStatus() {
		return SAMLAuthenticationTracker.Status.ERROR;
	}

	/**
	 * A no-op, so status stays ERROR whatever callers set.
	 */
	public void setStatus(SAMLAuthenticationTracker.Status newStatus) { }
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
	public boolean isCreatedUser() { return false; }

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
	public void setConfirmationMessage(String message) { }

	@Override
	public boolean isConfirmed() {
		return false;
	}

	@Override
	public void setConfirmed(boolean confirmed) {

	}
}
