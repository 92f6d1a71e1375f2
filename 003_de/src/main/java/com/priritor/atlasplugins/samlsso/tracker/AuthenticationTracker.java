/*
 * Extends the SAML authentication tracker with the details of one login: how the identity provider
 * was selected, the original and redirect URLs, the resolved user, whether that user was created
 * or updated, and a confirmation state with its message. The transformer chain results and user
 * update results have default bodies. Their setters discard the value and their getters return an
 * empty map or null, so an implementation that does not override them reports nothing for those
 * fields. The error and read-only trackers depend on this.
 */
package com.priritor.atlasplugins.samlsso.tracker;

import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.retransform.api.AttributeTransformerChainResult;

import java.util.Collections;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public interface AuthenticationTracker extends SAMLAuthenticationTracker {
	String getSelectionMethod();
	
	void setSelectionMethod(String selectionMethod);
	
	String getOriginalUrl();
	
	void setOriginalUrl(String originalUrl);

	String getFullRedirectUrl();
	
	void setFullRedirectUrl(String fullRedirectUrl);
		
	
	void setUserId(String userId);
	
	String getUserId();
	
	void setFullName(String fullName);

	String getFullName();

	void setEmailAddress(String emailAddress);

	String getEmailAddress();


	boolean isCreatedUser();
	
	void setCreatedUser(boolean created);
	
	boolean isUpdatedUser();
	
	void setUpdatedUser(boolean updated);

	boolean isConfirmed();

	void setConfirmed(boolean confirmed);

	String getConfirmationMessage();


	/**
	 * Default no-op, so a value set here is lost unless an implementation overrides both this
	 * method and the matching getter.
	 */
	default void setAttributeTransformerChainResults(Map<String,AttributeTransformerChainResult> transformerChainResults) {}
	default Map<String,AttributeTransformerChainResult> getAttributeTransformerChainResults() {
		return Collections.emptyMap();
	}
	default void setUserLookupTransformerChainResult(AttributeTransformerChainResult userLookupTransformerChainResult) {}
	default AttributeTransformerChainResult getUserLookupTransformerChainResult() {
		return null;
	}
	default void setConnectorLookupTransformerChainResult(AttributeTransformerChainResult connectorLookupTransformerChainResult) {}
	default AttributeTransformerChainResult getConnectorLookupTransformerChainResult() {
		return null;
	}

	void setConfirmationMessage(String confirmationMessage);

	/**
	 * Same pattern as the transformer results: the default setter discards the result and the
	 * getter returns null.
	 */
	default void setUpdateFromConnectorResult(AtlasUserResult result) {}
	default AtlasUserResult getUpdateFromConnectorResult() {
		return null;
	}
	default void setUpdateFromSAMLResult(AtlasUserResult result) {}
	default AtlasUserResult getUpdateFromSAMLResult() {
		return null;
	}
}
