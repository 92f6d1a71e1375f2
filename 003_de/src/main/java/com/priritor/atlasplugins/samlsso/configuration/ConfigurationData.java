/*
 * Holds the plugin's identity-provider sign-on settings as public mutable fields with defaults,
 * which JAXB binds to XML field by field and Jackson binds to JSON. The copy constructor builds an
 * independent instance: every list is a fresh ArrayList, and the IdP, header and email-domain
 * entries and the metadata information are rebuilt through their own copy constructors. Static
 * helpers build string keys prefixed with the plugin package name, adding the version only for
 * versions above 1. As a VersionedConfigurationData it always reports version 10 and ends the
 * migration chain by returning null.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.VersionedConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.metadata.MetadataInformationImpl;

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

/**
 * XmlAccessType.FIELD makes JAXB read and write the fields directly instead of getters and
 * setters, and ignoreUnknown lets Jackson read JSON that has properties this class lacks without
 * failing.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationData implements VersionedConfigurationData, Configuration {
    /**
     * The model version this class stands for; getVersion returns it, and the one-argument key
     * builder puts it into the keys.
     */
    @XmlTransient
    public static final int CURRENT_VERSION = 10;

    @XmlTransient
    private static final Logger logger = LoggerFactory.getLogger(ConfigurationData.class);

    /**
     * The stored version value, which starts at 0 and is carried over by the copy constructor;
     * getVersion never reads it.
     */
    public int version = 0;

    public String defaultRedirectUrl = "/";
    public boolean overrideLoginUrl;
    public boolean preventLoginForm;
    public RunningConfiguration.OverrideLoggedOutUrlMethod overrideLoggedOutUrlMethod = RunningConfiguration.OverrideLoggedOutUrlMethod.REDIRECT_SSO_ONLY;
    public String logoutUrl;
    public boolean enableUserForLogin;
    public RunningConfiguration.IdpSelectionMethod idpSelectionMethod = RunningConfiguration.IdpSelectionMethod.FIRST;

    public String errorPageTemplate;
    public String loggedInPageTemplate;
    public String loggedOutPageTemplate;
    public String idpSelectionPageTemplate;
    public String idpByEmailPageTemplate;
    public String serviceDeskErrorPageTemplate;

    /**
     * Each wrapped list is written as one outer element with one child per entry, so groups a and
     * b become a groupsToAddUserTo element containing two groupToAddUserTo elements.
     */
    @XmlElementWrapper(name = "groupsToAddUserTo")
    @XmlElement(name = "groupToAddUserTo")
    public List<String> groupsToAddUserTo = new ArrayList<>();

    @XmlElementWrapper(name = "nonSsoDestinations")
    @XmlElement(name = "nonSsoDestination")
    public @Nonnull List<String> nonSsoDestinations = new ArrayList<>();

    @XmlElementWrapper(name = "nonSsoUserAgents")
    @XmlElement(name = "nonSsoUserAgent")
    public @Nonnull List<String> nonSsoUserAgents = new ArrayList<>();

    @XmlElementWrapper(name = "enforceSsoDestinations")
    @XmlElement(name = "enforceSsoDestination")
    public @Nonnull List<String> enforceSsoDestinations = new ArrayList<>();

    public boolean includeQueryStringForEnforceSsoDestinations = true;

    public boolean redirectServiceDeskLogin;

    public boolean setRememberMeCookie = false;

    public boolean fetchFromRemoteDirectory = true;
    public boolean triggerUpdateOnCrowdDirectories = false;
    public boolean enforceResponseValidityDates = true;
    public boolean enforceResponseIDUniqueness = true;

    public boolean includeSigningCertificateInMetadata = true;
    public boolean includeEncryptionCertificateInMetadata = false;
    public boolean includeLogoutUrlInMetadata = false;
    public boolean blockPasswordAuthentication = false;
    public boolean blockUrlsWithPathParameters = true;

    public String entityId;

    /**
     * ConfigurationDataSanitizer overwrites only this field, so certificatePEM stays readable
     * after sanitizing.
     */
    public String privateKeyPEM;
    public String certificatePEM;

    public int clockSkew = 60;
    public boolean skipBaseUrlCheck = false;

    public int trackerStorageHours = 48;
    public int trackerCleanupIntervalInMinutes = 60;

    public int responseIdStorageIntervalInHours = 48;

    public int reloadMetadataIntervalInMinutes = 24 * 60; // every 24 hours

    /**
     * Starts as an empty instance, so reading it right after construction does not give null
     * unless the setter later stores null.
     */
    public MetadataInformationImpl metadataInformation = new MetadataInformationImpl();
    public boolean nossoEnabled = true;
    public long regexTimeout = 2000;
    public String sessionCookieName;
    public boolean setSameSiteAttributeOnSessionCookie = false;

    @XmlElementWrapper(name = "idpConfigurations")
    @XmlElement(name = "idpConfiguration")
    public List<IdpConfigurationData> idpConfigurations = new ArrayList<>();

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

    public ConfigurationData() {
    }

    /**
     * Strings and enums are shared by reference, which is harmless because they are immutable,
     * while list fields get new ArrayLists, so adding or removing entries on one instance leaves
     * the other alone. A null other, or a null list inside it, makes addAll or the loops throw
     * NullPointerException.
     */
    public ConfigurationData(ConfigurationData other) {
        this.version = other.version;

        this.defaultRedirectUrl = other.defaultRedirectUrl;
        this.overrideLoginUrl = other.overrideLoginUrl;
        this.overrideLoggedOutUrlMethod = other.overrideLoggedOutUrlMethod;

        this.preventLoginForm = other.preventLoginForm;
        this.logoutUrl = other.logoutUrl;
        this.enableUserForLogin = other.enableUserForLogin;
        this.idpSelectionMethod = other.idpSelectionMethod;

        this.entityId = other.entityId;

        this.errorPageTemplate = other.errorPageTemplate;
        this.loggedInPageTemplate = other.loggedInPageTemplate;
        this.loggedOutPageTemplate = other.loggedOutPageTemplate;
        this.idpSelectionPageTemplate = other.idpSelectionPageTemplate;
        this.idpByEmailPageTemplate = other.idpByEmailPageTemplate;
        this.serviceDeskErrorPageTemplate = other.serviceDeskErrorPageTemplate;

        this.redirectServiceDeskLogin = other.redirectServiceDeskLogin;
        this.setRememberMeCookie = other.setRememberMeCookie;
        this.fetchFromRemoteDirectory = other.fetchFromRemoteDirectory;
        this.triggerUpdateOnCrowdDirectories = other.triggerUpdateOnCrowdDirectories;
        this.enforceResponseValidityDates = other.enforceResponseValidityDates;
        this.enforceResponseIDUniqueness = other.enforceResponseIDUniqueness;

        this.includeSigningCertificateInMetadata = other.includeSigningCertificateInMetadata;
        this.includeEncryptionCertificateInMetadata = other.includeEncryptionCertificateInMetadata;
        this.includeLogoutUrlInMetadata = other.includeLogoutUrlInMetadata;
        this.reloadMetadataIntervalInMinutes = other.reloadMetadataIntervalInMinutes;

        this.privateKeyPEM = other.privateKeyPEM;
        this.certificatePEM = other.certificatePEM;

        this.clockSkew = other.clockSkew;
        this.skipBaseUrlCheck = other.skipBaseUrlCheck;
        this.trackerStorageHours = other.trackerStorageHours;
        this.responseIdStorageIntervalInHours = other.responseIdStorageIntervalInHours;
        this.trackerCleanupIntervalInMinutes = other.trackerCleanupIntervalInMinutes;
        this.nossoEnabled = other.nossoEnabled;

        this.commonMetadataUrl = other.commonMetadataUrl;
        this.blockPasswordAuthentication = other.blockPasswordAuthentication;
        this.blockUrlsWithPathParameters = other.blockUrlsWithPathParameters;

        this.groupsToAddUserTo = new ArrayList<>();
        this.groupsToAddUserTo.addAll(other.groupsToAddUserTo);

        this.nonSsoDestinations = new ArrayList<>();
        this.nonSsoDestinations.addAll(other.nonSsoDestinations);

        this.nonSsoUserAgents = new ArrayList<>();
        this.nonSsoUserAgents.addAll(other.nonSsoUserAgents);
        this.regexTimeout = other.regexTimeout;

        this.enforceSsoDestinations = new ArrayList<>();
        this.enforceSsoDestinations.addAll(other.enforceSsoDestinations);
        this.includeQueryStringForEnforceSsoDestinations = other.includeQueryStringForEnforceSsoDestinations;

        this.allowedNotificationEmailAddresses = new ArrayList<>();
        this.allowedNotificationEmailAddresses.addAll(other.allowedNotificationEmailAddresses);

        // Each IdP entry is rebuilt with IdpConfigurationData's copy constructor instead of being
        // shared, so the copy holds its own entry objects.
        this.idpConfigurations = new ArrayList<>();
        for (IdpConfigurationData otherIdP : other.idpConfigurations) {
            this.idpConfigurations.add(new IdpConfigurationData(otherIdP));
        }

        // No new list is made here, because the field initializer has already given this instance
        // an empty list and the copies are appended to it; the header list below works the same
        // way.
        for (EmailDomainIdpId item : other.emailDomainsForIdpSelection) {
            this.emailDomainsForIdpSelection.add(new EmailDomainIdpId(item));
        }
        for (HeaderValueIdpId item : other.requestHeadersForIdpSelection) {
            this.requestHeadersForIdpSelection.add(new HeaderValueIdpId(item));
        }

        // A new MetadataInformationImpl is built from the source's, so calling
        // setMetadataInformation on either instance does not replace the other's object.
        this.metadataInformation = new MetadataInformationImpl(other.metadataInformation);
        this.sessionCookieName = other.sessionCookieName;
        this.setSameSiteAttributeOnSessionCookie = other.setSameSiteAttributeOnSessionCookie;
    }

    /**
     * Builds the key for the current version; for example "x" gives
     * "com.priritor.atlasplugins.samlsso:10:x".
     */
    public static String getPluginSettingsKey(String parameter) {
        return getPluginSettingsKey(parameter, ConfigurationData.CURRENT_VERSION);
    }

    /**
     * When current is true the key uses CURRENT_VERSION; when false it uses version 1, which gives
     * the unversioned form, so "x" becomes "com.priritor.atlasplugins.samlsso:x".
     */
    public static String getPluginSettingsKey(String parameter, boolean current) {
        if (current)
            return getPluginSettingsKey(parameter, ConfigurationData.CURRENT_VERSION);

        return getPluginSettingsKey(parameter, 1);
    }

    /**
     * For example, parameter "x" with version 2 gives "com.priritor.atlasplugins.samlsso:2:x",
     * while version 1, 0 or a negative version all give "com.priritor.atlasplugins.samlsso:x".
     */
    public static String getPluginSettingsKey(String parameter, int version) {
        // Keys for version 1 (and below) carry no version number.
        if (version > 1)
            return "com.priritor.atlasplugins.samlsso:" + version + ":" + parameter;
        else
            return "com.priritor.atlasplugins.samlsso:" + parameter;
    }

    /**
     * Returns the constant instead of the version field, so an instance whose field holds 0 or an
     * older number still reports 10.
     */
    @Override
    public int getVersion() {
        return ConfigurationData.CURRENT_VERSION;
    }

    /**
     * Logs and then returns null, because no model is newer than this one, so callers get null
     * instead of a migrated object.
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
     * Stores the given reference without copying it, so later changes made through the caller's
     * reference show up here; a null argument is stored as well.
     */
    @Override
    public void setMetadataInformation(MetadataInformationImpl metadataInformation) {
        this.metadataInformation = metadataInformation;

    }
}
