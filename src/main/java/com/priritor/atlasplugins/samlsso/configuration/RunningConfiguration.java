/*
 * Keeps the plugin's active single sign-on configuration in memory, loads it from global plugin
 * settings and writes changes back there as JSON. Loading starts once, when this plugin's
 * PluginEnabledEvent arrives: stored JSON is preferred, a legacy XML configuration is migrated to
 * JSON, and otherwise fresh defaults are built. Each load turns every stored IdP entry into a
 * running IdP object by its type, fills in a signing key and certificate when missing, and
 * validates the result. update validates a new configuration before it replaces the current one,
 * then stores it, writes an audit entry and notifies registered listeners. Subclasses supply the
 * host product, which picks the attribute prefix for SAML IdPs.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.priritor.atlasplugins.samlsso.HostProduct;
import com.priritor.atlasplugins.samlsso.Utils;
import com.priritor.atlasplugins.samlsso.auditlog.AuditLogService;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.V7ConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.legacyloader.XmlConfigurationDataLoader;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2IdpConfigurationData;
import com.priritor.atlasplugins.samlsso.configuration.oauth.OAuth2RunningIdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.validation.ConfigurationDataValidator;
import com.priritor.samlwrapper.api.SAMLWrapper;
import com.priritor.samlwrapper.api.metadata.MetadataInformation;
import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

import de.priritor.cert.api.CertUtil;
import de.priritor.cert.api.CertUtilException;
import de.priritor.cert.api.CertificateAndKey;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.license.LicenseChecker;
import de.priritor.commons.license.PluginProperties;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.UserSyncService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared mutable state is configurationData, runningIdPConfigurations and validationResult; each
 * load replaces all three, and getters read whatever the last load or update left in place.
 */
@SuppressWarnings("PMD.TooManyMethods")
public abstract class RunningConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(RunningConfiguration.class);

    /**
     * Base key for legacy XML configurations; ConfigurationData.getPluginSettingsKey combines it
     * with a version number to address each stored version.
     */
    private static final String XML_CONFIGURATION = "xmlConfiguration";

    /**
     * Registers itself with the event publisher right away so it receives the PluginEnabledEvent
     * that triggers the first load. Global plugin settings are fetched once here and reused for
     * every later read and write.
     */
    @SuppressWarnings("WeakerAccess")
    public RunningConfiguration(PluginSettingsFactory pluginSettingsFactory, LicenseChecker licenseChecker,
            ConfigurationDataValidator configurationValidator, ConfigurationDefaultSetter configurationDefaultSetter,
            JsonConfigurationLoader jsonConfigurationLoader, SAMLWrapper samlWrapper, ApplicationProperties applicationProperties, EventPublisher eventPublisher,
            CrowdDirectoryService crowdDirectoryService, UserSyncService userSyncService, AtlasUserAdapter atlasUserAdapter,
            AuditLogService auditLogService) {
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
        this.configurationValidator = configurationValidator;
        this.configurationDefaultSetter = configurationDefaultSetter;
        this.jsonConfigurationLoader = jsonConfigurationLoader;
        this.licenseChecker = licenseChecker;
        this.configurationListeners = new ArrayList<>();
        this.certUtil = samlWrapper.getCertUtil();
        this.applicationProperties = applicationProperties;
        this.eventPublisher = eventPublisher;
        this.eventPublisher.register(this);
        this.crowdDirectoryService = crowdDirectoryService;
        this.userSyncService = userSyncService;
        this.atlasUserAdapter = atlasUserAdapter;
        this.auditLogService = auditLogService;
    }

    /**
     * Base key for JSON configurations; the versioned form is used when searching for stored data,
     * and the single-argument form is the key store writes and clear removes.
     */
    private static final String JSON_CONFIGURATION = "jsonConfiguration";

    private final PluginSettings pluginSettings;
    private final LicenseChecker licenseChecker;

    private final EventPublisher eventPublisher;

    private final ConfigurationDataValidator configurationValidator;
    private final ConfigurationDefaultSetter configurationDefaultSetter;
    private final CertUtil certUtil;
    private final ApplicationProperties applicationProperties;
    private final JsonConfigurationLoader jsonConfigurationLoader;

    private final CrowdDirectoryService crowdDirectoryService;
    private final UserSyncService userSyncService;
    private final AtlasUserAdapter atlasUserAdapter;
    private final AuditLogService auditLogService;

    /**
     * Set by callInitialize so the enable-time load and listener notification run at most once.
     */
    private boolean initialized = false;

    /**
     * Never null: it starts as an empty ConfigurationData so getters and the certificate reuse
     * check in createNewCertificate work before any load.
     */
    @Nonnull
    private ConfigurationData configurationData = new ConfigurationData();
    /**
     * Rebuilt as a new list by load(ConfigurationData), in the order of the configuration's
     * idpConfigurations.
     */
    private List<CommonRunningIdpConfiguration> runningIdPConfigurations = new ArrayList<>();
    /**
     * Listeners in registration order; addListener keeps out entries already present by equals.
     */
    private final Collection<PluginConfigurationListener> configurationListeners;

    /**
     * Stays null until the first load finishes, and isValid reports false while it is null.
     */
    private ValidationResult validationResult;

    /**
     * Picks the attribute prefix in load(ConfigurationData) and is handed to the JSON loader when
     * parsing.
     */
    public abstract HostProduct getHostProduct();

    /**
     * Once this plugin has been enabled, stops listening for further events and loads the configuration.
     */
    @SuppressWarnings("unused")
    @EventListener
    public void loadConfigurationAfterStartup(PluginEnabledEvent pluginEnabledEvent) {
        // Events for every plugin arrive here, so the plugin key from PluginProperties is compared
        // with the enabled plugin's key and other plugins are ignored.
        if (Objects.equals(PluginProperties.get("pluginkey"), pluginEnabledEvent.getPlugin().getKey())) {
            logger.debug("Unregistering from EventPublisher");
            // Unregistering before loading means later enable events, including another one for
            // this plugin, no longer reach this object.
            this.eventPublisher.unregister(this);
            callInitialize();
        } else if (logger.isDebugEnabled()) {
            logger.debug("Ignoring PluginEnabledEvent for {}", pluginEnabledEvent.getPlugin().getKey());
        }
    }

    /**
     * Loads the configuration once and notifies the listeners.
     */
    private void callInitialize() {
        // A second call changes nothing and only logs a warning.
        if (!initialized) {
            initialized = true;
            logger.info("Loading configuration");
            load();
            // Listeners hear about the configuration only after load has replaced it.
            fireConfigurationUpdated();
        } else {
            logger.warn("Already initialized, this method should have been called only once");
        }
    }

    /**
     * Collects directories whose allowed operations include creating users, updating users and
     * updating groups, mapped from name to id. Two directories with the same name keep only the
     * one found later, because HashMap.put overwrites.
     */
    @Deprecated
    public Map<String, Long> getWritableDirectories() {
        Map<String, Long> ret = new HashMap<>();
        for (Directory dir : crowdDirectoryService.findAllDirectories()) {
            if (dir.getAllowedOperations().contains(OperationType.CREATE_USER) && dir.getAllowedOperations().contains(OperationType.UPDATE_USER)
                    && dir.getAllowedOperations().contains(OperationType.UPDATE_GROUP)) {
                logger.debug("Found writable directory {} {}", dir.getId(), dir.getName());
                ret.put(dir.getName(), dir.getId());
            }
        }
        return ret;
    }

    /**
     * Walks down from the given version and returns the first non-empty stored XML string, or
     * null. For example, called with 7 when only version 5 is stored, it reads 7, 6 and 5 and
     * returns the version 5 string.
     */
    private String loadLatestXmlConfigurationString(int version) {
        if (version <= 0) {
            return null;
        }
        logger.debug("Trying to load xmlConfiguration v{}", version);
        String xmlString = (String) pluginSettings.get(ConfigurationData.getPluginSettingsKey(XML_CONFIGURATION, version));
        if (xmlString == null || xmlString.isEmpty()) {
            // Version 1 is the lowest one looked up, so an empty value here ends the search with
            // null.
            if (version == 1) {
                logger.debug("It seems that there is no older xmlConfiguration");
                return null;
            }
            return loadLatestXmlConfigurationString(version - 1);
        }
        logger.debug("Found xmlConfiguration v{}", version);
        return xmlString;
    }

    /**
     * Same downward search for JSON, but it stops below version 7, the lowest JSON version this
     * lookup knows. Starting at 9 with only version 7 stored, it reads 9, 8 and 7 and returns the
     * version 7 string.
     */
    private String loadLatestJsonConfigurationString(int version) {
        if (version < 7) {
            return null;
        }
        logger.debug("Trying to load JSON configuration {}", version);
        String jsonString = (String) pluginSettings.get(ConfigurationData.getPluginSettingsKey(JSON_CONFIGURATION, version));
        if (jsonString == null || jsonString.isEmpty()) {
            return loadLatestJsonConfigurationString(version - 1);
        }
        logger.debug("Found JSON configuration version {}", version);
        return jsonString;
    }

    /**
     * Picks the newest source in a fixed order: stored JSON first, then legacy XML (migrated to
     * JSON), then a freshly built default configuration.
     */
    public void load() {
        logger.info("Loading Configuration");
        final String jsonString = loadLatestJsonConfigurationString(ConfigurationData.CURRENT_VERSION);
        if (jsonString != null) {
            load(jsonString);
        } else {
            // The XML search starts at 7 because the migrated data is a V7ConfigurationData and is
            // stored under the version 7 JSON key.
            final String xmlString = loadLatestXmlConfigurationString(7);
            if (xmlString != null) {
                logger.info("Migrating existing XML-configuration to JSON");
                XmlConfigurationDataLoader xmlLoader = new XmlConfigurationDataLoader();
                V7ConfigurationData v7Data = xmlLoader.load(xmlString);
                try {
                    // Uses a plain writer without pretty printing and without clearSamlDefaults,
                    // unlike createJson, so the migrated JSON holds exactly what the XML loader
                    // produced.
                    String configAsJson = new ObjectMapper().writer().writeValueAsString(v7Data);
                    final String jsonKey = ConfigurationData.getPluginSettingsKey(JSON_CONFIGURATION, 7);
                    logger.info("JSON-config created ({} characters)", configAsJson.length());
                    logger.info("Storing json-config at {} and reloading", jsonKey);
                    pluginSettings.put(jsonKey, configAsJson);
                    // Calling load again now finds the version 7 JSON just written and continues
                    // through load(String).
                    load();

                } catch (Exception e) {
                    throw new ConfigurationRuntimeException("Reloading existing XML configuration as JSON failed!", e);
                }
            } else {
                logger.info("No JSON or XML configuration found, creating new config");
                // Nothing is written to plugin settings in this branch; the defaults and the
                // certificate stay in memory until store or update persists them.
                ConfigurationData configData = new ConfigurationData();
                configData.version = ConfigurationData.CURRENT_VERSION;
                configurationDefaultSetter.addSamlDefaults(configData, true);
                // With force false, a key and certificate held by the current configurationData
                // are reused; after clear() this keeps the old pair, otherwise a new one is
                // generated.
                createNewCertificate(configData, false);
                configurationData = configData;
                validationResult = ValidationResult.create();
            }
        }
    }

    /**
     * Parses the JSON for the current host product and passes the result to
     * load(ConfigurationData); a ConfigurationLoadException is rethrown unchecked.
     */
    public void load(@Nonnull String jsonString) {
        try {
            ConfigurationData configData = jsonConfigurationLoader.load(jsonString, getHostProduct());
            load(configData);
        } catch (ConfigurationLoadException e) {
            throw new ConfigurationRuntimeException("Loading JSON-configuration failed!", e);
        }
    }

    @SuppressWarnings("deprecation")
    public void load(@Nonnull ConfigurationData configData) {
        logger.info("Configuration Data version: {}", configData.version);
        // Defaults are merged before the running IdPs are built, so those objects see the
        // completed configuration.
        configurationDefaultSetter.addSamlDefaults(configData, false);
        final String applicationPrefix;
        // The prefix is passed only to SAML IdPs. Bitbucket, Bamboo and Fisheye/Crucible get a
        // prefix and a warning, and an unrecognized host still gets a placeholder prefix, so
        // loading goes on.
        switch (getHostProduct()) {
            case JIRA:
                applicationPrefix = "JIRA.PROP.";
                break;
            case CONFLUENCE:
                applicationPrefix = "CONFLUENCE.UD.";
                break;
            case BITBUCKET:
                applicationPrefix = "BITBUCKET.";
                logger.warn("Bitbucket-specific attributes are currently not supported");
                break;
            case BAMBOO:
                applicationPrefix = "BAMBOO.";
                logger.warn("Bamboo-specific attributes are currently not supported");
                break;
            case FECRU:
                applicationPrefix = "FECRU.";
                logger.warn("FeCru-specific attributes are currently not supported");
                break;
            default:
                logger.error("Host {} is unknown", getHostProduct());
                applicationPrefix = "UNKNOWN_HOSTPRODUCT.";
        }
        this.runningIdPConfigurations = new ArrayList<>();
        // Each entry becomes a SAML, OIDC or OAuth2 running configuration, checked in that order;
        // entries of any other type are skipped without a log message.
        for (CommonIdpConfigurationData idpConfigurationData : configData.idpConfigurations) {
            if (idpConfigurationData instanceof SamlIdpConfigurationData) {
                this.runningIdPConfigurations.add(new SamlRunningIdPConfiguration((SamlIdpConfigurationData) idpConfigurationData, applicationPrefix, atlasUserAdapter));
            } else if (idpConfigurationData instanceof OidcIdpConfigurationData) {
                this.runningIdPConfigurations.add(new OidcRunningIdpConfiguration((OidcIdpConfigurationData) idpConfigurationData, atlasUserAdapter));
            } else if (idpConfigurationData instanceof OAuth2IdpConfigurationData) {
                this.runningIdPConfigurations.add(new OAuth2RunningIdpConfiguration((OAuth2IdpConfigurationData) idpConfigurationData, atlasUserAdapter));
            }
        }

        // This assignment comes before createNewCertificate, so its reuse branch compares
        // configData with itself and cannot apply: a missing key or certificate always leads to a
        // newly generated pair here.
        this.configurationData = configData;

        // A newly created pair is stored at once so the next load reads it back instead of
        // generating another one. If generation fails, nothing is stored.
        boolean createdNewCert = createNewCertificate(configData, false);
        if (createdNewCert) {
            this.store(configData);
        }
        // Validation runs last, after defaults and certificate are in place, with null as the
        // second argument.
        this.validationResult = this.configurationValidator.validate(configData, null);

    }

    /**
     * Fills in the key and certificate of configData when either one is null or blank. It returns
     * true when it filled them in, by reuse or generation, and false when both were already
     * present or generation failed. force true skips reuse and always tries to generate.
     */
    @SuppressWarnings("PMD.NPathComplexity")
    public boolean createNewCertificate(ConfigurationData configData, boolean force) {
        boolean createdNewCert = false;
        // Check certs
        if (configData.privateKeyPEM == null || configData.privateKeyPEM.trim().isEmpty() || configData.certificatePEM == null
                || configData.certificatePEM.trim().isEmpty()) {
            // Unless forced, the key and certificate of the currently active configuration are
            // reused, so a configuration saved without them keeps the existing certificate. That
            // check treats null and blank values alike.
            if (!force && configurationData.privateKeyPEM != null && !configurationData.privateKeyPEM.trim().isEmpty()
                    && configurationData.certificatePEM != null && !configurationData.certificatePEM.trim().isEmpty()) {
                logger.info("Use existing certificate from pluginConfiguration");
                configData.privateKeyPEM = configurationData.privateKeyPEM;
                configData.certificatePEM = configurationData.certificatePEM;
                // Reuse also returns true, so callers such as load(ConfigurationData) store the
                // copied pair too.
                createdNewCert = true;
            } else {
                logger.info("Creating a new certifcate");

                try {
                    // The canonical base URL is appended to the fixed subject text, so the
                    // certificate names the instance that created it.
                    String baseUrl = applicationProperties.getBaseUrl(UrlMode.CANONICAL);
                    CertificateAndKey certAndKey = certUtil.createCertificate("cn=SAML SingleSignOn certificate for " + baseUrl);
                    configData.certificatePEM = certAndKey.getCertificatePEM();
                    configData.privateKeyPEM = certAndKey.getPrivateKeyPEM();
                    createdNewCert = true;
                } catch (CertUtilException e) {
                    logger.error("Creating certificate failed", e);
                }
            }
        }
        return createdNewCert;
    }

    /**
     * Removes the key that store writes, then reloads, so load falls back to any older JSON or XML
     * version still stored, or else to defaults. In the defaults case the old key and certificate
     * carry over, because configurationData still holds the old configuration while
     * createNewCertificate runs. Listeners then get configurationCleared rather than
     * configurationUpdated.
     */
    public void clear() {
        logger.warn("clear() has been called, deleting the configuration");
        pluginSettings.remove(ConfigurationData.getPluginSettingsKey(JSON_CONFIGURATION));
        load();
        fireConfigurationCleared();
    }

    /**
     * The configuration is passed through clearSamlDefaults before it is written as pretty-printed
     * JSON. Jackson's processing exceptions are IOExceptions, so serialization errors surface as
     * ConfigurationRuntimeException.
     */
    private String createJson(ConfigurationData configurationData) {
        try {
            ObjectWriter objectWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();
            final ConfigurationData simplifiedConfigurationData = this.configurationDefaultSetter.clearSamlDefaults(configurationData);
            return objectWriter.writeValueAsString(simplifiedConfigurationData);
        } catch (IOException e) {
            throw new ConfigurationRuntimeException("Creating configuration-JSON failed", e);
        }
    }

    /**
     * Persists the in-memory configuration, as needed after setters that change it without
     * storing.
     */
    public void store() {
        store(configurationData);
    }

    /**
     * Stores the given configuration as JSON in the plugin settings.
     */
    public void store(ConfigurationData configurationData) {
        final String jsonString = createJson(configurationData);
        logger.debug("Storing configuration-json ({} characters)", jsonString.length());
        pluginSettings.put(ConfigurationData.getPluginSettingsKey(JSON_CONFIGURATION), jsonString);
    }

    /**
     * Validates the candidate first and returns false without changing anything when it is
     * invalid. On success it adds defaults, replaces the active configuration, sorts its IdPs,
     * stores it, records the change in the audit log with the old and new configuration, and
     * notifies listeners.
     */
    @SuppressWarnings("deprecation")
    public boolean update(ConfigurationData newConfig) {
        ValidationResult temp = configurationValidator.validate(newConfig, null);
        // The warning is logged whenever the flag is set, whether or not the configuration turns
        // out to be valid.
        if (newConfig.skipBaseUrlCheck) {
            logger.warn(
                    "==== skipBaseUrlCheck is true. The URL from the RelayState parameter will not be checked to match the Base URL. Be aware that this is a potential security issue ===");
        }
        if (temp.isValid()) {
            // Defaults are merged only after validation, so the validator saw the configuration as
            // submitted.
            configurationDefaultSetter.addSamlDefaults(newConfig, false);
            ConfigurationData oldConfig = configurationData;
            configurationData = newConfig;
            // Sorts the caller's object in place, by the IdP configurations' natural ordering,
            // before it is stored.
            Collections.sort(configurationData.idpConfigurations);
            this.store(configurationData);
            auditLogService.logConfigurationUpdate(oldConfig, configurationData);
            fireConfigurationUpdated();
            return true;
        }
        if (logger.isWarnEnabled()) {
            logger.warn("New config is not valid: {}", Utils.asJsonString(temp));
        }
        return false;
    }

    /**
     * With the FIRST selection method, both this and isEnableIdPSelectionByEmailAddress return
     * false.
     */
    public boolean isEnableIdPSelection() {
        return configurationData.idpSelectionMethod == IdpSelectionMethod.SELECTIONPAGE;
    }

    public boolean isEnableIdPSelectionByEmailAddress() {
        return configurationData.idpSelectionMethod == IdpSelectionMethod.EMAIL;
    }

    public boolean isOverrideLoginUrl() {
        return configurationData.redirectToSso;
    }

    /**
     * Stores the whole configuration right away, unlike several other setters here.
     */
    public void setOverrideLoginUrl(boolean enable) {
        configurationData.redirectToSso = enable;
        this.store(configurationData);
    }

    public OverrideLoggedOutUrlMethod getOverrideLoggedOutUrlMethod() {
        return configurationData.overrideLoggedOutUrlMethod;
    }

    /**
     * @return the nossoEnabled flag of the configuration
     */
    public boolean isNossoEnabled() {
        return configurationData.nossoEnabled;
    }

    /**
     * Also stores immediately.
     */
    public void setNossoEnabled(boolean enable) {
        configurationData.nossoEnabled = enable;
        this.store(configurationData);
    }

    public boolean isPreventLoginForm() {
        return configurationData.preventLoginForm;
    }

    public boolean isEnableUserForLogin() {
        return configurationData.enableUserForLogin;
    }

    public boolean isRedirectServiceDeskLogin() {
        return configurationData.redirectServiceDeskLogin;
    }

    public String getDefaultRedirectUrl() {
        return configurationData.defaultRedirectUrl;
    }

    /**
     * An empty logout URL is reported as null, so callers only need a null check.
     */
    public String getLogoutUrl() {
        if (configurationData.logoutUrl == null || configurationData.logoutUrl.isEmpty()) {
            return null;
        }
        return configurationData.logoutUrl;
    }

    /**
     * True exactly when getLogoutUrl returns a non-null value.
     */
    @Deprecated
    public boolean isCustomLogoutUrl() {
        return configurationData.logoutUrl != null && !configurationData.logoutUrl.isEmpty();
    }

    public boolean isEnforceResponseValidityDates() {
        return configurationData.enforceResponseValidityDates;
    }

    public boolean isIncludeSigningCertificateInMetadata() {
        return configurationData.includeSigningCertificateInMetadata;
    }

    public boolean isIncludeEncryptionCertificateInMetadata() {
        return configurationData.includeEncryptionCertificateInMetadata;
    }

    public boolean isIncludeLogoutUrlInMetadata() {
        return configurationData.includeLogoutUrlInMetadata;
    }

    public boolean isBlockPasswordAuthentication() {
        return configurationData.blockPasswordAuthentication;
    }

    public int getClockSkew() {
        return configurationData.clockSkew;
    }

    public boolean isEnforceResponseIDUniqueness() {
        return configurationData.enforceResponseIDUniqueness;
    }

    /**
     * This and the other list getters return the configuration's own list rather than a copy, so
     * changing it changes the active configuration in memory.
     */
    public List<String> getGroupsToAddUserTo() {
        return configurationData.groupsToAddUserTo;
    }

    @Nonnull
    public List<String> getNonSsoUserAgents() {
        return configurationData.nonSsoUserAgents;
    }

    @Nonnull
    public List<String> getNonSsoDestinations() {
        return configurationData.nonSsoDestinations;
    }

    @Nonnull
    public List<String> getEnforceSsoDestinations() {
        return configurationData.enforceSsoDestinations;
    }

    public boolean isIncludeQueryStringForEnforceSsoDestinations() {
        return configurationData.includeQueryStringForEnforceSsoDestinations;
    }

    public String getErrorPageTemplate() {
        return configurationData.errorPageTemplate;
    }

    public String getServiceDeskErrorPageTemplate() {
        return configurationData.serviceDeskErrorPageTemplate;
    }

    public String getLoggedInPageTemplate() {
        return configurationData.loggedInPageTemplate;
    }

    public String getLoggedOutPageTemplate() {
        return configurationData.loggedOutPageTemplate;
    }

    public String getIdpSelectionPageTemplate() {
        return configurationData.idpSelectionPageTemplate;
    }

    public String getIdpByEmailPageTemplate() {
        return configurationData.idpByEmailPageTemplate;
    }

    public String getIdpByEmailPageJavaScript() {
        return configurationData.idpByEmailPageJavaScript;
    }

    public boolean isShowSelectionPageWhenEmailCookie() {
        return configurationData.showSelectionPageWhenEmailCookie;
    }

    public List<String> getServiceDeskPortalsToRedirect() {
        return configurationData.serviceDeskPortalsToRedirect;
    }

    public boolean isSetRememberMeCookie() {
        return configurationData.setRememberMeCookie;
    }

    public boolean isFetchFromRemoteDirectory() {
        return configurationData.fetchFromRemoteDirectory;
    }

    public boolean isTriggerUpdateOnCrowdDirectories() {
        return configurationData.triggerUpdateOnCrowdDirectories;
    }

    /**
     * Changes memory only; the value is persisted only when store or update runs.
     */
    @SuppressWarnings("unused")
    public void setTriggerUpdateOnCrowdDirectories(boolean triggerUpdateOnCrowdDirectories) {
        configurationData.triggerUpdateOnCrowdDirectories = triggerUpdateOnCrowdDirectories;
    }

    public String getPrivateKeyPEM() {
        return configurationData.privateKeyPEM;
    }

    public String getCertificatePEM() {
        return configurationData.certificatePEM;
    }

    public String getEntityId() {
        return configurationData.entityId;
    }

    /**
     * Taken from the default setter, not from the active configuration, so it holds even when
     * entityId is set.
     */
    public String getDefaultEntityId() {
        return configurationDefaultSetter.getDefaultEntityId();
    }

    public boolean isSetSameSiteAttributeOnSessionCookie() {
        return configurationData.setSameSiteAttributeOnSessionCookie;
    }

    public String getSessionCookieName() {
        return configurationData.sessionCookieName;
    }

    /**
     * A read-only view of the list current at call time; a later load replaces the field, so an
     * earlier view keeps showing the old IdPs.
     */
    public List<CommonRunningIdpConfiguration> getRunningIdPConfigurations() {
        return Collections.unmodifiableList(this.runningIdPConfigurations);
    }

    public CommonRunningIdpConfiguration getRunningIdpConfiguration(String idpId) {
        // Returns the first IdP whose IdP ID (the SAML entity ID, the OAuth2/OIDC client ID)
        // matches, or null when none does; a null idpId matches an IdP whose IdP ID is null.
        return this.runningIdPConfigurations.stream().filter(conf -> Objects.equals(conf.getIdpId(), idpId)).findFirst().orElse(null);
    }

    public CommonRunningIdpConfiguration getRunningIdpConfiguration(int id) {
        // Returns the IdP with this configuration id, or null when none has it.
        return this.runningIdPConfigurations.stream().filter(conf -> conf.getId() != null && conf.getId() == id).findFirst().orElse(null);
    }

    public List<HeaderValueIdpId> getRequestHeadersForIdpSelection() {
        return configurationData.requestHeadersForIdpSelection;
    }

    public List<EmailDomainIdpId> getEmailDomainsForIdpSelection() {
        return configurationData.emailDomainsForIdpSelection;
    }

    public List<String> getAllowedNotificationEmailAddresses() {
        return configurationData.allowedNotificationEmailAddresses;
    }

    /**
     * A missing license checker counts as unlicensed instead of throwing.
     */
    @Deprecated
    public boolean isLicensed() {
        if (licenseChecker == null) {
            return false;
        }
        return licenseChecker.checkLicense().isLicensed();
    }

    public boolean isSkipBaseUrlCheck() {
        return configurationData.skipBaseUrlCheck;
    }

    /**
     * Memory only, like the other setters below that do not call store.
     */
    public void setSkipBaseUrlCheck(boolean skipBaseUrlCheck) {
        configurationData.skipBaseUrlCheck = skipBaseUrlCheck;
    }

    public int getTrackerStorageHours() {
        return configurationData.trackerStorageHours;
    }

    public int getTrackerCleanupIntervalInMinutes() {
        return configurationData.trackerCleanupIntervalInMinutes;
    }

    public int getResponseIdStorageIntervalInHours() {
        return configurationData.responseIdStorageIntervalInHours;
    }

    public void setResponseIdStorageIntervalInHours(int responseIdStorageIntervalInHours) {
        configurationData.responseIdStorageIntervalInHours = responseIdStorageIntervalInHours;
    }

    public MetadataInformation getMetadataInformation() {
        return configurationData.metadataInformation;
    }

    /**
     * Replaces the metadata information in memory; it is persisted only with the next store.
     */
    public void setMetadataInformation(MetadataInformationImpl metdataInformation) {
        configurationData.metadataInformation = metdataInformation;
    }

    public long getRegexTimeout() {
        return configurationData.regexTimeout;
    }

    @SuppressWarnings("unused")
    public void setRegexTimeout(long regexTimeout) {
        configurationData.regexTimeout = regexTimeout;
    }

    public int getReloadMetadataIntervalInMinutes() {
        return configurationData.reloadMetadataIntervalInMinutes;
    }

    public boolean isBlockUrlsWithPathParameters() {
        return configurationData.blockUrlsWithPathParameters;
    }

    /**
     * Duplicates are detected with contains, so an equal listener is not added twice.
     */
    public void addListener(PluginConfigurationListener listener) {
        if (!configurationListeners.contains(listener)) {
            configurationListeners.add(listener);
            logger.debug("Added ConfigurationListener");
        } else {
            logger.debug("ConfigurationListener is already registered, skipping.");
        }
        logger.debug("{} ConfigurationListeners are registered", configurationListeners.size());
    }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(PluginConfigurationListener listener) {
        configurationListeners.remove(listener);
    }

    /**
     * Listeners run synchronously in registration order; an exception from one stops the rest, and
     * adding or removing listeners during the loop fails the ArrayList iteration.
     */
    protected void fireConfigurationUpdated() {
        for (PluginConfigurationListener listener : configurationListeners) {
            listener.configurationUpdated();
        }
    }

    protected void fireConfigurationCleared() {
        for (PluginConfigurationListener listener : configurationListeners) {
            listener.configurationCleared();
        }
    }

    /**
     * Returns a new object made by the copy constructor, so reassigning its fields does not touch
     * the active configuration; edited copies are meant to come back through update.
     */
    public ConfigurationData getConfigurationData() {
        return new ConfigurationData(configurationData);
    }

    /**
     * Follows the order of idpConfigurations at the last load, or null when no IdP is configured.
     */
    public CommonRunningIdpConfiguration getFirstRunningIdpConfiguration() {
        if (runningIdPConfigurations.isEmpty()) {
            return null;
        }
        return runningIdPConfigurations.get(0);
    }

    /**
     * False before the first load and otherwise the outcome of the latest validation.
     */
    public boolean isValid() {
        if (validationResult == null) {
            return false;
        }
        return validationResult.isValid();
    }

    /**
     * Excluded when Jackson serializes this object.
     */
    @JsonIgnore
    public ValidationResult getValidationResult() {
        return validationResult;
    }

    @Nonnull
    public List<String> getDefaultEnforceSsoUrls() {
        return configurationDefaultSetter.getDefaultEnforceSsoUrls();
    }

    @Nonnull
    public List<String> getDefaultNonSsoUrls() {
        return configurationDefaultSetter.getDefaultNonSsoUrls();
    }

    @Nonnull
    public List<String> getDefaultNonSsoUserAgents() {
        return configurationDefaultSetter.getDefaultNonSsoUserAgents();
    }

    /**
     * How the login chooses an IdP; the display text is for the user interface.
     */
    public enum IdpSelectionMethod {
        SELECTIONPAGE("IdP Selection Page"),
        EMAIL("Email Address"),
        FIRST("Use IdP with lowest weight");

        private final String display;

        IdpSelectionMethod(String display) {
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }
    }

    /**
     * Which users are redirected after logout; the display text is for the user interface.
     */
    public enum OverrideLoggedOutUrlMethod {
        NO_REDIRECTION("No redirection after logout"),
        REDIRECT_ALL("Redirect all users after logout"),
        REDIRECT_SSO_ONLY("Redirect only SSO users after logout");

        private final String display;

        OverrideLoggedOutUrlMethod(String display) {
            this.display = display;
        }

        public String getDisplay() {
            return display;
        }
    }



}
