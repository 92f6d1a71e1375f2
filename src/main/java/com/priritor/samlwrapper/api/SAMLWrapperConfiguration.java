package com.priritor.samlwrapper.api;

import com.priritor.samlwrapper.api.metadata.MetadataInformation;

import java.util.List;

/**
 * The service provider's settings, as the SAML engine reads them.
 */
public interface SAMLWrapperConfiguration {

    /**
     * The SP's entity id, the Issuer of its requests and the audience its responses name.
     */
    String getEntityId();

    /**
     * Where the IdPs send responses and logout messages by POST and by Redirect.
     */
    String getPostBindingURL();

    String getRedirectBindingURL();

    String getCanonicalSSOURL();

    String getAbsoluteSsoURL();

    List<? extends SAMLWrapperIdpConfiguration> getIdPConfigurations();

    /**
     * @return the IdP with this id, or null
     */
    SAMLWrapperIdpConfiguration getSAMLWrapperIdpConfigurationByEntityId(String entityId);

    MetadataInformation getMetadataInformation();

    /**
     * The SP certificate and private key, PEM; they sign requests and decrypt assertions.
     */
    String getCertificatePEM();

    String getPrivateKeyPEM();

    /**
     * When true, the validity times of a response are checked, allowing getClockSkew seconds
     * either way.
     */
    boolean isEnforceResponseValidityDates();

    /**
     * Seconds that validity times may be off.
     */
    int getClockSkew();

    /**
     * When true, a response whose id was taken before is refused (see ResponseIDStore).
     */
    boolean isEnforceResponseIDUniqueness();
}
