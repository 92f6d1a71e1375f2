package com.priritor.samlwrapper.api;

import java.util.List;

/**
 * One IdP, as the SAML engine reads it.
 */
public interface SAMLWrapperIdpConfiguration {

    /**
     * Apart from none, the names are the SAML Comparison values of RequestedAuthnContext, so they
     * keep lower case.
     */
    enum AuthnContextComparisonType { none, exact, minimum, maximum, better }

    /**
     * The IdP's entity id, the Issuer of its messages.
     */
    String getIdpId();

    /**
     * Further Issuer values taken as this IdP.
     */
    List<String> getAcceptedIssuers();

    String getPostBindingURL();

    String getRedirectBindingURL();

    String getPostBindingLogoutURL();

    String getRedirectBindingLogoutURL();

    String getPostBindingLogoutResponseURL();

    String getRedirectBindingLogoutResponseURL();

    /**
     * The IdP's signing certificates, PEM.
     */
    List<String> getCertificatePEMs();

    /**
     * Whether signatures by an expired or not yet valid certificate are refused.
     */
    boolean isCheckCertificateValidity();

    /**
     * When false, logout is not passed on to this IdP.
     */
    boolean isEnableSingleLogout();

    /**
     * The name of the parameter the relay state is sent in, RelayState if empty.
     */
    String getRelayStateParameterName();

    boolean isSignRequests();

    /**
     * The binding AuthnRequests to this IdP are sent with; the logout binding follows.
     */
    SAMLWrapper.Binding getSelectedLoginBinding();

    SAMLWrapper.Binding getSelectedLogoutBinding();

    SAMLWrapper.NameIdFormat getNameIdFormatInRequest();

    AuthnContextComparisonType getAuthnContextComparisonType();

    /**
     * Class and declaration references put into RequestedAuthnContext, compared as
     * getAuthnContextComparisonType says.
     */
    List<String> getAuthnContextClassRefs();

    List<String> getAuthnContextDeclRefs();

    SAMLWrapper.ProtocolBindingOfResponse getProtocolBindingOfResponse();

    /**
     * These four relax the checks on logout messages from this IdP, or add a LogoutResponse after
     * its LogoutRequest.
     */
    boolean isAcceptUnsignedLogoutRequest();

    boolean isAcceptUnsignedLogoutResponse();

    boolean isAcceptLogoutRequestWithoutSessionIndex();

    boolean isSendLogoutResponseAfterLogoutRequest();

    /**
     * Whether the Destination of a message may be the URL it came in at rather than the configured one.
     */
    boolean isUseUrlFromRequest();
}
