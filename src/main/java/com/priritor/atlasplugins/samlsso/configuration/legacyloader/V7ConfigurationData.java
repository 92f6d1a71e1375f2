/*
 * Maps one stored configuration of model 7 onto public fields that JAXB fills from XML elements of
 * the same names and Jackson fills from JSON. Scalar settings are boxed types, so a setting
 * missing from the input stays null and, under the NON_NULL rule, is also left out when the data
 * is written as JSON. The list fields start as empty lists and the version starts at 7. Through
 * VersionedConfigurationData it exposes only its version, its end of the migration chain and its
 * metadata information.
 */
package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The configuration model 7, the last one stored as XML (plugin setting "xmlConfiguration" and the
 * support information). As JSON it is a version 7 JSON configuration, which JsonConfigurationLoader
 * migrates to the current model; fields that are not set are left out, so defaults apply to them.
 */
@XmlRootElement(name = "configurationData")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class V7ConfigurationData implements VersionedConfigurationData {

    /**
     * Also the highest configuration version that SupportInfoLoader accepts for XML support
     * information.
     */
    public static final int VERSION = 7;

    /**
     * The XML of the older models has no version; it is read as model 7.
     */
    public int version = VERSION;

    public String defaultRedirectUrl;
    /**
     * Boxed Boolean and Integer fields keep "not set" (null) apart from false or zero, which a
     * primitive could not do.
     */
    public Boolean overrideLoginUrl;
    public Boolean preventLoginForm;
    public String overrideLoggedOutUrlMethod;
    public String logoutUrl;
    public Boolean enableUserForLogin;
    public String idpSelectionMethod;
    public String errorPageTemplate;
    public String loggedInPageTemplate;
    public String loggedOutPageTemplate;
    public String idpSelectionPageTemplate;
    public String idpByEmailPageTemplate;
    public String serviceDeskErrorPageTemplate;

    /**
     * Each list is wrapped in one element that holds repeated child elements. For example, a
     * groupsToAddUserTo element with two groupToAddUserTo children gives a list of two strings,
     * and when the wrapper is absent the initial empty list remains.
     */
    @XmlElementWrapper(name = "groupsToAddUserTo")
    @XmlElement(name = "groupToAddUserTo")
    public List<String> groupsToAddUserTo = new ArrayList<>();

    @XmlElementWrapper(name = "nonSsoDestinations")
    @XmlElement(name = "nonSsoDestination")
    public List<String> nonSsoDestinations = new ArrayList<>();

    @XmlElementWrapper(name = "nonSsoUserAgents")
    @XmlElement(name = "nonSsoUserAgent")
    public List<String> nonSsoUserAgents = new ArrayList<>();

    @XmlElementWrapper(name = "enforceSsoDestinations")
    @XmlElement(name = "enforceSsoDestination")
    public List<String> enforceSsoDestinations = new ArrayList<>();

    public Boolean redirectServiceDeskLogin;
    public Boolean setRememberMeCookie;
    public Boolean fetchFromRemoteDirectory;
    public Boolean enforceResponseValidityDates;
    public Boolean enforceResponseIDUniqueness;
    public Boolean includeSigningCertificateInMetadata;
    public Boolean blockPasswordAuthentication;
    public String entityId;
    public String privateKeyPEM;
    public String certificatePEM;
    public Integer clockSkew;
    public Boolean skipBaseUrlCheck;
    public Integer trackerStorageHours;
    public Integer trackerCleanupIntervalInMinutes;
    /**
     * The only field that the version-independent interface can read and write, through the
     * accessors below.
     */
    public MetadataInformationImpl metadataInformation;
    public Boolean nossoEnabled;

    @XmlElementWrapper(name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<V7IdpConfigurationData> idpConfigurations = new ArrayList<>();

    @XmlElementWrapper(name = "requestHeadersForIdpSelection")
    @XmlElement(name = "requestHeaderForIdpSelection")
    public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<>();

    @XmlElementWrapper(name = "emailDomainsForIdpSelection")
    @XmlElement(name = "emailDomainForIdpSelection")
    public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<>();

    /**
     * Returns the field directly; because it is a primitive int it is never null and, under
     * NON_NULL, is always included in JSON.
     */
    @Override
    public int getVersion() {
        return version;
    }

    /**
     * Model 7 is the last XML model; its successor is the JSON configuration.
     */
    @Override
    public VersionedConfigurationData migrateToNewerModelVersion() {
        // By the interface's contract, the null result marks model 7 as the newest of these
        // versioned models, so a caller stepping through the versions stops here.
        return null;
    }

    @Override
    public MetadataInformationImpl getMetadataInformation() {
        return metadataInformation;
    }

    /**
     * Replaces the metadata information in place and keeps the given object by reference.
     */
    @Override
    public void setMetadataInformation(MetadataInformationImpl metadataInformation) {
        this.metadataInformation = metadataInformation;
    }
}
