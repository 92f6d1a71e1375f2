/*
 * Placeholder tracker returned when a real tracker cannot be provided because of a failure.
 * Constructing it logs the error at error level with the throwable. Afterwards it reports the id
 * ERROR and status ERROR, every tracker getter shown here returns null or false, and every setter
 * discards its argument. Callers can keep using the AuthenticationTracker API without null checks,
 * but nothing they record is kept.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.DummyAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ErrorAuthenticationTracker extends DummyAuthenticationTracker implements AuthenticationTracker {
	private static final Logger logger = LoggerFactory.getLogger(ErrorAuthenticationTracker.class);

	public ErrorAuthenticationTracker(Throwable t) {
		// A null message makes the constructor below log the throwable's own message instead.
		this(null, t);
	}
	public ErrorAuthenticationTracker(String message) {
		// The fresh Exception records the stack at this point, so the error log shows where the
		// placeholder was created.
		this(message, new Exception());
	}

	public ErrorAuthenticationTracker(String error, Throwable throwable) {
		super(error, throwable);
		String errorMsg = error;
		// Fallback only for logging; the original error, which may be null, is what goes to the
		// superclass.
		if(error == null && throwable != null)
			errorMsg = throwable.getMessage();
		logger.error("Something bad happened, creating ErrorAuthenticationTracker with message {} ", errorMsg, throwable);
	}

	@Override
	public String getTrackerId() {
		// A fixed id shared by every instance, so it cannot identify a particular failure.
		return "ERROR";
	}

	@Override
	public SAMLAuthenticationTracker.Status getStatus() {
		return SAMLAuthenticationTracker.Status.ERROR;
	}

	/**
	 * Ignores updates so getStatus keeps reporting ERROR.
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
