/*
 * Defines the state one login attempt carries, combining the SAML and OAuth2 tracker contracts
 * with redirect URLs, user identity, created and updated flags, confirmation details and protocol
 * type. The default methods for the transformer and user-sync results discard whatever is set, and
 * their getters return an empty map or null. An implementation therefore keeps those results only
 * if it overrides the defaults. The static factory builds a plain implementation that stores
 * values.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.usersync.api.SyncSingleUserResult;

import java.util.Collections;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public interface AuthenticationTracker extends SAMLAuthenticationTracker, OAuth2AuthenticationTracker {

	/**
	 * Each call builds a new AuthenticationTrackerImpl with tracker id "DUMMY", which is a working
	 * tracker that stores values, not one of the no-op ERROR trackers.
	 */
	public static AuthenticationTracker createDummy() {
		return new AuthenticationTrackerImpl("DUMMY");
	}

	public String getSelectionMethod();

	public void setSelectionMethod(String selectionMethod);

	public String getOriginalUrl();

	public void setOriginalUrl(String originalUrl);

	public String getFullRedirectUrl();

	public void setFullRedirectUrl(String fullRedirectUrl);

	public void setUserId(String userId);

	public String getUserId();

	public void setFullName(String fullName);

	public String getFullName();

	public void setEmailAddress(String emailAddress);

	public String getEmailAddress();

	public boolean isCreatedUser();

	public void setCreatedUser(boolean createdUser);

	public boolean isUpdatedUser();

	public void setUpdatedUser(boolean updatedUser);

	public boolean isConfirmed();

	public void setConfirmed(boolean confirmed);

	public String getConfirmationMessage();

	/**
	 * The write is dropped and the getter below always answers an empty map, so setting and then
	 * reading gives back the stored map only in an implementation that overrides both methods.
	 */
	public default void setAttributeTransformerResults(Map<String, AttributeTransformationResult> transformerResults) {
	}

	public default Map<String, AttributeTransformationResult> getAttributeTransformerResults() {
		return Collections.emptyMap();
	}

	/**
	 * The same no-op pattern holds for the lookup and sync results down to
	 * getUpdateFromSAMLResult: the setter drops its argument and the getter returns null unless
	 * overridden.
	 */
	public default void setUserLookupTransformerResult(AttributeTransformationResult userLookupTransformerResult) {
	}

	public default AttributeTransformationResult getUserLookupTransformerResult() {
		return null;
	}

	public default void setConnectorLookupTransformerResult(AttributeTransformationResult connectorLookupTransformerResult) {
	}

	public default AttributeTransformationResult getConnectorLookupTransformerResult() {
		return null;
	}

	public void setConfirmationMessage(String confirmationMessage);

	public default void setUpdateFromConnectorResult(SyncSingleUserResult result) {
	}

	public default SyncSingleUserResult getUpdateFromConnectorResult() {
		return null;
	}

	public default void setUpdateFromSAMLResult(AtlasUserResult result) {
	}

	public default AtlasUserResult getUpdateFromSAMLResult() {
		return null;
	}

	/**
	 * The setter takes the enum but the getter returns a String, so each implementation chooses
	 * how to convert the type.
	 */
	public void setProtocolType(ProtocolType type);

	public String getProtocolType();
}
