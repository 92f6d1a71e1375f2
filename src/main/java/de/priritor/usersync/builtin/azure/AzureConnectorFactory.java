/*
 * Creates and describes Azure connectors for the sync framework. It builds a connector from a
 * configuration, supplies a new default configuration, upgrades stored JSON configurations to
 * version 2 and validates settings. The constructor hands the connector service and platform
 * defaults to the OAuth base class. validate extends the base class result with Azure-specific
 * field errors, warnings and guidance messages. To guide users off an older authorization method,
 * it reads the connector's stored refresh token and the application's absolute base URL.
 */
package de.priritor.usersync.builtin.azure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.spi.AbstractOAuthConnectorFactory;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * Factory for {@link AzureConnector}s for the Azure Active Directory
 * Instances of Connectors for AAD.
 * Registers itself to the {@link ConnectorService}
 */
@Named("azureConnectorFactory")
@JsonAutoDetect
public class AzureConnectorFactory extends AbstractOAuthConnectorFactory<AzureConnector, AzureConnectorConfiguration> {

    /**
     * Used only by validate, to build the absolute base URL of the authorization reset link.
     */
    private final ApplicationProperties applicationProperties;

    @Inject
    public AzureConnectorFactory(ConnectorService connectorService
        , @ComponentImport ApplicationProperties applicationProperties
        , PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        // Only this call can throw ConnectorFactoryAlreadyRegisteredException in the constructor;
        // the field assignment after it cannot fail.
        super(connectorService, platformSpecificConfigDefaultsProvider);
        this.applicationProperties = applicationProperties;
    }

    @Nonnull
    @Override
    public AzureConnector create(@Nonnull AzureConnectorConfiguration azureConnectorConfiguration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        // connectorService and atlasUserAdapter are inherited from the base factory; newConnector
        // and lastUpdated are passed through unchanged.
        return new AzureConnector(connectorService, atlasUserAdapter, azureConnectorConfiguration, newConnector, lastUpdated);
    }

    @Nonnull
    @Override
    public AzureConnectorConfiguration createEmptyConfiguration(String uniqueId) {
        // Starts from the field defaults of the implementation class, then sets only the display
        // name and the caller's unique id.
        AzureConnectorConfigurationImpl mutableConfig = new AzureConnectorConfigurationImpl();

        mutableConfig.setName("new Azure");
        mutableConfig.setUniqueId(uniqueId);
        return mutableConfig;
    }

    @Nonnull
    @Override
    public Class<AzureConnector> getConnectorClass() {
        return AzureConnector.class;
    }

    @Nonnull
    @Override
    public Class<AzureConnectorConfiguration> getConfigurationClass() {
        return AzureConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getName() {
        return "Azure";
    }

    @Nonnull
    @Override
    public String getDescription() {
        return "This is a connector for Azure Active Directory.";
    }

    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editAzureConnector.json";
    }

    @Override
    protected void migrateSpecificConfigurationToVersion2(final ObjectNode configurationNode, final List<AttributeTransformationConfig> attributeTransformationConfigs) {
        // Every configuration migrated to version 2 gains the active-flag mapping, appended to the
        // caller's list regardless of the JSON content.
        attributeTransformationConfigs.add(AzureConnectorConfigurationImpl.ACTIVE_TRANSFORMATION);

        // migrate to include the fetchManager field
        final JsonNode userAttributeMappings = configurationNode.get("userAttributeMapping");
        // A missing or non-array userAttributeMapping skips the scan, and fetchManager is then
        // left as it was.
        if (userAttributeMappings instanceof ArrayNode) {
            userAttributeMappings.forEach(mapping -> {
                final JsonNode connectorFieldExpression = mapping.get("connectorFieldExpression");
                // Any expression containing manager., for example manager.displayName, means the
                // mapping reads manager data, so fetchManager is switched on. The loop only ever
                // sets true, never false, and repeated matches just write the same value again.
                if (connectorFieldExpression != null && !connectorFieldExpression.isNull() && connectorFieldExpression.isTextual() && connectorFieldExpression.asText().contains("manager.")) {
                    configurationNode.put("fetchManager", true);
                }
            });
        }
    }

    @Override
    public String getSingleSyncInputTitle() {
        return "Azure Identifier";
    }

    @Override
    public String getSingleSyncInputDescription() {
        return "Please enter the objectID or the userPrincipalName of the Azure user to update.";
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull AzureConnectorConfiguration config) {
        // Starts from the base class result so OAuth-level problems are reported alongside the
        // Azure checks below.
        final ValidationResult validationResult = super.validate(config);

        // The configuration setters store null as an empty string, so these emptiness checks catch
        // both null and empty input.
        if (StringUtil.isNullOrEmpty(config.getAzureEndpoint())) {
            validationResult.add("azureEndpoint", "Azure API Endpoint must be set");
        }

        if (StringUtil.isNullOrEmpty(config.getGraphEndpoint())) {
            validationResult.add("graphEndpoint", "Graph API Endpoint must be set");
        }

        if (StringUtil.isNullOrEmpty(config.getDirectoryTenantId())) {
            validationResult.add("directoryTenantId", "Directory (tenant) ID must be set", null);
        }

        // Enabling distribution groups or non-security Office 365 groups does not reject the
        // setting; each only attaches a notice with a documentation link to its field.
        if (config.isFetchDistributionGroups()) {
            validationResult.add("fetchDistributionGroups", null, ValidationMessage.create("Fetching Distribution Groups is enabled. This may have security implications", "https://wiki.vendor.example/go/usersync/azure/grouptypes"));
        }

        if (config.isFetchOffice365GroupsNonSecurityEnabled()) {
            validationResult.add("fetchOffice365GroupsNonSecurityEnabled", null, ValidationMessage.create("Fetching Office 365 Groups (Non-Security-Enabled) is enabled. This may have security implications", "https://wiki.vendor.example/go/usersync/azure/grouptypes"));
        }

        // Warns when no group type is fetched but required groups are set. No user could then be
        // in a required group, so, as the message states, the sync would filter out every user and
        // apply cleanup to all of them.
        if (config.isGroupSyncDisabled() && !config.getRequiredConnectorGroups().isEmpty()) {
            validationResult.addWarning("Synchronization of all Azure group types is disabled and one or more required groups are configured." +
                " This would filter out all users during the sync and would apply the cleanup behaviour to all existing users in the directory");
        }

        // build passthrough links
        final String azureEndpoint = StringUtil.isNullOrEmpty(config.getAzureEndpoint()) ? "https://portal.azure.com" : config.getAzureEndpoint();
        // An empty Azure endpoint falls back to a fixed portal address so the links still form.
        // The base and overview links are built even when no later check uses them.
        final String appUrlBase = String.format("%s/#blade/Microsoft_AAD_RegisteredApps/ApplicationMenuBlade", azureEndpoint);
        // For example, client id abc gives the base link followed by
        // /Overview/appId/abc/isMSAApp/.
        final String appUrlOverview = String.format("%s/Overview/appId/%s/isMSAApp/", appUrlBase, config.getClientId());

        // check if connector uses unsupported Refresh Token authorization method
        final Optional<String> refreshToken = connectorService.getConnectorStorageManager().get(config.getUniqueId(), "REFRESH_TOKEN");
        // A stored REFRESH_TOKEN entry under this connector's unique id marks the older
        // authorization method. The three errors that follow are added in order as step-by-step
        // instructions: the notice first, then the permissions link, then the reset link.
        if (refreshToken.isPresent()) {
            // using no longer supported authorization method
            validationResult.addError(ValidationMessage.create("This connector is using a no longer supported authorization method. " +
                "Please follow these steps to switch to the new authorization method or downgrade to the latest SAML Single Sign On 4.0.x or User Sync 1.9.x version."));

            // build permissions link
            final String appUrlAPIPermissions = String.format("%s/CallAnAPI/appId/%s/isMSAApp/", appUrlBase, config.getClientId());

            // add permission warning
            validationResult.addError(ValidationMessage.create("First, set the required permissions and grant admin consent for your application in the Azure portal as described in our documentation.",
                appUrlAPIPermissions));

            // add reset callback url
            final String resetUrl = String.format("%s/plugins/servlet/de.priritor.usersync/oauth2/resetAuthorization?connectorId=%s",
                applicationProperties.getBaseUrl(UrlMode.ABSOLUTE), config.getUniqueId());

            // add status reset warning
            validationResult.addError(ValidationMessage.create("Afterwards, click the following link to switch to the new authorization method. This cannot be undone. Reload this page afterwards.",
                resetUrl));
        }

        // Only the exact value common triggers this. The overview hint and link are added only
        // when a client id is set; otherwise the message carries a null link.
        if ("common".equals(config.getDirectoryTenantId())) {
            String message = "Please enter the directory (tenant) ID of your application, as \"common\" is no longer a supported endpoint.";
            String link = null;

            if (!StringUtil.isNullOrEmpty(config.getClientId())) {
                // add link to app overview
                message += " You can find the directory (tenant) ID in the Overview section of your application config in the Azure portal.";
                link = appUrlOverview;
            }
            validationResult.add("directoryTenantId", ValidationMessage.create(message, link), null);
        }

        if (config.isFetchProfilePicture()) {
            // Counts the distinct mappings whose target name is ATTR_PROFILE_PICTURE_DATA. Only
            // exactly one counts as mapped, so having none, or two distinct ones, both produce the
            // notice.
            boolean profilePictureDataIsMapped = config.getAttributeTransformationConfigs().stream()
                .filter(attributeTransformationConfig -> attributeTransformationConfig.getTarget().getName().equals("ATTR_PROFILE_PICTURE_DATA"))
                .collect(Collectors.toSet()).size() == 1;
            if (!profilePictureDataIsMapped) {
                final String message =
                    "The attribute mapping does not contain a mapping for \"Profile Picture\". "
                        + "Syncing profile pictures will only work correctly if this attribute is mapped.";
                validationResult.add("fetchProfilePicture", null, ValidationMessage.create(message));
            }
        }

        return validationResult;
    }
}
