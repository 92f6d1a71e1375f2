/*
 * Holds what is stored for one SAML IdP as public fields. Jackson reads and writes them as JSON,
 * and JAXB field access reads them from the older XML. The fields cover the login and logout
 * endpoints per binding, how requests are built and signed, which logout messages are accepted,
 * the certificates and issuers messages are checked against, and how users, groups and service
 * desk organizations are provisioned. Further fields cover the metadata source and reloads. The
 * no-argument constructor fixes protocolType to SAML, and the copy constructor gives the copy its
 * own lists and map.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.SAMLWrapperIdpConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * Settings of one SAML identity provider. idpId is the IdP's entity id (the issuer of its
 * messages); the settings shared with the other protocols are in CommonIdpConfigurationData.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlIdpConfigurationData extends CommonIdpConfigurationData {

    /**
     * DISABLE is the value selectedLogoutBinding starts with.
     */
    public enum LogoutBinding {
        DISABLE,
        REDIRECT,
        POST
    }

    /**
     * metadataReloadStatus has no initialiser, so it stays null until a status is stored.
     */
    public enum MetadataReloadStatus {
        UPDATED,
        ACTUAL,
        FAILED
    }

    /**
     * Login endpoint URLs per binding; selectedLoginBinding holds the chosen binding and starts as
     * POST.
     */
    public String postBindingURL;

    public String redirectBindingURL;

    /**
     * Logout request and logout response endpoints, each given for both the POST and the redirect
     * binding.
     */
    public String postBindingLogoutURL;

    public String redirectBindingLogoutURL;

    public String postBindingLogoutResponseURL;

    public String redirectBindingLogoutResponseURL;

    public SAMLWrapper.Binding selectedLoginBinding = SAMLWrapper.Binding.POST;

    public LogoutBinding selectedLogoutBinding = LogoutBinding.DISABLE;

    public String relayStateParameterName;

    /**
     * Among the boolean fields declared in this class, sendLogoutResponseAfterLogoutRequest is the
     * only one that starts true; the others start false.
     */
    public boolean signRequests = false;

    /**
     * NONE is the starting value for both nameIdFormatInRequest and protocolBindingOfResponse.
     */
    public SAMLWrapper.NameIdFormat nameIdFormatInRequest = SAMLWrapper.NameIdFormat.NONE;

    public SAMLWrapper.ProtocolBindingOfResponse protocolBindingOfResponse = SAMLWrapper.ProtocolBindingOfResponse.NONE;

    public SAMLWrapperIdpConfiguration.AuthnContextComparisonType authnContextComparisonType = SAMLWrapperIdpConfiguration.AuthnContextComparisonType.none;

    /**
     * The JAXB annotations set the XML shape: an authnContextClassRefs element wraps one
     * authnContextClassRef element per entry. Each list field in this class follows the same
     * wrapper and element pattern.
     */
    @XmlElementWrapper(name = "authnContextClassRefs")
    @XmlElement(name = "authnContextClassRef")
    public List<String> authnContextClassRefs = new ArrayList<>();

    @XmlElementWrapper(name = "authnContextDeclRefs")
    @XmlElement(name = "authnContextDeclRef")
    public List<String> authnContextDeclRefs = new ArrayList<>();

    public boolean acceptUnsignedLogoutResponse = false;

    public boolean acceptUnsignedLogoutRequest = false;

    public boolean acceptLogoutRequestWithoutSessionIndex = false;

    public boolean sendLogoutResponseAfterLogoutRequest = true;

    public boolean denyMessagesSignedWithExpiredCertificates = false;

    @XmlElementWrapper(name = "certificates")
    @XmlElement(name = "certificate")
    public List<String> certificates = new ArrayList<>();

    /**
     * Issuers accepted besides idpId.
     */
    @XmlElementWrapper(name = "acceptedIssuers")
    @XmlElement(name = "acceptedIssuer")
    public List<String> acceptedIssuers = new ArrayList<>();

    /**
     * The user provisioning flags below all start false.
     */
    public boolean enableUserCreation = false;

    public boolean updateExisting = false;

    public boolean enableUserRenaming = false;

    public boolean addNonExistingGroups = false;

    public boolean removeFromGroups = false;

    public boolean addNonExistingOrganizations = false;

    /**
     * Null or 1 means "not chosen"; the default setter puts the lowest directory id there.
     */
    public Long directoryIdForNewUsers;

    /**
     * Group names for new users. groupsForNewSdCustomers and organizationsForNewSdCustomers are
     * the matching lists for new service desk customers.
     */
    @XmlElementWrapper(name = "groupsForNewUsers")
    @XmlElement(name = "groupForNewUsers")
    public List<String> groupsForNewUsers = new ArrayList<>();

    @XmlElementWrapper(name = "groupsForNewSdCustomers")
    @XmlElement(name = "groupForNewSdCustomers")
    public List<String> groupsForNewSdCustomers = new ArrayList<>();

    @XmlElementWrapper(name = "organizationsForNewSdCustomers")
    @XmlElement(name = "organizationForNewSdCustomers")
    public List<String> organizationsForNewSdCustomers = new ArrayList<>();

    public String metadataurl;

    public boolean metadataignorecert = false;

    public String metadataSignatureCertificate;

    public boolean useMetadataxml = false;

    public boolean autoReloadMetadata = false;

    /**
     * Milliseconds since the epoch of the last metadata reload, 0 if never.
     */
    public long lastMetadataReload;

    /**
     * There is no default, so the value is null until a reload status is stored.
     */
    public MetadataReloadStatus metadataReloadStatus;

    public boolean createdFromMetadata = false;

    /**
     * Attribute names announced in the IdP's metadata, name to friendly name.
     */
    public Map<String, String> attributeMapping = new HashMap<>();

    /**
     * protocolType belongs to CommonIdpConfigurationData and is assigned after super(), so SAML
     * replaces any value the superclass constructor set.
     */
    public SamlIdpConfigurationData() {
        super();
        protocolType = ProtocolType.SAML;
    }

    /**
     * Copy constructor; the lists and the map are copied, their elements are shared.
     */
    public SamlIdpConfigurationData(SamlIdpConfigurationData other) {
        // The superclass copies the common settings first.
        super(other);
        postBindingURL = other.postBindingURL;
        redirectBindingURL = other.redirectBindingURL;
        postBindingLogoutURL = other.postBindingLogoutURL;
        redirectBindingLogoutURL = other.redirectBindingLogoutURL;
        postBindingLogoutResponseURL = other.postBindingLogoutResponseURL;
        redirectBindingLogoutResponseURL = other.redirectBindingLogoutResponseURL;
        selectedLoginBinding = other.selectedLoginBinding;
        selectedLogoutBinding = other.selectedLogoutBinding;
        relayStateParameterName = other.relayStateParameterName;
        signRequests = other.signRequests;
        nameIdFormatInRequest = other.nameIdFormatInRequest;
        protocolBindingOfResponse = other.protocolBindingOfResponse;
        authnContextComparisonType = other.authnContextComparisonType;
        // A null list in other makes this throw a NullPointerException, so other's list fields
        // must be non-null, as the field initialisers make them. For example, adding a ref to the
        // copy's list leaves other.authnContextClassRefs at its old size.
        authnContextClassRefs = new ArrayList<>(other.authnContextClassRefs);
        authnContextDeclRefs = new ArrayList<>(other.authnContextDeclRefs);
        acceptUnsignedLogoutResponse = other.acceptUnsignedLogoutResponse;
        acceptUnsignedLogoutRequest = other.acceptUnsignedLogoutRequest;
        acceptLogoutRequestWithoutSessionIndex = other.acceptLogoutRequestWithoutSessionIndex;
        sendLogoutResponseAfterLogoutRequest = other.sendLogoutResponseAfterLogoutRequest;
        denyMessagesSignedWithExpiredCertificates = other.denyMessagesSignedWithExpiredCertificates;
        certificates = new ArrayList<>(other.certificates);
        acceptedIssuers = new ArrayList<>(other.acceptedIssuers);
        enableUserCreation = other.enableUserCreation;
        updateExisting = other.updateExisting;
        enableUserRenaming = other.enableUserRenaming;
        addNonExistingGroups = other.addNonExistingGroups;
        removeFromGroups = other.removeFromGroups;
        addNonExistingOrganizations = other.addNonExistingOrganizations;
        // This is a boxed Long, so a null directory id stays null in the copy.
        directoryIdForNewUsers = other.directoryIdForNewUsers;
        groupsForNewUsers = new ArrayList<>(other.groupsForNewUsers);
        groupsForNewSdCustomers = new ArrayList<>(other.groupsForNewSdCustomers);
        organizationsForNewSdCustomers = new ArrayList<>(other.organizationsForNewSdCustomers);
        metadataurl = other.metadataurl;
        metadataignorecert = other.metadataignorecert;
        metadataSignatureCertificate = other.metadataSignatureCertificate;
        useMetadataxml = other.useMetadataxml;
        autoReloadMetadata = other.autoReloadMetadata;
        lastMetadataReload = other.lastMetadataReload;
        metadataReloadStatus = other.metadataReloadStatus;
        createdFromMetadata = other.createdFromMetadata;
        // attributeMapping must also be non-null in other. The new HashMap holds the same name to
        // friendly-name pairs.
        attributeMapping = new HashMap<>(other.attributeMapping);
    }
}
