/*
 * Manages sync connectors whose configurations are stored as JSON in Active Objects rows. It
 * creates connectors through factories looked up by class name and reconfigures them. It deletes
 * them and keeps a user directory and a cron-scheduled sync job in step with each one. configure
 * parses JSON through the connector's factory, prepares a directory for valid non-selectable
 * connectors, saves only when the JSON differs in meaning from what is stored, and only then
 * reschedules. Job ids are built from a shared prefix plus the connector id, which links
 * toggleSchedule, the one-time startup check and SyncJobRunner jobs. Further helpers create,
 * rename, list and delete directories, including orphaned ones that no connector references.
 */
package de.priritor.usersync.impl;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.CronScheduleInfo;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;
import com.atlassian.scheduler.status.JobDetails;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.AtlasUserDirectoryBuilder;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNameExistsAlreadyException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidOperationException;
import de.priritor.usersync.api.ConnectorFactoryRegistry;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.ConnectorStorageManager;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.spi.Connector;
import de.priritor.usersync.spi.ConnectorConfiguration;
import de.priritor.usersync.spi.ConnectorConfigurationBuilder;
import de.priritor.usersync.spi.ConnectorFactory;
import de.priritor.usersync.transformer.AttributeTransformerFactory;
import de.priritor.usersync.util.cron.CronExpressionValidator;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import net.java.ao.DBParam;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService
@Component
public class ConnectorServiceImpl implements ConnectorService {
    private final static Logger logger = LoggerFactory.getLogger(ConnectorServiceImpl.class);
    /**
     * Prefix of every sync job id, with the connector id appended: connector 7 gets the job
     * de.priritor.usersync.UserSyncJob_7, which is how toggleSchedule and the startup check find
     * the job for a connector.
     */
    private final static String JOB_ID_BASE = "de.priritor.usersync.UserSyncJob_";
    private final ConnectorFactoryRegistry connectorFactoryRegistry;
    private final ActiveObjects ao;
    private final DirectoryAdapter directoryAdapter;
    /**
     * A single static mapper does all the work: createJson and configToString write pretty-printed
     * JSON with it, and checkForEquality parses with it.
     */
    private final static ObjectMapper objectMapper = new ObjectMapper();
    private final SchedulerService schedulerService;
    private final ConnectorStorageManager connectorStorageManager;
    private final AttributeTransformerFactory attributeTransformerFactory;
    private final CronExpressionValidator cronExpressionValidator;
    private final EventPublisher eventPublisher;
    /**
     * Guards checkScheduledJobsAfterStartup so that its body runs at most once, even if this
     * plugin's enable event arrives more than once.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);

    @Autowired
    public ConnectorServiceImpl(ConnectorFactoryRegistry connectorFactoryRegistry,
                                DirectoryAdapter directoryAdapter,
                                ConnectorStorageManager connectorStorageManager,
                                @ComponentImport ActiveObjects activeObjects,
                                @ComponentImport SchedulerService schedulerService,
                                AttributeTransformerFactory attributeTransformerFactory,
                                CronExpressionValidator cronExpressionValidator,
                                @ComponentImport EventPublisher eventPublisher) {
        this.connectorFactoryRegistry = connectorFactoryRegistry;
        ao = activeObjects;
        this.directoryAdapter = directoryAdapter;
        this.schedulerService = schedulerService;
        this.connectorStorageManager = connectorStorageManager;
        this.attributeTransformerFactory = attributeTransformerFactory;
        this.cronExpressionValidator = cronExpressionValidator;
        this.eventPublisher = eventPublisher;
        // Registering here lets checkScheduledJobsAfterStartup receive PluginEnabledEvent; that
        // listener unregisters this instance once it has seen this plugin's own event.
        eventPublisher.register(this);
    }

    @Override
    public Connector<? extends ConnectorConfiguration> create(Class<? extends Connector> connectorClass) throws ConnectorFactoryNotAvailableException {
        // Delegates by canonical class name, so the registry must key its factories by that form
        // of the name.
        return create(connectorClass.getCanonicalName());
    }

    @Override
    public Connector<? extends ConnectorConfiguration> create(String connectorClassName) throws ConnectorFactoryNotAvailableException {
        // When no factory is registered for the name, the method throws below before any row is
        // created.
        Optional<ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration>> factoryOptional = connectorFactoryRegistry.getConnectorFactory(connectorClassName);
        if (factoryOptional.isPresent()) {
            ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration> factory = factoryOptional.get();
            // The row is created first because the factory needs the generated id; the factory's
            // default configuration is then written back into the same row within this one
            // transaction.
            return ao.executeInTransaction(() -> {
                @SuppressWarnings({"unchecked","rawtypes"})
                AoConnectorConfiguration config = ao.create(AoConnectorConfiguration.class,
                        new DBParam("LAST_UPDATED", new Date().getTime()),
                        new DBParam("CLASS_NAME", connectorClassName)
                );
                // The connector's id is the database row id, which getConnector, configure and
                // delete later use to find the row.
                Connector connector = factory.create(config.getId());
                String configurationString = createJson(connector.getConfiguration());
                config.setConfigurationString(configurationString);
                // The new flag is later handed to the factory by loadConnector; saveConfiguration
                // clears it on the first saved change.
                config.setNew(true);
                config.save();
                return connector;
            });
        } else {
            throw new ConnectorFactoryNotAvailableException(connectorClassName);
        }
    }

    /**
     * Turns the checked IOException into an unchecked one so that it can be thrown from inside the
     * transaction lambda in create.
     */
    private String createJson(ConnectorConfiguration configuration) {
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(configuration);
        } catch (IOException e) {
            throw new ConnectorServiceRuntimeException(e);
        }
    }


    /**
     * Update an existing connector. The provided config must be in
     * json-representation
     */
    @Override
    public Connector<? extends ConnectorConfiguration> configure(int id, String configurationJson) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        // The connector class name is needed to find the factory which
        // deserializes the configuration.
        String connectorClassName = getConnectorClassNameForId(id);
        // A null class name means no row exists for this id.
        if(connectorClassName == null){
            throw new ConnectorNotFoundException(id);
        }
        ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration> factory =
                connectorFactoryRegistry.getConnectorFactory(connectorClassName)
                        .orElseThrow(() -> new ConnectorFactoryNotAvailableException(connectorClassName));
        // The JSON is parsed with false for the new flag, whereas loadConnector passes the flag
        // stored in the row.
        Connector connector = factory.create(id, configurationJson, false);
        ConnectorConfiguration configuration = connector.getConfiguration();
        // The builder starts from the parsed configuration; only the directory id and the name may
        // be overridden below before build() produces what is saved.
        ConnectorConfigurationBuilder configurationBuilder = configuration.builder();
        // An invalid connector is returned as parsed, with nothing saved or scheduled, so the
        // caller can read its validation result.
        if(connector.isValid()){
            // Only when valid, a directory is created or modified - also never for selectable directories
            if(!connector.isSelectableDirectory()){
                try {
                    // The result may carry a different id or name. Example: the configured
                    // directory 5 does not exist and the connector is named "HR" while a directory
                    // "HR" already exists; a new directory "HR#1" is created, and both its id and
                    // the name "HR#1" go into the builder.
                    DirectoryIdAndName directoryIdAndName = prepareDirectory(configuration.getDirectoryId(), connector.getName());
                    if(directoryIdAndName.getId() != configuration.getDirectoryId()){
                        logger.debug("Directory ID for {} is changed from {} to {}", configuration.getName(), configuration.getDirectoryId(), directoryIdAndName.getId());
                        configurationBuilder.directoryId(directoryIdAndName.getId());
                    }
                    if(!Objects.equals(directoryIdAndName.getName(), configuration.getName())){
                        logger.debug("Name is changed from {} to {}", configuration.getName(), directoryIdAndName.getName());
                        configurationBuilder.name(directoryIdAndName.getName());
                    }
                } catch(InvalidOperationException e){
                    logger.error("Preparing directory failed", e);
                    // The failure is recorded in the connector's validation result, but execution
                    // continues and the configuration is still saved with the builder's unchanged
                    // values.
                    connector.getValidationResult().addError("Creating or updating the directory " + configuration.getDirectoryId() + " failed: " + e.getMessage());
                }
            }
            // saveConfiguration returns false when the new JSON equals the stored JSON as a tree,
            // and in that case the schedule is left as it is.
            boolean changed = saveConfiguration(id, configurationBuilder.build());
            if(changed) {
                // toggleSchedule only reads the validity, the schedule flag, the cron expression
                // and the id from the connector parsed out of the given JSON.
                toggleSchedule(connector);
            }
            // Reloading from the database makes the returned connector reflect the stored JSON,
            // including any directory id or name change made above.
            return getConnector(id);
        } else {
            return connector;
        }

    }

    @Override
    public DirectoryIdAndName prepareDirectory(long directoryId, String directoryName) throws InvalidOperationException {
        // The unique name is computed before the lookup by id, although only the rename and create
        // branches use it.
        String uniqueDirectoryName = makeDirectoryNameUnique(directoryName);
        AtlasUserDirectory directory = directoryAdapter.get(directoryId);
        if(directory != null){
            // The comparison uses the requested name, not the unique one, because the unique name
            // of a directory that already carries this name would have a suffix. For example, a
            // directory named "HR" asked to stay "HR" is kept unchanged.
            if(directory.getName().equals(directoryName)){
                // Nothing to do
                return new DirectoryIdAndName(directory.getId(), directory.getName());
            } else {
                // Update directory name
                AtlasUserDirectoryBuilder directoryBuilder = AtlasUserDirectory.builder(directory);
                // Example: renaming directory 5 to "Sales" while another directory is already
                // called "Sales" gives it the name "Sales#1".
                directoryBuilder.name(uniqueDirectoryName);
                try {
                    AtlasUserDirectory updatedDirectory = directoryAdapter.update(directoryBuilder.build());
                    return new DirectoryIdAndName(updatedDirectory.getId(), updatedDirectory.getName());
                } catch(DirectoryNotFoundException | DirectoryNameExistsAlreadyException e){
                    throw new ConnectorServiceRuntimeException(e);
                }
            }
        } else {
            try {
                // With no directory under the given id, a new one is created with the unique name
                // as both name and description, and the caller must take the new id from the
                // result.
                AtlasUserDirectory toCreate = AtlasUserDirectory.builder()
                        .name(uniqueDirectoryName)
                        .description(uniqueDirectoryName)
                        .build();
                AtlasUserDirectory created = directoryAdapter.create(toCreate);
                return new DirectoryIdAndName(created.getId(), created.getName());
            } catch(DirectoryNameExistsAlreadyException e){
                throw new ConnectorServiceRuntimeException(e);
            }
        }
    }

    /**
     * Assures that the used directory-name is unique.
     * If a directory with the given name exists already, it adds a number.
     */
    @Override
    public String makeDirectoryNameUnique(@Nonnull String directoryName) {
        // Assure uniqueness of the name
        String currentDirectoryName = directoryName;
        // Looks the name up once per pass until the adapter finds no directory by that name.
        // Example: if "HR" and "HR#1" both exist, the result is "HR#2".
        while(!directoryAdapter.get(currentDirectoryName).isEmpty()){
            currentDirectoryName = incrementName(currentDirectoryName);
        }
        return currentDirectoryName;
    }

    /**
     * Only a "#" followed by nothing but digits at the very end counts as a counter, and the
     * greedy group makes it the last "#". Examples: "HR" gives "HR#1", "HR#" gives "HR#1",
     * "x#12#3" gives "x#12#4" and "A#B" gives "A#B#1".
     */
    public static String incrementName(String name) {
        Pattern pattern = Pattern.compile("(.*#)(\\d*)$");
        Matcher matcher = pattern.matcher(name);
        if (!matcher.matches()) {
            return name + "#1";
        }
        String number = matcher.group(2);
        // Integer.parseInt throws NumberFormatException when the digit run exceeds the int range,
        // for example "HR#99999999999".
        int next = number.isEmpty() ? 1 : Integer.parseInt(number) + 1;
        // The match covers the whole string, so the whole name is rebuilt. Since the pattern has
        // only two groups, Java reads "$12" as group 1 followed by a literal "2", which turns
        // "HR#1" into "HR#2".
        return matcher.replaceAll("$1" + next);
    }

    @Override
    public Connector<? extends ConnectorConfiguration> configure(int id, ConnectorConfiguration configuration) {
        try {
            // Goes through the JSON overload, and every exception, including checked not-found and
            // factory errors, is rethrown as ConnectorServiceRuntimeException.
            return configure(id, configToString(configuration)) ;
        } catch(Exception e) {
            throw new ConnectorServiceRuntimeException(e);
        }
    }

    @Override
    public boolean delete(int id) {
        // The lookup, the directory rename, the row deletion and the storage cleanup all run
        // inside one transaction.
        return ao.executeInTransaction(() -> {
            AoConnectorConfiguration aoConnectorConfiguration = (AoConnectorConfiguration) ao.get(AoConnectorConfiguration.class, id);
            if(aoConnectorConfiguration != null) {
                // An error in renaming the associated directory must not prevent the deletion of the entry.
                try {
                    // Any failure in this block, such as a connector that cannot be loaded or a
                    // failing update, is logged below, and the deletion still goes ahead.
                    Connector connector = this.getConnector(id);
                    // A snapshot of all directory names, taken once, is what the loop below checks
                    // each candidate name against.
                    List<String> directoryNames = directoryAdapter.getDirectories().stream().map(AtlasUserDirectory::getName).collect(Collectors.toList());
                    long directoryId = connector.getConfiguration().getDirectoryId();
                    AtlasUserDirectory directoryEntity = directoryAdapter.get(directoryId);
                    // Only a directory flagged as an AtlasUser directory is renamed; any other
                    // directory keeps its name.
                    if(directoryEntity != null && directoryEntity.isAtlasUser()) {
                        String directoryName = directoryEntity.getName();
                        // The first candidate has no number, and the following ones count from 1.
                        // Example: if "HR DELETED" is taken, the loop tries "HR DELETED1", then
                        // "HR DELETED2", and so on.
                        String newName = directoryName + " DELETED";
                        int i = 1;
                        while(directoryNames.contains(newName)){
                            newName =  directoryName + " DELETED" + i++;
                        }
                        directoryAdapter.update(AtlasUserDirectory.builder(directoryEntity).name(newName).build());
                    }
                } catch(Exception e){
                    logger.error("Renaming directory associated with connector {} failed. The Connector will be removed anyhow.", id, e);
                }
                this.ao.delete(aoConnectorConfiguration);
                // The connector's stored data is removed only after its row has been deleted.
                connectorStorageManager.removeAll(id);
                return true;
            } else {
                // No row for this id: nothing is renamed or removed.
                return false;
            }
        });
    }

    /**
     * @return all connectors found in the database
     */
    @Override
    public Collection<Connector> getConnectors() {
        // Rows are loaded one by one. A connector whose factory is not registered is still
        // returned as an UnavailableConnector placeholder with its id. A row that fails for any
        // other reason is logged and left out of the result.
        return ao.executeInTransaction(() -> {
            AoConnectorConfiguration[] configs = ao.find(AoConnectorConfiguration.class);
            ArrayList<Connector> ret = new ArrayList<>(configs.length);
            for(AoConnectorConfiguration cfg: configs){
                try {
                    Connector connector = loadConnector(cfg);
                    ret.add(connector);
                } catch(ConnectorFactoryNotAvailableException e){
                    UnavailableConnectorConfiguration unavailableConnectorConfiguration = new UnavailableConnectorConfiguration();
                    Connector<UnavailableConnectorConfiguration> unavailableConnector =
                            new UnavailableConnector(cfg.getId(), this, unavailableConnectorConfiguration, attributeTransformerFactory);
                    ret.add(unavailableConnector);
                } catch(Exception e) {
                    logger.warn("Loading connector " + cfg.getId() + "failed", e);
                }
            }
            return ret;
        });
    }

    @Override
    public Map<Integer, String> getConnectorIdAndName() {
        return getConnectors().stream()
                .collect(Collectors.toMap(Connector::getId, Connector::getName));
    }

    /**
     * Returns null instead of throwing, so that configure can raise the checked
     * ConnectorNotFoundException itself.
     */
    private String getConnectorClassNameForId(int id){
        AoConnectorConfiguration aoConnectorConfiguration = ao.executeInTransaction(() -> ao.get(AoConnectorConfiguration.class, id));
        if(aoConnectorConfiguration == null) {
            return null;
        } else {
            return aoConnectorConfiguration.getClassName();
        }
    }

    @Override
    public Connector getConnector(int id) throws ConnectorNotFoundException, ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        // Only the row lookup runs in a transaction; loadConnector and its JSON parsing run
        // outside it.
        AoConnectorConfiguration aoConnectorConfiguration = ao.executeInTransaction(() -> ao.get(AoConnectorConfiguration.class, id));
        if(aoConnectorConfiguration == null) {
            throw new ConnectorNotFoundException(id);
        } else{
            return loadConnector(aoConnectorConfiguration);
        }
    }

    /**
     * Stores the configuration and sets a sanitized representation.
     * @return true if the configuration has changed, false if it is the same as stored for the given id
     */
    private boolean saveConfiguration(int id, @Nonnull ConnectorConfiguration connectorConfiguration) {
        // Not-found is wrapped in ConnectorNotFoundRuntimeException because the transaction lambda
        // cannot throw the checked exception.
        return ao.executeInTransaction(() -> {
            AoConnectorConfiguration aoConnectorConfiguration = (AoConnectorConfiguration) ao.get(AoConnectorConfiguration.class, id);
            if(aoConnectorConfiguration == null) {
                throw new ConnectorNotFoundRuntimeException(new ConnectorNotFoundException(id));
            } else {
                try {
                    String configurationString = configToString(connectorConfiguration);
                    // Both strings are parsed into JSON trees, so differences in whitespace or key
                    // order do not count as a change.
                    if (checkForEquality(configurationString, aoConnectorConfiguration.getConfigurationString())) {
                        logger.debug("Configuration is not changed, no need to save.");
                        return false;
                    }
                    // The sanitized copy is stored alongside the full JSON, but the change check
                    // above uses only the full JSON.
                    String sanitizedConfigurationString = configToString(connectorConfiguration.sanitize());
                    aoConnectorConfiguration.setConfigurationString(configurationString);
                    aoConnectorConfiguration.setSanitizedConfigurationString(sanitizedConfigurationString);
                    aoConnectorConfiguration.setLastUpdated(System.currentTimeMillis());
                    // Clearing the flag makes later loads pass false as the new flag to the
                    // factory.
                    aoConnectorConfiguration.setNew(false);
                    aoConnectorConfiguration.save();
                    return true;
                } catch(IOException e){
                    throw new ConnectorServiceRuntimeException("Serializing configuration failed", e);
                }
            }
        });
    }

    /**
     * Schedules or unschedules the sync job of the connector depending on its configuration.
     */
    @Override
    public void toggleSchedule(Connector connector) {
        ConnectorConfiguration connectorConfiguration = connector.getConfiguration();
        boolean valid = connector.isValid();
        boolean doSchedule = connector.getConfiguration().isScheduled();
        JobId jobId = JobId.of(JOB_ID_BASE + connector.getId());
        String cronExpression = connectorConfiguration.getCronExpression();
        // All four conditions must hold for scheduling: a valid connector, scheduling switched on,
        // a non-null cron expression and one the validator accepts. Otherwise the else branch
        // removes any existing job.
        if (valid && doSchedule && cronExpression != null && cronExpressionValidator.isValid(cronExpression)) {
            // Only schedule when cron expression is new or changed
            JobDetails jobDetails = schedulerService.getJobDetails(jobId);
            if (jobDetails != null) {
                CronScheduleInfo cronScheduleInfo = jobDetails.getSchedule().getCronScheduleInfo();
                // An existing job with the identical cron expression is left alone. A job with a
                // different expression or without cron info is scheduled again below under the
                // same JobId.
                if (cronScheduleInfo != null && Objects.equals(cronScheduleInfo.getCronExpression(), connectorConfiguration.getCronExpression())) {
                    // Cron expression is the same => Do nothing
                    return;
                }
            }
            Map<String, Serializable> parameters = new HashMap<>();
            // The runner reads the connector id from the CONNECTOR_ID parameter.
            // RUN_ONCE_PER_CLUSTER means a single node runs each firing.
            parameters.put("CONNECTOR_ID", connector.getId());
            JobConfig jobConfig = JobConfig.forJobRunnerKey(SyncJobRunner.JOB_RUNNER_KEY)
                    .withSchedule(Schedule.forCronExpression(cronExpression))
                    .withRunMode(RunMode.RUN_ONCE_PER_CLUSTER)
                    .withParameters(parameters);
            try {
                logger.info("Scheduling sync job {} with cron expression {}", jobId, connector.getConfiguration().getCronExpression());
                schedulerService.scheduleJob(jobId, jobConfig);
            } catch (SchedulerServiceException e) {
                // A scheduling failure is only logged, and the caller, such as configure, still
                // returns normally.
                logger.error("Scheduling sync job {} failed!", jobId, e);
            }
            return;
        } else {
            // Unscheduling happens only when a job with this id exists.
            JobDetails jobDetails = schedulerService.getJobDetails(jobId);
            if (jobDetails != null) {
                logger.debug("Unscheduling sync job {}", jobId);
                schedulerService.unscheduleJob(jobId);
            }
        }
    }

    /**
     * Checks if jobs are scheduled for existing and activated connectors. Unschedules jobs of removed connectors.
     */
    @EventListener
    public void checkScheduledJobsAfterStartup(final PluginEnabledEvent pluginEnabledEvent) {
        // The event fires for every plugin that is enabled. Only this plugin's key proceeds, and
        // unregistering stops any further events from reaching this listener.
        if (Objects.equals(UserSyncPluginProperties.get("pluginkey"), pluginEnabledEvent.getPlugin().getKey())) {
            eventPublisher.unregister(this);
            if(initialized.compareAndSet(false, true)) {
                List<JobId> jobIdsFromConnectors = new ArrayList<>();
                logger.debug("Checking status of scheduled jobs");
                // The first pass collects the expected job ids under the same four conditions as
                // toggleSchedule and schedules any that are missing. It does not check whether
                // existing jobs carry the current cron expression.
                for (Connector connector : getConnectors()) {
                    boolean isValid = connector.isValid();
                    boolean isScheduled = connector.getConfiguration().isScheduled();
                    String cronExpression = connector.getConfiguration().getCronExpression();
                    if (isValid && isScheduled && cronExpression != null && cronExpressionValidator.isValid(cronExpression)) {
                        JobId jobId = JobId.of(JOB_ID_BASE + connector.getId());
                        jobIdsFromConnectors.add(jobId);
                        JobDetails jobDetails = schedulerService.getJobDetails(jobId);
                        if (jobDetails == null) {
                            logger.warn("Scheduled sync {} from connector {} was not scheduled.", jobId, connector.getId());
                            toggleSchedule(connector);
                        }
                    }
                }
                // The second pass removes every job under the sync runner key whose id was not
                // collected. That includes jobs of unscheduled or invalid connectors, and of
                // connectors that getConnectors left out.
                for (JobDetails jobDetails : schedulerService.getJobsByJobRunnerKey(SyncJobRunner.JOB_RUNNER_KEY)) {
                    JobId jobId = jobDetails.getJobId();
                    if (!jobIdsFromConnectors.contains(jobId)) {
                        logger.warn("Unscheduling job {}, there is no corresponding Connector", jobId);
                        schedulerService.unscheduleJob(jobId);
                    } else {
                        logger.debug("Job {} seems to belong to a scheduled connector, keeping it.", jobId);
                    }
                }
            } else {
                logger.warn("Already initialized, this method should have been called only once.");
            }
        }
    }

    @Override
    public boolean directoryExists(long id){
        return directoryAdapter.exists(id);
    }

    @Override
    public long createDirectory(String name, String description) throws DirectoryNameExistsAlreadyException {
        // Unlike prepareDirectory, this does not make the name unique, so a clash surfaces as
        // DirectoryNameExistsAlreadyException.
        AtlasUserDirectory directoryEntity = AtlasUserDirectory.builder()
                .name(name)
                .description(description)
                .build();
        AtlasUserDirectory created = directoryAdapter.create(directoryEntity);
        return created.getId();
    }

    @Override
    public void renameDirectory(long id, String name, String description) throws DirectoryNotFoundException, DirectoryNameExistsAlreadyException, InvalidOperationException {
        AtlasUserDirectory directory = directoryAdapter.get(id);
        boolean changed = false;
        AtlasUserDirectoryBuilder directoryBuilder = AtlasUserDirectory.builder(directory);
        // Objects.equals tolerates null names and descriptions, and the adapter is called only
        // when at least one of the two actually differs.
        if(!Objects.equals(name, directory.getName())){
            directoryBuilder.name(name);
            changed = true;
        }
        if(!Objects.equals(description, directory.getDescription())){
            directoryBuilder.description(description);
            changed = true;
        }
        if(changed) {
            directoryAdapter.update(directoryBuilder.build());
        }
    }

    @Override
    public Map<Long, String> getWritableDirectoriesSelectionList() {
        // Maps directory id to name for selection lists; getAllDirectoriesSelectionList does the
        // same for every directory.
        return directoryAdapter.getWritableDirectories().stream()
                .collect(Collectors.toMap(AtlasUserDirectory::getId, AtlasUserDirectory::getName));
    }

    @Override
    public Map<Long, String> getAllDirectoriesSelectionList() {
        return directoryAdapter.getDirectories().stream()
                .collect(Collectors.toMap(AtlasUserDirectory::getId, AtlasUserDirectory::getName));
    }

    @Override
    public List<AtlasUserDirectory> getOrphanedDirectories() {
        // null means at least one stored connector could not be loaded.
        List<Long> usedIds = getUsedDirectoryIds();
        if(usedIds == null) {
            return new ArrayList<>();
        }
        List<AtlasUserDirectory> directories = directoryAdapter.getAtlasUserDirectories();
        // A directory counts as orphaned when no connector references its id. When any stored
        // connector fails to load, no directory is reported as orphaned.
        return directories.stream().filter(entity -> !usedIds.contains(entity.getId())).collect(Collectors.toList());
    }

    @Override
    public void deleteOrphanedDirectory(long id) throws InvalidOperationException, DirectoryNotFoundException, AtlasUserOperationFailedException {
        // Do not allow to delete directories which are in the list of connectors
        // This requires to check the current state
        List<AtlasUserDirectory> orphanedDirectories = getOrphanedDirectories();
        // The orphan list is recomputed on every call, so when any connector fails to load, the
        // list is empty and every id ends in the exception below.
        for(AtlasUserDirectory directoryEntity: orphanedDirectories){
            if(directoryEntity.getId() == id){
                directoryAdapter.delete(id);
                return;
            }
        }
        throw new InvalidOperationException("Directory id " + id + " is no orphaned AtlasUser-directory");
    }

    @Override
    public Map<String, Integer> getAvailableConnectorNamesAndIds() {
        logger.debug("Returning available connectors which can sync single users");
        // Only valid connectors that can sync single users are offered, mapped from name to id.
        return getConnectors().stream()
                .filter(Connector::isValid)
                .filter(Connector::isCanSyncSingleUser)
                .collect(Collectors.toMap(Connector::getName, Connector::getId));

    }

    /**
     * Serializes in the same way as createJson, but leaves the IOException checked for callers
     * that catch it.
     */
    private String configToString(ConnectorConfiguration config) throws IOException {
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(config);
    }


    /**
     * Looks up the factory by the stored class name. A null configuration string makes the factory
     * build a default configuration, and otherwise the stored JSON is parsed together with the
     * stored new flag.
     */
    private Connector loadConnector(AoConnectorConfiguration aoConnectorConfiguration) throws ConnectorFactoryNotAvailableException, ConfigurationFailedException {
        Optional<ConnectorFactory<? extends Connector, ? extends ConnectorConfiguration>> factoryOpt =
                connectorFactoryRegistry.getConnectorFactory(aoConnectorConfiguration.getClassName());
        if(factoryOpt.isPresent()) {
            ConnectorFactory factory = factoryOpt.get();
            int connectorId = aoConnectorConfiguration.getId();
            String connectorConfiguration = aoConnectorConfiguration.getConfigurationString();
            Connector connector;
            if(connectorConfiguration == null){
                logger.warn("No configuration stored in AoConnectorConfiguration for id {}, creating an empty config", connectorId);
                connector = factory.create(connectorId);
            } else {
                connector = factory.create(connectorId, connectorConfiguration, aoConnectorConfiguration.isNew());
            }
            return connector;
        } else {
            throw new ConnectorFactoryNotAvailableException(aoConnectorConfiguration.getClassName());
        }
    }

    /**
     * All or nothing: the first connector that fails to load makes this return null rather than a
     * partial list.
     */
    private List<Long> getUsedDirectoryIds() {
        List<Long> ret = new ArrayList<>();
        AoConnectorConfiguration[] configs = ao.executeInTransaction(() -> ao.find(AoConnectorConfiguration.class));
        for(AoConnectorConfiguration cfg: configs){
            try {
                ret.add(loadConnector(cfg).getConfiguration().getDirectoryId());
            } catch(Exception e) {
                logger.warn("Loading connector {} failed, directory usage cannot be determined", cfg.getId(), e);
                return null;
            }
        }
        return ret;
    }

    @Override
    public ConnectorStorageManager getConnectorStorageManager() {
        return connectorStorageManager;
    }

    /**
     * Equality of JSON trees is symmetric, so the swapped order in which the arguments are read
     * does not matter. Malformed JSON throws IOException.
     */
    public static boolean checkForEquality(@Nonnull String config1String, @Nonnull String config2String) throws IOException {
       JsonNode node1 = objectMapper.readTree(config2String);
       JsonNode node2 = objectMapper.readTree(config1String);
       return node1.equals(node2);
    }

    /**
     * Holds the checked exception in a field rather than as the cause, so catchers must use get()
     * to reach it.
     */
    static class ConnectorNotFoundRuntimeException extends RuntimeException {
        private final ConnectorNotFoundException connectorNotFoundException;
        ConnectorNotFoundRuntimeException(ConnectorNotFoundException connectorNotFoundException){
            this.connectorNotFoundException = connectorNotFoundException;
        }

        public ConnectorNotFoundException get(){
            return connectorNotFoundException;
        }
    }

    /**
     * Unchecked wrapper for serialization errors, directory failures and any failure in the
     * configuration overload of configure.
     */
    private static class ConnectorServiceRuntimeException extends RuntimeException {
        ConnectorServiceRuntimeException(String message, Throwable cause){
            super(message, cause);
        }
        ConnectorServiceRuntimeException(Throwable cause){
            super(cause);
        }
    }
}
