/*
 * Keeps user-sync connectors in an Active Objects table where each configuration change adds a
 * row, and the row with the highest ID for a unique id is the current version. Built connectors
 * are cached by unique id, and a cached entry is reused only while its lastUpdated matches that
 * row. configure and create write rows. getConnectors, getConnectorByUniqueId and loadConnector
 * read them back. toggleSchedule keeps the matching cron job in the scheduler in line with each
 * saved configuration. A one-time initialization, triggered by the plugin-enabled event, migrates
 * legacy rows, drops old-format jobs, schedules missing jobs and removes jobs without a connector,
 * while further methods create, rename and clean up directories used by connectors.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.CronScheduleInfo;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.HostProductProvider;
import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.AtlasUserDirectoryBuilder;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.cronexpressionrest.CronExpressionValidator;
import de.priritor.retransform.config.AttributeTransformationConfigValidator;
import de.priritor.usersync.api.ConnectorAndValidationResult;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorStorageManager;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.LabelValue;
import de.priritor.usersync.api.NotificationService;
import de.priritor.usersync.api.RequiredGroupChecker;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.api.exception.ConnectorUniqueIdNotUniqueException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.auditlog.UserSyncAuditLogService;
import de.priritor.usersync.impl.legacy.LegacyAoConnectorConfiguration;
import de.priritor.usersync.impl.requiredgroups.GroovyBasedRequiredGroupChecker;
import de.priritor.usersync.impl.requiredgroups.RegexBasedRequiredGroupChecker;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ConnectorFactory;
import de.priritor.usersync.util.UserSyncPluginProperties;
import de.priritor.usersync.util.UserSyncUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.java.ao.DBParam;
import net.java.ao.Query;
import net.java.ao.RawEntity;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component exported as a service, so other plugins reach connectors through
 * ConnectorService; the single instance owns the connector cache and the initialization flag that
 * every caller shares.
 */
@Component
@ExportAsService
public class ConnectorServiceImpl implements ConnectorService {

    private static final Logger logger = LoggerFactory.getLogger(ConnectorServiceImpl.class);
    /**
     * Prefix of job ids from the legacy scheme; removeOldJobs unschedules every sync job whose id
     * starts with it. Current ids never match, because "UserSyncJobId_" and "UserSyncJob_" differ
     * at the character right after "Job".
     */
    private static final String OLD_JOB_ID_BASE = "de.priritor.usersync.UserSyncJob_";
    /**
     * A sync job id is this prefix plus the connector unique id. toggleSchedule, delete and
     * initUserSyncConnectors each build it the same way, so all three must change together.
     */
    private static final String JOB_ID_BASE = "de.priritor.usersync.UserSyncJobId_";
    private final ConnectorFactoryRegistry connectorFactoryRegistry;
    private final ActiveObjects ao;
    private final DirectoryAdapter directoryAdapter;
    private final SchedulerService schedulerService;
    private final ConnectorStorageManager connectorStorageManager;
    private final CronExpressionValidator cronExpressionValidator;
    private final EventPublisher eventPublisher;
    /**
     * Set to true by the first initUserSyncConnectors call and never reset, so later calls skip
     * the whole initialization.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Keyed by connector unique id. loadConnector reuses an entry only while its lastUpdated
     * equals the stored row's LAST_UPDATED, and saveConfiguration evicts the entry on every write.
     * This is a synchronized HashMap; each single access is atomic.
     */
    private final Map<String, ConnectorAndValidationResult<?, ?>> connectorCache = Collections.synchronizedMap(new HashMap<>());
    private final String applicationPrefix;
    private final AtlasUserAdapter atlasUserAdapter;
    private final ApplicationProperties applicationProperties;
    private final NotificationService notificationService;
    private final AttributeTransformationConfigValidator attributeTransformationConfigValidator;
    private final UserSyncAuditLogService userSyncAuditLogService;

    /**
     * Static and shared by every instance; it is configured once in the static block below, before
     * any use.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Unknown properties are ignored, so in validate a configuration node with fields that the
        // configuration class lacks still converts instead of failing with a parse error.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    // Column names
    private static final String CN_LAST_UPDATED = "LAST_UPDATED";
    private static final String CN_CLASS_NAME = "CLASS_NAME";
    private static final String CN_CONFIG_VERSION = "CONFIG_VERSION";
    private static final String CN_UNIQUE_ID = "UNIQUE_ID";
    private static final String CN_CONFIGURATION_STRING = "CONFIGURATION_STRING";
    /**
     * The NEW flag is true only on the row written by create with a default configuration;
     * saveConfiguration deletes such a row once a newer version has been written after it.
     */
    private static final String CN_NEW = "NEW";
    private static final String CN_NAME = "NAME";
    private static final String CN_SANITIZED_CONFIGURATION_STRING = "SANITIZED_CONFIGURATION_STRING";

    // For queries with config
    private static final String WHERE_UNIQUE_ID_AND_CONFIG_VERSION = CN_UNIQUE_ID + " = ? AND " + CN_CONFIG_VERSION + " <= 2";
    /**
     * Used with limit(1) so lookups return only the newest row of a connector; this relies on rows
     * inserted later getting higher IDs. The WHERE clause above admits CONFIG_VERSION 0 to 2, so
     * rows copied from the legacy table are included.
     */
    private static final String ORDER_BY_ID = "ID DESC";

    /**
     * Registers this instance with the event publisher so runAfterEnabled can start
     * initialization; the application prefix is read once here and kept for the lifetime of the
     * service.
     */
    @Autowired
    public ConnectorServiceImpl(ConnectorFactoryRegistry connectorFactoryRegistry,
                                DirectoryAdapter directoryAdapter,
                                ConnectorStorageManager connectorStorageManager,
                                @ComponentImport ActiveObjects activeObjects,
                                CronExpressionValidator cronExpressionValidator,
                                @ComponentImport SchedulerService schedulerService,
                                @ComponentImport EventPublisher eventPublisher,
                                HostProductProvider hostProductProvider,
                                AtlasUserAdapter atlasUserAdapter,
                                @ComponentImport ApplicationProperties applicationProperties,
                                NotificationService notificationService,
                                AttributeTransformationConfigValidator attributeTransformationConfigValidator,
                                UserSyncAuditLogService userSyncAuditLogService) {

        this.connectorFactoryRegistry = connectorFactoryRegistry;
        this.ao = activeObjects;
        this.directoryAdapter = directoryAdapter;
        this.schedulerService = schedulerService;
        this.connectorStorageManager = connectorStorageManager;
        this.cronExpressionValidator = cronExpressionValidator;
        this.applicationPrefix = hostProductProvider.getApplicationPrefix();
        this.eventPublisher = eventPublisher;
        // The registration is undone in runAfterEnabled after the first matching plugin-enabled
        // event.
        eventPublisher.register(this);
        this.atlasUserAdapter = atlasUserAdapter;
        this.applicationProperties = applicationProperties;
        this.notificationService = notificationService;
        this.attributeTransformationConfigValidator = attributeTransformationConfigValidator;
        this.userSyncAuditLogService = userSyncAuditLogService;
    }

    /**
     * Delegates by canonical class name, which must equal the key under which the factory is
     * registered in connectorFactoryRegistry.
     */
    @Override
    public <C extends ConnectorConfiguration> Connector<C> create(Class<? extends Connector<C>> connectorClass) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        return create(connectorClass.getCanonicalName());
    }

    /**
     * Builds a connector with a fresh UUID and the factory's default configuration, stores it as a
     * first row with NEW true and CONFIG_VERSION 2, and records it in the audit log. The connector
     * is not put into the cache here; the first loadConnector call for its id does that. An
     * unknown class name throws ConnectorFactoryNotAvailableException before anything is written.
     */
    @Override
    public <K extends ConnectorConfiguration, C extends Connector<K>> C create(String connectorClassName) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        Optional<ConnectorFactory<C, K>> factoryOptional = connectorFactoryRegistry.getConnectorFactory(connectorClassName);
        if (factoryOptional.isPresent()) {
            ConnectorFactory<? extends Connector<?>, ? extends ConnectorConfiguration> factory = factoryOptional.get();
            String uniqueId = createNewUniqueId();
            Connector<?> connector = factory.create(uniqueId);

            // Serialized before the transaction opens, so a Jackson failure surfaces as
            // ConnectorServiceRuntimeException and no row is inserted.
            String configurationString = createJson(connector.getConfiguration());

            ao.executeInTransaction(() -> {
                ao.create(AoConnectorConfiguration.class,
                        new DBParam(CN_LAST_UPDATED, (new Date()).getTime()),
                        new DBParam(CN_CLASS_NAME, connectorClassName),
                        new DBParam(CN_CONFIG_VERSION, 2),
                        new DBParam(CN_CONFIGURATION_STRING, configurationString),
                        new DBParam(CN_UNIQUE_ID, uniqueId),
                        new DBParam(CN_NEW, Boolean.TRUE));
                return null;
            });

            userSyncAuditLogService.connectorCreated(connector);

            // Unchecked cast: the factory found under connectorClassName is assumed to produce the
            // type C the caller asked for.
            return (C) connector;
        }
        throw new ConnectorFactoryNotAvailableException(connectorClassName);
    }

    /**
     * Pretty-printed JSON in the same format configToString writes; stored strings are later
     * compared as JSON trees, so the formatting does not affect change detection.
     */
    private String createJson(ConnectorConfiguration configuration) {
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(configuration);
        } catch (IOException e) {
            throw new ConnectorServiceRuntimeException(e);
        }
    }

    @Override
    public <K extends ConnectorConfiguration> ValidationResult validate(Connector<K> connector) {
        return validate(connector.getConfiguration(), connector.getConfigurationClass());
    }

    /**
     * Finds the factory by the configuration class's canonical name. Without a factory it returns
     * a result holding one error message instead of throwing, so callers always get a
     * ValidationResult back.
     */
    private ValidationResult validate(ConnectorConfiguration connectorConfiguration, Class<?> configurationClass) {
        ConnectorFactory<Connector<ConnectorConfiguration>, ConnectorConfiguration> factory =
                connectorFactoryRegistry
                        .getConnectorFactoryByConfiguration(configurationClass.getCanonicalName())
                        .orElse(null);
        if (factory == null) {
            return ValidationResult.create(ValidationMessage.create("No ConnectorFactory found for configuration" +
                    connectorConfiguration.getClass().getCanonicalName()), null);
        }
        return factory.validate(connectorConfiguration);
    }

    /**
     * Converts the JSON node into the configuration class of the factory registered for
     * connectorType and nests that factory's result under the key "configuration". A parse failure
     * or an unknown type is added as a top-level error on the given result. Nothing is stored,
     * scheduled or cached.
     */
    @Override
    public void validate(ValidationResult validationResult,
                         String connectorType,
                         JsonNode configurationNode,
                         String connectorUID) {

        Optional<ConnectorFactory<Connector<ConnectorConfiguration>, ConnectorConfiguration>> factoryOpt =
                connectorFactoryRegistry.getConnectorFactory(connectorType);

        if (factoryOpt.isPresent()) {
            try {
                ConnectorFactory<?, ?> factory = factoryOpt.get();
                // Runs through the shared mapper, so unknown fields are skipped, while type
                // mismatches raise JsonProcessingException and end up as a parse error below.
                ConnectorConfiguration config = objectMapper.treeToValue(configurationNode, factory.getConfigurationClass());
                validationResult.add("configuration", validate(config, factory.getConfigurationClass()));
            } catch (JsonProcessingException e) {
                validationResult.addError("Parsing configuration failed: " + e.getMessage());
            }
        } else {
            validationResult.addError("Could not load factory for " + connectorType);
        }
    }

    /**
     * Checks the identifier against the newest stored version of the connector, which may come
     * from the cache. If the connector cannot be loaded, only an error is logged and the result is
     * returned without any entry added.
     */
    @Override
    public ValidationResult validateIdentifierForSingleSync(IdentifierForSingleUserSync identifier, String connectorUID) {

        ValidationResult result = ValidationResult.create();
        try {
            ConnectorAndValidationResult<Connector<ConnectorConfiguration>, ConnectorConfiguration> connectorAndValidationResult = getConnectorByUniqueId(connectorUID);
            Connector connector = connectorAndValidationResult.getConnector();
            connector.checkIdentifierForSingleUserSync(identifier, result);

        } catch (ConnectorFactoryNotAvailableException | ConfigurationFailedException | ConnectorNotFoundException e) {
            logger.error("The connector associated with unique id={} could not be loaded", connectorUID);
        }
        return result;
    }

    /**
     * Parses the JSON with the connector's factory, validates it, makes sure a non-selectable
     * connector has a directory, and saves a new row only when the JSON differs from the stored
     * one. When a new row was written, the schedule is updated and the audit log gets the old and
     * new stored strings. Invalid input returns the parsed connector with its errors and writes
     * nothing.
     */
    @Override
    public <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K>
    configure(@Nonnull String uniqueId, @Nonnull String configurationJson)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {

        // Read before any write, so the audit entry later receives the configuration as it was
        // before this call, or null when no row exists.
        String oldConfiguration = loadLastStoredConfiguration(uniqueId);

        // The class comes from the newest stored row, so submitted JSON cannot switch a connector
        // to another type; no row means ConnectorNotFoundException.
        String connectorClassName = getConnectorClassNameForUniqueId(uniqueId);
        if (connectorClassName == null) {
            throw new ConnectorNotFoundException(uniqueId);
        }


        ConnectorFactory<?, ?> factory = connectorFactoryRegistry.getConnectorFactory(connectorClassName)
                .orElseThrow(() -> new ConnectorFactoryNotAvailableException(connectorClassName));

        // The same timestamp goes into the parsed connector and into the saved row, so a connector
        // rebuilt from that row reports the same lastUpdated.
        long lastUpdated = System.currentTimeMillis();

        @SuppressWarnings("unchecked")
        C connector = (C) factory.create(configurationJson, false, lastUpdated);

        ConnectorConfiguration configuration = connector.getConfiguration();

        ValidationResult validationResult = validate(connector);
        // Nothing below runs for invalid input, so no directory is created for a configuration
        // that is then rejected.
        if (validationResult.isValid()) {

            // For connectors that do not let the user pick a directory, the connector's own
            // directory is ensured here; if the stored directory id does not resolve, a new
            // directory is created and the configuration points to it before saving.
            if (!connector.isSelectableDirectory()) {

                // Create connectors directory if it does not exist and adjust connector configuration accordingly
                logger.debug("Checking the directory for Connector {}", connector.getUniqueId());

                try {
                    DirectoryIdAndName directoryIdAndName = prepareDirectory(configuration.getDirectoryId(), connector.getName(), connector.getUniqueId());
                    // Only a differing id is written back, for example a stored id of 0 that
                    // resolves to nothing, replaced by the id of the newly created directory.
                    if (directoryIdAndName.getId() != configuration.getDirectoryId()) {
                        logger.debug("Directory ID for {} is changed from {} to {}", configuration.getName(), configuration.getDirectoryId(), directoryIdAndName.getId());
                        configuration.setDirectoryId(directoryIdAndName.getId());
                    }
                } catch (InvalidOperationException e) {
                    throw new ConfigurationFailedException("Preparing the directory failed", e);
                }
            }
            // saveConfiguration returns false when the stored JSON is equal, and then the schedule
            // and the audit log are left as they were.
            boolean changed = saveConfiguration(configuration, lastUpdated);
            if (changed) {
                toggleSchedule(connector);
                // The stored string is read again after the save, so the audit log gets the new
                // value as persisted, not as submitted.
                userSyncAuditLogService.connectorUpdated(uniqueId, oldConfiguration, loadLastStoredConfiguration(uniqueId));
            }
            // The return value is read back from storage: after a save the cache entry was
            // evicted, so the connector is rebuilt from the new row; when nothing changed, the
            // cached or stored version comes back.
            return getConnectorByUniqueId(uniqueId);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("Connector {} is not valid: {}", connector.getUniqueId(), JSONUtil.asJson(validationResult));
            }
            // The invalid connector is returned as parsed; it is neither saved nor cached.
            return new ConnectorAndValidationResult<>(connector, validationResult);
        }
    }

    /**
     * Returns the id and name of the directory with the given id if it exists. Otherwise it
     * creates a directory whose name and description are the unique form of directoryName and tags
     * it with CREATED_BY_CONNECTOR set to the connector id.
     */
    @Override
    public DirectoryIdAndName prepareDirectory(long directoryId, String directoryName, String uniqueId) throws InvalidOperationException {
        logger.debug("Preparing directory {} with name {}", directoryId, directoryName);

        // Computed before the lookup; only the branch that creates a directory uses it.
        String uniqueDirectoryName = makeDirectoryNameUnique(directoryName);

        AtlasUserDirectory directory = directoryAdapter.get(directoryId);
        if (directory == null) {

            // No directory with this id, create a new one.
            try {
                AtlasUserDirectory toCreate = AtlasUserDirectory.builder()
                        .name(uniqueDirectoryName)
                        .description(uniqueDirectoryName)
                        .with("CREATED_BY_CONNECTOR", uniqueId)
                        .build();
                AtlasUserDirectory created = directoryAdapter.create(toCreate);
                logger.debug("Created new directory {} with name {}", created.getId(), created.getName());
                // The id and name are taken from the created directory, as returned by the
                // adapter, not from the builder.
                return new DirectoryIdAndName(created.getId(), created.getName());
            } catch (DirectoryNameExistsAlreadyException e) {
                // Since the name was made unique, this should never happen.
                throw new ConnectorServiceRuntimeException(e);
            }
        } else {
            // A directory with this id exists, return its id and name
            return new DirectoryIdAndName(directory.getId(), directory.getName());
        }
    }

    /**
     * Appends or increments a "#n" suffix until no directory has the name: with "Sync" and
     * "Sync#1" both taken, the first pass gives "Sync#1", the second gives "Sync#2", which is
     * returned.
     */
    @Override
    public String makeDirectoryNameUnique(@Nonnull String directoryName) {
        // Make name unique if directory with this name exists already
        String currentDirectoryName = directoryName;
        // Each pass costs one directory lookup by name; a non-empty result means the name is
        // taken.
        while (!directoryAdapter.get(currentDirectoryName).isEmpty()) {
            currentDirectoryName = incrementName(currentDirectoryName);
        }
        return currentDirectoryName;
    }


    /**
     * Turns a name into its next candidate: "Sync" becomes "Sync#1", "Sync#1" becomes "Sync#2",
     * and "Sync#" becomes "Sync#1".
     */
    public static String incrementName(String name) {
        Pattern pattern = Pattern.compile("(.*#)(\\d*)$");
        Matcher matcher = pattern.matcher(name);
        // matches() requires the whole name to end in "#" plus optional digits, so "A#B" does not
        // match and becomes "A#B#1".
        if (!matcher.matches()) {
            return name + "#1";
        }
        // A trailing "#" without digits counts as 0
        String digits = matcher.group(2);
        int next = digits.isEmpty() ? 1 : Integer.parseInt(digits) + 1;
        // The match covers the whole name, so the result is group 1 followed by the next number:
        // "Sync#09" gives "Sync#10", and leading zeros are dropped.
        return matcher.replaceAll("$1" + next);
    }

    /**
     * Serializes the configuration and delegates to the JSON variant, so validation, directory
     * handling, saving and scheduling run exactly as for submitted JSON.
     */
    @Override
    public <C extends Connector<K>, K extends ConnectorConfiguration>
    ConnectorAndValidationResult<C, K> configure(String uniqueId, K configuration)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        try {
            return configure(uniqueId, configToString(configuration));
        } catch (IOException e) {
            // Serialization errors are rethrown unchecked; the checked exceptions of configure
            // pass through unchanged.
            throw new ConnectorServiceRuntimeException(e);
        }
    }

    /**
     * Removes every stored row of a connector and its stored key values inside one transaction. An
     * AtlasUser directory is first renamed with a DELETED suffix and the sync job removed. Returns
     * false and writes no audit entry when no row exists for the id.
     */
    @Override
    public boolean delete(String uniqueId) {

        boolean removed = ao.executeInTransaction(() -> {

            // Gets all versions of the connector, including rows copied from the legacy table,
            // because each of them is deleted below.
            List<AoConnectorConfiguration> configs = loadAllConfigs(uniqueId);

            if (!configs.isEmpty()) {

                // remove scheduled job and set directory to DELETED
                try {
                    // Loaded only to read the directory id; any failure here skips the rename and
                    // the unscheduling, but the rows are still deleted in the finally block.
                    Connector<?> connector = getConnectorByUniqueId(uniqueId).getConnector();

                    long directoryId = connector.getConfiguration().getDirectoryId();

                    // get directory
                    AtlasUserDirectory directoryEntity = directoryAdapter.get(directoryId);

                    // names of all directories, used to find a free "DELETED" name
                    List<String> directoryNames = directoryAdapter.getDirectories().stream().map(AtlasUserDirectory::getName).collect(Collectors.toList());


                    // Both the rename and the unscheduling of the job happen only inside this
                    // branch, that is, for an existing AtlasUser directory.
                    if (directoryEntity != null && directoryEntity.isAtlasUser()) {

                        // generate unique name
                        String directoryName = directoryEntity.getName();
                        // For "Staff", tries "Staff DELETED" first, then "Staff DELETED1", "Staff
                        // DELETED2" and so on, until no existing directory has the name.
                        String newName = directoryName + " DELETED";
                        int i = 1;
                        while (directoryNames.contains(newName)) {
                            newName = directoryName + " DELETED" + i++;
                        }

                        directoryAdapter.update(AtlasUserDirectory.builder(directoryEntity).name(newName).build());

                        // remove the job
                        schedulerService.unscheduleJob(JobId.of(JOB_ID_BASE + uniqueId));
                    }

                } catch (ConnectorFactoryNotAvailableException e) {

                    logger.debug("ConnectorFactory is not availabe, just deleting the configs");

                } catch (Exception e) {

                    logger.warn("loading connector " + uniqueId + " failed, just deleting the configs", e);

                } finally {

                    // In finally, so the rows are removed even when loading the connector or
                    // updating the directory threw.
                    for (AoConnectorConfiguration cfg : configs) {
                        ao.delete(cfg);
                    }
                }

                // Runs inside the same transaction callback, after the rows are gone.
                connectorStorageManager.removeAll(uniqueId);

                return true;
            } else {
                logger.warn("No config found for {}", uniqueId);
            }
            return false;
        });

        // The audit entry is written only after the transaction returned true.
        if (removed) {
            userSyncAuditLogService.connectorRemoved(uniqueId);
        }

        return removed;
    }

    /**
     * Loads one connector per unique id from the newest row, reusing cached connectors where they
     * are up to date. A connector without a registered factory is returned as an
     * UnavailableConnector placeholder with an empty validation result. Any other load failure is
     * logged and the connector is left out of the returned list.
     */
    @Override
    @Nonnull
    public <C extends Connector<K>, K extends ConnectorConfiguration>
    Collection<ConnectorAndValidationResult<C, K>> getConnectors() {

        return ao.executeInTransaction(() -> {

            // Rows come sorted by UNIQUE_ID and then ID descending, so the first row seen for each
            // id is its newest.
            AoConnectorConfiguration[] allConfigs = findConfigurationRows();

            // Remove duplicates
            Set<String> seenUIDs = new HashSet<>();
            List<AoConnectorConfiguration> filtered = new ArrayList<>();

            for (AoConnectorConfiguration current : allConfigs) {

                // For rows (A, 7), (A, 3), (B, 5) this keeps (A, 7) and (B, 5).
                if (!seenUIDs.contains(current.getUniqueId())) {
                    seenUIDs.add(current.getUniqueId());
                    filtered.add(current);
                }
            }

            List<ConnectorAndValidationResult<C, K>> ret = new ArrayList<>(filtered.size());

            for (AoConnectorConfiguration cfg : filtered) {
                try {

                    ConnectorAndValidationResult<C, K> connectorAndValidationResult = loadConnector(cfg, false);
                    ret.add(connectorAndValidationResult);

                } catch (ConnectorFactoryNotAvailableException e) {

                    logger.warn("Loading UnavailableConnector, connector factory for {}:{} is not available", cfg.getUniqueId(), cfg.getClassName());
                    UnavailableConnectorConfiguration unavailableConnectorConfiguration = new UnavailableConnectorConfiguration(cfg.getUniqueId());
                    try {
                        // The placeholder lets connectors without an available factory still
                        // appear in lists; initUserSyncConnectors does not save its configuration,
                        // and getUsedDirectoryIds returns null when it sees one.
                        C unavailableConnector = (C) new UnavailableConnector(this, atlasUserAdapter, unavailableConnectorConfiguration);
                        ret.add(new ConnectorAndValidationResult<>(unavailableConnector, ValidationResult.create()));
                    } catch (ConfigurationFailedException e2) {
                        logger.error("ConfigurationFailedException while creating UnavailableConnector!", e);
                    }

                } catch (Exception e) {
                    // Skipped connectors make the list shorter than the number of stored ids;
                    // getUsedDirectoryIds uses that difference to detect load failures.
                    logger.warn("Loading connector {} failed", cfg.getId(), e);
                }
            }
            return ret;
        });

    }

    /**
     * Returns every row of a unique id in the readable config versions; a null array from find
     * becomes an empty list.
     */
    @Nonnull
    private List<AoConnectorConfiguration> loadAllConfigs(String uniqueId) {

        AoConnectorConfiguration[] cfgArray = ao.find(AoConnectorConfiguration.class, WHERE_UNIQUE_ID_AND_CONFIG_VERSION, uniqueId);
        if (cfgArray == null) {
            return Collections.emptyList();
        }
        return Arrays.asList(cfgArray);
    }

    /**
     * Returns the newest row of a unique id, or null when there is none.
     */
    @Nullable
    private AoConnectorConfiguration loadLastConfig(String uniqueId) {
        AoConnectorConfiguration[] cfgArray = ao.find(AoConnectorConfiguration.class,
                Query.select().where(WHERE_UNIQUE_ID_AND_CONFIG_VERSION, uniqueId).order(ORDER_BY_ID).limit(1));

        if (cfgArray == null || cfgArray.length == 0) {
            return null;
        }

        return cfgArray[0];
    }

    /**
     * Returns the class name of the newest row, or null; configure turns null into
     * ConnectorNotFoundException.
     */
    private String getConnectorClassNameForUniqueId(String uniqueId) {
        return ao.executeInTransaction(() -> {
            AoConnectorConfiguration cfg = loadLastConfig(uniqueId);
            if (cfg != null) {
                return cfg.getClassName();
            }
            return null;
        });
    }


    /**
     * Returns the raw JSON string of the newest row, or null; configure uses it as the before and
     * after values for the audit log.
     */
    @Nullable
    private String loadLastStoredConfiguration(String uniqueId) {
        AoConnectorConfiguration[] elements = ao.executeInTransaction(() -> ao.find(AoConnectorConfiguration.class,
                Query.select().where(WHERE_UNIQUE_ID_AND_CONFIG_VERSION, uniqueId).order(ORDER_BY_ID).limit(1)));

        if (elements == null || elements.length == 0) {
            return null;
        }

        AoConnectorConfiguration aoConnectorConfiguration = elements[0];
        return aoConnectorConfiguration.getConfigurationString();
    }

    /**
     * Builds the connector from the newest row of the unique id through loadConnector;
     * alwaysReload true bypasses the cache check. No row means ConnectorNotFoundException.
     */
    @Nonnull
    private <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> getConnectorByUniqueId(String uniqueId, boolean alwaysReload)
            throws ConnectorNotFoundException, ConnectorUniqueIdNotUniqueException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {

        // Always load the NEWEST config for a uniqueId
        AoConnectorConfiguration[] elements = ao.executeInTransaction(() -> ao.find(AoConnectorConfiguration.class, Query.select().where(WHERE_UNIQUE_ID_AND_CONFIG_VERSION, uniqueId).order(ORDER_BY_ID).limit(1)));

        if (elements != null && elements.length != 0) {
            return loadConnector(elements[0], alwaysReload);

        } else {
            throw new ConnectorNotFoundException(uniqueId);
        }
    }

    /**
     * Returns the cached connector while it matches the newest row, otherwise rebuilds and caches
     * it.
     */
    @Override
    @Nonnull
    public <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> getConnectorByUniqueId(String uniqueId)
            throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        return getConnectorByUniqueId(uniqueId, false);
    }

    /**
     * Forces a rebuild from the newest row and replaces the cache entry even when its lastUpdated
     * already matches.
     */
    @NotNull
    @Override
    public <C extends Connector<K>, K extends ConnectorConfiguration> ConnectorAndValidationResult<C, K> reloadConnectorIntoCache(String uniqueId) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        return getConnectorByUniqueId(uniqueId, true);
    }


    /**
     * Save ConnectorConfiguration to a new config version if the configuration has changed.
     *
     * @return true if a new config version was saved
     */
    private boolean saveConfiguration(@Nonnull ConnectorConfiguration connectorConfiguration, long lastUpdated) {

        // Compares with the newest row and appends a new version only if the JSON differs; a
        // connector with no row yet is always written.
        return ao.executeInTransaction(() -> {

            AoConnectorConfiguration[] aoConfigs = ao.find(AoConnectorConfiguration.class,
                    Query.select().where(WHERE_UNIQUE_ID_AND_CONFIG_VERSION, connectorConfiguration.getUniqueId())
                            .order(ORDER_BY_ID).limit(1));

            AoConnectorConfiguration aoConnectorConfiguration = null;
            if (aoConfigs != null && aoConfigs.length > 0) {
                aoConnectorConfiguration = aoConfigs[0];
            }

            try {
                String configurationString = configToString(connectorConfiguration);
                // Compared as JSON trees, so whitespace and the order of object keys are not
                // treated as changes; a row whose stored string is null always counts as changed.
                if (aoConnectorConfiguration != null && aoConnectorConfiguration.getConfigurationString() != null
                        && checkForEquality(configurationString, aoConnectorConfiguration.getConfigurationString())) {
                    logger.debug("Configuration is not changed, no need to save.");
                    return false;
                }
                // don't use cache for the newest save
                connectorCache.remove(connectorConfiguration.getUniqueId());

                // The output of sanitize() is serialized into its own column next to the full
                // configuration string.
                String sanitizedConfigurationString = configToString(connectorConfiguration.sanitize());
                // Every change adds a row, so earlier versions stay in the table; the newest is
                // found by ID.
                ao.create(AoConnectorConfiguration.class,
                        new DBParam(CN_LAST_UPDATED, lastUpdated),
                        new DBParam(CN_CLASS_NAME, connectorConfiguration.tellConnectorClass().getName()),
                        new DBParam(CN_CONFIGURATION_STRING, configurationString),
                        new DBParam(CN_SANITIZED_CONFIGURATION_STRING, sanitizedConfigurationString),
                        new DBParam(CN_NEW, Boolean.FALSE),
                        new DBParam(CN_UNIQUE_ID, connectorConfiguration.getUniqueId()),
                        new DBParam(CN_CONFIG_VERSION, 2),
                        new DBParam(CN_NAME, connectorConfiguration.getName()));

                // If there is a older entry with "new" set, delete it now;
                if (aoConnectorConfiguration != null && aoConnectorConfiguration.isNew()) {
                    logger.debug("Existing connector configuration has the new-flag set, deleting it");
                    ao.delete(aoConnectorConfiguration);
                }
            } catch (IOException e) {
                throw new ConnectorServiceRuntimeException("Serializing configuration failed", e);
            }

            return true;
        });
    }

    /**
     * Schedule the sync job or remove it from the scheduler.
     * <p>
     * The job is scheduled only if the connector is valid, scheduling is enabled and the cron expression is valid.
     */
    @Override
    public void toggleSchedule(Connector<?> connector) {

        // Schedules, reschedules or removes the cron job of one connector, based on a fresh
        // validation, the scheduled flag and the cron expression.
        ConnectorConfiguration connectorConfiguration = connector.getConfiguration();

        // Validation runs again on each call rather than reusing the cached result.
        boolean valid = validate(connector).isValid();
        boolean doSchedule = connector.getConfiguration().isScheduled();

        JobId jobId = JobId.of(JOB_ID_BASE + connector.getUniqueId());

        String cronExpression = connectorConfiguration.getCronExpression();
        // Precondition: valid, enabled and a valid cron expression
        if (valid && doSchedule && cronExpressionValidator.isValid(cronExpression)) {

            // If the job was scheduled already, get the details to compare the schedule

            JobDetails jobDetails = schedulerService.getJobDetails(jobId);
            if (jobDetails != null) {
                // A job with the same cron expression is left untouched; a changed expression
                // falls through and scheduleJob replaces the job under the same id.
                CronScheduleInfo cronScheduleInfo = jobDetails.getSchedule().getCronScheduleInfo();
                if (cronScheduleInfo != null && Objects.equals(cronScheduleInfo.getCronExpression(), connectorConfiguration.getCronExpression())) {
                    // Nothing to do
                    return;
                }
            }

            Map<String, Serializable> parameters = new HashMap<>();
            // The connector unique id travels to the job runner as the CONNECTOR_UID parameter.
            parameters.put("CONNECTOR_UID", connector.getUniqueId());

            JobConfig jobConfig = JobConfig.forJobRunnerKey(SyncJobRunner.JOB_RUNNER_KEY)
                    .withSchedule(Schedule.forCronExpression(cronExpression))
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withParameters(parameters);

            try {
                logger.info("Scheduling sync job {} with cron expression {}", jobId, connector.getConfiguration().getCronExpression());
                schedulerService.scheduleJob(jobId, jobConfig); // overwrites the old schedule

            } catch (SchedulerServiceException e) {
                // Scheduling failures are only logged; callers such as configure still complete
                // normally.
                logger.error("Scheduling sync job {} failed!", jobId, e);
            }
        } else {
            // Remove the scheduling
            JobDetails jobDetails = schedulerService.getJobDetails(jobId);
            if (jobDetails != null) {
                logger.debug("Unscheduling sync job {}", jobId);
                schedulerService.unscheduleJob(jobId);
            }
        }
    }

    @Override
    public String createNewUniqueId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Copy old configs from the legacy ao-table to the new config table including a uuid
     */
    @SuppressWarnings("unchecked")
    public void copyConfigsFromOldTable() {

        // Runs inside one transaction, so the new rows, the migration markers, the updated sync
        // status rows and the copied storage entries are written together.
        ao.executeInTransaction(() -> {

            LegacyAoConnectorConfiguration[] legacyConfigs = ao.find(LegacyAoConnectorConfiguration.class);

            if (legacyConfigs == null || legacyConfigs.length == 0) {
                logger.debug("Found no legacy connector configurations");
                return null;
            }

            for (LegacyAoConnectorConfiguration legacyConfig : legacyConfigs) {


                // A non-empty MigToUID marks a legacy row as copied, so repeated runs skip it and
                // create no second copy.
                if (legacyConfig.getMigToUID() == null || legacyConfig.getMigToUID().isEmpty()) {

                    // Create uuid
                    String uniqueId = createNewUniqueId();

                    // Add unique id to json config
                    String configJson = legacyConfig.getConfigurationString();
                    // The new unique id is written into the JSON as well, so the copied
                    // configuration carries the same id as its row.
                    String configJsonWithUniqueId = UserSyncUtils.addUniqueId(configJson, uniqueId);

                    // NAME and the other columns are copied as they are; LAST_UPDATED keeps the
                    // legacy value.
                    String name = legacyConfig.getName();

                    // copy new entry with data from old
                    ao.create(AoConnectorConfiguration.class,
                            new DBParam("CLASS_NAME", legacyConfig.getClassName()),
                            new DBParam("CONFIGURATION_STRING", configJsonWithUniqueId),
                            new DBParam("LAST_UPDATED", legacyConfig.getLastUpdated()),
                            new DBParam("NAME", name),
                            new DBParam("NEW", legacyConfig.isNew()),
                            new DBParam("SANITIZED_CONFIGURATION_STRING", legacyConfig.getSanitizedConfigurationString()),
                            new DBParam("CONFIG_VERSION", 0),
                            new DBParam("UNIQUE_ID", uniqueId));

                    // Keep new uid in old config
                    legacyConfig.setMigToUID(uniqueId);
                    // Saving the marker on the legacy row lets getConnectorUIDforLegacyId later
                    // map the old integer id to the new unique id.
                    legacyConfig.save();
                    logger.warn("Copied connector {} and added unique id {}", name, uniqueId);

                    // Point the sync status entries of the legacy connector to the new unique id
                    AoSyncStatus[] syncStatuses = ao.find(AoSyncStatus.class, Query.select().where("CONNECTOR_ID = ?", legacyConfig.getId()));
                    if (syncStatuses != null && syncStatuses.length > 0) {
                        for (AoSyncStatus currentSyncStatus : syncStatuses) {
                            currentSyncStatus.setConnUID(uniqueId);
                            currentSyncStatus.save();
                        }
                        logger.warn("Connector {}: Updated {} sync status entries", uniqueId, syncStatuses.length);
                    }


                    // Update connector storage manager
                    Map<String, String> legacyStorageValues = connectorStorageManager.getAllLegacy(legacyConfig.getId());
                    for (Map.Entry<String, String> entry : legacyStorageValues.entrySet()) {
                        connectorStorageManager.set(uniqueId, entry.getKey(), entry.getValue());
                        logger.warn("Connector {}: Copied data with key {} ", uniqueId, entry.getKey());
                    }

                    // Update scheduled items: Just remove the old ones and the new ones will be created by initUserSyncConnectors()
                } else {
                    logger.debug("Connector {} has been copied already", legacyConfig.getName());
                }
            }
            return null;
        });
    }

    /**
     * Unschedules jobs that still use the old job ID format.
     */
    @SuppressWarnings("unchecked")
    public void removeOldJobs() {
        // Unschedules every job of the sync job runner whose id uses the legacy prefix; jobs with
        // the current prefix are kept.
        logger.debug("Checking for old schedululed jobs...");

        List<JobDetails> jobsByJobRunnerKey = schedulerService.getJobsByJobRunnerKey(SyncJobRunner.JOB_RUNNER_KEY);

        for (JobDetails jobDetails : jobsByJobRunnerKey) {
            JobId jobId = jobDetails.getJobId();

            if (jobId.toString().startsWith(OLD_JOB_ID_BASE)) {
                logger.warn("Unscheduling old job {}", jobId);
                schedulerService.unscheduleJob(jobId);
            } else {
                logger.debug("Keeping job {}", jobId);
            }
        }
    }

    /**
     * Load all connector configurations from the database and keep the scheduled job if the corresponding one exists and remove obsolete jobs from the queue.
     */
    @Override
    public void initUserSyncConnectors() {
        // compareAndSet lets exactly one call run the initialization, even when an outside caller
        // and the plugin-enabled event arrive at the same time.
        if (initialized.compareAndSet(false, true)) {

            // remove old jobs when they are still left and update AoSyncStatus-entries to current unique id
            copyConfigsFromOldTable();
            removeOldJobs();

            List<JobId> jobIdsFromConnectors = new ArrayList<>();

            logger.debug("Checking status of scheduled jobs");
            for (ConnectorAndValidationResult<?, ?> connectorAndValidationResult : getConnectors()) {

                Connector<?> connector = connectorAndValidationResult.getConnector();

                // Save configuration when values were assigned automatically while loading it
                // The unavailable connector should always have no config changes
                try {
                    // saveConfiguration compares the loaded configuration with its row, so values
                    // a factory filled in while loading get stored as a new version; placeholder
                    // connectors are skipped.
                    if (!(connector instanceof UnavailableConnector) &&
                            saveConfiguration(connector.getConfiguration(), System.currentTimeMillis())) {
                        logger.debug("Connector {} with unique id {} was changed during load and the changes are saved now.",
                                connector.getUniqueId(), connector.getUniqueId());
                    }
                } catch (ConnectorUniqueIdNotUniqueException e) {
                    // This should never happen
                    throw new ConnectorServiceRuntimeException("Unique Id is not unique, that should never happen", e);
                }

                // Validity comes from the result computed at load time, not from a fresh
                // validation.
                boolean isValid = connectorAndValidationResult.getValidationResult().isValid();
                boolean isScheduled = connector.getConfiguration().isScheduled();
                String cronExpression = connector.getConfiguration().getCronExpression();
                // Precondition: valid, enabled and a valid cron expression
                if (isValid && isScheduled && cronExpressionValidator.isValid(cronExpression)) {
                    JobId jobId = JobId.of(JOB_ID_BASE + connector.getUniqueId());
                    jobIdsFromConnectors.add(jobId);
                    JobDetails jobDetails = schedulerService.getJobDetails(jobId);
                    // Only a missing job is scheduled here; an existing job with a different cron
                    // expression is kept as it is.
                    if (jobDetails == null) {
                        logger.warn("Scheduled sync {} from connector {} was not scheduled.", jobId, connector.getUniqueId());
                        toggleSchedule(connector);
                    }
                }
            }

            // Every sync job whose id was not collected above is removed, which covers deleted
            // connectors, invalid ones and ones with scheduling turned off.
            List<JobDetails> jobsByJobRunnerKey = schedulerService.getJobsByJobRunnerKey(SyncJobRunner.JOB_RUNNER_KEY);
            for (JobDetails jobDetails : jobsByJobRunnerKey) {
                JobId jobId = jobDetails.getJobId();

                if (!jobIdsFromConnectors.contains(jobId)) {
                    logger.warn("Unscheduling job {}, there is no corresponding Connector", jobId);
                    schedulerService.unscheduleJob(jobId);
                } else {
                    logger.debug("Job {} seems to belong to a scheduled connector, keeping it.", jobId);
                }
            }
        } else {
            // Logged when the flag was already set.
            logger.debug("Already initialized. This can happen, if an app called this method from the outside and the plugin enabled event came this.");
        }
    }

    /**
     * Starts initialization when this plugin itself is enabled.
     */
    @EventListener
    public void runAfterEnabled(PluginEnabledEvent pluginEnabledEvent) {

        // Events of other plugins fail this key check and are ignored.
        if (Objects.equals(UserSyncPluginProperties.get("pluginkey"), pluginEnabledEvent.getPlugin().getKey())) {
            // Unregistering first means a later enable event no longer reaches this instance; the
            // initialized flag would skip it anyway.
            eventPublisher.unregister(this);
            initUserSyncConnectors();
        }
    }

    @Override
    public boolean directoryExists(long id) {
        // Delegates to the directory adapter.
        return directoryAdapter.exists(id);
    }

    @Override
    public long createDirectory(String name, String description) throws DirectoryNameExistsAlreadyException {
        // The name is not made unique here; a name already in use makes the adapter throw
        // DirectoryNameExistsAlreadyException.
        AtlasUserDirectory directoryEntity = AtlasUserDirectory.builder().name(name).description(description).build();
        AtlasUserDirectory created = directoryAdapter.create(directoryEntity);
        return created.getId();
    }

    @Override
    public void renameDirectory(long id, String name, String description) throws DirectoryNotFoundException, DirectoryNameExistsAlreadyException, InvalidOperationException {

        // Writes an update only when name or description differ; Objects.equals also handles null
        // values. An unknown id throws DirectoryNotFoundException.
        AtlasUserDirectory directory = directoryAdapter.get(id);
        if (directory == null) {
            throw new DirectoryNotFoundException(id);
        }

        boolean changed = false;
        AtlasUserDirectoryBuilder directoryBuilder = AtlasUserDirectory.builder(directory);

        if (!Objects.equals(name, directory.getName())) {
            directoryBuilder.name(name);
            changed = true;
        }

        if (!Objects.equals(description, directory.getDescription())) {
            directoryBuilder.description(description);
            changed = true;
        }

        if (changed) {
            directoryAdapter.update(directoryBuilder.build());
        }
    }

    @Override
    public List<AtlasUserDirectory> getAllDirectories() {
        // Delegates to the directory adapter.
        return directoryAdapter.getDirectories();
    }

    @Override
    public long getFirstWritableDirectoryId() {
        // Delegates to the directory adapter.
        return directoryAdapter.getFirstWritableDirectoryId();
    }

    @Override
    public List<AtlasUserDirectory> getOrphanedDirectories() {
        // A directory counts as orphaned when it is an AtlasUser directory and no connector
        // references it. When any stored connector fails to load, no directory is reported.
        List<Long> usedIds = getUsedDirectoryIds();
        // null means the set of used ids is unknown, and returning an empty list then avoids
        // reporting a directory that a connector might still use.
        if (usedIds == null) {
            return new ArrayList<>();
        }
        List<AtlasUserDirectory> directories = directoryAdapter.getAtlasUserDirectories();
        // usedIds holds Long values, so each directory id is boxed before contains compares it by
        // equals.
        List<AtlasUserDirectory> filteredDirectories = directories.stream()
                .filter(entity -> !usedIds.contains(entity.getId())).collect(Collectors.toList());

        if (logger.isDebugEnabled()) {
            // logs the ids
            logger.debug("Unused directories: {}", filteredDirectories.stream()
                    .map(dir -> String.valueOf(dir.getId()))
                    .collect(Collectors.joining(",")));
        }

        return filteredDirectories;
    }

    @Override
    public void deleteOrphanedDirectory(long id) throws InvalidOperationException, DirectoryNotFoundException, AtlasUserOperationFailedException {
        // The orphan list is computed again on every call, so only a directory that is orphaned
        // right now can be deleted; when directory usage is unknown, the list is empty and every
        // id is rejected.
        List<AtlasUserDirectory> orphanedDirectories = getOrphanedDirectories();
        for (AtlasUserDirectory directoryEntity : orphanedDirectories) {
            if (directoryEntity.getId() == id) {
                directoryAdapter.delete(id);
                return; // Found the directory, finished.
            }
        }
        // Not found at the end of the loop
        throw new InvalidOperationException("Directory id " + id + " is no orphaned AtlasUser-directory");
    }

    @Override
    public List<LabelValue<String, String>> getAvailableConnectorNamesAndUniqueIds() {

        logger.debug("Returning available connectors which can sync single users");

        // Loads all connectors on each call and returns label-value pairs of name and unique id
        // for valid connectors that can sync single users.
        return getConnectors().stream()
                .filter(con -> con.getValidationResult().isValid())
                .filter(con -> con.getConnector().isCanSyncSingleUser())
                .map(c -> new LabelValue<>(c.getConnector().getName(), c.getUniqueId()))
                .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public String getConnectorUIDforLegacyId(int connectorId) {

        // Maps a legacy integer id to its migrated unique id; returns null when the legacy row is
        // missing or has not been copied yet.
        return ao.executeInTransaction(() -> {

            LegacyAoConnectorConfiguration legacyConfig = ao.get(LegacyAoConnectorConfiguration.class, connectorId);
            if (legacyConfig == null) {
                return null;
            }
            String uid = legacyConfig.getMigToUID();
            if (uid != null && !uid.isEmpty()) {
                return uid;
            }

            return null;
        });
    }

    @Override
    public String getApplicationPrefix() {
        // Value read once from the host product provider in the constructor.
        return applicationPrefix;
    }


    private String configToString(ConnectorConfiguration config) throws IOException {

        // Throws IOException when serialization fails; callers inside transactions rethrow it as
        // ConnectorServiceRuntimeException.
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(config);
    }

    /**
     * Returns the cached connector when its lastUpdated equals the row's LAST_UPDATED and no
     * reload is forced; otherwise it rebuilds the connector with the factory, validates it and
     * replaces the cache entry. For example, with a cached value of 1000, a row value of 1000
     * returns the cache entry and a row value of 2000 rebuilds.
     */
    private <C extends Connector<K>, K extends ConnectorConfiguration>
    ConnectorAndValidationResult<C, K> loadConnector(AoConnectorConfiguration aoConnectorConfiguration, boolean alwaysReload) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        // The factory is looked up before the cache, so a missing factory throws even when a
        // cached connector exists.
        Optional<ConnectorFactory<C, K>> factoryOpt = connectorFactoryRegistry.getConnectorFactory(aoConnectorConfiguration.getClassName());
        if (factoryOpt.isPresent()) {

            ConnectorFactory<C, K> factory = factoryOpt.get();
            long lastUpdated = aoConnectorConfiguration.getLastUpdated();
            String uniqueId = aoConnectorConfiguration.getUniqueId();

            ConnectorAndValidationResult<C, K> connectorAndValidationResult =
                    (ConnectorAndValidationResult<C, K>)
                            connectorCache.get(uniqueId);

            if (connectorAndValidationResult != null) {

                // Connector is in cache

                if (alwaysReload) {
                    // Reloading is forced, no other question will be asked
                    logger.debug("alwaysReload is true, reloading connector");
                } else {
                    // alwaysReload is false here, reload only if the cached connector is outdated
                    if (connectorAndValidationResult.getLastUpdated() == lastUpdated) {

                        //  It is not necessary to reload it
                        logger.trace("Connector {}: {} is up to date, no need to reload", connectorAndValidationResult.getUniqueId(), connectorAndValidationResult.getConnector().getName());
                        return connectorAndValidationResult;
                    } else {
                        // Reload
                        logger.debug("Connector {}: {} is NOT up to date, reloading", connectorAndValidationResult.getUniqueId(), connectorAndValidationResult.getConnector().getName());
                    }
                }
            } else {
                logger.debug("Connector {} is not loaded yet.", uniqueId);
            }

            C connector;
            String connectorConfiguration = aoConnectorConfiguration.getConfigurationString();

            // A row without a configuration string yields a connector with the factory's default
            // configuration under the row's unique id.
            if (connectorConfiguration == null) {
                logger.warn("No configuration stored in AoConnectorConfiguration for id {}, creating an empty config", uniqueId);
                connector = factory.create(aoConnectorConfiguration.getUniqueId());
            } else {
                // The row's LAST_UPDATED is passed to the factory, so the built connector reports
                // it and later cache checks against the same row hit.
                connector = factory.create(connectorConfiguration, aoConnectorConfiguration.isNew(), lastUpdated);
            }

            // Get validation result
            ValidationResult validationResult = validate(connector);
            ConnectorAndValidationResult<C, K> ret = new ConnectorAndValidationResult<>(connector, validationResult);

            // Store in cache
            connectorCache.put(ret.getUniqueId(), ret);
            return ret;
        }
        throw new ConnectorFactoryNotAvailableException(aoConnectorConfiguration.getClassName());

    }

    /**
     * Every stored configuration row of a readable config version, newest row of each unique id first.
     */
    private AoConnectorConfiguration[] findConfigurationRows() {
        // Returns all rows with config version 2 or lower, sorted by unique id and then newest
        // first; the duplicate removal in getConnectors depends on this order.
        return ao.find(AoConnectorConfiguration.class,
                Query.select().where(CN_CONFIG_VERSION + " <= ?", 2).order("UNIQUE_ID, ID DESC"));
    }

    /**
     * Returns the directory ids of all connectors, or null when usage cannot be determined because
     * a connector is unavailable or failed to load.
     */
    private List<Long> getUsedDirectoryIds() {
        List<Long> ret = new ArrayList<>();
        // Counts distinct unique ids among the stored rows, that is, the number of connectors
        // getConnectors should return.
        long storedConnectors = ao.executeInTransaction(() -> Arrays.stream(findConfigurationRows())
                .map(AoConnectorConfiguration::getUniqueId).distinct().count());
        for (ConnectorAndValidationResult<?, ?> connectorAndValidationResult : getConnectors()) {
            // Unavailable connectors carry no real directory id, so usage is unknown.
            if (connectorAndValidationResult.getConnector() instanceof UnavailableConnector) {
                return null;
            }
            ret.add(connectorAndValidationResult.getConnector().getConfiguration().getDirectoryId());
        }
        // With three stored ids and one connector that threw while loading, ret has two entries,
        // which is less than three, so null is returned.
        if (ret.size() < storedConnectors) {
            logger.warn("Some connectors failed to load, directory usage cannot be determined");
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Used directories: {}", ret.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        return ret;
    }

    @Override
    public ConnectorStorageManager getConnectorStorageManager() {
        return connectorStorageManager;
    }


    @Override
    public String getBaseUrl() {
        return applicationProperties.getBaseUrl(UrlMode.CANONICAL);
    }

    /**
     * Parses both strings and compares the JSON trees; argument order does not matter, and invalid
     * JSON throws IOException.
     */
    public static boolean checkForEquality(@Nonnull String config1String, @Nonnull String config2String) throws IOException {
        JsonNode node1 = objectMapper.readTree(config2String);
        JsonNode node2 = objectMapper.readTree(config1String);
        return node1.equals(node2);
    }

    /**
     * Unchecked wrapper for serialization and directory-creation failures, so they can leave
     * transaction callbacks and lambdas.
     */
    private static class ConnectorServiceRuntimeException extends RuntimeException {
        ConnectorServiceRuntimeException(String message, Throwable cause) {
            super(message, cause);
        }

        ConnectorServiceRuntimeException(Throwable cause) {
            super(cause);
        }
    }

    @Override
    public boolean isInitialized() {
        // Becomes true as soon as initUserSyncConnectors starts, before its work is finished.
        return initialized.get();
    }

    @Override
    public AtlasUserAdapter getAtlasUserAdapter() {
        // Returns the adapter passed to the constructor, which is also handed to
        // UnavailableConnector placeholders.
        return atlasUserAdapter;
    }

    @Override
    public NotificationService getNotificationService() {
        // Returns the notification service passed to the constructor.
        return notificationService;
    }

    @Override
    public ConnectorFactoryRegistry getConnectorFactoryRegistry() {
        // Returns the registry used here to resolve factories by class name and by configuration
        // class.
        return connectorFactoryRegistry;
    }

    @Override
    public AttributeTransformationConfigValidator getAttributeTransformationConfigValidator() {
        // Returns the validator passed to the constructor.
        return attributeTransformationConfigValidator;
    }

    /**
     * Previews the groups the Groovy code would require, as a map from group id to name, using the
     * newest stored connector.
     */
    @Override
    public Map<String, String> fetchRequiredGroupIdsAndNames(String connectorId, String groovyCode) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException, ConnectorNotFoundException, GeneralSyncException {
        ConnectorAndValidationResult<?, ?> connectorAndValidationResult = getConnectorByUniqueId(connectorId);
        Connector<?> connector = connectorAndValidationResult.getConnector();
        // Validation runs again on the loaded connector instead of reading the cached result; an
        // invalid connector throws RuntimeException before any group is fetched.
        if (!validate(connector).isValid()) {
            throw new RuntimeException("Invalid connector, cannot preview required connector groups.");
        }
        RequiredGroupChecker requiredGroupChecker = GroovyBasedRequiredGroupChecker.create(groovyCode);

        // Groups are fetched with SyncStatusFacade.nullFacade() in place of a status facade.
        Set<ConnectorGroup> foundGroups = connector.fetchRequiredConnectorGroups(requiredGroupChecker, SyncStatusFacade.nullFacade());

        // Collectors.toMap throws IllegalStateException if two found groups share an id.
        return foundGroups.stream().map(group -> new AbstractMap.SimpleEntry<>(group.getId(), group.getName())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Same flow as the Groovy variant, but the checker is built from the given list of required
     * group entries.
     */
    @Override
    public Map<String, String> fetchRequiredGroupIdsAndNames(String connectorId, List<String> requiredGroups) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException, ConnectorNotFoundException, GeneralSyncException {
        ConnectorAndValidationResult<?, ?> connectorAndValidationResult = getConnectorByUniqueId(connectorId);
        Connector<?> connector = connectorAndValidationResult.getConnector();
        if (!validate(connector).isValid()) {
            throw new RuntimeException("Invalid connector, cannot preview required connector groups.");
        }
        RegexBasedRequiredGroupChecker regexBasedRequiredGroupChecker = new RegexBasedRequiredGroupChecker(requiredGroups);

        // Groups are fetched with SyncStatusFacade.nullFacade() in place of a status facade.
        Set<ConnectorGroup> foundGroups = connector.fetchRequiredConnectorGroups(regexBasedRequiredGroupChecker, SyncStatusFacade.nullFacade());

        // Collectors.toMap throws IllegalStateException if two found groups share an id.
        return foundGroups.stream()
                .map(group -> new AbstractMap.SimpleEntry<>(group.getId(), group.getName()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
