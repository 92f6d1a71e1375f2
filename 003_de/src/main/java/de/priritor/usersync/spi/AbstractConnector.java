package de.priritor.usersync.spi;

import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.usersync.api.CleanupUsersWithOlderTimestampFunction;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.ValidationResult;
import de.priritor.usersync.api.exception.ReadFromClasspathFailedException;
import de.priritor.usersync.api.exception.SyncCanceledException;
import de.priritor.usersync.api.exception.TransformationFailedException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.api.exception.UserNotUniqueException;
import de.priritor.usersync.api.mapping.RegexAndReplacement;
import de.priritor.usersync.api.mapping.RegexAndReplacementResult;
import de.priritor.usersync.transformer.AttributeTransformer;
import de.priritor.usersync.transformer.AttributeTransformerFactory;
import de.priritor.usersync.transformer.AttributeTransformerResult;
import de.priritor.usersync.util.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for connectors that holds the configuration, validation, group and attribute
 * transformation, and the full-sync and single-user-sync flow; subclasses supply doSync, findUser
 * and the configuration fragment.
 */
public abstract class AbstractConnector<T extends AbstractConnectorConfiguration> implements Connector<T> {

    private static final Logger logger = LoggerFactory.getLogger(AbstractConnector.class);

    /**
     * Creation time in epoch milliseconds, fixed in the constructor and never updated afterwards.
     */
    private final long lastUpdated;

    protected final int id;
    @Nonnull
    protected T configuration;

    @Nonnull
    protected final ConnectorService connectorService;

    @Nullable
    protected String configurationStatusMessage;

    protected final Map<String, AttributeTransformer> attributeTransformers;

    private final boolean newConnector;

    /**
     * Creates a Connector
     *
     * @param id               the connector id
     * @param connectorService the Connector service
     */
    protected AbstractConnector(final int id, @Nonnull final ConnectorService connectorService, @Nonnull final T configuration,
                                boolean newConnector, @Nonnull final AttributeTransformerFactory attributeTransformerFactory) {
        this.id = id;
        this.lastUpdated = new Date().getTime();
        this.connectorService = connectorService;
        this.configuration = configuration;
        this.newConnector = newConnector;
        // Transformers are built once from the attribute mapping given to the constructor, so a
        // configuration assigned later does not rebuild them.
        attributeTransformers = attributeTransformerFactory.create(configuration.getUserAttributeMapping());
    }

    @Nonnull
    @Override
    public ValidationResult getValidationResult() {
        final ValidationResult result = new ValidationResult();

        // Field errors take a message in the second argument; the copy-behaviour entries below
        // pass null there and a text in the third, so they show as notes and not as errors.
        if (Utils.isNullOrEmpty(configuration.getName())) {
            result.add("name", "Name must be set.", null);
        }

        if (configuration.isScheduled() && Utils.isNullOrEmpty(configuration.getCronExpression())) {
            result.add("cronExpression", "Cron Expression must be set when scheduled synchronization is enabled.", null);
        }

        // MOVE and COPY only add a note; neither one makes the result invalid.
        if (configuration.getCopyBehaviour() == AtlasUserAdapter.CopyBehaviour.MOVE) {
            result.add("copyBehaviour", null, "Copy Behaviour is set to MOVE. Matching users will be <b>removed</b> from the source directory "
                + "and updated afterwards with the connector attributes. This only applies to the first sync of a user, if the user does not exist "
                + "in the connector directory yet.");
        }
        if (configuration.getCopyBehaviour() == AtlasUserAdapter.CopyBehaviour.COPY) {
            result.add("copyBehaviour", null, "Copy Behaviour is set to COPY. Matching users will be copied from the source directory "
                + "and updated afterwards with the connector attributes. This only applies to the first sync of a user, if the user does not exist in "
                + "the connector directory yet.");
        }

        return result;
    }

    @Override
    public boolean isValid() {
        // The validation result is built fresh on every call, so sync and syncSingleUser both
        // check the current configuration.
        return getValidationResult().isValid();
    }

    /**
     * Do the actual user transformation in the source directory.
     *
     * @param syncFunction   the syncFunction to use to create user
     * @param facadeSyncStatus the sync status to update
     */
    protected abstract void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade facadeSyncStatus);

    /**
     * Constructs an AtlasUserBuilder with the group attribute set.
     *
     * @param atlasUserBuilder     the AtlasUserBuilder to apply the group attribute to
     * @param groupsFromConnector the group names from the Connector
     * @return The {@link AtlasUserBuilder} or null, if the user did not contain any of the required groups
     */
    protected AtlasUserBuilder applyGroups(final AtlasUserBuilder atlasUserBuilder, final Collection<String> groupsFromConnector)
        throws TransformationFailedException {
        // Groups are transformed first, so the required, filter and never rules below all match
        // against the transformed names, not the names from the connector.
        Set<String> groups = transformGroups(groupsFromConnector);
        // mapping is done - any groups remaining would get assigned unless there is a required group configured
        if (!configuration.getRequiredGroups().isEmpty() && !groups.stream()
            .anyMatch(grp -> de.priritor.atlasuser.impl.Utils.matchesAny(grp, configuration.getRequiredGroups()))) {
            // A null return means the user is skipped; callers must check for it before using the
            // builder.
            return null;
        }

        // if we have a filter of groups to assign, filter
        if (!configuration.getGroupsToAssignFilter().isEmpty()) {
            // An empty filter means every group is kept; only a non-empty filter narrows the set.
            groups = groups.stream().filter(grp -> de.priritor.atlasuser.impl.Utils.matchesAny(grp, configuration.getGroupsToAssignFilter()))
                .collect(Collectors.toSet());
        }
        // remove groups if they match the list of "never", ie groups to not assign
        groups = groups.stream().filter(grp -> !de.priritor.atlasuser.impl.Utils.matchesAny(grp, configuration.getGroupsToAssignNever()))
            .collect(Collectors.toSet());

        // add the groups to always assign memberships to
        groups.addAll(configuration.getGroupsToAssignAlways());

        // The "always" groups are added after the "never" filter, so a group on both lists is
        // still assigned.
        atlasUserBuilder.with("ATTR_GROUPS", groups);

        // in any case, add the groups to keep to the attribute list of the AtlasUser, regardless if the user is assigned to this group later on
        atlasUserBuilder.with("ATTR_GROUPS_TO_KEEP", configuration.getGroupsToKeep());

        return atlasUserBuilder;
    }

    /**
     * With no transformation rules the names are copied unchanged; otherwise names that
     * transformGroup turns into null are left out, so the result can be smaller than the input.
     */
    private Set<String> transformGroups(final Collection<String> groups) throws TransformationFailedException {
        if (configuration.getGroupTransformations().isEmpty()) {
            return new HashSet<>(groups);
        }

        final Set<String> transformedGroups = new HashSet<>();
        for (final String group : groups) {
            final String transformedGroup = transformGroup(group);
            if (transformedGroup != null) {
                transformedGroups.add(transformedGroup);
            }
        }

        return transformedGroups;
    }

    /**
     * Transforms the group according to the Connectors' "Group Transformation" rules. If the rules did not match this group name, we check
     * {@link #configuration#dropUnmatchedGroups}: if TRUE, null is returned, if false the same group name is returned.
     *
     * @param group the group name
     * @return the transformed group or null, if the rules did not match this group and
     * {@link #configuration#dropUnmatchedGroups} is true
     * @throws TransformationFailedException if applying the transformation rules failed
     */
    protected String transformGroup(final String group) throws TransformationFailedException {
        // Rules are applied in order, and a failure reports the index of the rule that failed,
        // shown as the line number in the message.
        final RegexAndReplacementResult result = RegexAndReplacement.apply(group, configuration.getGroupTransformations());
        if (!result.isOk()) {
            throw new TransformationFailedException("Line " + result.getIndex() + ": " + result.getMessage());
        }

        if (result.isMatched()) {
            // transformation applied fine and returned a new result - return the result
            return result.getResult();
        } else if (!configuration.isDropUnmatchedGroups()) {
            // no rule matched: either drop the group or keep it unchanged, depending on the configuration
            return group;
        }

        // This is reached only when no rule matched and dropping unmatched groups is enabled.
        return null;
    }

    /**
     * Uses the Connector configuration to set all AtlasUser attributes and the find-by attribute configured in
     * {@link AbstractConnectorConfiguration#getFindByAttributeName()}. The userDirectoryId is set as well.
     *
     * @param atlasUserBuilder        the atlasUserBuilder to apply the attributes to
     * @param attributesFromConnector the attributes from the Connector
     * @return The {@link AtlasUserBuilder} for chaining or null if the {@link AttributeTransformer} had dropUnmatched enabled and the user
     * did not contain the attributes required
     * @throws TransformationFailedException if an {@link AttributeTransformer} failed.
     */
    @Nullable
    protected AtlasUserBuilder fillAttributes(final AtlasUserBuilder atlasUserBuilder, final Map<String, List<String>> attributesFromConnector)
        throws TransformationFailedException {
        // If no transformer produces a value for the find-by attribute, findBy is still called,
        // with a null value.
        String findByAttributeName = configuration.getFindByAttributeName();
        String findByAttributeValue = null;

        for (Map.Entry<String, AttributeTransformer> current : attributeTransformers.entrySet()) {
            final String applicationField = current.getKey();
            final AttributeTransformerResult transformerResult = current.getValue().transform(attributesFromConnector);
            // One transformer that drops unmatched and did not apply rejects the whole user, even
            // if other attributes have already been set on the builder.
            if (current.getValue().isDropUnmatched() && !transformerResult.hasApplied()) {
                return null;
            }

            final List<String> result = transformerResult.list();
            if (!result.isEmpty()) {
                // remember the value of the attribute used to find the user
                if (findByAttributeName.equals(applicationField)) {
                    // Only the first value of a multi-valued result is used to look the user up.
                    findByAttributeValue = result.get(0);
                }

                // set the attribute
                atlasUserBuilder.with(applicationField, result);
            }
        }

        // The target directory is always the configured one, whatever the connector data contains.
        atlasUserBuilder.findBy(findByAttributeName, findByAttributeValue).in(configuration.getDirectoryId());

        return atlasUserBuilder;
    }

    /**
     * Produces a JSON fragment of the configuration.
     *
     * @return The fragment that contains the configuration
     */
    @Override
    @Nonnull
    @JsonIgnore
    public abstract String getConfigurationFragment();

    /**
     * Returns the resource text with lines joined by "\n", so a trailing newline is lost. Any
     * exception, including a missing resource, is rethrown as ReadFromClasspathFailedException.
     */
    protected String readFromClasspath(String filename) {
        try {
            Class clazz = getClass();
            ClassLoader classLoader = clazz.getClassLoader();
            InputStream is = classLoader.getResourceAsStream(filename);
            // The assert only runs when assertions are enabled; otherwise a null stream fails when
            // the reader is built and is wrapped by the catch below.
            assert is != null;
            BufferedReader br = new BufferedReader(new InputStreamReader(is));
            return br.lines().collect(Collectors.joining("\n"));
        } catch (Exception e) {
            throw new ReadFromClasspathFailedException(e);
        }
    }

    /**
     * Status order: invalid config ends as DONE/FAILED; then RUNNING/PENDING, index build, doSync,
     * cancellation checks, and cleanup only if the result is not FAILED.
     */
    @Override
    public void sync(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatus syncStatus) {
        if (!isValid()) {
            syncStatus.setResult(SyncStatus.Result.FAILED);
            syncStatus.addMessage("Connector is not valid or unconfigured, cannot start sync");
            syncStatus.setStatus(SyncStatus.Status.DONE);
            return;
        }

        syncStatus.setStatus(SyncStatus.Status.RUNNING);
        syncStatus.setResult(SyncStatus.Result.PENDING);

        syncStatus.setStatusMessage("Building index...");
        try {
            syncFunction.buildIndex();
            // Cancelling is requested from outside by setting CANCELLING; here it is checked after
            // the index build, and also after doSync.
            if (syncStatus.getStatus() == SyncStatus.Status.CANCELLING) {
                syncStatus.addMessage("Building index was cancelled.");
                syncStatus.setStatus(SyncStatus.Status.CANCELLED);
                return;
            }
        } catch (Exception e) {
            syncStatus.setStatus(SyncStatus.Status.DONE);
            syncStatus.setResult(SyncStatus.Result.FAILED);
            logger.error("Building index failed", e);
            syncStatus.addMessage("Building index failed: " + e.getClass().getCanonicalName() + ": " + e.getMessage());
            return;
        }

        syncStatus.setStatusMessage("Adding or updating users...");
        final long startTime = new Date().getTime();

        try {
            // Subclasses report progress through the facade; only SyncCanceledException is caught
            // here, so any other runtime exception leaves the status as RUNNING.
            doSync(syncFunction, syncStatus.facade());
        } catch (final SyncCanceledException e) {
            syncStatus.addMessage("Sync was cancelled, skipping cleanup.");
            syncStatus.setStatus(SyncStatus.Status.CANCELLED);
            return;
        }

        syncStatus.addMessage("Sync in connector took " + (new Date().getTime() - startTime) + " milliseconds.");

        if (syncStatus.getStatus() == SyncStatus.Status.CANCELLING) {
            syncStatus.addMessage("Cancelling was requested, skipping cleanup.");
            syncStatus.setStatus(SyncStatus.Status.CANCELLED);
            return;
        } else if (syncStatus.getStatus() == SyncStatus.Status.CANCELLED) {
            syncStatus.addMessage("Sync was cancelled, skipping cleanup.");
            return;
        }

        // A FAILED sync skips cleanup but is still marked DONE.
        if (syncStatus.getResult() == SyncStatus.Result.FAILED) {
            syncStatus.addMessage("Sync result is FAILED, skipping cleanup.");
            syncStatus.setStatus(SyncStatus.Status.DONE);
        } else {
            final long cleanupStartTime = new Date().getTime();
            if (configuration.getCleanupBehaviour() == CleanupUsersWithOlderTimestampFunction.CleanupBehaviour.NONE) {
                syncStatus.addMessage("Cleanup is disabled");
            } else {
                // Users whose timestamp is older than this sync's timestamp are handled according
                // to the configured cleanup behaviour.
                CleanupUsersWithOlderTimestampFunction cleanupUsersWithOlderTimestampFunction =
                    new CleanupUsersWithOlderTimestampFunction(syncFunction.getTimestamp(), configuration.getCleanupBehaviour(),
                        syncFunction.getAtlasUserAdapter());
                try {
                    syncFunction.getAtlasUserAdapter()
                        .applyToAll(configuration.getDirectoryId(), cleanupUsersWithOlderTimestampFunction, syncStatus);
                    syncStatus.addMessage("Cleanup took " + (new Date().getTime() - cleanupStartTime) + " milliseconds.");
                } catch (DirectoryNotFoundException | AtlasUserOperationFailedException e) {
                    syncStatus.addMessage("Cleanup failed: " + e.getMessage());
                    logger.error("Cleanup failed", e);
                    // A cleanup failure lowers the result to PARTIALLY_FAILED but never hides an
                    // earlier FAILED.
                    if (syncStatus.getResult() != SyncStatus.Result.FAILED) {
                        syncStatus.setResult(SyncStatus.Result.PARTIALLY_FAILED);
                    }
                }
            }

            // PENDING, or any other result that is not a failure, becomes SUCCESS once cleanup has
            // finished or was disabled.
            if (syncStatus.getResult() != SyncStatus.Result.FAILED && syncStatus.getResult() != SyncStatus.Result.PARTIALLY_FAILED) {
                syncStatus.setResult(SyncStatus.Result.SUCCESS);
            }

            syncStatus.setStatus(SyncStatus.Status.DONE);
        }

        syncStatus.setStatusMessage("");
    }

    /**
     * Finds and returns an AtlasUser in the Connector directory.
     *
     * @param identifier the identifier of the user
     * @return The AtlasUser or null if no user with this identifier was found
     * @throws UserFindFailedException if finding the user failed
     * @throws UserNotUniqueException if the identifier does not denote a unique user
     */
    @Nullable
    protected abstract AtlasUser findUser(@Nonnull String identifier) throws UserFindFailedException, UserNotUniqueException;

    /**
     * Finds and returns an AtlasUser in the Connector directory and either copies the user to the configured directory or synchronizes all
     * attributes of the user again. If the user cannot be found in the source directory, the user will be disabled.
     *
     * @param identifier        The identifier of the user belonging to the attribute 'attributeNameForSingleUserSearch'
     * @param attributesToOverride Optional additional attributes to override, can be null or empty
     * @param atlasUserAdapter  the AtlasUser Adapter to apply the user object to
     * @return The result of the operation. If the user cannot be found in the source directory, this is the result of disabling the user.
     */
    @Override
    @Nonnull
    public AtlasUserResult syncSingleUser(@Nonnull final String identifier, @Nullable final Map<String, Set<String>> attributesToOverride,
                                          AtlasUserAdapter atlasUserAdapter) {
        // The reference uses the single-user search attribute and the configured directory; it is
        // used both for error results and for disabling a user who is no longer found.
        AtlasUserReference userRef =
            AtlasUserReference.create(getAttributeNameForSingleUserSearch(), identifier, configuration.getDirectoryId());
        AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(userRef);

        if (!isValid()) {
            return resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).errorString("Connector is invalid or unconfigured").build();
        }

        try {
            final AtlasUser atlasUser = findUser(identifier);

            // A user missing from the source is deactivated in the target, not deleted.
            if (atlasUser == null) {
                logger.warn("Connector did not return a user with identifier {}, disabling the user {}:{}", identifier,
                    userRef.getFindByAttributeValue(), userRef.getFindByAttributeName());
                AtlasUserResult result = atlasUserAdapter.update(AtlasUser.builder().findBy(userRef).active(false).build());
                if (logger.isDebugEnabled()) {
                    logger.debug("Update for disabling the user returned this result: {}", de.priritor.atlasuser.impl.Utils.asJson(result));
                }

                return result;
            }

            if (logger.isDebugEnabled()) {
                logger.debug("Found AtlasUser: {}", de.priritor.atlasuser.impl.Utils.asJson(atlasUser));
            }

            // Overrides are applied after the found user's attributes, so they replace any
            // attribute with the same name.
            AtlasUserBuilder builder = AtlasUser.builder().from(atlasUser).in(configuration.getDirectoryId());

            if (attributesToOverride != null && !attributesToOverride.isEmpty()) {
                attributesToOverride.forEach(builder::with);
                if (logger.isDebugEnabled()) {
                    logger.debug("Applied additional attributesToOverride: {}, updated user: {}",
                        de.priritor.atlasuser.impl.Utils.asJson(attributesToOverride),
                        de.priritor.atlasuser.impl.Utils.asJson(builder));
                }
            }
            final AtlasUserResult result = atlasUserAdapter.createOrUpdate(builder.build(), configuration.getCopyBehaviour());
            if (logger.isDebugEnabled()) {
                logger.debug("CreateOrUpdate returned this result: {}", de.priritor.atlasuser.impl.Utils.asJson(result));
            }

            return result;
        } catch (UserFindFailedException | InvalidAtlasUserStateException e) {
            // A null exception message falls back to a fixed text so the result always has an
            // error string.
            return resultBuilder.errorType(AtlasUserResult.ErrorType.OPERATION_FAILED).errorString(e.getMessage() != null ? e.getMessage() :
                "User was not found").build();
        } catch (UserNotUniqueException e) {
            return resultBuilder.errorType(AtlasUserResult.ErrorType.NOT_UNIQUE).errorString(e.getMessage()).build();
        }
    }

    @Override
    public long getLastUpdated() {
        return lastUpdated;
    }

    @Override
    @Nonnull
    public T getConfiguration() {
        return configuration;
    }

    @Override
    @Nonnull
    public ConnectorConfiguration getSanitizedConfiguration() {
        return configuration.sanitize();
    }

    @Override
    @Nonnull
    public String getName() {
        return getConfiguration().getName();
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Is true by default
     *
     * @return true
     */
    @Override
    public boolean isCanSync() {
        return true;
    }

    /**
     * Is true by default
     *
     * @return true
     */
    @Override
    public boolean isCanSyncSingleUser() {
        return true;
    }

    /**
     * Is true by default
     *
     * @return true
     */
    @Override
    public boolean isCanBeScheduled() {
        return true;
    }

    /**
     * Is true by default
     *
     * @return true
     */
    @Override
    public boolean isAllowCustomAttributeMapping() {
        return true;
    }

    /**
     * Is true by default
     *
     * @return true
     */
    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * Is true by default
     *
     * @return true
     */
    @Override
    public boolean isCleanupConfigurable() {
        return true;
    }

    /**
     * Is false by default
     *
     * @return false
     */
    @Override
    public boolean isSelectableGroupAttribute() {
        return false;
    }

    /**
     * Is false by default.
     *
     * @return false
     */
    @Override
    public boolean isSelectableDirectory() {
        return false;
    }

    /**
     * Is false by default.
     *
     * @return false
     */
    @Override
    public boolean isIncludeAllDirectories() {
        return false;
    }

    /**
     * Is false by default.
     *
     * @return the readonly state
     */
    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Is true by default
     *
     * @return true
     */
    @Override
    public boolean isAllowGroupConfiguration() {
        return true;
    }

    /**
     * Is true by default
     *
     * @return true
     */
    @Override
    public boolean isCanCopyUsers() {
        return true;
    }

    /**
     * @return The attribute name that is used for the Single User search
     */
    @Override
    @Nonnull
    public String getAttributeNameForSingleUserSearch() {
        // Subclasses that look users up by another attribute override this; syncSingleUser builds
        // its reference from it.
        return "ATTR_NAME";
    }

    /**
     * Storage entries are scoped by this connector's id, so connectors never share keys.
     */
    @Override
    public Optional<String> getConnectorStorageValue(final String key) {
        return connectorService.getConnectorStorageManager().get(getId(), key);
    }

    @Override
    public void setConnectorStorageValue(final String key, final String value) {
        connectorService.getConnectorStorageManager().set(getId(), key, value);
    }

    @Override
    public boolean removeConnectorStorageValue(final String key) {
        return connectorService.getConnectorStorageManager().remove(getId(), key);
    }

    @Override
    public Map<String, String> getAllConnectorStorageValues() {
        return connectorService.getConnectorStorageManager().getAll(getId());
    }

    @Override
    public boolean isAuthorizationRequired() {
        return false;
    }

    @Override
    public boolean isNew() {
        return this.newConnector;
    }
}
