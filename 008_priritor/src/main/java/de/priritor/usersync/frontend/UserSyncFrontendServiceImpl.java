/*
 * Serves the user sync admin frontend: it validates JSON fragments sent back by the UI, reports
 * per-connector single-sync texts, and seeds the initial frontend state under the key us.
 * Connector factories come from ConnectorFactoryRegistry, and connector and identifier checks go
 * to ConnectorServiceWithJsonNodeMethods. The dynamic fragment provider is built once from the
 * same registry in the constructor and shared with every caller. Validation parses the posted
 * string with Jackson and chooses a validator by the frontend state path.
 */
package de.priritor.usersync.frontend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.LabelValue;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorServiceWithJsonNodeMethods;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.rest.entities.ConnectorFactoryEntity;
import de.priritor.usersync.rest.entities.SyncSingleUserEntity;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.inject.Inject;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class UserSyncFrontendServiceImpl implements UserSyncFrontendService {
    private static final Logger logger = LoggerFactory.getLogger(UserSyncFrontendServiceImpl.class);
    private final ConnectorFactoryRegistry connectorFactoryRegistry;
    private final UserSyncDynamicFrontendProvider dynamicFragmentProvider;
    private final ConnectorServiceWithJsonNodeMethods connectorService;
    /**
     * A single default ObjectMapper serves every readTree call made by this service.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Inject
    public UserSyncFrontendServiceImpl(
            ConnectorFactoryRegistry connectorFactoryRegistry,
            ConnectorServiceWithJsonNodeMethods connectorService
    )
    {
        this.connectorFactoryRegistry = connectorFactoryRegistry;
        // Built here rather than injected, so the provider reads from the same registry this
        // service uses.
        this.dynamicFragmentProvider = new UserSyncDynamicFrontendProvider(this.connectorFactoryRegistry);
        this.connectorService = connectorService;
    }

    @Override
    public UserSyncDynamicFrontendProvider getDynamicFrontendProvider() {
        return dynamicFragmentProvider;
    }

    @Nullable
    @Override
    public ValidationResult validateFrontendStateFragment(@Nonnull String jsonString, @Nullable String uiPath, @Nullable String frontendStatePath) throws IOException {
        logger.debug("Validating jsonString={} \n uiPath={} , and  frontendStatePath={}", jsonString, uiPath, frontendStatePath);

        //test path
        if ((Objects.equals(uiPath,"admin") || Objects.equals(uiPath, "usersync")) && frontendStatePath != null)
        {
            ValidationResult result = ValidationResult.create();
            // Parsing happens before the switch, so malformed JSON throws an IOException even when
            // the state path matches no case.
            JsonNode fragmentNode = this.objectMapper.readTree(jsonString);
            // A state path matching neither case leaves the switch and reaches the null return
            // below.
            switch (frontendStatePath)
            {
                case "us.currentConnector":
                    return validateConnector(result, fragmentNode);
                case "us.singleSyncModal":
                    return validateIdentifier(result, fragmentNode);
            }
        }
        return null;
    }

    /**
     * Validate the fragment containing the connector configuration
     * The connector configuration fragment should contain the connector's "uniqueId", its "type" and its "configuration"
     * @param result the result to add errors to
     * @param fragmentNode the fragment to validate
     * @return the result with added errors
     */
    @Nonnull
    private ValidationResult validateConnector(@Nonnull ValidationResult result, @Nonnull JsonNode fragmentNode) {
        JsonNode idNode = fragmentNode.get("uniqueId");
        if (idNode == null)
        {
            result.addError("Could not read uniqueId");
            return result;
        }
        // asText turns a non-text uniqueId such as 42 into "42", so any value that is present
        // passes this check.
        String connectorUniqueId = idNode.asText();
        JsonNode typeNode = fragmentNode.get("type");
        if (typeNode != null) {
            String type = typeNode.asText();
            // A missing configuration is passed on as null, and handling it is left to the
            // connector service.
            JsonNode configNode = fragmentNode.get("configuration");
            this.connectorService.validate(result, type, configNode, connectorUniqueId);
        }
        else
        {
            result.addError("Could not read connector type");
        }
        return result;
    }

    /**
     * Checks the single-sync modal: the fragment needs a connectorId and a syncSingleData object
     * whose identifier is text; errors about the identifier are nested under syncSingleData, then
     * identifier.
     */
    private ValidationResult validateIdentifier(ValidationResult result, JsonNode fragmentNode) {
        String identifierStr = "identifier";
        String syncSingleDataStr = "syncSingleData";
        JsonNode connectorIdNode = fragmentNode.get("connectorId");
        if (connectorIdNode == null)
        {
            result.addError("Could not read id for validating identifier");
            return result;
        }

        ValidationResult syncSingleDataNodeResult = ValidationResult.create();
        // The nested result is attached before the node is checked, so even the missing-object
        // error appears under syncSingleData.
        result.add(syncSingleDataStr, syncSingleDataNodeResult);
        JsonNode syncSingleDataNode = fragmentNode.get(syncSingleDataStr);
        if (syncSingleDataNode == null){
            syncSingleDataNodeResult.addError("Does not contain SyncSingleData Object");
            logger.error("Validation for single user sync failed because there is no SyncSingleData object");
            return result;
        }
        JsonNode identifierNode = syncSingleDataNode.get(identifierStr);
        // textValue is null for non-text nodes, so an identifier sent as the number 123 is
        // reported as mandatory rather than validated.
        if (identifierNode == null || identifierNode.textValue() == null){
            syncSingleDataNodeResult.add(identifierStr, "This field is mandatory");
        }
        else {
            // The connector id is read with asText, so the service receives a string even if the
            // JSON held a number.
            syncSingleDataNodeResult.add(identifierStr, connectorService.validateIdentifierForSingleSync(new IdentifierForSingleUserSync(identifierNode.textValue()), connectorIdNode.asText()));
        }
        return result;
    }

    @Nonnull
    @Override
    public Map<String, Object> getConnectorDescriptions() {
        // Maps each connector class name to its single-sync title and description; when several
        // entities share a class name, the first in the list wins and later ones are skipped.
        List<ConnectorFactoryEntity> connectorList = this.connectorFactoryRegistry.getRegisteredConnectorFactoryEntities();
        HashMap<String, Object> connectorDescriptions = new HashMap<>();
        connectorList.forEach(c -> {
            Map<String, String> tmp = new HashMap<>();
            tmp.put("singleSyncTitle", c.getSingleSyncInputTitle());
            tmp.put("singleSyncDescription", c.getSingleSyncInputDescription());
            String connectorType = c.getConnectorClassName();
            if (!connectorDescriptions.containsKey(connectorType))
            {
                connectorDescriptions.put(connectorType, tmp);
            }
        });
        return connectorDescriptions;
    }

    @Override
    public void addUserSyncFrontendState(@Nonnull Map<String, Object> frontendState)
    {
        // The map filled here is stored under us in the given frontend state, replacing any
        // earlier us entry.
        Map<String, Object> usFrontendState = new HashMap<>();
        Map<String, Object> defaults = new HashMap<>();

        //defaults
        defaults.put("groovyCleanupDeciderCode", "boolean shouldCleanup(AtlasUser atlasUser, long syncStartedAtTimestamp) {\n    return timestamp(atlasUser) < syncStartedAtTimestamp\n}");
        defaults.put("disableNotFoundLookupTransformation", AttributeTransformationConfig.create("identifier"));
        usFrontendState.put("defaults", defaults);

        // Only factories flagged visible are offered, each as a label-value pair of display name
        // and connector class name, in registry order.
        List<LabelValue<String>> visibleFactoryList = connectorFactoryRegistry.getRegisteredConnectorFactoryEntities().stream()
                .filter(ConnectorFactoryEntity::isVisible)
                .map(factory -> new LabelValue<>(factory.getName(), factory.getConnectorClassName()))
                .collect(Collectors.toList());
        // Both keys refer to the same list instance, so a change made through one is seen through
        // the other.
        usFrontendState.put("availableFactories", visibleFactoryList);
        usFrontendState.put("visibleAvailableFactories", visibleFactoryList);

        // Unlike the visible list, this one keeps invisible factories too.
        List<LabelValue<String>> factoryListIncludingInvisible = connectorFactoryRegistry.getRegisteredConnectorFactoryEntities().stream()
                .map(factory -> new LabelValue<>(factory.getName(), factory.getConnectorClassName()))
                .collect(Collectors.toList());
        usFrontendState.put("allAvailableFactories", factoryListIncludingInvisible);
        //actions
        usFrontendState.put("reloadConnectorList", false);

        //states
        usFrontendState.put("syncSingleData", new SyncSingleUserEntity("", StructuredData.create(), null, false, false));

        frontendState.put("us", usFrontendState);
    }
}
