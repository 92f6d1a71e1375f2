/*
 * Maps a login tracker onto an ActiveObjects entity stored in the TRACKER table and keyed by a
 * string tracker id. Each getter and setter pair becomes one column. Most free-text and JSON
 * fields are declared unlimited in length, while the key and request ids are capped at 255
 * characters and the protocol type at four. Results and request details are kept as JSON strings
 * in single columns rather than as related entities.
 */
package com.priritor.atlasplugins.samlsso.tracker.activeobjects;

import com.priritor.atlasplugins.samlsso.configuration.ProtocolType;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("TRACKER")
public interface AoAuthenticationTracker extends RawEntity<String> {
    /**
     * The key has no setter, so the id has to be supplied when the row is created and cannot be
     * changed afterwards.
     */
    @NotNull
    @PrimaryKey("TRACKERID")
    @StringLength(255)
    String getTrackerId();

    @StringLength(255)
    String getSamlRequestId();

    void setSamlRequestId(String samlRequestId);

    @StringLength(255)
    String getSamlLogoutRequestId();

    void setSamlLogoutRequestId(String samlLogoutRequestId);

    /**
     * The creation and modification times are primitive longs marked not null, so every row must
     * carry a value for each.
     */
    @NotNull
    long getCreated();

    void setCreated(long created);

    @NotNull
    long getLastModified();

    void setLastModified(long l);

    /**
     * Both the status and the SAML status are stored from their enum values and may not be null.
     */
    @NotNull
    SAMLAuthenticationTracker.Status getStatus();

    void setStatus(SAMLAuthenticationTracker.Status status);

    @StringLength(StringLength.UNLIMITED)
    void setStatusMessage(String statusMessage);

    String getStatusMessage();

    @NotNull
    SAMLAuthenticationTracker.SamlStatus getSamlStatus();

    void setSamlStatus(SAMLAuthenticationTracker.SamlStatus status);

    /**
     * This has no length annotation, so the column takes the library's default string length
     * rather than unlimited.
     */
    void setNotificationMail(String notificationMail);

    String getNotificationMail();

    @StringLength(StringLength.UNLIMITED)
    void setIncomingRelayState(String relayState);

    String getIncomingRelayState();

    @StringLength(StringLength.UNLIMITED)
    String getOutgoingRelayState();

    void setOutgoingRelayState(String relaystate);

    @StringLength(StringLength.UNLIMITED)
    String getSelectionMethod();

    void setSelectionMethod(String selectionMethod);

    /**
     * These are still mapped despite the deprecation, so the raw request and response columns
     * remain in the table.
     */
    @StringLength(StringLength.UNLIMITED)
    @Deprecated
    String getSamlRequest();

    @Deprecated
    void setSamlRequest(String samlRequest);

    @StringLength(StringLength.UNLIMITED)
    @Deprecated
    String getSamlResponse();

    @Deprecated
    void setSamlResponse(String samlResponse);

    @StringLength(StringLength.UNLIMITED)
    String getSamlMessageInformationJson();

    void setSamlMessageInformationJson(String samlMessageInformationJson);

    @StringLength(StringLength.UNLIMITED)
    String getDecryptedSamlResponse();

    void setDecryptedSamlResponse(String decryptedSamlResponse);

    boolean isUpdatedUser();

    void setUpdatedUser(boolean updatedUser);

    boolean isCreatedUser();

    void setCreatedUser(boolean createdUser);

    @StringLength(StringLength.UNLIMITED)
    String getOriginalUrl();

    void setOriginalUrl(String originalUrl);

    @StringLength(StringLength.UNLIMITED)
    String getFullRedirectUrl();

    void setFullRedirectUrl(String fullRedirectUrl);

    @StringLength(StringLength.UNLIMITED)
    void setUserId(String userId);

    String getUserId();

    @StringLength(StringLength.UNLIMITED)
    void setFullName(String fullName);

    String getFullName();

    @StringLength(StringLength.UNLIMITED)
    void setEmailAddress(String emailAddress);

    String getEmailAddress();

    @StringLength(StringLength.UNLIMITED)
    void setLoginInformationJson(String loginInformationJson);

    String getLoginInformationJson();

    /**
     * These result columns hold serialized JSON text. The entity does no parsing, so turning them
     * back into objects is up to the caller.
     */
    @StringLength(StringLength.UNLIMITED)
    void setATResultJson(String atResultJson);

    String getATResultJson();

    @StringLength(StringLength.UNLIMITED)
    void setConnectorResultJson(String connectorResultJson);

    String getConnectorResultJson();

    @StringLength(StringLength.UNLIMITED)
    void setULookupATCResultJson(String uLookupATCResultJson);

    String getULookupATCResultJson();

    @StringLength(StringLength.UNLIMITED)
    void setCLookupATCResultJson(String cLookupATCResultJson);

    String getCLookupATCResultJson();

    @StringLength(StringLength.UNLIMITED)
    void setSAMLResultJson(String samlResultJson);

    String getSAMLResultJson();

    @StringLength(StringLength.UNLIMITED)
    void setMessageJson(String messageJson);

    String getMessageJson();

    @StringLength(StringLength.UNLIMITED)
    void setExceptionInfoJson(String exceptionInfo);

    String getExceptionInfoJson();

    @StringLength(StringLength.UNLIMITED)
    void setRequestInfoJson(String requestInfoJson);

    String getRequestInfoJson();

    @StringLength(StringLength.UNLIMITED)
    void setConfirmationMessage(String success);

    String getConfirmationMessage();

    void setConfirmed(boolean confirmed);

    boolean isConfirmed();

    /**
     * The OIDC values (nonce, client id, code verifier and id token) share this table with the
     * SAML fields, so one row can serve either protocol.
     */
    @StringLength(StringLength.UNLIMITED)
    void setNonce(String nonce);

    String getNonce();

    @StringLength(StringLength.UNLIMITED)
    void setClientId(String clientId);

    String getClientId();

    @StringLength(StringLength.UNLIMITED)
    void setCodeVerifier(String codeVerifier);

    String getCodeVerifier();

    @StringLength(StringLength.UNLIMITED)
    void setIdToken(String idToken);

    String getIdToken();

    /**
     * The column allows only four characters, so any protocol type value stored here must fit that
     * length.
     */
    @StringLength(4)
    void setProtocolType(ProtocolType protocolType);

    ProtocolType getProtocolType();

}
