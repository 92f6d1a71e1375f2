/*
 * Serves the user-sync admin frontend from the registered connector factories and the connector
 * service. validateFrontendStateFragment parses a JSON fragment and sends it by UI path and state
 * path to a connector check or to a single-user-sync identifier check, and both of these delegate
 * to ConnectorService. getConnectorDescriptions and addUserSyncFrontendState read the factory
 * registry to build the maps the frontend shows, and the latter seeds the whole "us" state
 * subtree. The registry handed to the constructor is shared with the dynamic frontend provider,
 * which is built once here.
 */
package de.priritor.usersync.frontend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.LabelValue;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.rest.entities.ConnectorFactoryEntity;
import de.priritor.usersync.rest.entities.SyncSingleUserEntity;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserSyncFrontendServiceImpl implements UserSyncFrontendService {

    private static final Logger logger = LoggerFactory.getLogger(UserSyncFrontendServiceImpl.class);

    private final ConnectorFactoryRegistry connectorFactoryRegistry;

    private final UserSyncDynamicFrontendProvider dynamicFragmentProvider;

    private final ConnectorService connectorService;

    /**
     * One mapper per service instance, used only to turn incoming fragment strings into Jackson
     * trees.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Autowired
    public UserSyncFrontendServiceImpl(ConnectorFactoryRegistry connectorFactoryRegistry, ConnectorService connectorService) {
        this.connectorFactoryRegistry = connectorFactoryRegistry;
        // Built once from the same registry, so getDynamicFrontendProvider hands back this same
        // instance on every call.
        dynamicFragmentProvider = new UserSyncDynamicFrontendProvider(connectorFactoryRegistry);
        this.connectorService = connectorService;
    }

    @Override
    public UserSyncDynamicFrontendProvider getDynamicFrontendProvider() {
        return dynamicFragmentProvider;
    }

    @Nullable
    @Override
    public ValidationResult validateFrontendStateFragment(String jsonString, String uiPath, String frontendStatePath) throws IOException {
        logger.debug("Validating jsonString={} \n uiPath={} , and  frontendStatePath={}", jsonString, uiPath, frontendStatePath);
        // Objects.equals is null-safe, so a null uiPath simply falls through; any other UI, a null
        // state path or a state path not in the switch yields null instead of a result.
        if (Objects.equals(uiPath, "admin") || Objects.equals(uiPath, "usersync")) {
            if (frontendStatePath != null) {
                ValidationResult result = ValidationResult.create();
                // The fragment is parsed before the switch, so malformed JSON throws IOException
                // to the caller even when the state path would not have matched.
                JsonNode fragmentNode = objectMapper.readTree(jsonString);
                // The null check above is required because switching on a null String throws
                // NullPointerException.
                switch (frontendStatePath) {
                    case "us.currentConnector":
                        return validateConnector(result, fragmentNode);
                    case "us.singleSyncModal":
                        return validateIdentifier(result, fragmentNode);
                }
            }
        }
        return null;
    }

    /**
     * Needs both "uniqueId" and "type"; a missing uniqueId returns at once with one error, a
     * missing type adds an error without calling the connector service.
     */
    private ValidationResult validateConnector(ValidationResult result, JsonNode fragmentNode) {
        JsonNode idNode = fragmentNode.get("uniqueId");
        if (idNode == null) {
            result.addError("Could not read uniqueId");
            return result;
        } else {
            // asText also turns non-text values into strings, so a numeric uniqueId 7 reaches
            // validate as "7".
            String connectorUniqueId = idNode.asText();
            JsonNode typeNode = fragmentNode.get("type");
            if (typeNode != null) {
                String type = typeNode.asText();
                // Jackson's get returns null for an absent field, so validate may receive a null
                // configuration node.
                JsonNode configNode = fragmentNode.get("configuration");
                connectorService.validate(result, type, configNode, connectorUniqueId);
            } else {
                result.addError("Could not read connector type");
            }
        }
        return result;
    }

    /**
     * Errors about the identifier go into a nested result stored under "syncSingleData", while a
     * missing connectorId is reported on the top-level result.
     */
    private ValidationResult validateIdentifier(ValidationResult result, JsonNode fragmentNode) {
        String identifierStr = "identifier";
        String syncSingleDataStr = "syncSingleData";
        //get connector id
        JsonNode connectorIdNode = fragmentNode.get("connectorId");
        if (connectorIdNode == null) {
            result.addError("Could not read id for validating identifier");
            return result;
        }

        // get the identifier part:
        ValidationResult syncSingleDataNodeResult = ValidationResult.create();
        result.add(syncSingleDataStr, syncSingleDataNodeResult);
        JsonNode syncSingleDataNode = fragmentNode.get("syncSingleData");
        if (syncSingleDataNode == null) {
            syncSingleDataNodeResult.addError("Does not contain SyncSingleData Object");
            logger.error("Validation for single user sync failed because there is no SyncSingleData object");
            return result;
        }

        JsonNode identifierNode = syncSingleDataNode.get(identifierStr);
        // textValue is null for non-text nodes, so an identifier sent as the number 42 counts as
        // absent and gets the mandatory-field message.
        if (identifierNode != null && identifierNode.textValue() != null) {
            //validate identifier
            syncSingleDataNodeResult.add(identifierStr, connectorService.validateIdentifierForSingleSync(new IdentifierForSingleUserSync(identifierNode.textValue()), connectorIdNode.asText()));
        } else {
            syncSingleDataNodeResult.add(identifierStr, "This field is mandatory");
        }
        return result;
    }

    @Override
    public Map<String, Object> getConnectorDescriptions() {
        // Includes every registered factory, visible or not.
        List<ConnectorFactoryEntity> connectorList = connectorFactoryRegistry.getRegisteredConnectorFactoryEntities();
        HashMap<String, Object> connectorDescriptions = new HashMap<>();
        connectorList.forEach(c -> {
            Map<String, String> tmp = new HashMap<>();
            tmp.put("singleSyncTitle", c.getSingleSyncInputTitle());
            tmp.put("singleSyncDescription", c.getSingleSyncInputDescription());
            String connectorType = c.getConnectorClassName();
            // put each connectorType just once in the Map
            if (!connectorDescriptions.containsKey(connectorType)) {
                connectorDescriptions.put(connectorType, tmp);
            }
        });
        return connectorDescriptions;
    }

    @Override
    public void addUserSyncFrontendState(Map<String, Object> frontendState) {
        // Builds a fresh map and puts it under "us", replacing whatever that key held before.
        Map<String, Object> usFrontendState = new HashMap<>();
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("groovyCleanupDeciderCode", "boolean shouldCleanup(AtlasUser atlasUser, long syncStartedAtTimestamp) {\n" +
                "    return timestamp(atlasUser) < syncStartedAtTimestamp\n" +
                "}");
        // The default lookup transformation config is created for the "identifier" attribute.
        defaults.put("disableNotFoundLookupTransformation", AttributeTransformationConfig.create("identifier"));
        usFrontendState.put("defaults", defaults);

        List<LabelValue<String>> visibleFactoryList = connectorFactoryRegistry.getRegisteredConnectorFactoryEntities().stream()
                .filter(ConnectorFactoryEntity::isVisible)
                .map(factory -> new LabelValue<>(factory.getName(), factory.getConnectorClassName()))
                .collect(Collectors.toList());
        // The same list object is stored under two keys, so a change made through one key shows
        // through the other.
        usFrontendState.put("availableFactories", visibleFactoryList);
        usFrontendState.put("visibleAvailableFactories", visibleFactoryList);

        // Queries the registry a second time, this time without the visibility filter.
        List<LabelValue<String>> factoryListIncludingInvisible = connectorFactoryRegistry.getRegisteredConnectorFactoryEntities().stream()
                .map(factory -> new LabelValue<>(factory.getName(), factory.getConnectorClassName()))
                .collect(Collectors.toList());
        usFrontendState.put("allAvailableFactories", factoryListIncludingInvisible);

        usFrontendState.put("reloadConnectorList", false);
        // Starts the single-sync form empty; validateIdentifier later reads this same
        // "syncSingleData" shape from submitted fragments.
        usFrontendState.put("syncSingleData", new SyncSingleUserEntity("", StructuredData.create(), null, false));
        frontendState.put("us", usFrontendState);
    }
}
