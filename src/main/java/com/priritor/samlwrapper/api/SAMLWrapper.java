package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.exception.LoginHandlerException;
import com.priritor.samlwrapper.api.exception.LogoutHandlerException;
import com.priritor.samlwrapper.api.exception.MetadataException;
import com.priritor.samlwrapper.api.exception.SAMLWrapperException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTrackerRepository;

import de.priritor.cert.api.CertUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The SAML 2.0 service provider engine: sends authentication and logout requests to the IdPs, takes
 * their responses and requests, writes the SP metadata and reads IdP metadata.
 */
public interface SAMLWrapper {

    /**
     * POST carries the message in a form body, REDIRECT in the URL query.
     */
    enum Binding { POST, REDIRECT }

    /**
     * The NameID format asked for in an AuthnRequest; NONE asks for none.
     */
    enum NameIdFormat {
        /**
         * NONE has a null URI; callers check before putting it into a request.
         */
        NONE(null),
        /**
         * UNSPECIFIED and EMAIL are SAML 1.1 format URIs that SAML 2.0 requests still use.
         */
        UNSPECIFIED("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"),
        EMAIL("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"),
        PERSISTENT("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent"),
        TRANSIENT("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

        /**
         * The Format put into the request's NameIDPolicy.
         */
        private final String uri;

        NameIdFormat(String uri) {
            this.uri = uri;
        }

        /**
         * Null only for NONE.
         */
        public String getUri() {
            return uri;
        }
    }

    /**
     * The ProtocolBinding put into an AuthnRequest: none, the binding the request is sent with, or POST.
     */
    enum ProtocolBindingOfResponse { NONE, SAME_AS_REQUEST, POST }

    /**
     * Takes the SP settings and IdPs; the trackers of answers are found in the repository.
     *
     * @throws SAMLWrapperException when the configuration cannot be used, e.g. no SP key or certificate
     */
    void configure(SAMLWrapperConfiguration configuration, SAMLAuthenticationTrackerRepository<?> trackerRepository)
            throws SAMLWrapperException;

    /**
     * Where the ids of responses already taken are kept.
     */
    void setResponseIDStore(ResponseIDStore responseIDStore);

    CertUtil getCertUtil();

    /**
     * @return the SP metadata, an EntityDescriptor
     */
    String createMetadata(String assertionConsumerServiceUrl, String entityId, boolean includeSigningCertificate,
                          boolean includeEncryptionCertificate, boolean includeLogoutUrl, boolean postBindingEnabled)
            throws MetadataException;

    /**
     * Takes a SAMLResponse or SAMLRequest in the request, if there is one, and answers it.
     *
     * @return false when the request carries no SAML message
     */
    boolean handleSAMLMessage(HttpServletRequest req, HttpServletResponse resp, LoginHandler loginHandler, LogoutHandler logoutHandler)
            throws SAMLWrapperException, LoginHandlerException, LogoutHandlerException, IOException, ServletException;

    /**
     * Sends the browser with an AuthnRequest to the IdP.
     *
     * @param passThroughParameters further parameters sent along, names and values HTML-encoded
     */
    void initiateLogin(HttpServletRequest req, HttpServletResponse resp, String idpEntityId, String relayState,
                       Map<String, String> passThroughParameters, String assertionConsumerServiceUrl, SAMLAuthenticationTracker tracker)
            throws SAMLWrapperException, IOException;

    /**
     * Asks the IdP of the current session to authenticate its user again (ForceAuthn).
     */
    void requestAdditionalAuthentication(HttpServletRequest req, HttpServletResponse resp, String assertionConsumerServiceUrl,
                                         SAMLAuthenticationTracker tracker) throws SAMLWrapperException, IOException;

    /**
     * Logs the user of the current session out here and, where the IdP takes it, at the IdP.
     */
    void initiateSingleLogout(HttpServletRequest req, HttpServletResponse resp, LogoutHandler logoutHandler, SAMLAuthenticationTracker tracker)
            throws SAMLWrapperException, LogoutHandlerException, ServletException, IOException;

    /**
     * As above, for the session with this index, NameID and IdP.
     */
    void initiateSingleLogout(HttpServletRequest req, HttpServletResponse resp, LogoutHandler logoutHandler, SAMLAuthenticationTracker tracker,
                              String sessionIndex, String nameId, String idpId)
            throws SAMLWrapperException, LogoutHandlerException, ServletException, IOException;

    /**
     * Fetches and reads the metadata of one IdP.
     *
     * @param signatureCertificatePEM when set, the metadata must be signed with the key of this certificate
     */
    IdPMetadata readIdPMetadata(String url, boolean ignoreTlsCertificate, String signatureCertificatePEM) throws MetadataException;

    /**
     * As the three-argument form, without a signature certificate.
     */
    Collection<IdPMetadata> readMultipleIdPMetadata(String url, boolean ignoreTlsCertificate) throws MetadataException;

    /**
     * Fetches metadata with one or more IdPs (an EntitiesDescriptor) and reads each IdP.
     */
    Collection<IdPMetadata> readMultipleIdPMetadata(String url, boolean ignoreTlsCertificate, String signatureCertificatePEM)
            throws MetadataException;
}
