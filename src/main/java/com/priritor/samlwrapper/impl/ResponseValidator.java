/*
 * Validates one SAML 2.0 Response for a single configured IdP and returns a Login with the NameID,
 * the first session index and the attribute values. validate runs the checks in a fixed order:
 * version and status, the Response signature, Destination and InResponseTo, then exactly one
 * Assertion (decrypted with the SP credential when needed), its issuer and signature, conditions,
 * the bearer subject confirmation, and finally the replay store. Each failure is thrown as a
 * SAMLWrapperException carrying the tracker given to the constructor; the ResponseIDStore is the
 * only state validate writes.
 */
package com.priritor.samlwrapper.impl;

import com.priritor.samlwrapper.api.ResponseIDStore;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.EncryptedAttribute;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.security.x509.X509Credential;
import org.opensaml.xmlsec.encryption.support.DecryptionException;

/**
 * Checks a Response from an IdP and takes the login out of it: status, signatures (of the Response,
 * the query, or the Assertion), one Assertion (decrypted if encrypted) from the same IdP, Destination,
 * InResponseTo, audience, validity times, bearer confirmation, and that neither Response nor Assertion
 * was taken before.
 */
final class ResponseValidator {

    /**
     * Result of a successful validate: sessionIndex is null when no AuthnStatement carries one,
     * and attributes maps each attribute Name to its values in document order.
     */
    static final class Login {
        final String nameId;
        final String sessionIndex;
        final Map<String, List<String>> attributes;

        private Login(String nameId, String sessionIndex, Map<String, List<String>> attributes) {
            this.nameId = nameId;
            this.sessionIndex = sessionIndex;
            this.attributes = attributes;
        }
    }

    private final SAMLWrapperIdpConfiguration idp;
    private final List<X509Certificate> idpCertificates;
    private final String spEntityId;
    private final X509Credential spCredential;
    /**
     * Destinations and bearer Recipients must equal one of these strings exactly when present;
     * absent ones are not checked.
     */
    private final Collection<String> acceptedDestinations;
    /**
     * When false, the Conditions times and the bearer NotOnOrAfter are not checked at all.
     */
    private final boolean enforceValidityDates;
    private final long clockSkewMillis;
    /**
     * May be null, which turns the replay check off.
     */
    private final ResponseIDStore responseIDStore;
    private final SAMLAuthenticationTracker tracker;

    ResponseValidator(SAMLWrapperIdpConfiguration idp, List<X509Certificate> idpCertificates, String spEntityId, X509Credential spCredential,
                      Collection<String> acceptedDestinations, boolean enforceValidityDates, int clockSkewSeconds,
                      ResponseIDStore responseIDStore, SAMLAuthenticationTracker tracker) {
        this.idp = idp;
        this.idpCertificates = idpCertificates;
        this.spEntityId = spEntityId;
        this.spCredential = spCredential;
        this.acceptedDestinations = acceptedDestinations;
        this.enforceValidityDates = enforceValidityDates;
        // Multiplying by a long keeps large skews from overflowing int: 3,000,000 seconds gives
        // 3,000,000,000 ms, beyond int's maximum of 2,147,483,647.
        this.clockSkewMillis = clockSkewSeconds * 1000L;
        this.responseIDStore = responseIDStore;
        this.tracker = tracker;
    }

    /**
     * Returns rather than throws, so call sites read throw fail(...) and the compiler sees the
     * branch end.
     */
    private SAMLWrapperException fail(String message) {
        return new SAMLWrapperException(message, tracker);
    }

    /**
     * @param expectedInResponseTo the id of the AuthnRequest answered, null for a response nobody asked for
     * @param querySignatureValid  whether the message came by Redirect with a valid query signature
     */
    Login validate(Response response, String expectedInResponseTo, boolean querySignatureValid) throws SAMLWrapperException {
        if (response.getVersion() != SAMLVersion.VERSION_20) {
            throw fail("The response is not SAML 2.0");
        }
        // A missing Status or StatusCode leaves status null, which never equals SUCCESS, so the
        // response fails with "status null".
        String status = response.getStatus() == null || response.getStatus().getStatusCode() == null
                ? null : response.getStatus().getStatusCode().getValue();
        if (!StatusCode.SUCCESS.equals(status)) {
            String statusMessage = response.getStatus() == null || response.getStatus().getStatusMessage() == null
                    ? "" : ": " + response.getStatus().getStatusMessage().getMessage();
            throw fail("The IdP answered with status " + status + statusMessage);
        }
        // A valid Redirect query signature already counts as response-level signing; an XML
        // signature on the Response, when present, must still verify.
        boolean responseSigned = querySignatureValid;
        if (response.getSignature() != null) {
            if (!SamlXml.isValidlySigned(response, idpCertificates, idp.isCheckCertificateValidity())) {
                throw fail("The signature of the response is not valid");
            }
            responseSigned = true;
        }
        // A response without Destination passes; one with a Destination must match an accepted
        // entry exactly.
        if (response.getDestination() != null && !acceptedDestinations.contains(response.getDestination())) {
            throw fail("The response is for " + response.getDestination() + ", not for this service provider");
        }
        // Objects.equals is strict both ways: an unsolicited response (expected null) must carry
        // no InResponseTo, and a solicited one must carry exactly the request id.
        if (!Objects.equals(expectedInResponseTo, response.getInResponseTo())) {
            throw fail("The response answers request " + response.getInResponseTo() + ", not " + expectedInResponseTo);
        }

        // theAssertion enforces a single plain or encrypted Assertion and decrypts the latter, so
        // the checks below always see a plain Assertion.
        Assertion assertion = theAssertion(response);
        // The Issuer must be the IdP's id or one of its accepted issuers, the same IdP whose
        // certificates verify the signatures.
        if (assertion.getIssuer() == null || !IdpMatch.isIssuerOf(idp, assertion.getIssuer().getValue())) {
            throw fail("The assertion is not issued by " + idp.getIdpId());
        }
        if (assertion.getSignature() != null && !SamlXml.isValidlySigned(assertion, idpCertificates, idp.isCheckCertificateValidity())) {
            throw fail("The signature of the assertion is not valid");
        }
        // At least one of response-level signing (XML or query) and an Assertion signature is
        // required; each XML signature present has already verified above.
        if (!responseSigned && assertion.getSignature() == null) {
            throw fail("Neither the response nor the assertion is signed");
        }
        // The replay store is consulted last, so a response rejected for any other reason leaves
        // no ID recorded.
        checkConditions(assertion.getConditions());
        String nameId = checkSubject(assertion.getSubject(), expectedInResponseTo);
        checkNotTakenBefore(response.getID(), assertion.getID());

        // Only the first AuthnStatement with a SessionIndex counts; later ones are ignored.
        String sessionIndex = null;
        for (AuthnStatement authnStatement : assertion.getAuthnStatements()) {
            if (authnStatement.getSessionIndex() != null) {
                sessionIndex = authnStatement.getSessionIndex();
                break;
            }
        }
        return new Login(nameId, sessionIndex, attributes(assertion));
    }

    private Assertion theAssertion(Response response) throws SAMLWrapperException {
        // Plain and encrypted assertions are counted together, so none, two plain, or one plain
        // plus one encrypted all fail.
        int count = response.getAssertions().size() + response.getEncryptedAssertions().size();
        if (count != 1) {
            throw fail("The response holds " + count + " assertions, not one");
        }
        if (!response.getAssertions().isEmpty()) {
            return response.getAssertions().get(0);
        }
        // Without the SP key an encrypted assertion fails before any decryption is tried.
        if (spCredential == null) {
            throw fail("The assertion is encrypted, but there is no service provider key");
        }
        try {
            return SamlXml.decrypter(spCredential).decrypt(response.getEncryptedAssertions().get(0));
        } catch (DecryptionException e) {
            throw new SAMLWrapperException("Decrypting the assertion failed: " + e.getMessage(), e, tracker);
        }
    }

    private void checkConditions(Conditions conditions) throws SAMLWrapperException {
        // A missing Conditions element and one without AudienceRestriction both fail.
        if (conditions == null || conditions.getAudienceRestrictions().isEmpty()) {
            throw fail("The assertion names no audience");
        }
        // Every AudienceRestriction must list spEntityId; one naming only other audiences rejects
        // the assertion.
        for (AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
            boolean forUs = restriction.getAudiences().stream().map(Audience::getAudienceURI).anyMatch(spEntityId::equals);
            if (!forUs) {
                throw fail("The assertion is not meant for " + spEntityId);
            }
        }
        if (enforceValidityDates) {
            long now = System.currentTimeMillis();
            // Skew widens the window: with 60 s skew, a NotBefore 30 s ahead passes because now
            // plus 60 s is already past it.
            if (conditions.getNotBefore() != null && now + clockSkewMillis < conditions.getNotBefore().getMillis()) {
                throw fail("The assertion is not valid before " + conditions.getNotBefore());
            }
            // NotOnOrAfter is exclusive: with 60 s skew an assertion that expired 30 s ago passes,
            // one that expired 60 s ago fails since now minus 60 s equals the limit.
            if (conditions.getNotOnOrAfter() != null && now - clockSkewMillis >= conditions.getNotOnOrAfter().getMillis()) {
                throw fail("The assertion expired at " + conditions.getNotOnOrAfter());
            }
        }
    }

    /**
     * @return the NameID value
     */
    private String checkSubject(Subject subject, String expectedInResponseTo) throws SAMLWrapperException {
        if (subject == null) {
            throw fail("The assertion has no subject");
        }
        NameID nameId = subject.getNameID();
        // An EncryptedID is decrypted only when there is no plain NameID and an SP key exists;
        // without the key, or when decryption yields no NameID, the next check reports no NameID.
        if (nameId == null && subject.getEncryptedID() != null && spCredential != null) {
            try {
                SAMLObject decrypted = SamlXml.decrypter(spCredential).decrypt(subject.getEncryptedID());
                nameId = decrypted instanceof NameID ? (NameID) decrypted : null;
            } catch (DecryptionException e) {
                throw new SAMLWrapperException("Decrypting the NameID failed: " + e.getMessage(), e, tracker);
            }
        }
        if (nameId == null || nameId.getValue() == null) {
            throw fail("The assertion has no NameID");
        }
        // Holds the reason the last bearer confirmation failed, or this default when none has
        // Method bearer; the first bearer confirmation passing every check returns at once.
        String problem = "The assertion has no bearer confirmation";
        for (SubjectConfirmation confirmation : subject.getSubjectConfirmations()) {
            if (!SubjectConfirmation.METHOD_BEARER.equals(confirmation.getMethod())) {
                continue;
            }
            // Checks run in order and the first failing one sets problem: missing data, expiry,
            // Recipient, InResponseTo. Recipient and InResponseTo are checked only when present,
            // but any InResponseTo on an unsolicited response fails.
            SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
            if (data == null) {
                problem = "The bearer confirmation has no data";
            } else if (enforceValidityDates && isPast(data.getNotOnOrAfter())) {
                // Expiry goes through isPast, so the same skew applies as for Conditions.
                problem = "The bearer confirmation expired at " + data.getNotOnOrAfter();
            } else if (data.getRecipient() != null && !acceptedDestinations.contains(data.getRecipient())) {
                problem = "The bearer confirmation is for " + data.getRecipient();
            } else if (data.getInResponseTo() != null && !data.getInResponseTo().equals(expectedInResponseTo)) {
                problem = "The bearer confirmation answers request " + data.getInResponseTo();
            } else {
                return nameId.getValue();
            }
        }
        throw fail(problem);
    }

    private boolean isPast(DateTime notOnOrAfter) {
        return notOnOrAfter != null && System.currentTimeMillis() - clockSkewMillis >= notOnOrAfter.getMillis();
    }

    private void checkNotTakenBefore(String responseId, String assertionId) throws SAMLWrapperException {
        // Without a store, a repeated response is not detected.
        if (responseIDStore == null) {
            return;
        }
        // A known ID of either kind rejects the response, so a known assertion inside a new
        // Response is caught too; both IDs are then recorded.
        if (responseIDStore.contains(responseId) || responseIDStore.contains(assertionId)) {
            throw fail("The response " + responseId + " was taken before");
        }
        responseIDStore.add(responseId);
        responseIDStore.add(assertionId);
    }

    private Map<String, List<String>> attributes(Assertion assertion) throws SAMLWrapperException {
        Map<String, List<String>> attributes = new LinkedHashMap<>();
        for (AttributeStatement statement : assertion.getAttributeStatements()) {
            // Per statement, plain attributes come first, then decrypted ones; an encrypted
            // attribute without an SP key fails the whole login.
            List<Attribute> all = new ArrayList<>(statement.getAttributes());
            for (EncryptedAttribute encrypted : statement.getEncryptedAttributes()) {
                if (spCredential == null) {
                    throw fail("An attribute is encrypted, but there is no service provider key");
                }
                try {
                    all.add(SamlXml.decrypter(spCredential).decrypt(encrypted));
                } catch (DecryptionException e) {
                    throw new SAMLWrapperException("Decrypting an attribute failed: " + e.getMessage(), e, tracker);
                }
            }
            for (Attribute attribute : all) {
                // Attributes sharing a Name, in one statement or several, share one list: two
                // Attributes named mail with values a and b give mail → [a, b].
                List<String> values = attributes.computeIfAbsent(attribute.getName(), name -> new ArrayList<>());
                for (XMLObject value : attribute.getAttributeValues()) {
                    values.add(text(value));
                }
            }
        }
        return attributes;
    }

    /**
     * String-typed values give their value, xs:any values their text content, other types the text
     * of their DOM.
     */
    private static String text(XMLObject value) {
        if (value instanceof XSString) {
            return ((XSString) value).getValue();
        }
        if (value instanceof XSAny) {
            return ((XSAny) value).getTextContent();
        }
        // With no cached DOM the value is null, so a value list may hold nulls.
        return value.getDOM() == null ? null : value.getDOM().getTextContent();
    }
}
