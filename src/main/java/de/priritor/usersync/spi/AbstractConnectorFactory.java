package de.priritor.usersync.spi;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.util.boundedregex.RegexAndReplacement;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.frontenddefinition.FrontendDefinitionLoader;
import de.priritor.reconfigure.frontenddefinition.StringLoader;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.retransform.config.Transformations;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.Notification;
import de.priritor.usersync.api.NotificationService;
import de.priritor.usersync.api.cleanup.GroovyCleanupDecider;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryAlreadyRegisteredException;
import de.priritor.usersync.frontend.FileBasedDynamicFrontendProvider;
import de.priritor.usersync.impl.PlatformSpecificConfigDefaultsProvider;
import de.priritor.usersync.impl.requiredgroups.GroovyBasedRequiredGroupChecker;
import de.priritor.usersync.util.AttributeTransformationMigrator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public abstract class AbstractConnectorFactory<T extends Connector<C>, C extends ConnectorConfiguration>
        implements ConnectorFactory<T, C>, DisposableBean {

    private static final Logger logger = LoggerFactory.getLogger(AbstractConnectorFactory.class);

    /**
     * Notification identifier that the connector's required groups must be migrated.
     */
    public static final String MSG_ID_MIG_REQ_CONNECTOR_GROUPS = "MIG_CONNECTOR_GROUPS";

    /** When group transformations exist, the old required groups cannot be migrated automatically. */
    public static final String MSG_WARN_CANNOT_MIGRATE_GROUPS = "For optimal performance, you must change the connector's configuration. "
            + "Please see <a href=\"https://wiki.vendor.example/go/requiredGroupsMigration\" target=\"_blank\" >https://wiki.vendor.example/go/requiredGroupsMigration</a>";

    /** When no group transformations exist, the old required groups are moved to the required connector groups. */
    public static final String MSG_INFO_MIGRATED_GROUPS = "Moved Required Groups to Required Connector Groups. Please see <a href=\"https://wiki.vendor.example/go/movedRequiredGroups\" target=\"_blank\">https://wiki.vendor.example/go/movedRequiredGroups</a>";

    /**
     * Key for the node which contains the required groups
     */
    public static final String KEY_REQUIRED_GROUPS = "requiredGroups";

    /**
     * Key for the node which contains the required connector groups.
     */
    public static final String KEY_REQUIRED_CONNECTOR_GROUPS = "requiredConnectorGroups";

    public static final String KEY_ATTRIBUTE_TRANSFORMATION_CONFIGS = "attributeTransformationConfigs";

    /**
     * The key in the JSON to save the code for the {@link GroovyCleanupDecider}
     */
    public static final String KEY_GROOVY_CLEANUP_DECIDER_CODE = "groovyCleanupDeciderCode";

    /**
     * The key in the JSON to save the code which check the requirement of the DirectoryUser based on a groovy script
     */
    public static final String KEY_REQUIRED_CONNECTOR_GROUPS_GROOVY = "requiredConnectorGroupsGroovy";

    /**
     * Common error message when a user enters nothing in the frontend
     */
    public static final String MUST_NOT_BE_NULL_OR_EMPTY = "You must enter something";

    private final ConnectorFactoryRegistry registry;
    protected final ConnectorService connectorService;
    protected final AtlasUserAdapter atlasUserAdapter;
    protected final NotificationService notificationService;
    private final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider;

    /**
     * Static and shared by every factory, so a configure call on it affects all subclasses.
     * ObjectMapper is thread-safe once configured, which the static block does before first use.
     */
    protected static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Stored configurations may carry keys that the configuration class no longer declares.
        // Without this setting, reading them back would throw.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private static final String VERSION = "version";

    protected AbstractConnectorFactory(final ConnectorService connectorService,
            final PlatformSpecificConfigDefaultsProvider platformSpecificConfigDefaultsProvider) throws ConnectorFactoryAlreadyRegisteredException {
        this.connectorService = connectorService;
        this.platformSpecificConfigDefaultsProvider = platformSpecificConfigDefaultsProvider;
        this.atlasUserAdapter = connectorService.getAtlasUserAdapter();
        this.notificationService = connectorService.getNotificationService();
        this.registry = this.connectorService.getConnectorFactoryRegistry();
        // Registration happens from the constructor, before subclass fields are set. A second
        // factory that is already registered makes construction fail.
        this.registry.register(this);
    }

    /**
     * Not for first-time connector-creation. Use
     * {@link #create(String)} for first-time connector-creation.
     *
     * @param configurationString As read from the database.
     */
    @Nonnull
    @Override
    public T create(@Nonnull final String configurationString, final boolean newConnector, final long lastUpdated) throws ConfigurationFailedException {
        return create(parseConfiguration(configurationString), newConnector, lastUpdated);
    }

    /** For first-time connector-creation, with the host product's defaults applied. */
    @Nonnull
    @Override
    public T create(final String uniqueId) throws ConfigurationFailedException {
        final C configuration = createEmptyConfiguration(uniqueId);
        platformSpecificConfigDefaultsProvider.applyDefaults(configuration);
        return create(configuration, true, 0L);
    }

    /**
     * Can be overridden to return false, if the Connector-Type should not be visible in the Config-Page, so it cannot be created by the user.
     *
     * @return Default: true.
     */
    @Override
    public boolean isVisible() {
        return true;
    }

    /**
     * @param configurationJson The stored configuration JSON; a missing or unreadable value fails with a {@link ConfigurationFailedException}.
     */
    public C parseConfiguration(@Nullable final String configurationJson) throws ConfigurationFailedException {
        // A null or unparsable string, or JSON whose root is not an object, makes the cast or read
        // throw. All of these are reported as one ConfigurationFailedException.
        final ObjectNode configurationNode;
        try {
            //Convert string to ObjectNode for later modification
            configurationNode = (ObjectNode) objectMapper.readTree(configurationJson);
        } catch (final Exception e) {
            throw new ConfigurationFailedException("Loading configurationNode failed", e);
        }

        //Read version and update configuration
        final int configVersion = readAndUpdateConfigurationVersion(configurationNode);
        logger.debug("Config with updated version: {}", configurationNode);

        // readAndUpdateConfigurationVersion has already stamped the node as version 2, so this
        // switch must use the returned value, not the node's field. Versions 0 and 1 share one
        // migration path; any value above 2, or a negative one, fails instead of being parsed
        // under rules it might not match.
        switch (configVersion) {
            case 0:
            case 1:
                logger.debug("Updating version {} to 2", configVersion);
                migrateConfigurationToVersion2(configurationNode);
                break;
            case 2:
                logger.debug("Version {} is up to date.", configVersion);
                break;
            default:
                throw new InvalidConfigurationVersionException(configVersion);

        }

        if (logger.isDebugEnabled()) {
            logger.debug("Effective Configuration-JSON: {}", configurationNode);
        }
        try {
            // Unknown properties are ignored by the shared mapper, so fields left over from older
            // versions do not make this read fail.
            return objectMapper.readerFor(getConfigurationClass()).readValue(configurationNode);
        } catch (final Exception e) {
            throw new ConfigurationFailedException("Cannot parse config", e);
        }
    }

    /**
     * Migrate configuration to version 2
     *
     * @param configurationNode The node which contains all existing configuration
     * @throws ConfigurationFailedException Is thrown if the migration could not succeed
     */
    private void migrateConfigurationToVersion2(final ObjectNode configurationNode) throws ConfigurationFailedException {
        logger.info("Migrating Connector Configuration to Version 2");

        //Get the list of transformation configurations, which contains all attribute transformations
        final List<AttributeTransformationConfig> attributeTransformationConfigs = AttributeTransformationMigrator
                .migrateAttributeTransformers(configurationNode.get("userAttributeMapping"));

        //Add group transformation (if any)
        if (hasGroupTransformations(configurationNode)) {
            //Groups are sources as separate field
            final Source source = Source.createSingle("GROUPS");
            // Read again from the node even though hasGroupTransformations was just checked. An
            // unreadable entry aborts the whole migration.
            final List<RegexAndReplacement> regexAndReplacements = getGroupTransformations(configurationNode);

            //Only add DropValueIfNotApplied if dropUnmatchedGroups is true
            final Transformations.DropOption dropOption = isDropUnmatchedGroup(configurationNode)
                    ? Transformations.DropOption.DROP_VALUE_IF_NOT_APPLIED
                    : Transformations.DropOption.NONE;

            //Create configuration based on removed fields
            final Transformations.RegexAndReplacementWrapper regexAndReplacementWrapper = new Transformations.RegexAndReplacementWrapper(true,
                    regexAndReplacements, dropOption);

            final Transformations transformations = new Transformations(false, regexAndReplacementWrapper, null, null);
            final Target target = new Target(Target.Type.SYSTEM, "ATTR_GROUPS");
            final AttributeTransformationConfig attributeTransformationConfig = new AttributeTransformationConfig(source, target, transformations, false, true);

            //Add to list
            attributeTransformationConfigs.add(attributeTransformationConfig);
        } else {
            //No transformations for groups - add unchanged groups transformations
            attributeTransformationConfigs.add(AbstractConnectorConfigurationImpl.GROUP_TRANSFORMATION);
        }

        // required for notification
        final String uniqueId = Optional.ofNullable(configurationNode.get("uniqueId"))
                .orElseThrow(() -> new ConfigurationFailedException("Cannot migrate config, uniqueId is missing")).asText();
        // The trailing ": " prefixes the notification text. A missing name gives an empty prefix.
        final String connectorName = configurationNode.get("name") != null ? configurationNode.get("name").asText() + ": " : "";
        final List<String> requiredGroups = getRequiredGroups(configurationNode);

        //Only do migration if there are any actual groups
        if (!requiredGroups.isEmpty()) {
            // With group transformations present, the old required groups would be matched against
            // transformed names, so they are not moved. They stay in place and the user only gets
            // a warning.
            if (hasGroupTransformations(configurationNode)) { //There were already transformations - user must migrate groups manually to property for filtering

                //Notify user that the required groups could not be migrated
                notificationService.add(Notification.createForConnector(connectorName + MSG_WARN_CANNOT_MIGRATE_GROUPS, Notification.Level.WARNING,
                        MSG_ID_MIG_REQ_CONNECTOR_GROUPS, uniqueId));
            } else {
                //Move required groups to required connector groups field
                final JsonNode requiredGroupsNode = configurationNode.get(KEY_REQUIRED_GROUPS);
                // The old key is kept as an empty array rather than removed. The moved node is
                // taken before this replace, so the required groups move to the new key without
                // being copied.
                configurationNode.replace(KEY_REQUIRED_GROUPS, objectMapper.createArrayNode());
                configurationNode.replace(KEY_REQUIRED_CONNECTOR_GROUPS, requiredGroupsNode);

                //Notify user that their required groups were moved
                notificationService.add(Notification.createForConnector(connectorName + MSG_INFO_MIGRATED_GROUPS, Notification.Level.INFO,
                        MSG_ID_MIG_REQ_CONNECTOR_GROUPS, uniqueId));
            }
        }

        // Subclasses run after the group handling and before the list is written, so anything they
        // add to the list ends up in the stored transformations.
        migrateSpecificConfigurationToVersion2(configurationNode, attributeTransformationConfigs);

        //Remove old field for user attribute mapping before returning config
        configurationNode.remove("userAttributeMapping");
        //Add transformation fields
        configurationNode.set(KEY_ATTRIBUTE_TRANSFORMATION_CONFIGS, objectMapper.valueToTree(attributeTransformationConfigs));
    }

    protected static boolean isDropUnmatchedGroup(final ObjectNode configurationNode) {
        final JsonNode dropUnmatchedGroupNode = configurationNode.get("dropUnmatchedGroups");
        // A missing flag means unmatched groups are kept; asBoolean also treats non-boolean values
        // as false.
        return dropUnmatchedGroupNode != null && dropUnmatchedGroupNode.asBoolean();
    }

    /**
     * Override this method to migrate configuration specific to this connector. The given list may be modified by the migration and is added to the config at the end of the backward compatibility migration.
     *
     * @param configurationNode              JsonNode containing the configuration JSON
     * @param attributeTransformationConfigs List with the transformation configurations migrated so far
     */
    protected void migrateSpecificConfigurationToVersion2(final ObjectNode configurationNode, final List<AttributeTransformationConfig> attributeTransformationConfigs)
            throws ConfigurationFailedException {

    }

    /**
     * Read configuration version from the given node
     *
     * @param configurationNode Node to read and update the version
     * @return Version of the configuration object
     */
    private int readAndUpdateConfigurationVersion(final ObjectNode configurationNode) {
        // A node with no "version" field counts as version 0 and goes through the full migration.
        // A non-numeric value also reads as 0 through asInt.
        int version = 0;

        //Read exiting version number
        final JsonNode versionNode = configurationNode.get(VERSION);
        if (versionNode != null) {
            version = versionNode.asInt();
            // The old field is removed and set again, so the node always leaves with version 2
            // whatever it held before.
            configurationNode.remove(VERSION);
        }

        //Save as version 2
        configurationNode.set(VERSION, objectMapper.valueToTree(2));

        return version;
    }

    @Nonnull
    @Override
    public String createConfigurationPage() {
        final Map<String, String> hashReplacements = new HashMap<>();
        hashReplacements.put("connectorclass", getConnectorClass().getCanonicalName());

        return FrontendDefinitionLoader.loadFrontendDefinition("frontend/editConnectorBase.json", StringLoader.create(),
                new FileBasedDynamicFrontendProvider(getFilenameForConfigurationFragment()), hashReplacements);
    }

    /**
     * This filename must be relative to the name of the resources-folder.<br>
     * If you need more flexibility, you can override {@link #createConfigurationPage()}.
     *
     * @return Defaults to "frontend/editConnectorDefault.json".
     */
    @Nonnull
    @Override
    public String getFilenameForConfigurationFragment() {
        return "frontend/editConnectorDefault.json";
    }

    @Override
    public void unregister() {
        if (logger.isDebugEnabled()) {
            logger.debug("Unregistering {} from ConnectorFactoryRegistry", this.getClass().getName());
        }
        registry.unregister(this);
    }

    /**
     * Unregisters this connector factory from the registry when Spring destroys the bean.
     */
    @Override
    public void destroy() {
        unregister();
    }

    @Nonnull
    @Override
    public ValidationResult validate(@Nonnull final C config) {
        final ValidationResult result = ValidationResult.create();

        if (StringUtil.isNullOrEmpty(config.getName())) {
            result.add("name", "Name must be set.", null);
        } else if (config.getName().length() > 254) {
            result.add("name", "Name must not be longer than 254 characters");
        }

        // The empty check and the regex compile run separately, so an empty entry can give both
        // messages.
        if (config.getRequiredConnectorGroups().stream().anyMatch(StringUtil::isNullOrEmpty)) {
            result.add(KEY_REQUIRED_CONNECTOR_GROUPS, MUST_NOT_BE_NULL_OR_EMPTY);
        }
        config.getRequiredConnectorGroups().forEach(requiredConnectorGroup -> {
            try {
                // Compiled only to check syntax; the resulting Pattern is discarded.
                Pattern.compile(requiredConnectorGroup);
            } catch (final PatternSyntaxException exception) {
                result.add(KEY_REQUIRED_CONNECTOR_GROUPS, "Invalid regex: " + requiredConnectorGroup);
            }
        });

        if (config.getRequiredGroups().stream().anyMatch(StringUtil::isNullOrEmpty)) {
            result.add(KEY_REQUIRED_GROUPS, MUST_NOT_BE_NULL_OR_EMPTY);
        }
        if (config.getGroupsToAssignNever().stream().anyMatch(StringUtil::isNullOrEmpty)) {
            result.add("groupsToAssignNever", MUST_NOT_BE_NULL_OR_EMPTY);
        }
        if (config.getGroupsToAssignAlways().stream().anyMatch(StringUtil::isNullOrEmpty)) {
            result.add("groupsToAssignAlways", MUST_NOT_BE_NULL_OR_EMPTY);
        }
        if (config.getGroupsToKeep().stream().anyMatch(StringUtil::isNullOrEmpty)) {
            result.add("groupsToKeep", MUST_NOT_BE_NULL_OR_EMPTY);
        }
        if (config.getGroupsToAssignFilter().stream().anyMatch(StringUtil::isNullOrEmpty)) {
            result.add("groupsToAssignFilter", MUST_NOT_BE_NULL_OR_EMPTY);
        }

        if (config.isScheduled() && StringUtil.isNullOrEmpty(config.getCronExpression())) {
            result.add("cronExpression", "Cron Expression must be set when scheduled synchronization is enabled.", null);
        }
        if (config.getCopyBehaviour() == AtlasUserAdapter.CopyBehaviour.MOVE) {
            // A null error with a text in the warning slot reports MOVE as a warning, not a
            // failure.
            result.add("copyBehaviour", null,
                    "Copy Behaviour is set to MOVE. Matching users will be removed from the source directory and updated afterwards with the connector attributes." +
                            " This only applies to the first sync of a user, if the user does not exist in the connector directory yet.");
        }
        if (StringUtil.isNullOrEmpty(config.getUniqueId())) {
            result.add("uniqueId", "Unique ID must not be empty");
        } else if (config.getUniqueId().length() > 254) {
            result.add("uniqueId", "Unique ID must not be longer than 254 characters");
        }
        if (config.getResultsToKeep() < 0) {
            result.add("resultsToKeep", "Must be >=0");
        }

        final ValidationResult transformationConfigResult = ValidationResult.create();
        result.add(KEY_ATTRIBUTE_TRANSFORMATION_CONFIGS, transformationConfigResult);
        // Targets are compared through their equals, so two configs with the same target give one
        // duplicate message per extra occurrence. Each config is still validated under its own
        // index.
        final Set<Target> tmp = new HashSet<>();
        final AttributeTransformationConfigValidator attributeTransformationConfigValidator = connectorService.getAttributeTransformationConfigValidator();
        for (int i = 0; i < config.getAttributeTransformationConfigs().size(); i++) {
            final AttributeTransformationConfig attributeTransformationConfig = config.getAttributeTransformationConfigs().get(i);
            transformationConfigResult.add(i, attributeTransformationConfigValidator.validate(attributeTransformationConfig));
            if (!tmp.add(attributeTransformationConfig.getTarget())) {
                result.add(KEY_ATTRIBUTE_TRANSFORMATION_CONFIGS,
                        "You added a mapping twice! Delete the duplicate of the '" + attributeTransformationConfig.getTarget().getName() + "' attribute!");
            }
        }

        if (config.isUseGroovyCleanupDecider()) {
            if (config.getGroovyCleanupDeciderCode() == null || config.getGroovyCleanupDeciderCode().trim().isEmpty()) {
                result.add(KEY_GROOVY_CLEANUP_DECIDER_CODE, "Code must be not be empty");

            } else {
                //Test if code is valid

                try {
                    // The decider is built only to see whether the script compiles, and is then
                    // discarded.
                    new GroovyCleanupDecider(config.getGroovyCleanupDeciderCode());
                } catch (final GroovyCleanupDecider.GroovyScriptException e) {
                    result.add(KEY_GROOVY_CLEANUP_DECIDER_CODE, e.getMessage());
                }
            }
        }

        if (config.isUseRequiredConnectorGroupsGroovy()) {
            final String groovyCode = config.getRequiredConnectorGroupsGroovy();

            if (groovyCode == null || groovyCode.trim().isEmpty()) {
                result.add(KEY_REQUIRED_CONNECTOR_GROUPS_GROOVY, "Groovy code must not be empty");
            } else {
                try {
                    // Any exception counts as invalid code, and its message is shown to the user.
                    GroovyBasedRequiredGroupChecker.create(groovyCode);
                } catch (final Exception e) {
                    result.add(KEY_REQUIRED_CONNECTOR_GROUPS_GROOVY, e.getMessage());
                }
            }
        }

        return result;
    }

    public static class InvalidConfigurationVersionException extends ConfigurationFailedException {
        public InvalidConfigurationVersionException(final int version) {
            super("Invalid configuration-version " + version);
        }
    }

    @Override
    public String getSingleSyncInputTitle() {
        return "Identifier";
    }

    @Override
    public String getSingleSyncInputDescription() {
        return "Enter an identifier to single sync the user";
    }

    /**
     * Checks if any group transformations are available.
     *
     * @param configurationNode The node which contains the connector configuration
     * @return true if group transformations exists - false if not
     */
    public static boolean hasGroupTransformations(final ObjectNode configurationNode) {
        final JsonNode groupTransformations = configurationNode.get("groupTransformations");

        // A non-array value or an empty array counts as having no transformations.
        if (groupTransformations != null && groupTransformations.isArray()) {
            return groupTransformations.size() > 0;
        }
        return false;
    }

    /**
     * Retrieves all group transformation from the given configuration node
     *
     * @param configurationNode The node which contains the connector configuration
     * @return A list of group transformations.
     * @throws ConfigurationFailedException is thrown if an error occur while reading the data.
     */
    public static List<RegexAndReplacement> getGroupTransformations(final ObjectNode configurationNode) throws ConfigurationFailedException {
        final JsonNode groupTransformations = configurationNode.get("groupTransformations");

        if (groupTransformations == null) {
            // This returns a shared immutable list, so callers must not add to it.
            return Collections.emptyList();
        } else {
            final ObjectReader reader = objectMapper.readerFor(new TypeReference<List<RegexAndReplacement>>() {
            });
            try {
                return reader.readValue(groupTransformations);
            } catch (final IOException e) {
                throw new ConfigurationFailedException("Reading group transformations failed", e);
            }
        }
    }

    /**
     * Retrieves an array of required groups from the given node.
     *
     * @param configurationNode node to retrieve the required groups from
     * @return list with required groups
     */
    public static List<String> getRequiredGroups(ObjectNode configurationNode) {
        final List<String> ret = new ArrayList<>();

        final JsonNode requiredGroups = configurationNode.get(KEY_REQUIRED_GROUPS);

        // A missing, non-array or empty node gives a new empty mutable list. Non-text elements add
        // null, because textValue returns null for them.
        if (requiredGroups == null || !requiredGroups.isArray() || requiredGroups.size() <= 0) {
            return ret;
        }
        requiredGroups.forEach(node -> ret.add(node.textValue()));

        return ret;
    }
}
