/*
 * Runs the service-provider side of SAML 2.0 logins and logouts on OpenSAML. `configure` first
 * stores the configuration, tracker repository and signing credential together in one immutable
 * `State`. The public entry points then read that state once and build outgoing AuthnRequests and
 * LogoutRequests, or check and dispatch incoming Responses, LogoutRequests and LogoutResponses.
 * Each exchange records its messages and status on a `SAMLAuthenticationTracker`. The id of each
 * outgoing request embeds a tracker id, which `RequestRef.parse` and `trackerOf` use to find that
 * tracker again from an answer's InResponseTo. The IdP id, session index and NameID of a login are
 * kept in the HTTP session for later additional authentication and logout.
 */
package com.priritor.samlwrapper.impl;

import com.priritor.samlwrapper.api.IdPMetadata;
import com.priritor.samlwrapper.api.LoginHandler;
import com.priritor.samlwrapper.api.LoginInformation;
import com.priritor.samlwrapper.api.LoginInformationImpl;
import com.priritor.samlwrapper.api.LogoutHandler;
import com.priritor.samlwrapper.api.LogoutPageMessage;
import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperConfiguration;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.Level;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker.SamlStatus;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation;
import com.priritor.samlwrapper.api.tracker.SAMLMessageInformation.Direction;

import de.priritor.cert.api.CertUtil;
import de.priritor.cert.api.CertUtilException;
import de.priritor.cert.impl.CertUtilImpl;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.StringUtil;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnContextDeclRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestAbstractType;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.StatusMessage;
import org.opensaml.saml.saml2.core.StatusResponseType;
import org.opensaml.security.x509.BasicX509Credential;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SAML engine, on OpenSAML. The id of every request it sends carries the id of the tracker it
 * belongs to ("_", 32 random hex digits, L for login, A for additional authentication or O for logout,
 * the tracker id), so the tracker of an answer is found by its InResponseTo.
 */
@Named
public class SAMLWrapperImpl implements SAMLWrapper {

    private static final Logger logger = LoggerFactory.getLogger(SAMLWrapperImpl.class);

    /**
     * Session attribute names. `handleResponse` writes the first three after a login. The logout
     * and additional-authentication paths read them back to recognise the user's SAML session.
     * `SESSION_TRACKER` is only read here, by `sessionTracker`.
     */
    static final String SESSION_IDP = "identityProvider";
    static final String SESSION_INDEX = "samlSessionIndex";
    static final String SESSION_NAME_ID = "samlNameID";
    static final String SESSION_TRACKER = "tracker";

    /**
     * Kind letters written at index 33 of a request id, right after "_" and 32 hex digits.
     * `handleResponse` checks for `ADDITIONAL_AUTHENTICATION` to route the answer away from a
     * normal login.
     */
    private static final char LOGIN = 'L';
    private static final char ADDITIONAL_AUTHENTICATION = 'A';
    private static final char LOGOUT = 'O';
    /**
     * A tracker id is appended to a request id only when it matches `ID_PART`. `RANDOM_PART` is
     * what `RequestRef.parse` demands of the first 33 characters before it trusts the kind and
     * tracker id that follow.
     */
    private static final Pattern ID_PART = Pattern.compile("[A-Za-z0-9._-]+");
    private static final Pattern RANDOM_PART = Pattern.compile("_[0-9a-f]{32}");

    /**
     * `certUtil` is handed to `MetadataReader` and also exposed through `getCertUtil`, so both
     * parse PEM data the same way.
     */
    private final CertUtil certUtil = new CertUtilImpl();
    private final SecureRandom random = new SecureRandom();
    private final MetadataReader metadataReader = new MetadataReader(certUtil);
    /**
     * Configuration, repository and credential are replaced together as one `State` object in a
     * single volatile write. A request running during a reconfiguration therefore sees either the
     * old triple or the new one, never a mix. `responseIDStore` is set separately and may stay
     * null.
     */
    private volatile State state;
    private volatile ResponseIDStore responseIDStore;

    /**
     * Immutable holder of everything `configure` validated. Methods copy the field into a local
     * once and pass that `State` down, so one request keeps working with a single configuration
     * throughout.
     */
    private static final class State {
        final SAMLWrapperConfiguration configuration;
        final SAMLAuthenticationTrackerRepository<?> repository;
        final BasicX509Credential spCredential;

        State(SAMLWrapperConfiguration configuration, SAMLAuthenticationTrackerRepository<?> repository, BasicX509Credential spCredential) {
            this.configuration = configuration;
            this.repository = repository;
            this.spCredential = spCredential;
        }
    }

    /**
     * All checks run before `state` is assigned. A failing call, such as a missing key or an
     * unreadable PEM, throws `SAMLWrapperException` and leaves any earlier configuration in force.
     */
    @Override
    public void configure(SAMLWrapperConfiguration configuration, SAMLAuthenticationTrackerRepository<?> trackerRepository)
            throws SAMLWrapperException {
        if (configuration == null || StringUtil.isNullOrEmpty(configuration.getEntityId())) {
            throw new SAMLWrapperException("The service provider has no entity id");
        }
        if (trackerRepository == null) {
            throw new SAMLWrapperException("There is no tracker repository");
        }
        if (StringUtil.isNullOrEmpty(configuration.getCertificatePEM()) || StringUtil.isNullOrEmpty(configuration.getPrivateKeyPEM())) {
            throw new SAMLWrapperException("The service provider has no certificate and private key");
        }
        try {
            BasicX509Credential credential = new BasicX509Credential(certUtil.readCertificate(configuration.getCertificatePEM()),
                    certUtil.readPrivateKey(configuration.getPrivateKeyPEM()));
            // The credential carries the SP entity id; it signs outgoing messages when an IdP
            // wants signed requests and is handed to `ResponseValidator`.
            credential.setEntityId(configuration.getEntityId());
            state = new State(configuration, trackerRepository, credential);
        } catch (CertUtilException e) {
            throw new SAMLWrapperException("Reading the service provider certificate or key failed: " + e.getMessage(), e);
        }
        logger.debug("Configured for service provider {} with {} IdPs", configuration.getEntityId(), configuration.getIdPConfigurations().size());
    }

    /**
     * Reads the volatile field once so the null check and the returned value refer to the same
     * object.
     */
    private State requireState() throws SAMLWrapperException {
        State current = state;
        if (current == null) {
            throw new SAMLWrapperException("The SAML engine is not configured");
        }
        return current;
    }

    @Override
    public void setResponseIDStore(ResponseIDStore responseIDStore) {
        this.responseIDStore = responseIDStore;
    }

    @Override
    public CertUtil getCertUtil() {
        return certUtil;
    }

    @Override
    public String createMetadata(String assertionConsumerServiceUrl, String entityId, boolean includeSigningCertificate,
                                 boolean includeEncryptionCertificate, boolean includeLogoutUrl, boolean postBindingEnabled)
            throws MetadataException {
        // Same check as `requireState`, but throws `MetadataException`, the only exception this
        // method declares.
        State current = state;
        if (current == null) {
            throw new MetadataException("The SAML engine is not configured");
        }
        return MetadataWriter.write(assertionConsumerServiceUrl, entityId, includeSigningCertificate, includeEncryptionCertificate,
                includeLogoutUrl, postBindingEnabled, current.spCredential.getEntityCertificate(), current.configuration.getMetadataInformation());
    }

    // incoming messages

    @Override
    public boolean handleSAMLMessage(HttpServletRequest req, HttpServletResponse resp, LoginHandler loginHandler, LogoutHandler logoutHandler)
            throws SAMLWrapperException, LoginHandlerException, LogoutHandlerException, IOException, ServletException {
        // `SamlBindings.read` runs before the configuration check, so a request carrying no SAML
        // message returns false even on an unconfigured engine. The caller can then go on handling
        // the request itself.
        SamlBindings.Incoming incoming = SamlBindings.read(req);
        if (incoming == null) {
            return false;
        }
        State current = requireState();
        XMLObject message = incoming.message;
        // Dispatch depends on both the parameter the message came in and its XML type. For
        // example, a LogoutResponse sent as SAMLRequest, or an AuthnRequest in either parameter,
        // ends in the exception below.
        if (SamlBindings.SAML_RESPONSE.equals(incoming.parameterName) && message instanceof Response) {
            handleResponse(current, req, resp, incoming, (Response) message, loginHandler);
        } else if (SamlBindings.SAML_RESPONSE.equals(incoming.parameterName) && message instanceof LogoutResponse) {
            handleLogoutResponse(current, req, resp, incoming, (LogoutResponse) message, logoutHandler);
        } else if (SamlBindings.SAML_REQUEST.equals(incoming.parameterName) && message instanceof LogoutRequest) {
            handleLogoutRequest(current, req, resp, incoming, (LogoutRequest) message, logoutHandler);
        } else {
            throw new SAMLWrapperException("A " + message.getElementQName().getLocalPart() + " as " + incoming.parameterName + " is not taken here");
        }
        return true;
    }

    private void handleResponse(State current, HttpServletRequest req, HttpServletResponse resp, SamlBindings.Incoming incoming,
                                Response response, LoginHandler loginHandler) throws SAMLWrapperException, LoginHandlerException, IOException {
        // `parse` returns null for a null or foreign-format InResponseTo. A null ref is harmless
        // here; it only matters for the additional-authentication check further down.
        RequestRef ref = RequestRef.parse(response.getInResponseTo());
        SAMLAuthenticationTracker tracker;
        // Without InResponseTo the response is treated as IdP-initiated and gets a fresh tracker.
        // Otherwise the tracker found through the id must still hold exactly that request id as
        // its pending AuthnRequest. An answer to an older or unknown request is refused before
        // anything is recorded.
        if (response.getInResponseTo() == null) {
            tracker = current.repository.create();
            tracker.add(logger, Level.INFO, "Received a response nobody asked for (IdP-initiated login)");
        } else {
            tracker = trackerOf(current, ref);
            if (tracker == null || !response.getInResponseTo().equals(tracker.getSamlRequestId())) {
                throw new SAMLWrapperException("No login waits for an answer to request " + response.getInResponseTo(), tracker);
            }
        }
        tracker.setSamlStatus(SamlStatus.RECEIVED_RESPONSE);
        tracker.add(information(response, Direction.INCOMING, incoming.binding(), incoming.xml));
        // Failures from this point are caught at the end, mark the tracker as ERROR and are
        // rethrown. Failures in the tracker lookup above happen before there is a usable tracker
        // and are not recorded this way.
        try {
            // The issuer comes from the Response itself, falling back to the issuer of the first
            // assertion. If neither exists it is null, and `idpOf` may still pick the only
            // configured IdP.
            String issuer = response.getIssuer() != null ? response.getIssuer().getValue()
                    : response.getAssertions().isEmpty() || response.getAssertions().get(0).getIssuer() == null ? null
                    : response.getAssertions().get(0).getIssuer().getValue();
            SAMLWrapperIdpConfiguration idp = idpOf(current, issuer, tracker);
            List<X509Certificate> certificates = certificates(idp, tracker);
            String relayState = incoming.relayState(idp.getRelayStateParameterName());
            // A Redirect query signature is verified first. Its result tells the validator whether
            // the message is already covered by a valid signature, and an invalid one throws
            // immediately.
            boolean querySigned = checkQuerySignature(incoming, idp, certificates, tracker);
            // The expected request id is null for IdP-initiated responses and the tracker's
            // pending id otherwise. Replay checking via `responseIDStore` is only passed in when
            // the configuration enforces unique response ids.
            ResponseValidator.Login login = new ResponseValidator(idp, certificates, current.configuration.getEntityId(),
                    current.spCredential, acceptedDestinations(current, req, idp), current.configuration.isEnforceResponseValidityDates(),
                    current.configuration.getClockSkew(), current.configuration.isEnforceResponseIDUniqueness() ? responseIDStore : null, tracker)
                    .validate(response, response.getInResponseTo() == null ? null : tracker.getSamlRequestId(), querySigned);

            tracker.setIncomingRelayState(relayState);
            // The relay state returned by the IdP wins. If the IdP sent none, the one this SP sent
            // out with the AuthnRequest is used.
            LoginInformation loginInformation = new LoginInformationImpl(login.nameId, StructuredData.create(login.attributes),
                    idp.getIdpId(), relayState != null ? relayState : tracker.getOutgoingRelayState(), login.sessionIndex);
            tracker.setLoginInformation(loginInformation);
            tracker.setSamlStatus(SamlStatus.RESPONSE_VALID);
            tracker.add(logger, Level.INFO, "Response {} of {} for {} is valid", response.getID(), idp.getIdpId(), login.nameId);

            // Answers to forced re-authentication only confirm the current user. They return
            // before the session attributes are overwritten and before the login handler runs.
            if (ref != null && ref.kind == ADDITIONAL_AUTHENTICATION) {
                confirmAdditionalAuthentication(req, resp, idp, login, tracker, loginHandler);
                return;
            }
            // The session attributes are written before `loginHandler.login`, so the handler and
            // later logout or re-authentication calls can already read them.
            HttpSession session = req.getSession(true);
            session.setAttribute(SESSION_IDP, idp.getIdpId());
            session.setAttribute(SESSION_INDEX, login.sessionIndex);
            session.setAttribute(SESSION_NAME_ID, login.nameId);
            // A `LoginHandlerException` passes through unchanged. Any other
            // `SamlAuthenticationException` from the handler is wrapped into one that carries the
            // tracker.
            try {
                loginHandler.login(req, resp, loginInformation, tracker, login.sessionIndex, login.nameId, idp.getIdpId());
            } catch (LoginHandlerException e) {
                throw e;
            } catch (SamlAuthenticationException e) {
                throw new LoginHandlerException(e.getMessage(), e, tracker);
            }
        } catch (SAMLWrapperException e) {
            tracker.setSamlStatus(SamlStatus.ERROR);
            tracker.setStatusMessage(e.getMessage());
            tracker.add(logger, Level.ERROR, "Response {} refused: {}", response.getID(), e.getMessage());
            throw e;
        }
    }

    /**
     * The confirmed NameID and IdP must both equal those stored at login. Without a session both
     * stored values are null, so the check fails and the confirmation is refused.
     */
    private void confirmAdditionalAuthentication(HttpServletRequest req, HttpServletResponse resp, SAMLWrapperIdpConfiguration idp,
                                                 ResponseValidator.Login login, SAMLAuthenticationTracker tracker, LoginHandler loginHandler)
            throws SAMLWrapperException, IOException {
        tracker.add(logger, Level.INFO, "This is the response to an additional authentication request");
        HttpSession session = req.getSession(false);
        Object sessionNameId = session == null ? null : session.getAttribute(SESSION_NAME_ID);
        Object sessionIdp = session == null ? null : session.getAttribute(SESSION_IDP);
        if (!login.nameId.equals(sessionNameId) || !idp.getIdpId().equals(sessionIdp)) {
            throw new SAMLWrapperException("The IdP confirmed " + login.nameId + " of " + idp.getIdpId()
                    + ", not the user of this session", tracker);
        }
        tracker.setStatusMessage("Re-Authentication was successful");
        tracker.setStatus(SAMLAuthenticationTracker.Status.REAUTHENTICATED);
        loginHandler.showAdditionalAuthenticationResult(tracker, req, resp);
    }

    /**
     * Handles a logout the IdP started. The message is recorded and its signature, destination,
     * expiry and session indexes are checked. The local session is ended only if it is the one
     * named, then either a LogoutResponse or the logged-out page is sent.
     */
    private void handleLogoutRequest(State current, HttpServletRequest req, HttpServletResponse resp, SamlBindings.Incoming incoming,
                                     LogoutRequest request, LogoutHandler logoutHandler)
            throws SAMLWrapperException, LogoutHandlerException, IOException, ServletException {
        HttpSession session = req.getSession(false);
        // The request has no InResponseTo to follow, so the tracker comes from the session, or is
        // newly created when the session names none.
        SAMLAuthenticationTracker tracker = sessionTracker(current, session);
        tracker.setSamlStatus(SamlStatus.RECEIVED_LOGOUT_REQUEST);
        tracker.add(information(request, Direction.INCOMING, incoming.binding(), incoming.xml));
        SAMLWrapperIdpConfiguration idp = idpOf(current, request.getIssuer() == null ? null : request.getIssuer().getValue(), tracker);
        List<X509Certificate> certificates = certificates(idp, tracker);
        // Whether an unsigned LogoutRequest is allowed is decided per IdP.
        checkSigned(request, incoming, idp, certificates, idp.isAcceptUnsignedLogoutRequest(), tracker);
        // A missing Destination is accepted; a present one must be one of this SP's endpoints.
        if (request.getDestination() != null && !acceptedDestinations(current, req, idp).contains(request.getDestination())) {
            throw new SAMLWrapperException("The logout request is for " + request.getDestination(), tracker);
        }
        // Expired once now minus the clock skew reaches NotOnOrAfter. With a skew of 60 and
        // NotOnOrAfter T, the request is still taken at T+59s and refused from T+60s. The check is
        // skipped when validity dates are not enforced or the request carries no NotOnOrAfter.
        if (current.configuration.isEnforceResponseValidityDates() && request.getNotOnOrAfter() != null
                && System.currentTimeMillis() - current.configuration.getClockSkew() * 1000L >= request.getNotOnOrAfter().getMillis()) {
            throw new SAMLWrapperException("The logout request expired at " + request.getNotOnOrAfter(), tracker);
        }
        List<String> sessionIndexes = request.getSessionIndexes().stream().map(SessionIndex::getSessionIndex).collect(Collectors.toList());
        if (sessionIndexes.isEmpty() && !idp.isAcceptLogoutRequestWithoutSessionIndex()) {
            throw new SAMLWrapperException("The logout request names no session index", tracker);
        }
        String nameId = request.getNameID() == null ? null : request.getNameID().getValue();
        String statusCode = StatusCode.SUCCESS;
        String statusMessage = null;
        // The session is logged out only if its IdP and NameID match the request, and the request
        // either names no session index or names this session's index. A mismatch leaves the
        // session alone and answers with the Requester status. No session at all still counts as
        // success.
        if (session != null) {
            String sessionIndex = (String) session.getAttribute(SESSION_INDEX);
            boolean thisSession = idp.getIdpId().equals(session.getAttribute(SESSION_IDP))
                    && Objects.equals(nameId, session.getAttribute(SESSION_NAME_ID))
                    && (sessionIndexes.isEmpty() || sessionIndexes.contains(sessionIndex));
            if (thisSession) {
                logoutHandler.logout(req, resp, tracker, sessionIndex, nameId, idp.getIdpId());
                tracker.add(logger, Level.INFO, "Logged {} out as {} asked", nameId, idp.getIdpId());
            } else {
                statusCode = StatusCode.REQUESTER;
                statusMessage = "The session of this request is not the one to log out";
                tracker.add(logger, Level.WARNING, "Logout request of {} for {} does not name this session", idp.getIdpId(), nameId);
            }
        } else {
            tracker.add(logger, Level.INFO, "Logout request of {} for {}: there is no session here", idp.getIdpId(), nameId);
        }

        String relayState = incoming.relayState(idp.getRelayStateParameterName());
        // If the IdP wants no LogoutResponse, the user just sees the logged-out page with no
        // messages.
        if (!idp.isSendLogoutResponseAfterLogoutRequest()) {
            logoutHandler.showLoggedOutPage(req, resp, tracker, Collections.emptyList());
            return;
        }
        SAMLWrapper.Binding binding = logoutBinding(idp);
        // A dedicated logout-response URL for the chosen binding is preferred, with the general
        // logout URL as fallback. For example, an empty response URL and a logout URL "x" give
        // "x".
        String destination = binding == Binding.POST
                ? firstSet(idp.getPostBindingLogoutResponseURL(), idp.getPostBindingLogoutURL())
                : firstSet(idp.getRedirectBindingLogoutResponseURL(), idp.getRedirectBindingLogoutURL());
        if (destination == null) {
            throw new SAMLWrapperException("IdP " + idp.getIdpId() + " has no URL for logout responses", tracker);
        }
        LogoutResponse logoutResponse = SamlXml.build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        // Without a tracker the id carries only the random part and the kind letter, since nothing
        // will answer this response.
        logoutResponse.setID(newId(LOGOUT, null));
        logoutResponse.setVersion(SAMLVersion.VERSION_20);
        logoutResponse.setIssueInstant(new DateTime());
        logoutResponse.setDestination(destination);
        logoutResponse.setInResponseTo(request.getID());
        logoutResponse.setIssuer(issuer(current));
        logoutResponse.setStatus(status(statusCode, statusMessage));
        // The IdP's relay state is echoed back under its configured parameter name. The response
        // is signed only when the IdP is configured to receive signed requests.
        SamlBindings.send(resp, binding, destination, SamlBindings.SAML_RESPONSE, logoutResponse, idp.getRelayStateParameterName(),
                relayState, null, idp.isSignRequests() ? current.spCredential : null);
        tracker.setSamlStatus(SamlStatus.SENT_LOGOUT_RESPONSE);
        tracker.add(information(logoutResponse, Direction.OUTGOING, binding.name(), SamlXml.toXml(logoutResponse)));
    }

    private void handleLogoutResponse(State current, HttpServletRequest req, HttpServletResponse resp, SamlBindings.Incoming incoming,
                                      LogoutResponse response, LogoutHandler logoutHandler)
            throws SAMLWrapperException, IOException, ServletException {
        // The tracker is found through the tracker id in InResponseTo. That id must also equal the
        // LogoutRequest id stored by `initiateSingleLogout`, so a stale or foreign answer is
        // refused.
        SAMLAuthenticationTracker tracker = trackerOf(current, RequestRef.parse(response.getInResponseTo()));
        if (tracker == null || response.getInResponseTo() == null || !response.getInResponseTo().equals(tracker.getSamlLogoutRequestId())) {
            throw new SAMLWrapperException("No logout waits for an answer to request " + response.getInResponseTo(), tracker);
        }
        tracker.setSamlStatus(SamlStatus.RECEIVED_LOGOUT_RESPONSE);
        tracker.add(information(response, Direction.INCOMING, incoming.binding(), incoming.xml));
        SAMLWrapperIdpConfiguration idp = idpOf(current, response.getIssuer() == null ? null : response.getIssuer().getValue(), tracker);
        checkSigned(response, incoming, idp, certificates(idp, tracker), idp.isAcceptUnsignedLogoutResponse(), tracker);
        if (response.getDestination() != null && !acceptedDestinations(current, req, idp).contains(response.getDestination())) {
            throw new SAMLWrapperException("The logout response is for " + response.getDestination(), tracker);
        }
        // A missing Status or StatusCode gives a null status. Any status other than Success,
        // including null, only produces a warning on the logged-out page rather than an exception.
        String status = response.getStatus() == null || response.getStatus().getStatusCode() == null
                ? null : response.getStatus().getStatusCode().getValue();
        List<LogoutPageMessage> messages = new ArrayList<>();
        if (StatusCode.SUCCESS.equals(status)) {
            tracker.add(logger, Level.INFO, "{} logged the user out", idp.getIdpId());
            messages.add(new LogoutPageMessage(LogoutPageMessage.INFO, "You have been logged out at the identity provider, too."));
        } else {
            tracker.add(logger, Level.WARNING, "{} answered the logout request with status {}", idp.getIdpId(), status);
            messages.add(new LogoutPageMessage(LogoutPageMessage.WARNING, "The identity provider could not log you out (" + status + ")."));
        }
        logoutHandler.showLoggedOutPage(req, resp, tracker, messages);
    }

    // outgoing requests

    @Override
    public void initiateLogin(HttpServletRequest req, HttpServletResponse resp, String idpEntityId, String relayState,
                              Map<String, String> passThroughParameters, String assertionConsumerServiceUrl,
                              SAMLAuthenticationTracker tracker) throws SAMLWrapperException, IOException {
        State current = requireState();
        // The IdP is looked up by its entity id; an unknown id fails before anything is sent.
        SAMLWrapperIdpConfiguration idp = current.configuration.getSAMLWrapperIdpConfigurationByEntityId(idpEntityId);
        if (idp == null) {
            throw new SAMLWrapperException("There is no IdP " + idpEntityId, tracker);
        }
        sendAuthnRequest(current, resp, idp, relayState, passThroughParameters, assertionConsumerServiceUrl, tracker, false);
    }

    @Override
    public void requestAdditionalAuthentication(HttpServletRequest req, HttpServletResponse resp, String assertionConsumerServiceUrl,
                                                SAMLAuthenticationTracker tracker) throws SAMLWrapperException, IOException {
        State current = requireState();
        // Re-authentication goes to the IdP stored in the session at login. Without a session or
        // that attribute it is refused. The request carries no relay state or pass-through
        // parameters.
        HttpSession session = req.getSession(false);
        String idpId = session == null ? null : (String) session.getAttribute(SESSION_IDP);
        SAMLWrapperIdpConfiguration idp = idpId == null ? null : current.configuration.getSAMLWrapperIdpConfigurationByEntityId(idpId);
        if (idp == null) {
            throw new SAMLWrapperException("The session was not opened through a SAML IdP", tracker);
        }
        sendAuthnRequest(current, resp, idp, null, null, assertionConsumerServiceUrl, tracker, true);
    }

    /**
     * Builds, sends and records an AuthnRequest. `forceAuthn` both sets ForceAuthn and marks the
     * id with kind A, so the answer is routed to `confirmAdditionalAuthentication`.
     */
    private void sendAuthnRequest(State current, HttpServletResponse resp, SAMLWrapperIdpConfiguration idp, String relayState,
                                  Map<String, String> passThroughParameters, String assertionConsumerServiceUrl,
                                  SAMLAuthenticationTracker tracker, boolean forceAuthn) throws SAMLWrapperException, IOException {
        // Redirect is the default binding; the destination is the IdP's URL for that binding and
        // must not be empty.
        SAMLWrapper.Binding binding = idp.getSelectedLoginBinding() == null ? Binding.REDIRECT : idp.getSelectedLoginBinding();
        String destination = binding == Binding.POST ? idp.getPostBindingURL() : idp.getRedirectBindingURL();
        if (StringUtil.isNullOrEmpty(destination)) {
            throw new SAMLWrapperException("IdP " + idp.getIdpId() + " has no " + binding + " login URL", tracker);
        }
        AuthnRequest request = SamlXml.build(AuthnRequest.DEFAULT_ELEMENT_NAME);
        request.setID(newId(forceAuthn ? ADDITIONAL_AUTHENTICATION : LOGIN, tracker));
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime());
        request.setDestination(destination);
        request.setAssertionConsumerServiceURL(assertionConsumerServiceUrl);
        request.setIssuer(issuer(current));
        SAMLWrapper.ProtocolBindingOfResponse protocolBinding = idp.getProtocolBindingOfResponse();
        // POST always requests the POST binding for the response. SAME_AS_REQUEST mirrors the
        // binding used to send this request. Any other setting leaves ProtocolBinding unset, so
        // the IdP chooses.
        if (protocolBinding == ProtocolBindingOfResponse.POST
                || protocolBinding == ProtocolBindingOfResponse.SAME_AS_REQUEST && binding == Binding.POST) {
            request.setProtocolBinding(SAMLConstants.SAML2_POST_BINDING_URI);
        } else if (protocolBinding == ProtocolBindingOfResponse.SAME_AS_REQUEST) {
            request.setProtocolBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        }
        // A NameIDPolicy is only added when the IdP configuration names a format with a URI.
        if (idp.getNameIdFormatInRequest() != null && idp.getNameIdFormatInRequest().getUri() != null) {
            NameIDPolicy policy = SamlXml.build(NameIDPolicy.DEFAULT_ELEMENT_NAME);
            policy.setFormat(idp.getNameIdFormatInRequest().getUri());
            policy.setAllowCreate(true);
            request.setNameIDPolicy(policy);
        }
        request.setRequestedAuthnContext(requestedAuthnContext(idp));
        if (forceAuthn) {
            request.setForceAuthn(true);
        }

        // The request id and relay state are stored on the tracker before sending.
        // `handleResponse` compares the answer's InResponseTo against this id, and falls back to
        // this relay state.
        tracker.setSamlRequestId(request.getID());
        tracker.setOutgoingRelayState(relayState);
        SamlBindings.send(resp, binding, destination, SamlBindings.SAML_REQUEST, request, idp.getRelayStateParameterName(), relayState,
                passThroughParameters, idp.isSignRequests() ? current.spCredential : null);
        tracker.setSamlStatus(SamlStatus.SENT_AUTHN_REQUEST);
        tracker.add(information(request, Direction.OUTGOING, binding.name(), SamlXml.toXml(request)));
        tracker.add(logger, Level.INFO, "Sent AuthnRequest {} to {} by {}", request.getID(), destination, binding);
    }

    /**
     * Returns null, so no RequestedAuthnContext is sent, when no comparison is set, the comparison
     * is none, or there are neither class nor declaration refs. Class refs take precedence:
     * declaration refs are used only when the class ref list is empty.
     */
    private static RequestedAuthnContext requestedAuthnContext(SAMLWrapperIdpConfiguration idp) {
        SAMLWrapperIdpConfiguration.AuthnContextComparisonType comparison = idp.getAuthnContextComparisonType();
        List<String> classRefs = idp.getAuthnContextClassRefs() == null ? Collections.emptyList() : idp.getAuthnContextClassRefs();
        List<String> declRefs = idp.getAuthnContextDeclRefs() == null ? Collections.emptyList() : idp.getAuthnContextDeclRefs();
        if (comparison == null || comparison == SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none
                || classRefs.isEmpty() && declRefs.isEmpty()) {
            return null;
        }
        RequestedAuthnContext context = SamlXml.build(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
        // minimum, maximum and better map to their OpenSAML counterparts; exact and any other
        // value map to EXACT.
        context.setComparison(comparison == SAMLWrapperIdpConfiguration.AuthnContextComparisonType.minimum ? AuthnContextComparisonTypeEnumeration.MINIMUM
                : comparison == SAMLWrapperIdpConfiguration.AuthnContextComparisonType.maximum ? AuthnContextComparisonTypeEnumeration.MAXIMUM
                : comparison == SAMLWrapperIdpConfiguration.AuthnContextComparisonType.better ? AuthnContextComparisonTypeEnumeration.BETTER
                : AuthnContextComparisonTypeEnumeration.EXACT);
        if (!classRefs.isEmpty()) {
            for (String classRef : classRefs) {
                AuthnContextClassRef ref = SamlXml.build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
                ref.setAuthnContextClassRef(classRef);
                context.getAuthnContextClassRefs().add(ref);
            }
        } else {
            for (String declRef : declRefs) {
                AuthnContextDeclRef ref = SamlXml.build(AuthnContextDeclRef.DEFAULT_ELEMENT_NAME);
                ref.setAuthnContextDeclRef(declRef);
                context.getAuthnContextDeclRefs().add(ref);
            }
        }
        return context;
    }

    @Override
    public void initiateSingleLogout(HttpServletRequest req, HttpServletResponse resp, LogoutHandler logoutHandler,
                                     SAMLAuthenticationTracker tracker)
            throws SAMLWrapperException, LogoutHandlerException, ServletException, IOException {
        // Without a session, session index, NameID and IdP id are all null. The overload below
        // then logs out locally only.
        HttpSession session = req.getSession(false);
        String sessionIndex = session == null ? null : (String) session.getAttribute(SESSION_INDEX);
        String nameId = session == null ? null : (String) session.getAttribute(SESSION_NAME_ID);
        String idpId = session == null ? null : (String) session.getAttribute(SESSION_IDP);
        initiateSingleLogout(req, resp, logoutHandler, tracker, sessionIndex, nameId, idpId);
    }

    @Override
    public void initiateSingleLogout(HttpServletRequest req, HttpServletResponse resp, LogoutHandler logoutHandler,
                                     SAMLAuthenticationTracker tracker, String sessionIndex, String nameId, String idpId)
            throws SAMLWrapperException, LogoutHandlerException, ServletException, IOException {
        State current = requireState();
        SAMLWrapperIdpConfiguration idp = idpId == null ? null : current.configuration.getSAMLWrapperIdpConfigurationByEntityId(idpId);
        // The local logout always happens first, whether or not a SAML LogoutRequest follows.
        logoutHandler.logout(req, resp, tracker);
        // Binding and destination are resolved up front, so all four reasons for a local-only
        // logout can be tested in one condition.
        SAMLWrapper.Binding binding = idp == null ? null : logoutBinding(idp);
        String destination = idp == null ? null : binding == Binding.POST ? idp.getPostBindingLogoutURL() : idp.getRedirectBindingLogoutURL();
        if (idp == null || !idp.isEnableSingleLogout() || StringUtil.isNullOrEmpty(nameId) || StringUtil.isNullOrEmpty(destination)) {
            // The reason names the first failed condition, checked in the same order as the
            // condition above.
            tracker.add(logger, Level.INFO, "Logged out here only: {}", idp == null ? "the session has no SAML IdP"
                    : !idp.isEnableSingleLogout() ? "single logout is off for " + idpId
                    : StringUtil.isNullOrEmpty(nameId) ? "the session has no NameID" : idpId + " has no logout URL");
            logoutHandler.showLoggedOutPage(req, resp, tracker, Collections.emptyList());
            return;
        }
        LogoutRequest request = SamlXml.build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        request.setID(newId(LOGOUT, tracker));
        request.setVersion(SAMLVersion.VERSION_20);
        request.setIssueInstant(new DateTime());
        request.setDestination(destination);
        request.setIssuer(issuer(current));
        NameID nameIdElement = SamlXml.build(NameID.DEFAULT_ELEMENT_NAME);
        nameIdElement.setValue(nameId);
        request.setNameID(nameIdElement);
        // The SessionIndex element is added only when the session stored one; the NameID is always
        // set because it was checked above.
        if (!StringUtil.isNullOrEmpty(sessionIndex)) {
            SessionIndex index = SamlXml.build(SessionIndex.DEFAULT_ELEMENT_NAME);
            index.setSessionIndex(sessionIndex);
            request.getSessionIndexes().add(index);
        }
        // Stored before sending so `handleLogoutResponse` can match the IdP's answer. The request
        // goes out without relay state or pass-through parameters.
        tracker.setSamlLogoutRequestId(request.getID());
        SamlBindings.send(resp, binding, destination, SamlBindings.SAML_REQUEST, request, idp.getRelayStateParameterName(), null, null,
                idp.isSignRequests() ? current.spCredential : null);
        tracker.setSamlStatus(SamlStatus.SENT_LOGOUT_REQUEST);
        tracker.add(information(request, Direction.OUTGOING, binding.name(), SamlXml.toXml(request)));
        tracker.add(logger, Level.INFO, "Sent LogoutRequest {} for {} to {}", request.getID(), nameId, destination);
    }

    // metadata

    @Override
    public IdPMetadata readIdPMetadata(String url, boolean ignoreTlsCertificate, String signatureCertificatePEM) throws MetadataException {
        // Demands exactly one IdP in the fetched metadata; zero or several give a
        // `MetadataException` with the count.
        List<IdPMetadata> all = metadataReader.read(MetadataReader.fetch(url, ignoreTlsCertificate), signatureCertificatePEM);
        if (all.size() != 1) {
            throw new MetadataException("The metadata at " + url + " describes " + all.size() + " IdPs, not one");
        }
        return all.get(0);
    }

    @Override
    public Collection<IdPMetadata> readMultipleIdPMetadata(String url, boolean ignoreTlsCertificate) throws MetadataException {
        // Delegates with a null signature certificate.
        return readMultipleIdPMetadata(url, ignoreTlsCertificate, null);
    }

    @Override
    public Collection<IdPMetadata> readMultipleIdPMetadata(String url, boolean ignoreTlsCertificate, String signatureCertificatePEM)
            throws MetadataException {
        return metadataReader.read(MetadataReader.fetch(url, ignoreTlsCertificate), signatureCertificatePEM);
    }

    // helpers

    /**
     * The tracker id and kind carried in the id of a request this engine sent.
     */
    private static final class RequestRef {
        /**
         * `kind` is one of L, A or O as written by `newId`; `trackerId` is null when the id ended
         * at the kind letter.
         */
        final char kind;
        final String trackerId;

        private RequestRef(char kind, String trackerId) {
            this.kind = kind;
            this.trackerId = trackerId;
        }

        /**
         * Needs at least 34 characters whose first 33 are "_" plus 32 lowercase hex digits. For
         * "_" + 32 hex + "L" + "abc", kind is 'L' and trackerId is "abc". For exactly 34
         * characters the tracker id is null, and anything shorter or differently shaped gives
         * null.
         */
        static RequestRef parse(String id) {
            if (id == null || id.length() < 34 || !RANDOM_PART.matcher(id.substring(0, 33)).matches()) {
                return null;
            }
            return new RequestRef(id.charAt(33), id.length() > 34 ? id.substring(34) : null);
        }
    }

    /**
     * Produces "_", then 16 random bytes as 32 lowercase hex digits, then the kind letter, then
     * the tracker id. The tracker id is added only when it matches `ID_PART`. Otherwise it is left
     * out, so an answer to that request leads `trackerOf` to no tracker.
     */
    private String newId(char kind, SAMLAuthenticationTracker tracker) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder("_");
        for (byte b : bytes) {
            id.append(String.format("%02x", b));
        }
        id.append(kind);
        String trackerId = tracker == null ? null : tracker.getTrackerId();
        if (trackerId != null && ID_PART.matcher(trackerId).matches()) {
            id.append(trackerId);
        }
        return id.toString();
    }

    /**
     * Returns null for a foreign id, an id without tracker part, or a tracker the repository no
     * longer has. The callers turn that null into a refusal.
     */
    private static SAMLAuthenticationTracker trackerOf(State current, RequestRef ref) {
        if (ref == null || ref.trackerId == null || !current.repository.has(ref.trackerId)) {
            return null;
        }
        return current.repository.get(ref.trackerId, false);
    }

    /**
     * The tracker named in the session, or a new one.
     */
    private static SAMLAuthenticationTracker sessionTracker(State current, HttpSession session) {
        // The attribute must be a String naming a tracker the repository still has; otherwise a
        // new tracker is created.
        Object trackerId = session == null ? null : session.getAttribute(SESSION_TRACKER);
        if (trackerId instanceof String && current.repository.has((String) trackerId)) {
            return current.repository.get((String) trackerId, false);
        }
        return current.repository.create();
    }

    /**
     * Matches the issuer against the configured IdPs. Only when the issuer is null and exactly one
     * IdP is configured does that IdP stand in; otherwise no match is an error.
     */
    private static SAMLWrapperIdpConfiguration idpOf(State current, String issuer, SAMLAuthenticationTracker tracker)
            throws SAMLWrapperException {
        SAMLWrapperIdpConfiguration idp = IdpMatch.byIssuer(current.configuration, issuer);
        List<? extends SAMLWrapperIdpConfiguration> all = current.configuration.getIdPConfigurations();
        if (idp == null && issuer == null && all.size() == 1) {
            idp = all.get(0);
        }
        if (idp == null) {
            throw new SAMLWrapperException("No IdP is configured for issuer " + issuer, tracker);
        }
        return idp;
    }

    /**
     * Unreadable PEMs are skipped with a warning on the tracker. Only when none can be read is the
     * message refused, as its signatures could not be checked at all.
     */
    private List<X509Certificate> certificates(SAMLWrapperIdpConfiguration idp, SAMLAuthenticationTracker tracker) throws SAMLWrapperException {
        List<X509Certificate> certificates = new ArrayList<>();
        if (idp.getCertificatePEMs() != null) {
            for (String pem : idp.getCertificatePEMs()) {
                try {
                    certificates.add(certUtil.readCertificate(pem));
                } catch (CertUtilException e) {
                    tracker.add(logger, Level.WARNING, "A certificate of {} cannot be read: {}", idp.getIdpId(), e.getMessage());
                }
            }
        }
        if (certificates.isEmpty()) {
            throw new SAMLWrapperException("IdP " + idp.getIdpId() + " has no certificate to check signatures with", tracker);
        }
        return certificates;
    }

    /**
     * @return whether the message came by Redirect with a valid query signature
     */
    private static boolean checkQuerySignature(SamlBindings.Incoming incoming, SAMLWrapperIdpConfiguration idp,
                                               List<X509Certificate> certificates, SAMLAuthenticationTracker tracker) throws SAMLWrapperException {
        // Returns false when there is no query signature, true when it verifies, and throws when
        // one is present but invalid.
        if (!incoming.hasQuerySignature()) {
            return false;
        }
        if (!incoming.isQuerySignatureValid(idp.getRelayStateParameterName(), certificates, idp.isCheckCertificateValidity())) {
            throw new SAMLWrapperException("The signature of the query is not valid", tracker);
        }
        return true;
    }

    /**
     * A signature, in the XML or in the query, must be valid; with none, the message is taken only when
     * unsigned ones are.
     */
    private static void checkSigned(SignableSAMLObject message, SamlBindings.Incoming incoming, SAMLWrapperIdpConfiguration idp,
                                    List<X509Certificate> certificates, boolean acceptUnsigned, SAMLAuthenticationTracker tracker)
            throws SAMLWrapperException {
        // Both signature forms are checked when both are present. Either one being valid counts as
        // signed, and an invalid XML signature throws even if the query signature was valid.
        String name = message.getElementQName().getLocalPart();
        boolean signed = checkQuerySignature(incoming, idp, certificates, tracker);
        if (message.getSignature() != null) {
            if (!SamlXml.isValidlySigned(message, certificates, idp.isCheckCertificateValidity())) {
                throw new SAMLWrapperException("The signature of the " + name + " is not valid", tracker);
            }
            signed = true;
        }
        if (!signed && !acceptUnsigned) {
            throw new SAMLWrapperException("The " + name + " is not signed", tracker);
        }
    }

    /**
     * Collects the configured SSO endpoints that are set, plus the URL this request arrived at
     * when the IdP allows it. The LinkedHashSet drops duplicates while keeping the order.
     */
    private static Set<String> acceptedDestinations(State current, HttpServletRequest req, SAMLWrapperIdpConfiguration idp) {
        Set<String> destinations = new LinkedHashSet<>();
        SAMLWrapperConfiguration configuration = current.configuration;
        for (String url : new String[] {configuration.getPostBindingURL(), configuration.getRedirectBindingURL(),
                configuration.getCanonicalSSOURL(), configuration.getAbsoluteSsoURL()}) {
            if (url != null) {
                destinations.add(url);
            }
        }
        if (idp.isUseUrlFromRequest()) {
            destinations.add(req.getRequestURL().toString());
        }
        return destinations;
    }

    /**
     * Redirect is used when the IdP has no logout binding selected.
     */
    private static SAMLWrapper.Binding logoutBinding(SAMLWrapperIdpConfiguration idp) {
        return idp.getSelectedLogoutBinding() == null ? Binding.REDIRECT : idp.getSelectedLogoutBinding();
    }

    /**
     * Returns the first non-empty argument, or null when both are null or empty.
     */
    private static String firstSet(String first, String second) {
        return !StringUtil.isNullOrEmpty(first) ? first : StringUtil.isNullOrEmpty(second) ? null : second;
    }

    private static Issuer issuer(State current) {
        Issuer issuer = SamlXml.build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(current.configuration.getEntityId());
        return issuer;
    }

    /**
     * The StatusMessage element is added only for a non-null message, so a successful
     * LogoutResponse carries the code alone.
     */
    private static Status status(String code, String message) {
        Status status = SamlXml.build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode statusCode = SamlXml.build(StatusCode.DEFAULT_ELEMENT_NAME);
        statusCode.setValue(code);
        status.setStatusCode(statusCode);
        if (message != null) {
            StatusMessage statusMessage = SamlXml.build(StatusMessage.DEFAULT_ELEMENT_NAME);
            statusMessage.setMessage(message);
            status.setStatusMessage(statusMessage);
        }
        return status;
    }

    /**
     * Requests have no InResponseTo, so that field of the record stays null; the
     * `StatusResponseType` overload below fills it.
     */
    private static SAMLMessageInformation information(RequestAbstractType message, Direction direction, String binding, String xml) {
        return new SAMLMessageInformation(message.getID(), message.getElementQName().getLocalPart(), direction, binding,
                message.getIssuer() == null ? null : message.getIssuer().getValue(), message.getDestination(), null, xml);
    }

    private static SAMLMessageInformation information(StatusResponseType message, Direction direction, String binding, String xml) {
        return new SAMLMessageInformation(message.getID(), message.getElementQName().getLocalPart(), direction, binding,
                message.getIssuer() == null ? null : message.getIssuer().getValue(), message.getDestination(), message.getInResponseTo(), xml);
    }
}
