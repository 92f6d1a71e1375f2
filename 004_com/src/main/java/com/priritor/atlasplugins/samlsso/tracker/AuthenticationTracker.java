/*
 * Declares the tracker contract for one login. It joins the SAML tracker interface with the OIDC
 * client id and nonce accessors, and adds the user, redirect, confirmation and protocol fields.
 * Plain getters and setters must be implemented. The result-holding pairs are default methods that
 * implementers may leave alone.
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
public interface AuthenticationTracker extends SAMLAuthenticationTracker, OidcAuthenticationTracker {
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

    void setCreatedUser(boolean createdUser);

    boolean isUpdatedUser();

    void setUpdatedUser(boolean updatedUser);

    boolean isConfirmed();

    void setConfirmed(boolean confirmed);

    String getConfirmationMessage();

    /**
     * The default setters discard the value, and the default getters return an empty map or null.
     * An implementation that overrides only one half of a pair will drop that result or never
     * return it, so override both together.
     */
    default void setAttributeTransformerResults(Map<String, AttributeTransformationResult> transformerResults) {
    }

    default Map<String, AttributeTransformationResult> getAttributeTransformerResults() {
        return Collections.emptyMap();
    }

    default void setUserLookupTransformerResult(AttributeTransformationResult userLookupTransformerResult) {
    }

    default AttributeTransformationResult getUserLookupTransformerResult() {
        return null;
    }

    default void setConnectorLookupTransformerResult(AttributeTransformationResult connectorLookupTransformerResult) {
    }

    default AttributeTransformationResult getConnectorLookupTransformerResult() {
        return null;
    }

    void setConfirmationMessage(String confirmationMessage);

    default void setUpdateFromConnectorResult(SyncSingleUserResult result) {
    }

    default SyncSingleUserResult getUpdateFromConnectorResult() {
        return null;
    }

    default void setUpdateFromSAMLResult(AtlasUserResult result) {
    }

    default AtlasUserResult getUpdateFromSAMLResult() {
        return null;
    }

    /**
     * Unlike the result pairs, this has no default, so every concrete implementation must supply
     * it. The two placeholder trackers here return null.
     */
    void setProtocolType(ProtocolType protocolType);

    ProtocolType getProtocolType();
}
