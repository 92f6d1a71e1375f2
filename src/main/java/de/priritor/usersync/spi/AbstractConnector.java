/*
 * Provides the shared base for connectors that read user records from a backend and write them
 * into a user directory through an AtlasUserAdapter. The constructor turns the connector
 * configuration into a map of per-attribute transformers, a cleanup decider and a required-group
 * checker, all held in final fields. A full run goes through sync, which builds the index, hands
 * control to the subclass's doSync, then optionally runs a cleanup pass and sets the final status.
 * Single-user runs go through syncSingleUser, which calls the subclass's findUser and then
 * syncUser; syncUser looks up the stored user, applies every transformer and creates or updates
 * the user. Users that are not found, prefiltered or filtered can be deactivated by setting
 * ATTR_ACTIVE to false.
 */
package de.priritor.usersync.spi;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.task.api.Task;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.config.AttributeTransformationConfigTranslator;
import de.priritor.retransform.frontend.ResourceLoader;
import de.priritor.retransform.frontend.TargetTypeMap;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.RequiredGroupChecker;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.TransformationResults;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.api.cleanup.CleanupDecider;
import de.priritor.usersync.api.cleanup.CleanupFunction;
import de.priritor.usersync.api.cleanup.GroovyCleanupDecider;
import de.priritor.usersync.api.cleanup.TimestampBasedCleanupDecider;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.SyncCanceledException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.util.MemoryInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclasses supply doSync for bulk runs and findUser for single lookups; everything else has a
 * default, including the capability flags, which a subclass may override.
 */
public abstract class AbstractConnector<T extends ConnectorConfiguration> implements Connector<T> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractConnector.class);

    /**
     * Value handed in by the creator and only returned by getLastUpdated; this class does nothing
     * else with it.
     */
    private final long lastUpdated;
    @Nonnull
    protected final T configuration;
    @Nonnull
    protected final ConnectorService connectorService;
    @Nonnull
    protected final AtlasUserAdapter atlasUserAdapter;

    /**
     * One transformer per target attribute name. Its key set is also passed to the update and
     * createOrUpdate calls and to the lookup read in loadExistingUserAttributes, so adding or
     * removing a transformer changes which attributes those calls handle.
     */
    protected final Map<String, AttributeTransformer> attributeTransformerMap;

    /**
     * Built from its own configuration entry and fed only an identifier and aux data by
     * disableNotFoundUser, so it works without any connector attributes.
     */
    protected final AttributeTransformer disableNotFoundUserAttributeTransformer;

    /**
     * Never null: an empty TargetTypeMap is used when no template path is given.
     */
    private final TargetTypeMap attributeMappingTemplates;
    private final boolean newConnector;
    /**
     * Chosen once in the constructor, the Groovy variant when configured and the timestamp-based
     * one otherwise; sync passes it to the CleanupFunction.
     */
    private final CleanupDecider cleanupDecider;

    /**
     * Built last in the constructor from the configuration; the instance form of
     * matchesRequiredConnectorGroups reaches it through getRequiredGroupChecker.
     */
    @Nonnull
    private final RequiredGroupChecker requiredGroupChecker;

    /**
     * Stores the collaborators, then derives the transformer map, the mapping templates, the
     * not-found transformer, the cleanup decider and the group checker from the configuration. A
     * Groovy cleanup script that cannot be built makes the constructor throw
     * ConfigurationFailedException.
     */
    protected AbstractConnector(@Nonnull final ConnectorService connectorService,
            @Nonnull final AtlasUserAdapter atlasUserAdapter,
            @Nonnull final T configuration,
            final boolean newConnector,
            final long lastUpdated,
            @Nullable final String pathToAttributeMappingTemplate)
            throws ConfigurationFailedException {
        this.lastUpdated = lastUpdated;
        this.connectorService = connectorService;
        this.atlasUserAdapter = atlasUserAdapter;
        this.configuration = configuration;
        this.newConnector = newConnector;

        // Each filter map below gets an entry only when its configured list is non-empty, so an
        // empty list leaves the map empty and the translator receives no rule for that case.
        Map<String, List<String>> dropWithoutMatch = new HashMap<>();
        if (!configuration.getRequiredGroups().isEmpty()) {
            // Required groups are handed to the drop-all rule for ATTR_GROUPS.
            dropWithoutMatch.put("ATTR_GROUPS", configuration.getRequiredGroups());
        }

        Map<String, List<String>> whitelists = new HashMap<>();
        if (!configuration.getGroupsToAssignFilter().isEmpty()) {
            whitelists.put("ATTR_GROUPS", configuration.getGroupsToAssignFilter());
        }

        Map<String, List<String>> blacklists = new HashMap<>();
        if (!configuration.getGroupsToAssignNever().isEmpty()) {
            blacklists.put("ATTR_GROUPS", configuration.getGroupsToAssignNever());
        }

        // Both always-assign groups and groups-to-keep are passed as static values; groups-to-keep
        // use their own key ATTR_GROUPS_TO_KEEP and so stay separate from ATTR_GROUPS.
        Map<String, List<String>> constantValues = new HashMap<>();
        if (!configuration.getGroupsToAssignAlways().isEmpty()) {
            constantValues.put("ATTR_GROUPS", configuration.getGroupsToAssignAlways());
        }
        if (!configuration.getGroupsToKeep().isEmpty()) {
            constantValues.put("ATTR_GROUPS_TO_KEEP", configuration.getGroupsToKeep());
        }

        // "con" is set as the default top-level key, the same key under which
        // transformLookupAttribute and applyTransformations store the connector attributes.
        this.attributeTransformerMap =
                new AttributeTransformationConfigTranslator(configuration.getAttributeTransformationConfigs())
                        .withProfilePrefix(connectorService.getApplicationPrefix())
                        .withDefaultTopLevelKey("con")
                        .withDropAllIfValuesDontMatchAnyOfThese(dropWithoutMatch)
                        .withRemoveValuesNotMatchingAnyOfThese(whitelists)
                        .withRemoveValuesMatchingAnyOfThese(blacklists)
                        .withAddTheseStaticValues(constantValues)
                        .withHandleValuesAsExpressions(true)
                        .withAtlasUserAdapter(atlasUserAdapter)
                        .translate();

        if (pathToAttributeMappingTemplate == null) {
            this.attributeMappingTemplates = new TargetTypeMap();
        } else {
            // An IOException from loading or parsing is rethrown as
            // ResourceLoader.LoadingFailedException naming the path, so construction fails instead
            // of continuing without templates.
            try {
                String json = ResourceLoader.load(pathToAttributeMappingTemplate);
                this.attributeMappingTemplates = new ObjectMapper().readValue(json, TargetTypeMap.class);
            } catch (IOException e) {
                throw new ResourceLoader.LoadingFailedException(
                        "Loading AttributeMappingTemplates from file " + pathToAttributeMappingTemplate + " failed", e);
            }
        }

        // Translated by the static translate with false and null, so unlike the main map it gets
        // none of the group filter maps built above and no adapter.
        this.disableNotFoundUserAttributeTransformer =
                AttributeTransformationConfigTranslator.translate(configuration.getDisableNotFoundLookupTransformation(),
                        false,
                        null);

        if (configuration.isUseGroovyCleanupDecider()) {
            try {
                this.cleanupDecider = new GroovyCleanupDecider(configuration.getGroovyCleanupDeciderCode());
            } catch (GroovyCleanupDecider.GroovyScriptException e) {
                // Script errors are wrapped so the failure appears when the connector is built,
                // not during a later cleanup.
                throw new ConfigurationFailedException("Failed to create GroovyCleanupDecider", e);
            }
        } else {
            cleanupDecider = new TimestampBasedCleanupDecider();
        }

        // Reads this.configuration, which is assigned at the top of the constructor.
        this.requiredGroupChecker = RequiredGroupChecker.create(this.configuration);
    }

    /**
     * Subclass hook for the bulk pass, called by sync after the index is built. It may throw
     * SyncCanceledException, whose status is copied onto the task, and a FAILED result set here
     * makes sync skip cleanup.
     */
    protected abstract void doSync(@Nonnull final SyncFunction syncFunction,
            @Nonnull final SyncStatusFacade syncStatus);

    /**
     * Adds a memory snapshot message only when memory tracking is on in the configuration; a null
     * message gives the bare snapshot.
     */
    protected void trackMemoryUsage(@Nonnull final SyncStatus syncStatus, @Nullable final String message) {
        if (configuration.isTrackMemoryUsage()) {
            if (message != null) {
                syncStatus.addMessage(MemoryInfo.asString() + " " + message);
            } else {
                syncStatus.addMessage(MemoryInfo.asString());
            }
        }
    }

    /**
     * Variant for the facade that does nothing when the facade holds no SyncStatus, so subclasses
     * can call it without checking.
     */
    protected void trackMemoryUsage(@Nonnull final SyncStatusFacade syncStatusFacade, @Nullable final String message) {
        SyncStatus syncStatus = syncStatusFacade.getSyncStatus();
        if (syncStatus != null) {
            trackMemoryUsage(syncStatusFacade.getSyncStatus(), message);
        }
    }

    /**
     * Computes the lookup value for one attribute from connector and aux data only, since the
     * stored user is what the value will find. With transformations on, a missing transformer for
     * the named attribute throws; with them off, the passthrough result is built straight from the
     * inputs.
     */
    @Nonnull
    public AttributeTransformationResult transformLookupAttribute(@Nullable final Map<String, ?> connectorAttributes,
            @Nullable final Map<String, ?> auxAttributes,
            @Nonnull final String findByAttributeName)
            throws TransformationFailedException {
        if (isApplyTransformations()) {
            AttributeTransformer findByAttributeTransformer = attributeTransformerMap.get(findByAttributeName);
            if (findByAttributeTransformer == null) {
                throw new TransformationFailedException(
                        "No AttributeTransformer found for lookup-attribute " + findByAttributeName);
            }
            // Unlike applyTransformations, null maps are put here as they are instead of being
            // skipped, and no "existing" entry is added.
            StructuredData attributesForLookup = StructuredData.create();
            attributesForLookup.put("con", connectorAttributes);
            attributesForLookup.put("saml", auxAttributes);
            return findByAttributeTransformer.transform(attributesForLookup);
        } else {
            return TransformationResults.createPasstrough(connectorAttributes, auxAttributes, findByAttributeName);
        }
    }

    /**
     * Runs every transformer over one structure holding connector, aux and existing attributes and
     * collects both the raw results and the kept values. A result marked drop is recorded but its
     * values are left out; a dropAll result ends the loop at once and returns only the raw results
     * gathered so far, with no transformed attributes.
     */
    public TransformationResults applyTransformations(@Nullable final Map<String, ?> connectorAttributes,
            @Nullable final Map<String, ?> auxAttributes,
            @Nullable final Map<String, ?> existingAttributes)
            throws TransformationFailedException {
        StructuredData attributes = StructuredData.create();
        // Null sources are left out, so transformer expressions find no key for them rather than a
        // null value.
        if (connectorAttributes != null) {
            attributes.put("con", connectorAttributes);
        }
        if (auxAttributes != null) {
            attributes.put("saml", auxAttributes);
        }
        if (existingAttributes != null) {
            attributes.put("existing", existingAttributes);
        }

        Map<String, AttributeTransformationResult> transformationResults = new HashMap<>();
        Map<String, List<String>> transformedAttributes = new HashMap<>();

        // Iteration follows HashMap order, which Java leaves unspecified, so when a dropAll
        // occurs, which other transformers have already run depends on that order.
        for (Map.Entry<String, AttributeTransformer> transformationEntry : attributeTransformerMap.entrySet()) {
            try {
                AttributeTransformationResult transformerResult = transformationEntry.getValue().transform(attributes);
                transformationResults.put(transformationEntry.getKey(), transformerResult);
                if (transformerResult.isDropAll()) {
                    return TransformationResults.create(transformationResults);
                } else if (!transformerResult.isDrop()) {
                    List<String> resultList = transformerResult.getValues();
                    transformedAttributes.put(transformationEntry.getKey(), resultList);
                }
            } catch (TransformationFailedException e) {
                // The rethrown exception carries the attribute key and the original message, e.g.
                // a key ATTR_NAME gives "ATTR_NAME: <message>", so the failing transformer can be
                // identified.
                throw new TransformationFailedException(transformationEntry.getKey() + ": " + e.getMessage());
            }
        }
        return TransformationResults.create(transformationResults, transformedAttributes);
    }

    /**
     * Drives a full run and owns the task status: RUNNING with result PENDING at the start, then
     * DONE, CANCELLED or the status from a SyncCanceledException at the end. The order is index,
     * doSync, cancel checks, cleanup, final result, sync event; cleanup runs only when the run was
     * neither cancelled nor FAILED.
     */
    @Override
    public void sync(@Nonnull final SyncFunction syncFunction,
            @Nonnull final SyncStatus syncStatus) {
        syncStatus.setStatus(Task.Status.RUNNING);
        syncStatus.setSyncStatusResult(SyncStatus.Result.PENDING);
        // A disabled sync ends as DONE with result FAILED, without building the index or sending
        // the sync event.
        if (!configuration.isSyncEnabled()) {
            syncStatus.addMessage("Sync is disabled in connector configuration.");
            syncStatus.setStatus(Task.Status.DONE);
            syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
            return;
        }

        trackMemoryUsage(syncStatus, "starting sync");

        syncStatus.setStatusMessage("Building index...");
        try {
            // Cancellation is checked only after buildIndex returns; a cancel requested during
            // indexing ends as CANCELLED without calling doSync.
            syncFunction.buildIndex();
            if (syncStatus.getStatus() == Task.Status.CANCELLING) {
                syncStatus.addMessage("Building index was cancelled.");
                syncStatus.setStatus(Task.Status.CANCELLED);
                return;
            }
        } catch (Exception e) {
            syncStatus.setStatus(Task.Status.DONE);
            syncStatus.setSyncStatusResult(SyncStatus.Result.FAILED);
            logger.error("Building index failed", e);
            syncStatus.addMessage(e.getClass().getCanonicalName() + ": " + e.getMessage());
            return;
        }

        trackMemoryUsage(syncStatus, "after building index");

        // Wall-clock start for the duration message after doSync; cleanup time is measured
        // separately.
        long startTime = new java.util.Date().getTime();
        try {
            doSync(syncFunction, syncStatus.facade());
        } catch (SyncCanceledException e) {
            syncStatus.addMessage(e.getMessage());
            syncStatus.setStatus(e.getStatus());
            return;
        }

        trackMemoryUsage(syncStatus, "After updating users");

        syncStatus.addMessage(
                "Sync in connector took " + (new java.util.Date().getTime() - startTime) + " milliseconds.");

        // CANCELLING means a cancel was requested and is turned into CANCELLED here, while an
        // already CANCELLED status is kept; both skip cleanup and the sync event.
        if (syncStatus.getStatus() == Task.Status.CANCELLING) {
            syncStatus.addMessage("Cancelling was requested, skipping cleanup.");
            syncStatus.setStatus(Task.Status.CANCELLED);
            return;
        }
        if (syncStatus.getStatus() == Task.Status.CANCELLED) {
            syncStatus.addMessage("Sync was cancelled, skipping cleanup.");
            return;
        }

        // A FAILED result set during doSync skips cleanup but still reaches the sync event and the
        // reset of the status message.
        if (syncStatus.getSyncStatusResult() == SyncStatus.Result.FAILED) {
            syncStatus.addMessage("Sync result is FAILED, skipping cleanup.");
            syncStatus.setStatus(Task.Status.DONE);
        } else {

            long cleanupStartTime = new java.util.Date().getTime();

            // Cleanup is skipped only when the behaviour is NONE and removing group assignments is
            // off; either setting alone leads to building the CleanupFunction.
            if (configuration.getCleanupBehaviour() == CleanupBehaviour.NONE
                    && !configuration.isRemoveAllGroupAssignmentsOnCleanup()) {
                syncStatus.addMessage("Cleanup is disabled");
            } else {
                // Takes the sync function's timestamp and adapter, the chosen decider, an empty
                // list and the removal flag; applyToAll then runs it over the configured directory
                // using this connector's own adapter.
                CleanupFunction cleanupFunction = new CleanupFunction(syncFunction.getTimestamp(),
                        configuration.getCleanupBehaviour(),
                        getCleanupDecider(),
                        syncFunction.getAtlasUserAdapter(),
                        Collections.emptyList(),
                        configuration.isRemoveAllGroupAssignmentsOnCleanup());

                try {
                    atlasUserAdapter.applyToAll(configuration.getDirectoryId(), cleanupFunction, syncStatus);
                    syncStatus.addMessage(
                            "Cleanup took " + (new java.util.Date().getTime() - cleanupStartTime) + " milliseconds.");
                    trackMemoryUsage(syncStatus, "after cleanup");
                } catch (DirectoryNotFoundException | AtlasUserOperationFailedException e) {
                    syncStatus.addMessage("Cleanup failed: " + e.getMessage());
                    logger.error("Cleanup failed", e);
                    if (syncStatus.getSyncStatusResult() != SyncStatus.Result.FAILED) {
                        syncStatus.setSyncStatusResult(SyncStatus.Result.PARTIALLY_FAILED);
                    }
                }
            }

            // Any result other than FAILED or PARTIALLY_FAILED, such as the PENDING set at the
            // start, becomes SUCCESS.
            if (syncStatus.getSyncStatusResult() != SyncStatus.Result.FAILED) {
                if (syncStatus.getSyncStatusResult() != SyncStatus.Result.PARTIALLY_FAILED) {
                    syncStatus.setSyncStatusResult(SyncStatus.Result.SUCCESS);
                }
            }
            syncStatus.setStatus(Task.Status.DONE);
        }
        // Reached for completed runs, including those with result FAILED, but not for disabled,
        // index-failed or cancelled ones.
        syncFunction.getLinchpinEventSender().sendSyncHappenedEvent(syncStatus, this);
        // Clears the "Building index..." text set at the start of the run.
        syncStatus.setStatusMessage("");
        trackMemoryUsage(syncStatus, "after sync");
    }

    /**
     * Subclass hook that looks one user up in the backend; its status (FOUND, NOT_FOUND,
     * NOT_UNIQUE, FAILED or PREFILTERED) selects the path taken by syncSingleUser.
     */
    @Nonnull
    protected abstract FindUserResult findUser(@Nonnull final String identifier,
            @Nullable final MapStructuredData auxData);

    /**
     * Returns null for any status other than FOUND. Otherwise it combines the connector
     * attributes, an empty "saml" map and the stored user's attributes under the keys the
     * transformers read; lookup errors propagate as exceptions.
     */
    @Nullable
    @Override
    public MapStructuredData loadUserAttributesFromBackend(@Nonnull final String identifier,
            MapStructuredData additionalData)
            throws TransformationFailedException, UserFindFailedException {
        FindUserResult findUserResult = findUser(identifier, additionalData);
        if (findUserResult.getStatus() != SyncSingleUserResult.Status.FOUND) {
            return null;
        }

        MapStructuredData existingUserAttributes = loadExistingUserAttributes(
                findUserResult.getAttributesFromConnector().asMap(), additionalData,
                null,
                configuration.getFindByAttributeName());

        MapStructuredData ret = StructuredData.create();
        ret.put("con", findUserResult.getAttributesFromConnector());
        ret.put("saml", Collections.emptyMap());
        ret.put("existing", existingUserAttributes);
        return ret;
    }

    /**
     * Syncs one user end to end; transformation and lookup exceptions are turned into failure
     * results instead of being thrown.
     */
    @Nonnull
    @Override
    public SyncSingleUserResult syncSingleUser(@Nonnull final String identifier,
            @Nullable final MapStructuredData auxData,
            @Nullable Map<String, Set<String>> attributesToOverride,
            @Nullable final String overridingPrimaryAttribute) {
        FindUserResult findUserResult = findUser(identifier, auxData);
        if (logger.isDebugEnabled()) {
            logger.debug("FindUserResult: {}", JSONUtil.asJson(findUserResult));
        }

        // NOT_FOUND may still deactivate a stored user through disableNotFoundUser; NOT_UNIQUE and
        // FAILED end here without touching the directory.
        if (findUserResult.getStatus() == SyncSingleUserResult.Status.NOT_FOUND) {
            return disableNotFoundUser(identifier, auxData);
        } else if (findUserResult.getStatus() == SyncSingleUserResult.Status.NOT_UNIQUE) {
            return SyncSingleUserResult.createNotUnique();
        } else if (findUserResult.getStatus() == SyncSingleUserResult.Status.FAILED) {
            return SyncSingleUserResult.createFailure(findUserResult.getException());
        }

        // An explicit primary attribute wins over the configured find-by attribute, for both the
        // prefiltered path and syncUser.
        String findByAttributeName = overridingPrimaryAttribute;
        if (overridingPrimaryAttribute == null) {
            findByAttributeName = configuration.getFindByAttributeName();
        } else {
            logger.debug("Overriding primary attribute with {}", findByAttributeName);
        }
        // Prefiltered users are never synced; a matching stored user is deactivated using the
        // first value of its find-by attribute. A lookup that finds nothing returns an empty
        // structure rather than null, so the value check below decides whether anything is
        // disabled.
        if (findUserResult.getStatus() == SyncSingleUserResult.Status.PREFILTERED) {
            try {
                logger.debug("User is prefiltered by the connector, disabling user if existing...");
                StructuredData userData = findUserResult.getAttributesFromConnector();
                MapStructuredData existingUser = loadExistingUserAttributes(userData.asMap(), null, null,
                        findByAttributeName);
                if (existingUser != null) {
                    StructuredData findByValueData = existingUser.get(findByAttributeName);
                    if (findByValueData == null || findByValueData.asList().isEmpty()) {
                        return SyncSingleUserResult.createPreFiltered(userData.asMap());
                    }
                    // disableUser searches with the configured find-by attribute, which differs
                    // from findByAttributeName when an overriding primary attribute was given.
                    String findByValue = Objects.requireNonNull(findByValueData.asList().first()).asString();
                    logger.debug("Disabling found user {}:{}", findByAttributeName, findByValue);
                    AtlasUserResult disableResult = disableUser(findByValue);
                    return SyncSingleUserResult.createPreFiltered(userData.asMap(), disableResult);
                } else {
                    return SyncSingleUserResult.createPreFiltered(findUserResult.getAttributesFromConnector().asMap());
                }
            } catch (TransformationFailedException | UserFindFailedException e) {
                return SyncSingleUserResult.createFailure(e);
            }
        }

        try {
            // One timestamp for this single-user sync, passed through syncUser to createOrUpdate.
            long timestamp = System.currentTimeMillis();

            SyncUserResult syncUserResult = syncUser(findUserResult.getAttributesFromConnector().asMap(),
                    auxData,
                    null,
                    attributesToOverride,
                    findByAttributeName,
                    timestamp);
            // A FILTERED outcome is handled like a prefiltered user: a stored user with a find-by
            // value is deactivated, and the result carries an empty attribute map plus the
            // transformation results.
            if (syncUserResult.getOperation() == SyncUserResult.Operation.FILTERED) {
                // The lookup is repeated here because syncUser does not return the stored
                // attributes it loaded.
                MapStructuredData existingUser = loadExistingUserAttributes(
                        findUserResult.getAttributesFromConnector().asMap(),
                        null,
                        null,
                        findByAttributeName);
                if (existingUser == null) {
                    return SyncSingleUserResult.createFiltered(Collections.emptyMap(),
                            syncUserResult.getTransformationResults());
                }
                StructuredData findByValueData = existingUser.get(findByAttributeName);
                if (findByValueData == null || findByValueData.asList().isEmpty()) {
                    return SyncSingleUserResult.createFiltered(Collections.emptyMap(),
                            syncUserResult.getTransformationResults());
                }
                String findByValue = Objects.requireNonNull(findByValueData.asList().first()).asString();
                logger.debug("Disabling found user {}:{}", findByAttributeName, findByValue);
                AtlasUserResult disableResult = disableUser(findByValue);

                return SyncSingleUserResult.createFiltered(Collections.emptyMap(),
                        disableResult, syncUserResult.getTransformationResults());
            }
            // Found users end here, with a result built from both the lookup and the sync outcome.
            return SyncSingleUserResult.createFoundOrFailed(findUserResult, syncUserResult);
        } catch (TransformationFailedException e) {
            return SyncSingleUserResult.createFailure("Attribute transformation failed", e);
        } catch (UserFindFailedException e) {
            return SyncSingleUserResult.createFailure("Loading user failed", e);
        }
    }

    /**
     * No authorization flow by default, in line with isAuthorizationRequired returning false.
     */
    @Nullable
    @Override
    public String getAuthorizationCodeUrl() {
        return null;
    }

    /**
     * Deactivates a stored user the backend no longer returns, if the configuration enables it.
     * The dedicated transformer maps the identifier and aux data to a lookup value; drop, dropAll,
     * empty or null results just report not found, and a transformation error is returned inside a
     * not-found result instead of being thrown.
     */
    @Nonnull
    protected SyncSingleUserResult disableNotFoundUser(@Nonnull final String identifier,
            @Nullable final MapStructuredData auxData) {
        if (configuration.isDisableNotFoundUser()) {
            MapStructuredData data = StructuredData.create();
            data.put("identifier", identifier);
            data.put("aux", auxData);
            try {
                AttributeTransformationResult transformationResult = disableNotFoundUserAttributeTransformer.transform(
                        data);
                if (logger.isDebugEnabled()) {
                    logger.debug("Transformation result for disabling user: {}", JSONUtil.asJson(transformationResult));
                }
                if (transformationResult.isDrop() || transformationResult.isDropAll()
                        || transformationResult.isEmpty()) {
                    logger.debug(
                            "Transformation result for disabling existing user is drop or empty, just returning not found");
                    return SyncSingleUserResult.createNotFound();
                }

                String findByAttributeValue = transformationResult.getFirstValue();
                if (findByAttributeValue == null) {
                    logger.debug("Transforming data or disabling existing user returned null");
                    return SyncSingleUserResult.createNotFound();
                }

                // Looks up by the separately configured lookup attribute, in the configured
                // directory, rather than by the find-by attribute used elsewhere.
                AtlasUserReference reference = AtlasUserReference.create(configuration.getDisableNotFoundUserLookupAttribute(),
                        findByAttributeValue, configuration.getDirectoryId());
                // Only ATTR_ACTIVE is set, to false; the transformer map's keys are passed to
                // update as with the other writes.
                AtlasUser userToUpdate = AtlasUser.builder()
                        .findBy(reference)
                        .with("ATTR_ACTIVE", false)
                        .build();
                AtlasUserResult disableResult = atlasUserAdapter.update(userToUpdate,
                        getAttributeTransformerMap().keySet());

                return SyncSingleUserResult.createNotFound(disableResult);
            } catch (TransformationFailedException e) {
                return SyncSingleUserResult.createNotFound(
                        "User was not found by the connector and transforming the data for disabling an existing user failed",
                        e);
            }
        }
        logger.debug("Disabling not-found user is disabled");
        return SyncSingleUserResult.createNotFound();
    }

    /**
     * Finds the stored user matching the transformed lookup value and returns its attributes; a
     * not-found read gives an empty structure, and any other read outcome without a user throws
     * UserFindFailedException. The null-value check runs before the drop checks, so a dropped
     * result with no value raises TransformationFailedException.
     */
    @Nullable
    protected MapStructuredData loadExistingUserAttributes(@Nullable final MapStructuredData connectorAttributes,
            @Nullable final MapStructuredData auxAttributes,
            @Nullable final AttributeIndex attributeIndex,
            @Nonnull final String findByAttributeName)
            throws TransformationFailedException, UserFindFailedException {

        logger.debug("Loading existing user by attribute {}", findByAttributeName);

        AttributeTransformationResult lookupAttributeTransformationResult = transformLookupAttribute(connectorAttributes,
                auxAttributes, findByAttributeName);

        // Only the first value counts: a transformer giving ["a", "b"] looks the user up by "a".
        String findByAttributeValue = lookupAttributeTransformationResult.getFirstValue();

        if (findByAttributeValue == null) {
            throw new TransformationFailedException("Transformation for " + findByAttributeName + " returned no value");
        }
        if (lookupAttributeTransformationResult.isDrop()) {
            throw new UserFindFailedException("Lookup attribute must not be dropped during transformation");
        }
        if (lookupAttributeTransformationResult.isDropAll()) {
            throw new UserFindFailedException("Lookup attribute transformation returned dropAll");
        }

        AtlasUserReference reference = AtlasUserReference.create(findByAttributeName, findByAttributeValue,
                configuration.getDirectoryId());

        // attributeIndex may be null and is passed through unchanged, as in syncUser.
        AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser(reference,
                attributeIndex,
                getAttributeTransformerMap().keySet());
        Optional<AtlasUser> userOpt = readResult.getResultingUser();

        if (userOpt.isPresent()) {
            return StructuredData.create(userOpt.get().getAttributes()).asMap();
        } else if (readResult.isNotFound()) {
            return StructuredData.create();
        } else {
            throw new UserFindFailedException("Loading existing user failed " + JSONUtil.asJson(readResult));
        }
    }

    /**
     * Same as the six-argument form with no override, so the configured find-by attribute is used.
     */
    @Nonnull
    @Override
    public SyncUserResult syncUser(@Nullable final MapStructuredData connectorAttributes,
            @Nullable final MapStructuredData auxAttributes,
            @Nullable final AttributeIndex attributeIndex,
            @Nullable final Map<String, ? extends Collection<String>> attributesToOverride,
            long timestamp)
            throws TransformationFailedException, UserFindFailedException {
        return syncUser(connectorAttributes, auxAttributes, attributeIndex, attributesToOverride, null, timestamp);
    }

    /**
     * Loads the stored user, transforms the incoming data against it, applies overrides and writes
     * the user with createOrUpdate. Lookup failures come back as an error result, but a missing
     * find-by value after transformation is thrown as TransformationFailedException.
     */
    @Nonnull
    @Override
    public SyncUserResult syncUser(@Nullable final MapStructuredData connectorAttributes,
            @Nullable final MapStructuredData auxAttributes,
            @Nullable final AttributeIndex attributeIndex,
            @Nullable final Map<String, ? extends Collection<String>> attributesToOverride,
            @Nullable final String overrideFindByAttributeName,
            long timestamp)
            throws TransformationFailedException, UserFindFailedException {

        String findByAttributeName = overrideFindByAttributeName;
        if (findByAttributeName == null) {
            findByAttributeName = configuration.getFindByAttributeName();
        }
        logger.debug("syncUser(): findByAttributeName is {}", findByAttributeName);

        MapStructuredData existingUserAttributes;
        // A failed lookup does not throw: the message is prefixed with the raw connector value, so
        // value x1 and message M give "x1: M"; without connector attributes a fixed prefix is
        // used.
        try {
            existingUserAttributes =
                    loadExistingUserAttributes(connectorAttributes, auxAttributes, attributeIndex, findByAttributeName);
        } catch (TransformationFailedException | UserFindFailedException e) {
            if (connectorAttributes != null) {
                Object untransformedFindByValue = connectorAttributes.get(findByAttributeName);
                return SyncUserResult.create(null, null, untransformedFindByValue + ": " + e.getMessage());
            } else {
                return SyncUserResult.create(null, null,
                        "Failed to load existing user attributes: " + e.getMessage());
            }
        }

        TransformationResults transformationResults;
        if (isApplyTransformations()) {
            transformationResults = applyTransformations(connectorAttributes, auxAttributes, existingUserAttributes);
            if (logger.isTraceEnabled()) {
                logger.trace("Connector attributes:   {}", JSONUtil.asJson(connectorAttributes));
                logger.trace("Transformation results: {}", JSONUtil.asJson(transformationResults));
            }
            // A dropAll result ends the sync without writing anything to the directory.
            if (transformationResults.isDropAll()) {
                return SyncUserResult.create(transformationResults);
            }
        } else {
            transformationResults = TransformationResults.createPassthrough(connectorAttributes, auxAttributes);
        }

        // Overrides replace whole collections per key: transformed ATTR_NAME ["a"] with override
        // ATTR_NAME {"b"} ends up as {"b"}, and keys only present in the overrides are added.
        Map<String, Collection<String>> userAttributes =
                new HashMap<>(transformationResults.getTransformedAttributes());
        if (attributesToOverride != null) {
            userAttributes.putAll(attributesToOverride);
        }

        try {
            // A missing find-by entry throws NullPointerException and an empty one
            // NoSuchElementException, and both become TransformationFailedException. The catch
            // spans the whole block, so such exceptions from createAtlasUser or createOrUpdate are
            // reported the same way.
            Collection<String> findByValues = userAttributes.get(findByAttributeName);
            String findByAttributeValue = findByValues.iterator().next();
            AtlasUser atlasUser = createAtlasUser(userAttributes, findByAttributeName, findByAttributeValue);

            // The configured copy behaviour, the caller's timestamp, the index and the transformer
            // keys go to the adapter together.
            AtlasUserResult atlasUserResult = atlasUserAdapter.createOrUpdate(atlasUser,
                    configuration.getCopyBehaviour(),
                    timestamp,
                    attributeIndex,
                    attributeTransformerMap.keySet());

            return SyncUserResult.create(transformationResults, atlasUserResult);
        } catch (NullPointerException | NoSuchElementException e) {
            throw new TransformationFailedException("No value available for findByAttribute " + findByAttributeName);
        }
    }

    /**
     * Builds the user keyed by the find-by attribute in the configured directory and copies every
     * attribute; ATTR_IS_ANONYMIZED is set to an empty list after the copy, so it is applied last.
     */
    protected AtlasUser createAtlasUser(@Nonnull final Map<String, ? extends Collection<String>> userAttributes,
            @Nonnull final String findByAttributeName,
            String findByAttributeValue) {
        AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();
        atlasUserBuilder
                .findBy(findByAttributeName, findByAttributeValue)
                .in(configuration.getDirectoryId());

        userAttributes.forEach(atlasUserBuilder::with);
        atlasUserBuilder.with("ATTR_IS_ANONYMIZED", Collections.emptyList());

        return atlasUserBuilder.build();
    }

    /**
     * Returns true when any required pattern fully matches any actual group, and always true for
     * an empty required list. Full matching means "admin.*" accepts "admins" but not "xadmin", and
     * an invalid pattern throws PatternSyntaxException.
     */
    public static boolean matchesRequiredConnectorGroups(final List<String> requiredGroups,
            final Collection<String> actualGroups) {
        if (logger.isDebugEnabled()) {
            logger.debug("Required groups: {}", String.join(",", requiredGroups));
            logger.debug("Actual grous: {}", String.join(",", actualGroups));
        }

        if (requiredGroups.isEmpty()) {
            return true;
        }
        // Patterns are compiled again on each call; nothing is cached.
        boolean result = requiredGroups.stream()
                .map(Pattern::compile)
                .anyMatch((pattern) -> actualGroups.stream().anyMatch((grp) -> pattern.matcher(grp).matches()));
        if (result) {
            logger.debug("Required groups matched");
        } else {
            logger.debug("Required groups did not match");
        }
        return result;
    }

    /**
     * Returns true when neither connector group patterns nor the Groovy check are configured.
     * Otherwise it asks the required group checker for each group and stops at the first hit, so
     * an empty group collection gives false.
     */
    protected boolean matchesRequiredConnectorGroups(Collection<ConnectorGroup> groupsForUser) {
        if (logger.isDebugEnabled()) {
            logger.debug("Actual groups: {}", JSONUtil.asJson(groupsForUser));
        }
        if (configuration.getRequiredConnectorGroups().isEmpty() && !configuration.isUseRequiredConnectorGroupsGroovy()) {
            return true;
        }
        boolean result = groupsForUser.stream().anyMatch((group) -> getRequiredGroupChecker().isRequiredGroup(group));
        if (result) {
            logger.debug("Required connector groups matched");
        } else {
            logger.debug("Required connector groups did not match");
        }
        return result;
    }

    /**
     * Sets ATTR_ACTIVE to false for the user found by the configured find-by attribute and the
     * given value. The user is read first; any read that is not a success is reported as a
     * NOT_FOUND result and no update is made.
     */
    @Nonnull
    public AtlasUserResult disableUser(@Nonnull final String findByAttributeValue) {
        if (logger.isDebugEnabled()) {
            logger.debug("Disabling user {}:{} in directory {}",
                    configuration.getFindByAttributeName(),
                    findByAttributeValue,
                    configuration.getDirectoryId());
        }
        AtlasUser atlasUserToDisable = AtlasUser.builder()
                .findBy(configuration.getFindByAttributeName(), findByAttributeValue)
                .in(configuration.getDirectoryId())
                .with("ATTR_ACTIVE", false)
                .build();

        AtlasUserResult findResult = atlasUserAdapter.readFirstUniqueUser(atlasUserToDisable.getReference());

        if (findResult.isSuccess()) {
            return atlasUserAdapter.update(atlasUserToDisable, getAttributeTransformerMap().keySet());
        } else {
            return AtlasUserResult.builder(atlasUserToDisable.getReference())
                    .errorType(AtlasUserResult.ErrorType.NOT_FOUND)
                    .build();
        }
    }

    /**
     * Returns the templates loaded in the constructor, an empty map when no path was given.
     */
    @Nonnull
    @Override
    public TargetTypeMap getAttributeMappingTemplates() {
        return this.attributeMappingTemplates;
    }

    @Override
    public long getLastUpdated() {
        return this.lastUpdated;
    }

    @Nonnull
    @Override
    public T getConfiguration() {
        return this.configuration;
    }

    /**
     * Delegates to the configuration's sanitize; what it removes is defined there.
     */
    @Nonnull
    @Override
    public ConnectorConfiguration getSanitizedConfiguration() {
        return this.configuration.sanitize();
    }

    @Nonnull
    @Override
    public String getName() {
        return getConfiguration().getName();
    }

    @Nonnull
    @Override
    public String getUniqueId() {
        return configuration.getUniqueId();
    }

    /**
     * The capability flags from here on are fixed defaults; a subclass overrides those that differ
     * for it.
     */
    @Override
    public boolean isCanSync() {
        return true;
    }

    @Override
    public boolean isCanSyncSingleUser() {
        return true;
    }

    @Override
    public boolean isCanBeScheduled() {
        return true;
    }

    @Override
    public boolean isAllowCustomAttributeMapping() {
        return true;
    }

    @Override
    public boolean isAllowSelectingFindByAttribute() {
        return true;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public boolean isCleanupConfigurable() {
        return true;
    }

    @Override
    public boolean isSelectableGroupAttribute() {
        return false;
    }

    @Override
    public boolean isSelectableDirectory() {
        return false;
    }

    @Override
    public boolean isIncludeAllDirectories() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public boolean isAllowGroupConfiguration() {
        return true;
    }

    @Override
    public boolean isCanCopyUsers() {
        return true;
    }

    /**
     * Default attribute for single-user searches unless a subclass overrides it.
     */
    @Nonnull
    @Override
    public String getAttributeNameForSingleUserSearch() {
        return "ATTR_NAME";
    }

    /**
     * All four storage methods pass this connector's unique id along with the key to the connector
     * service's storage manager.
     */
    @Override
    public Optional<String> getConnectorStorageValue(String key) {
        return connectorService.getConnectorStorageManager().get(getUniqueId(), key);
    }

    @Override
    public void setConnectorStorageValue(String key, String value) {
        connectorService.getConnectorStorageManager().set(getUniqueId(), key, value);
    }

    @Override
    public boolean removeConnectorStorageValue(String key) {
        return connectorService.getConnectorStorageManager().remove(getUniqueId(), key);
    }

    @Override
    public Map<String, String> getAllConnectorStorageValues() {
        return connectorService.getConnectorStorageManager().getAll(getUniqueId());
    }

    /**
     * When a subclass returns false, syncUser and transformLookupAttribute skip the transformer
     * map and use passthrough results.
     */
    @Override
    public boolean isApplyTransformations() {
        return true;
    }

    @Override
    public boolean isAuthorizationRequired() {
        return false;
    }

    /**
     * Asks the connector service to validate on every call; nothing is cached here.
     */
    @Override
    public boolean isValid() {
        return connectorService.validate(this).isValid();
    }

    @Override
    public boolean isNew() {
        return newConnector;
    }

    @Override
    public ValidationResult checkIdentifierForSingleUserSync(IdentifierForSingleUserSync identifier,
            @Nonnull ValidationResult result) {
        // implement this in Connector-implementation-class
        return result;
    }

    @Nonnull
    @Override
    public Map<String, AttributeTransformer> getAttributeTransformerMap() {
        return attributeTransformerMap;
    }

    @Override
    public boolean isCanOverrideDefaultConnectTimeoutForOkHttp() {
        return false;
    }

    @Override
    public boolean isCanHaveRequiredGroups() {
        return true;
    }

    /**
     * Reads one attribute of a stored user in the configured directory and returns null when the
     * user is not found or lacks the attribute. Unlike loadExistingUserAttributes, it passes no
     * attribute index or attribute names to the read.
     */
    @Nullable
    protected String getAttributeValueFromUser(@Nonnull final String findByAttributeName,
            @Nonnull final String findByAttributeValue,
            @Nonnull final String attributeName) {
        final AtlasUserResult atlasUserResult =
                atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create(findByAttributeName,
                        findByAttributeValue,
                        configuration.getDirectoryId()));
        final Optional<AtlasUser> optionalAtlasUser = atlasUserResult.getResultingUser();
        if (optionalAtlasUser.isPresent()) {
            final AtlasUser existingUser = optionalAtlasUser.get();
            final Optional<String> attributeValue = existingUser.get(attributeName);
            if (attributeValue.isPresent()) {
                return attributeValue.get();
            }
        }
        return null;
    }

    @Override
    public boolean isCanFetchRequiredConnectorGroups() {
        return false;
    }

    @Override
    public boolean isCanUseRequiredConnectorGroupsGroovy() {
        return false;
    }

    @Override
    public boolean isCanUseRequiredConnectorGroupsServerFilter() {
        return false;
    }

    /**
     * Connectors that call no endpoints have nothing to test.
     */
    @Nonnull
    @Override
    public List<ConnectionTestResultEntity.EndpointResult> doConnectionTest() {
        return Collections.emptyList();
    }

    /**
     * Default returns an empty set and logs a warning on every call.
     */
    @Override
    public Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull final RequiredGroupChecker requiredGroupChecker,
            @Nonnull final SyncStatusFacade syncStatusFacade)
            throws GeneralSyncException {
        logger.warn("This default-implementation for fetchRequiredGroupIds returns an empty set.");
        return Collections.emptySet();
    }

    @Nonnull
    @Override
    public RequiredGroupChecker getRequiredGroupChecker() {
        return this.requiredGroupChecker;
    }

    @Override
    public boolean isHasProvisioningSettings() {
        return true;
    }

    @Override
    public boolean isAllowCreatingNewDirectory() {
        return true;
    }

    /**
     * Returns the decider chosen in the constructor, which sync passes to the CleanupFunction.
     */
    @Nonnull
    @Override
    public CleanupDecider getCleanupDecider() {
        return cleanupDecider;
    }

}
