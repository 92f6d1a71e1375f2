/*
 * Holds the plugin-wide single sign-on settings, including the list of identity provider
 * configurations. JAXB maps it by reading and writing the fields directly, with wrapper elements
 * around the lists, and Jackson maps it while skipping unknown properties. The copy constructor
 * builds a copy that shares none of its own lists with the source: lists are rebuilt, and nested
 * provider, selection-rule and metadata objects go through their own copy constructors, while
 * strings, enums and numbers are assigned. The static getPluginSettingsKey overloads build storage
 * keys for single settings. The version methods mark this class as the newest model in the
 * migration chain.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.atlasplugins.samlsso.Defaults;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.VersionedConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MultiMetadataStatus;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

import de.priritor.reconfigure.api.Configuration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationData implements VersionedConfigurationData, Configuration {

    /**
     * The model version that getVersion reports and that versioned settings keys carry. Raising it
     * changes every key built with the current version, so values stored under the old number are
     * no longer reached through those keys.
     */
    @XmlTransient
    final public static int CURRENT_VERSION = 12;

    @XmlTransient
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationData.class);

    /**
     * The stored model version, kept apart from CURRENT_VERSION. It starts at 0 and the copy
     * constructor carries it over, but getVersion does not read it.
     */
    public int version = 0;

    public String defaultRedirectUrl = "/";

    public boolean redirectToSso = false;

    public boolean preventLoginForm;

    public RunningConfiguration.OverrideLoggedOutUrlMethod overrideLoggedOutUrlMethod = RunningConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_SSO_ONLY;

    public String logoutUrl;

    public boolean enableUserForLogin;

    public RunningConfiguration.IdpSelectionMethod idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.FIRST;

    public boolean showSelectionPageWhenEmailCookie = true;

    public String errorPageTemplate;

    public String loggedInPageTemplate;

    public String loggedOutPageTemplate;

    public String idpSelectionPageTemplate;

    public String idpByEmailPageTemplate;

    public String idpByEmailPageJavaScript;

    public String serviceDeskErrorPageTemplate;

    @XmlElementWrapper(name = "groupsToAddUserTo")
    @XmlElement(name = "groupToAddUserTo")
    public List<String> groupsToAddUserTo = new ArrayList<>();

    /**
     * Marked non-null, and the copy constructor relies on this, since addAll on a null source list
     * throws NullPointerException.
     */
    @XmlElementWrapper(name = "nonSsoDestinations")
    @XmlElement(name = "nonSsoDestination")
    @Nonnull
    public List<String> nonSsoDestinations = new ArrayList<>();

    @XmlElementWrapper(name = "nonSsoUserAgents")
    @XmlElement(name = "nonSsoUserAgent")
    @Nonnull
    public List<String> nonSsoUserAgents = new ArrayList<>();

    @XmlElementWrapper(name = "enforceSsoDestinations")
    @XmlElement(name = "enforceSsoDestination")
    @Nonnull
    public List<String> enforceSsoDestinations = new ArrayList<>();

    public boolean includeQueryStringForEnforceSsoDestinations = true;

    public boolean redirectServiceDeskLogin;

    public List<String> serviceDeskPortalsToRedirect = new ArrayList<>();

    public boolean setRememberMeCookie = false;

    public boolean fetchFromRemoteDirectory = true;

    public boolean triggerUpdateOnCrowdDirectories = true;

    public boolean enforceResponseValidityDates = true;

    public boolean enforceResponseIDUniqueness = true;

    public boolean validateSamlMessageXml = true;

    public boolean includeSigningCertificateInMetadata = true;

    public boolean includeEncryptionCertificateInMetadata = false;

    public boolean includeLogoutUrlInMetadata = false;

    public boolean blockPasswordAuthentication = false;

    public boolean blockUrlsWithPathParameters = true;

    public String entityId;

    public String privateKeyPEM;

    public String certificatePEM;

    public int clockSkew = 60;

    public boolean skipBaseUrlCheck = false;

    public int trackerStorageHours = 48;

    public int trackerCleanupIntervalInMinutes = 60;

    public int responseIdStorageIntervalInHours = 48;

    public int reloadMetadataIntervalInMinutes = 1440; // daily

    /**
     * Starts as an empty metadata object rather than null. The getter and setter that override the
     * implemented interfaces expose it.
     */
    public MetadataInformationImpl metadataInformation = new MetadataInformationImpl();

    public boolean nossoEnabled = true;

    public long regexTimeout = 2000;

    public String sessionCookieName;

    public boolean setSameSiteAttributeOnSessionCookie = false;

    /**
     * Declared with the abstract base type; when read as JSON, each entry's concrete class comes
     * from its protocolType property.
     */
    @XmlElementWrapper(name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<CommonIdpConfigurationData> idpConfigurations = new ArrayList<>();

    @XmlElementWrapper(name = "requestHeadersForIdpSelection")
    @XmlElement(name = "requestHeaderForIdpSelection")
    public List<HeaderValueIdpId> requestHeadersForIdpSelection = new ArrayList<>();

    @XmlElementWrapper(name = "emailDomainsForIdpSelection")
    @XmlElement(name = "emailDomainForIdpSelection")
    public List<EmailDomainIdpId> emailDomainsForIdpSelection = new ArrayList<>();

    @XmlElementWrapper(name = "allowedNotificationEmailAddresses")
    @XmlElement(name = "allowedNotificationEmailAddress")
    public List<String> allowedNotificationEmailAddresses = new ArrayList<>();

    public String commonMetadataUrl = null;

    public String commonMetadataCertificate = null;

    public boolean commonMetadataAutoReload = false;

    /**
     * Each ?. step stops at a missing element instead of failing, so when the metadata lacks a
     * display name the expression falls back to the text "IdP $id", in which $id is filled in from
     * the id variable.
     */
    public String idpNameFromMetadataExpression = """
            md.data
                ?.'md:EntityDescriptor'?._value
                ?.'md:IDPSSODescriptor'?._value
                ?.'md:Extensions'
                ?.'mdui:UIInfo'?._value
                ?.'mdui:DisplayName'?._value
                ?.getAt(0)
                ?: \"IdP $id\"""";

    public long oidcJwksCacheSize = 5;

    public long oidcJwksCacheExpiresInMinutes = 10;

    public int analyticsConsentLevel = 0;

    public MultiMetadataStatus multiMetadataStatus;

    public boolean skipCSPinPOSTBindingForm = false;

    public boolean useInlineJSinPOSTBindingForm = true;

    public boolean acceptHolderOfKeyLikeBearer = false;

    /**
     * A fresh list filled from the defaults, so editing this configuration's list leaves
     * Defaults.DEFAULT_ILLEGAL_REDIRECT_STRINGS unchanged.
     */
    public List<String> redirectCheckerBlockedStrings = new ArrayList<>(Defaults.DEFAULT_ILLEGAL_REDIRECT_STRINGS);

    public ConfigurationData() {

    }

    /**
     * Copy constructor. Every list field of the source must be non-null, because each is copied
     * with new ArrayList or addAll, and both throw NullPointerException on null.
     */
    public ConfigurationData(ConfigurationData other) {

        version = other.version;
        defaultRedirectUrl = other.defaultRedirectUrl;
        redirectToSso = other.redirectToSso;
        overrideLoggedOutUrlMethod = other.overrideLoggedOutUrlMethod;
        preventLoginForm = other.preventLoginForm;

        logoutUrl = other.logoutUrl;
        enableUserForLogin = other.enableUserForLogin;
        idpSelectionMethod = other.idpSelectionMethod;
        showSelectionPageWhenEmailCookie = other.showSelectionPageWhenEmailCookie;

        entityId = other.entityId;
        errorPageTemplate = other.errorPageTemplate;
        loggedInPageTemplate = other.loggedInPageTemplate;
        loggedOutPageTemplate = other.loggedOutPageTemplate;
        idpSelectionPageTemplate = other.idpSelectionPageTemplate;
        idpByEmailPageTemplate = other.idpByEmailPageTemplate;
        idpByEmailPageJavaScript = other.idpByEmailPageJavaScript;
        serviceDeskErrorPageTemplate = other.serviceDeskErrorPageTemplate;

        redirectServiceDeskLogin = other.redirectServiceDeskLogin;
        serviceDeskPortalsToRedirect = new ArrayList<>(other.serviceDeskPortalsToRedirect);
        setRememberMeCookie = other.setRememberMeCookie;

        fetchFromRemoteDirectory = other.fetchFromRemoteDirectory;
        triggerUpdateOnCrowdDirectories = other.triggerUpdateOnCrowdDirectories;

        enforceResponseValidityDates = other.enforceResponseValidityDates;
        enforceResponseIDUniqueness = other.enforceResponseIDUniqueness;
        validateSamlMessageXml = other.validateSamlMessageXml;

        includeSigningCertificateInMetadata = other.includeSigningCertificateInMetadata;
        includeEncryptionCertificateInMetadata = other.includeEncryptionCertificateInMetadata;
        includeLogoutUrlInMetadata = other.includeLogoutUrlInMetadata;

        reloadMetadataIntervalInMinutes = other.reloadMetadataIntervalInMinutes;

        idpNameFromMetadataExpression = other.idpNameFromMetadataExpression;

        privateKeyPEM = other.privateKeyPEM;
        certificatePEM = other.certificatePEM;
        clockSkew = other.clockSkew;
        skipBaseUrlCheck = other.skipBaseUrlCheck;

        trackerStorageHours = other.trackerStorageHours;
        responseIdStorageIntervalInHours = other.responseIdStorageIntervalInHours;
        trackerCleanupIntervalInMinutes = other.trackerCleanupIntervalInMinutes;

        nossoEnabled = other.nossoEnabled;

        commonMetadataUrl = other.commonMetadataUrl;
        commonMetadataCertificate = other.commonMetadataCertificate;
        commonMetadataAutoReload = other.commonMetadataAutoReload;

        blockPasswordAuthentication = other.blockPasswordAuthentication;
        blockUrlsWithPathParameters = other.blockUrlsWithPathParameters;

        // Each list is replaced by a new one before its contents are added, so later edits to
        // either configuration's list do not reach the other. The elements are strings and cannot
        // change, so sharing them is enough.
        groupsToAddUserTo = new ArrayList<>();
        groupsToAddUserTo.addAll(other.groupsToAddUserTo);

        nonSsoDestinations = new ArrayList<>();
        nonSsoDestinations.addAll(other.nonSsoDestinations);

        nonSsoUserAgents = new ArrayList<>();
        nonSsoUserAgents.addAll(other.nonSsoUserAgents);

        regexTimeout = other.regexTimeout;

        enforceSsoDestinations = new ArrayList<>();
        enforceSsoDestinations.addAll(other.enforceSsoDestinations);

        includeQueryStringForEnforceSsoDestinations = other.includeQueryStringForEnforceSsoDestinations;

        allowedNotificationEmailAddresses = new ArrayList<>();
        allowedNotificationEmailAddresses.addAll(other.allowedNotificationEmailAddresses);

        idpConfigurations = new ArrayList<>();
        // SAML, OIDC and OAuth2 IdPs are copied. Any other subtype is left out of the copy
        // without notice.
        for (CommonIdpConfigurationData otherIdP : other.idpConfigurations) {
            // Each branch casts to the concrete class so that the subclass's own copy constructor
            // builds the copy. Copies are added in the source order.
            if (otherIdP instanceof SamlIdpConfigurationData) {
                idpConfigurations.add(new SamlIdpConfigurationData((SamlIdpConfigurationData) otherIdP));
            } else if (otherIdP instanceof OidcIdpConfigurationData) {
                idpConfigurations.add(new OidcIdpConfigurationData((OidcIdpConfigurationData) otherIdP));
            } else if (otherIdP instanceof OAuth2IdpConfigurationData) {
                idpConfigurations.add(new OAuth2IdpConfigurationData((OAuth2IdpConfigurationData) otherIdP));
            }
        }

        // These two lists already start empty from their field initializers, so the copied items
        // are appended to fresh lists. Each item is rebuilt through its copy constructor rather
        // than shared.
        for (EmailDomainIdpId item : other.emailDomainsForIdpSelection) {
            emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
        }

        for (HeaderValueIdpId item : other.requestHeadersForIdpSelection) {
            requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
        }

        // Rebuilt rather than assigned, so the copy gets its own metadata object.
        metadataInformation = new MetadataInformationImpl(other.metadataInformation);

        sessionCookieName = other.sessionCookieName;
        setSameSiteAttributeOnSessionCookie = other.setSameSiteAttributeOnSessionCookie;

        oidcJwksCacheExpiresInMinutes = other.oidcJwksCacheExpiresInMinutes;
        oidcJwksCacheSize = other.oidcJwksCacheSize;

        analyticsConsentLevel = other.analyticsConsentLevel;

        // Only copied when present; with a null source the field keeps its null default.
        if (other.multiMetadataStatus != null) {
            this.multiMetadataStatus = new MultiMetadataStatus(other.multiMetadataStatus);
        }

        skipCSPinPOSTBindingForm = other.skipCSPinPOSTBindingForm;

        useInlineJSinPOSTBindingForm = other.useInlineJSinPOSTBindingForm;

        redirectCheckerBlockedStrings = new ArrayList<>(other.redirectCheckerBlockedStrings);

        acceptHolderOfKeyLikeBearer = other.acceptHolderOfKeyLikeBearer;

    }

    /**
     * Shortcut for the current-version key, the same as calling the int overload with
     * CURRENT_VERSION.
     */
    public static String getPluginSettingsKey(String parameter) {
        return getPluginSettingsKey(parameter, CURRENT_VERSION);
    }

    /**
     * false maps to version 1, which the int overload turns into the unversioned key. For
     * parameter "logoutUrl", true gives "com.priritor.atlasplugins.samlsso:12:logoutUrl" and false
     * gives "com.priritor.atlasplugins.samlsso:logoutUrl".
     */
    public static String getPluginSettingsKey(String parameter, boolean versioned) {
        if (versioned) {
            return getPluginSettingsKey(parameter, CURRENT_VERSION);
        } else {
            return getPluginSettingsKey(parameter, 1);
        }
    }

    /**
     * Versions 1 and below use the unversioned key, for example
     * "com.priritor.atlasplugins.samlsso:entityId". Version 12 gives
     * "com.priritor.atlasplugins.samlsso:12:entityId".
     */
    public static String getPluginSettingsKey(String parameter, int version) {
        if (version > 1) {
            return "com.priritor.atlasplugins.samlsso:" + version + ":" + parameter;
        } else {
            return "com.priritor.atlasplugins.samlsso:" + parameter;
        }
    }

    /**
     * Returns the constant rather than the version field, so every instance of this class reports
     * 12 whatever is stored in version.
     */
    @Override
    public int getVersion() {
        return CURRENT_VERSION;
    }

    /**
     * Returns null, not this, to show that there is no newer model to migrate to. The IdP base
     * class returns itself instead.
     */
    @Override
    public ConfigurationData migrateToNewerModelVersion() {
        logger.debug("This is the latest version, not migrating.");
        return null;
    }

    @Override
    public MetadataInformationImpl getMetadataInformation() {
        return metadataInformation;
    }

    /**
     * Stores the reference as given; no copy is made and null is not rejected.
     */
    @Override
    public void setMetadataInformation(MetadataInformationImpl metadataInformation) {
        this.metadataInformation = metadataInformation;
    }


}
