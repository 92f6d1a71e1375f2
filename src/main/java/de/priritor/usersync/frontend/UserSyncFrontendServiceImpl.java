/*
 * Spring component that serves the user sync admin frontend from the connector factory registry
 * and the connector service. validateFrontendStateFragment parses a JSON fragment with Jackson and
 * uses the state path to route it to connector validation or to validation of a single user sync
 * identifier. It returns null for paths it does not handle. addUserSyncFrontendState adds the
 * initial "us" state, and getConnectorDescriptions maps connector class names to the texts shown
 * for single user sync.
 */
package de.priritor.usersync.frontend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.LabelValue;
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
     * A single mapper is shared by every validation call, and only readTree is used on it.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();


    @Autowired
    public UserSyncFrontendServiceImpl(ConnectorFactoryRegistry connectorFactoryRegistry, ConnectorService connectorService) {
        this.connectorFactoryRegistry = connectorFactoryRegistry;
        // The provider uses the same registry, so the configuration pages it renders come from the
        // same factories as the lists built below.
        this.dynamicFragmentProvider = new UserSyncDynamicFrontendProvider(connectorFactoryRegistry);
        this.connectorService = connectorService;
    }

    @Override
    public UserSyncDynamicFrontendProvider getDynamicFrontendProvider() {
        return this.dynamicFragmentProvider;
    }

    @Override
    @Nullable
    public ValidationResult validateFrontendStateFragment(String jsonString, String uiPath, String frontendStatePath) throws IOException {
        // the fragment itself may contain connector credentials and is therefore not logged
        logger.debug("Validating fragment for uiPath={} , and  frontendStatePath={}", uiPath, frontendStatePath);
        // Only the "admin" and "usersync" UI paths with a non-null state path are handled.
        // Everything else, including a null uiPath, yields null rather than an empty result, so
        // callers must handle null.
        if ((!java.util.Objects.equals(uiPath, "admin") && !java.util.Objects.equals(uiPath, "usersync")) || frontendStatePath == null) {
            return null;
        }
        ValidationResult result = ValidationResult.create();
        // Malformed JSON makes readTree throw IOException to the caller, even when the state path
        // would not have matched a case below.
        JsonNode fragmentNode = objectMapper.readTree(jsonString);

        switch (frontendStatePath) {
            case "us.currentConnector":
                return validateConnector(result, fragmentNode);
            case "us.singleSyncModal":
                return validateIdentifier(result, fragmentNode);
        }
        // An unhandled state path also yields null, but only after the JSON has already been
        // parsed.
        return null;
    }

    /**
     * A missing "uniqueId" or "type" adds a single top-level error and skips the connector
     * service. An absent "configuration" is passed on as null.
     */
    private ValidationResult validateConnector(ValidationResult result, JsonNode fragmentNode) {
        JsonNode idNode = fragmentNode.get("uniqueId");
        if (idNode == null) {
            result.addError("Could not read uniqueId");
            return result;
        }
        // asText also accepts non-string nodes, so a numeric id of 5 becomes "5".
        String connectorUniqueId = idNode.asText();
        JsonNode typeNode = fragmentNode.get("type");
        if (typeNode != null) {
            String type = typeNode.asText();
            JsonNode configNode = fragmentNode.get("configuration");
            connectorService.validate(result, type, configNode, connectorUniqueId);
        } else {
            result.addError("Could not read connector type");
        }
        return result;

    }

    /**
     * Expects a shape like {"connectorId": ..., "syncSingleData": {"identifier": "..."}}. A
     * missing connectorId is a top-level error. Problems inside syncSingleData go into a nested
     * result under "syncSingleData", so they attach to that part of the form.
     */
    private ValidationResult validateIdentifier(ValidationResult result, JsonNode fragmentNode) {
        String identifierStr = "identifier";
        String syncSingleDataStr = "syncSingleData";
        JsonNode connectorIdNode = fragmentNode.get("connectorId");
        if (connectorIdNode == null) {
            result.addError("Could not read id for validating identifier");
            return result;
        }
        ValidationResult syncSingleDataNodeResult = ValidationResult.create();
        // The nested result is attached before the checks run, so it is present in the returned
        // result even when validation stops early.
        result.add(syncSingleDataStr, syncSingleDataNodeResult);
        JsonNode syncSingleDataNode = fragmentNode.get(syncSingleDataStr);
        if (syncSingleDataNode == null) {
            syncSingleDataNodeResult.addError("Does not contain SyncSingleData Object");
            logger.error("Validation for single user sync failed because there is no SyncSingleData object");
            return result;
        }

        JsonNode identifierNode = syncSingleDataNode.get(identifierStr);
        // textValue is null for any non-string node, so a numeric identifier is reported as
        // mandatory just like an absent one.
        if (identifierNode == null || (identifierNode.textValue() == null)) {
            syncSingleDataNodeResult.add(identifierStr, "This field is mandatory");
        } else {
            syncSingleDataNodeResult.add(identifierStr,
                    connectorService.validateIdentifierForSingleSync(new IdentifierForSingleUserSync(identifierNode.textValue()), connectorIdNode.asText()));
        }
        return result;
    }


    @Override
    public Map<String, Object> getConnectorDescriptions() {
        List<ConnectorFactoryEntity> connectorList = connectorFactoryRegistry.getRegisteredConnectorFactoryEntities();
        HashMap<String, Object> connectorDescriptions = new HashMap<>();
        connectorList.forEach(c -> {
            Map<String, String> tmp = new HashMap<>();
            tmp.put("singleSyncTitle", c.getSingleSyncInputTitle());
            tmp.put("singleSyncDescription", c.getSingleSyncInputDescription());
            String connectorType = c.getConnectorClassName();
            // Only the first entity for each connector class name is kept, and later factories of
            // the same class do not replace its texts.
            if (!connectorDescriptions.containsKey(connectorType)) {
                connectorDescriptions.put(connectorType, tmp);
            }
        });
        return connectorDescriptions;
    }

    @Override
    public void addUserSyncFrontendState(Map<String, Object> frontendState) {
        Map<String, Object> usFrontendState = new HashMap<>();

        Map<String, String> defaults = new HashMap<>();
        // Default source for the cleanup decider field, which compares each user's timestamp with
        // the time the sync started.
        defaults.put("groovyCleanupDeciderCode", "boolean shouldCleanup(AtlasUser atlasUser, long syncStartedAtTimestamp) {\n    return timestamp(atlasUser) < syncStartedAtTimestamp\n}");
        usFrontendState.put("defaults", defaults);

        // Labels are factory names and values are connector class names. Two keys share this one
        // visible-only list instance, while "allAvailableFactories" below also includes factories
        // marked invisible.
        List<LabelValue<String>> visibleFactoryList = connectorFactoryRegistry.getRegisteredConnectorFactoryEntities().stream()
                .filter(ConnectorFactoryEntity::isVisible)
                .map(factory -> new LabelValue<>(factory.getName(), factory.getConnectorClassName())).collect(Collectors.toList());
        usFrontendState.put("availableFactories", visibleFactoryList);
        usFrontendState.put("visibleAvailableFactories", visibleFactoryList);

        List<LabelValue<String>> factoryListIncludingInvisible = connectorFactoryRegistry.getRegisteredConnectorFactoryEntities().stream()
                .map(factory -> new LabelValue<>(factory.getName(), factory.getConnectorClassName())).collect(Collectors.toList());
        usFrontendState.put("allAvailableFactories", factoryListIncludingInvisible);

        //FRONTEND input for reload connector Modal
        usFrontendState.put("reloadConnectorList", false);

        //frontend input for sync single user modal
        usFrontendState.put("syncSingleData", new SyncSingleUserEntity("", StructuredData.create(), null, false));

        // All user sync state sits under the single key "us", which replaces any earlier entry
        // with that key.
        frontendState.put("us", usFrontendState);
    }
}
