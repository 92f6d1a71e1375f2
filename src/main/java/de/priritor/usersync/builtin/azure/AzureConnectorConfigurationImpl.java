/*
 * Holds the Azure connector's settings as a mutable bean that Jackson fills through its setters,
 * and unknown JSON properties are ignored. Defaults come from the field initializers. The string,
 * enum and list setters turn null into an empty string, the default API version or an empty list,
 * which keeps the @Nonnull getters non-null. The copy constructor, which sanitize relies on,
 * copies each field of this class through the same setters. A static block builds one default
 * attribute mapping list that all instances share.
 */
package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import de.priritor.commons.util.Elvis;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.spi.AbstractOAuthConnectorConfiguration;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation of the configuration for the  {@link AzureConnector}
 */
@JsonAutoDetect
@JsonIgnoreProperties(ignoreUnknown = true)
@SuppressWarnings("unused")
public class AzureConnectorConfigurationImpl extends AbstractOAuthConnectorConfiguration implements AzureConnectorConfiguration {
    /**
     * The default find by attribute name for the {@link AzureConnector}.
     * This is the key of the attribute, which stores the Guid of the associated user in Azure inside crowd.
     * This key is the same for all connectors and needs to be unique, so the connector can find the correct user in Azure on syncs.
     */
    static final String DEFAULT_FIND_BY_ATTRIBUTE_NAME = "azure_ID";
    /**
     * These endpoint defaults are only initial values; setAzureEndpoint and setGraphEndpoint map
     * null to an empty string, not back to these addresses.
     */
    private static final String DEFAULT_AZURE_ENDPOINT = "https://login.microsoftonline.com";
    private static final String DEFAULT_GRAPH_ENDPOINT = "https://graph.microsoft.com";
    /**
     * Unlike the endpoints, a null passed to setApiVersion falls back to this value.
     */
    private static final APIVersion DEFAULT_API_VERSION = APIVersion.V1_0;
    /**
     * Filled once by the static block below and returned as is by
     * createDefaultAttributeTransformationConfigs, so every instance gets the same list object.
     */
    private static final List<AttributeTransformationConfig> DEFAULT_TRANSFORMATION_CONFIGS = new ArrayList<>();

    /**
     * Maps the source attribute accountEnabled onto the system active flag. It is kept as a
     * separate package-visible constant because the factory's version 2 migration appends this
     * same mapping to older configurations.
     */
    static final AttributeTransformationConfig ACTIVE_TRANSFORMATION = new AttributeTransformationConfig(Source.createSingle("accountEnabled"), new Target(Target.Type.SYSTEM, "ATTR_ACTIVE"), false, true);

    static { // create default transformations
        // Writes the Azure object id into the find-by attribute, which is how a later sync locates
        // the user again. It is the only default mapping with the third constructor argument set
        // to true.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("id"), new Target(Target.Type.CROWD, DEFAULT_FIND_BY_ATTRIBUTE_NAME), true, true));
        // userPrincipalName feeds both the user name here and the email address two lines below.
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("userPrincipalName"), new Target(Target.Type.SYSTEM, "ATTR_NAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("displayName"), new Target(Target.Type.SYSTEM, "ATTR_FULLNAME"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(new AttributeTransformationConfig(Source.createSingle("userPrincipalName"), new Target(Target.Type.SYSTEM, "ATTR_EMAIL"), false, true));
        DEFAULT_TRANSFORMATION_CONFIGS.add(ACTIVE_TRANSFORMATION);
        DEFAULT_TRANSFORMATION_CONFIGS.add(GROUP_TRANSFORMATION);
    }

    @Nonnull
    private String azureEndpoint = DEFAULT_AZURE_ENDPOINT;
    @Nonnull
    private String graphEndpoint = DEFAULT_GRAPH_ENDPOINT;
    @Nonnull
    private String directoryTenantId = "";
    @Nonnull
    private APIVersion apiVersion = DEFAULT_API_VERSION;
    /**
     * fetchGroupMemberships has no part in isGroupSyncDisabled; only the five group-type flags
     * that follow decide that.
     */
    private boolean fetchGroupMemberships = false; // don't import and sync (nested) groups by default in AD
    private boolean fetchSecurityGroups = true; // import and sync security groups by default in AD
    private boolean fetchMailEnabledSecurityGroups = true; // import and sync mail enabled security groups by default in AD
    private boolean fetchDistributionGroups = false; // do NOT import and sync distribution groups by default in AD
    private boolean fetchOffice365GroupsSecurityEnabled = true; // import and sync o365 security enabled groups by default in AD
    private boolean fetchOffice365GroupsNonSecurityEnabled = false; // do NOT import and sync o365 non security enabled groups by default in AD
    private boolean fetchManager = false;
    private boolean fetchProfilePicture = false;
    private String profilePictureSize = "48x48";
    @Nonnull
    private List<String> additionalAzureAttributes = new ArrayList<>();

    /**
     * Required empty constructor for (de-)serialization + introspection
     */
    public AzureConnectorConfigurationImpl() {
    }

    /**
     * Copy-Constructor
     *
     * @param other the config to copy
     */
    public AzureConnectorConfigurationImpl(AzureConnectorConfiguration other) {
        // Copies the settings held by the OAuth base class first; the setters below then cover
        // each field declared in this class.
        super(other);

        setAzureEndpoint(other.getAzureEndpoint());
        setGraphEndpoint(other.getGraphEndpoint());
        setDirectoryTenantId(other.getDirectoryTenantId());
        setApiVersion(other.getApiVersion());
        setFetchGroupMemberships(other.isFetchGroupMemberships());
        setFetchSecurityGroups(other.isFetchSecurityGroups());
        setFetchMailEnabledSecurityGroups(other.isFetchMailEnabledSecurityGroups());
        setFetchDistributionGroups(other.isFetchDistributionGroups());
        setFetchOffice365GroupsSecurityEnabled(other.isFetchOffice365GroupsSecurityEnabled());
        setFetchOffice365GroupsNonSecurityEnabled(other.isFetchOffice365GroupsNonSecurityEnabled());
        setFetchManager(other.isFetchManager());
        setFetchProfilePicture(other.isFetchProfilePicture());
        // A fresh list is made so the copy and the source never share one attributes list; adding
        // to one leaves the other unchanged.
        setAdditionalAzureAttributes(new ArrayList<>(other.getAdditionalAzureAttributes()));
        setProfilePictureSize(other.getProfilePictureSize());
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs() {
        // Returns the same static list on every call, built once in the static initializer; no
        // copy is made here.
        return DEFAULT_TRANSFORMATION_CONFIGS;
    }

    /**
     * @return the default {@link AttributeTransformationConfig} name for the {@link de.priritor.usersync.spi.AbstractCrowdParameters.Field#FIND_BY}
     * attribute
     */
    @Nonnull
    @Override
    public String getDefaultFindByAttributeName() {
        return DEFAULT_FIND_BY_ATTRIBUTE_NAME;
    }

    @Nonnull
    @Override
    public ConnectorConfiguration sanitize() {
        // Works on a copy so this live configuration keeps its real client secret; only the
        // returned instance carries the placeholder text.
        final AzureConnectorConfigurationImpl ret = new AzureConnectorConfigurationImpl(this);

        ret.setClientSecret("<<SENSITIVE DATA REMOVED>>");

        return ret;
    }

    @Nonnull
    @Override
    public String getAzureEndpoint() {
        return azureEndpoint;
    }

    public void setAzureEndpoint(@Nullable String azureEndpoint) {
        // Null becomes an empty string rather than the default endpoint. A configuration
        // deserialized with azureEndpoint set to null therefore keeps an empty value, and
        // AzureConnectorFactory.validate reports it as not set.
        this.azureEndpoint = Elvis.ifNull(azureEndpoint, "");
    }

    @Nonnull
    @Override
    public String getGraphEndpoint() {
        return graphEndpoint;
    }

    public void setGraphEndpoint(@Nullable String graphEndpoint) {
        this.graphEndpoint = Elvis.ifNull(graphEndpoint, "");
    }

    @Nonnull
    @Override
    public String getDirectoryTenantId() {
        return directoryTenantId;
    }

    public void setDirectoryTenantId(@Nullable String directoryTenantId) {
        // The empty string is both the initial value and the null fallback, and validate treats it
        // as a missing tenant id.
        this.directoryTenantId = Elvis.ifNull(directoryTenantId, "");
    }

    @Nonnull
    @Override
    public APIVersion getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(@Nullable APIVersion apiVersion) {
        // Null falls back to V1_0, so getApiVersion always returns one of the two enum constants.
        this.apiVersion = Elvis.ifNull(apiVersion, DEFAULT_API_VERSION);
    }

    @Override
    public boolean isFetchGroupMemberships() {
        return fetchGroupMemberships;
    }

    public void setFetchGroupMemberships(boolean fetchGroupMemberships) {
        this.fetchGroupMemberships = fetchGroupMemberships;
    }

    @Override
    public boolean isFetchSecurityGroups() {
        return fetchSecurityGroups;
    }

    public void setFetchSecurityGroups(boolean fetchSecurityGroups) {
        this.fetchSecurityGroups = fetchSecurityGroups;
    }

    @Override
    public boolean isFetchMailEnabledSecurityGroups() {
        return fetchMailEnabledSecurityGroups;
    }

    public void setFetchMailEnabledSecurityGroups(boolean fetchMailEnabledSecurityGroups) {
        this.fetchMailEnabledSecurityGroups = fetchMailEnabledSecurityGroups;
    }

    @Override
    public boolean isFetchDistributionGroups() {
        return fetchDistributionGroups;
    }

    public void setFetchDistributionGroups(boolean fetchDistributionGroups) {
        this.fetchDistributionGroups = fetchDistributionGroups;
    }

    @Override
    public boolean isFetchOffice365GroupsSecurityEnabled() {
        return fetchOffice365GroupsSecurityEnabled;
    }

    public void setFetchOffice365GroupsSecurityEnabled(boolean fetchOffice365GroupsSecurityEnabled) {
        this.fetchOffice365GroupsSecurityEnabled = fetchOffice365GroupsSecurityEnabled;
    }

    @Override
    public boolean isFetchOffice365GroupsNonSecurityEnabled() {
        return fetchOffice365GroupsNonSecurityEnabled;
    }

    public void setFetchManager(boolean fetchManager) {
        this.fetchManager = fetchManager;
    }

    @Override
    public boolean isFetchManager() {
        return this.fetchManager;
    }

    public void setFetchProfilePicture(boolean fetchProfilePicture) {
        this.fetchProfilePicture = fetchProfilePicture;
    }

    @Override
    public boolean isFetchProfilePicture() {
        return fetchProfilePicture;
    }

    /**
     * Returns the size of the profile picture to fetch from Azure
     *
     * @return the picture size identifier for the Azure API
     */
    @Nonnull
    @Override
    public String getProfilePictureSize() {
        return this.profilePictureSize;
    }

    public void setProfilePictureSize(String profilePictureSize) {
        this.profilePictureSize = profilePictureSize;
    }

    public void setFetchOffice365GroupsNonSecurityEnabled(boolean fetchOffice365GroupsNonSecurityEnabled) {
        this.fetchOffice365GroupsNonSecurityEnabled = fetchOffice365GroupsNonSecurityEnabled;
    }

    @Nonnull
    @Override
    public List<String> getAdditionalAzureAttributes() {
        return additionalAzureAttributes;
    }

    public void setAdditionalAzureAttributes(@Nullable List<String> additionalAzureAttributes) {
        // Null is replaced by a new empty list, which keeps getAdditionalAzureAttributes non-null;
        // a non-null list is stored as passed.
        this.additionalAzureAttributes = Elvis.ifNull(additionalAzureAttributes, new ArrayList<>());
    }

    @Override
    @JsonIgnore
    public boolean isGroupSyncDisabled() {
        // True only when all five group-type flags are false; fetchGroupMemberships and
        // fetchManager are not consulted. With the field defaults (security, mail-enabled security
        // and security-enabled Office 365 groups on) this returns false. @JsonIgnore keeps this
        // derived value out of the JSON form.
        return !isFetchSecurityGroups() && !isFetchMailEnabledSecurityGroups() && !isFetchDistributionGroups() && !isFetchOffice365GroupsSecurityEnabled() && !isFetchOffice365GroupsNonSecurityEnabled();
    }

    @Override
    public Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass() {
        // Links this configuration type back to the connector class it configures.
        return AzureConnector.class;
    }
}
