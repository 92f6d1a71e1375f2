package de.priritor.usersync.spi;

import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.frontend.TargetTypeMap;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncSingleUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.SyncUserResult;
import de.priritor.usersync.api.cleanup.CleanupDecider;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.api.RequiredGroupChecker;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A connector loads users from a backend and maps them for syncing. Most boolean methods below are
 * capability flags that the configuration GUI and the sync run read.
 */
public interface Connector<T extends ConnectorConfiguration> {

  @Nonnull
  String getName();

  /**
   * @return A unique ID for this connector. must be stable to allow storing of credentials
   */
  @Nonnull
  String getUniqueId();

  /**
   * @return Timestamp of the last change to this connector (or 0 if never changed)
   */
  long getLastUpdated();

  /**
   * @return The connector's configuration
   */
  @Nonnull
  T getConfiguration();

  /**
   * Returns the attribute transformers of this connector
   * @return The transformer map
   */
  @Nonnull
  Map<String, AttributeTransformer> getAttributeTransformerMap();

  /**
   * Returns a copy of the configuration with sensitive data (like API keys, passwords) removed. Use this, if you want to return the configuration over the REST API
   * @return A sanitized copy of the configuration
   */
  @Nonnull
  ConnectorConfiguration getSanitizedConfiguration();

  /**
   * @return Returns the configuration's class
   */
  @Nonnull
  Class<T> getConfigurationClass();

  /**
   * Synchronizes users. Intended for large-scale synchronizations.
   * @param function The SyncFunction to call to take action after attributes have been loaded (like syncing to database)
   * @param syncStatus A SyncStatus to write progress and status updates to
   */
  void sync(@Nonnull SyncFunction function, @Nonnull SyncStatus syncStatus);

  /**
   * Sync only a single user. Does not create missing users and will not update any database user, that would have been deleted if doing a sync (e.g. due to missing access rights)
   *
   * @param syncRequestValue The user-identifying attribute's value.
   * @param databaseUser null, if this user currently does not exist in the database
   * @param targetTypeGroups The groups (used by multiple target types) that should be assigned to the user after syncing
   * @return A SyncSingleUserResult object
   */
  @Nonnull
  SyncSingleUserResult syncSingleUser(@Nonnull String syncRequestValue, @Nullable MapStructuredData databaseUser, @Nullable Map<String, Set<String>> targetTypeGroups, @Nullable String scoringKeys);

  /**
   * Loads user (but does not sync it). Be aware that depending on the configuration of the connection and the directories, changes can be made to the backend (so please use syncSingleUser unless you know what you are doing)
   *
   * @param identifyingAttributeValue The user-identifying attribute's value. Will use the IdentifyingAttribute (which is to be used during the sync), not the requestAttribute that is to be used when syncing a single user !
   * @param databaseUserAttributes database users' attributes
   * @return The user
   */
  @Nullable
  MapStructuredData loadUserAttributesFromBackend(@Nonnull String identifyingAttributeValue, MapStructuredData databaseUserAttributes) throws TransformationFailedException, UserFindFailedException;

  /**
   * Used for OAuth authorization-code flows.
   */
  String getAuthorizationCodeUrl();

  /**
   * Returns a human-readable description for this connector. Is used in e.g. log output.
   * @return A human-readable description of this connector
   */
  @Nonnull
  String getTypeDisplayName();

  List<String> getConnectorAttributes();

  /**
   * Maps a user, without cleanup happening
   *
   * @param databaseUser         The user (or it's attributes) as currently exists in database
   * @param connectorUser        The user (or it's attributes) as returned by the connector, NULL if not found
   * @param targetTypeGroups     The groups (for multiple target types) the user is currently a member of
   * @param timeOfRequest        When the sync was requested
   * @return The user that will be assigned to the database and a SyncUserResult
   */
  @Nonnull
  SyncUserResult syncUser(@Nullable MapStructuredData databaseUser,
                          @Nullable MapStructuredData connectorUser,
                          @Nullable AttributeIndex userIndex,
                          @Nullable Map<String, ? extends Collection<String>> targetTypeGroups,
                          long timeOfRequest) throws TransformationFailedException, UserFindFailedException;

  /**
   * Maps a user
   *
   * @param databaseUser         The user (or it's attributes) as currently exists in database. Will be NULL, if a new user is being sync'ed.
   * @param connectorUser        The user (or it's attributes) as returned by the connector, NULL if not found
   * @param targetTypeGroups     The groups (for multiple target types) the user is currently a member of
   * @param userIndex            A user index, containing some information (needed for e.g. determining if a Delta-Sync is able to find all necessary information during single user syncs)
   * @param connectorOverrideUri The URI to query, overriding the connector URI - may be NULL to use default
   * @param timeOfRequest        When the sync was requested
   * @return The user that will be assigned to the database and a SyncUserResult
   */
  @Nonnull
  SyncUserResult syncUser(@Nullable MapStructuredData databaseUser,
                          @Nullable MapStructuredData connectorUser,
                          @Nullable AttributeIndex userIndex,
                          @Nullable Map<String, ? extends Collection<String>> targetTypeGroups,
                          @Nullable String connectorOverrideUri, long timeOfRequest) throws TransformationFailedException, UserFindFailedException;

  /**
   * Returns required attribute transformation for this connector
   */
  @Nonnull
  TargetTypeMap getAttributeMappingTemplates();

  /**
   * True, if the user is allowed to edit attribute transformations in the GUI
   */
  boolean isAllowCustomAttributeMapping();

  /**
   * True, if the user is allowed to select a custom attribute the connector should use when looking up a user
   */
  boolean isAllowSelectingFindByAttribute();

  /**
   * True, if the user is allowed to alter the connector attributes
   */
  boolean isAllowCustomConnectorAttributes();

  /**
   * If true, the connector can load user attributes from backend based on the user's group attributes
   */
  boolean isSelectableGroupAttribute();

  /**
   * True, if the is allowed to alter the connector groups
   */
  boolean isAllowGroupConfiguration();

  /**
   * True, if this connector gets its users from a specific directory (and not import all users)
   */
  boolean isSelectableDirectory();

  /**
   * True, if this connector can create a new directory when syncing (if a user is from another directory, but has the same name)
   */
  boolean isAllowCreatingNewDirectory();

  /**
   * Whether this connector includes all directories
   */
  boolean isIncludeAllDirectories();

  /**
   * False, if this connector is allowed to make changes to user/groups in the database
   */
  boolean isReadOnly();

  /**
   * True if a full sync from the backend (listed users) is able
   */
  boolean isCanSync();

  /**
   * True if syncing of a single user by unique id is able
   */
  boolean isCanSyncSingleUser();

  /**
   * True if the connector can be scheduled using a CronExpression
   */
  boolean isCanBeScheduled();

  boolean isEditable();

  /**
   * True, if cleanup behaviour is editable (otherwise it must be set to 'keep')
   */
  boolean isCleanupConfigurable();

  /**
   * Indicates, if the connector is capable of copy/rename/move directory users (depending on whether users are synced by username or a unique backend identifier).
   * Connectors that do not fetch the users during a full sync won't be able to modify users
   */
  boolean isCanCopyUsers();

  /**
   * True, if this connector can test, if a user is contained in a group (e.g. an AD connector would return true if a user's "memberOf" tells it is a member of that group)
   */
  boolean isCanHaveRequiredGroups();

  /**
   * True, if the connector can use Groovy to determine group membership
   */
  boolean isCanUseRequiredConnectorGroupsGroovy();

  /**
   * True, if the connector is able to query a backend for group members (without any dynamically created LIKE queries or search filters)
   */
  boolean isCanFetchRequiredConnectorGroups();

  /**
   * True, if the connector is be able to use search queries with search filters for its groups
   */
  boolean isCanUseRequiredConnectorGroupsServerFilter();

  /**
   * Returns the connector's default RequiredGroupChecker. Will be used, if the user did not select another way of checking
   *
   * @return The connector's default way of checking for group members
   */
  @Nonnull
  RequiredGroupChecker getRequiredGroupChecker();

  /**
   * Connectors with provisioning settings
   *
   * @return true to show provisioning settings. They will still have to be activated by the user
   */
  boolean isHasProvisioningSettings();

  /**
   * Does the connector want to apply transformations returned by the API?
   */
  boolean isApplyTransformations();

  /**
   * Name of the attribute that syncSingleUser matches its request value against.
   */
  @Nonnull
  String getAttributeNameForSingleUserSearch();

  /**
   * Per-connector key/value storage. Subclasses such as AbstractOAuthConnector keep ACCESS_TOKEN,
   * REFRESH_TOKEN and ACCESS_TOKEN_EXPIRY_DATE here, keyed by the connector's unique ID.
   */
  Optional<String> getConnectorStorageValue(String key);

  void setConnectorStorageValue(String key, String value);

  /**
   * Returns whether a value was removed; callers here ignore the result.
   */
  boolean removeConnectorStorageValue(String key);

  Map<String, String> getAllConnectorStorageValues();

  boolean isAuthorizationRequired();

  boolean isNew();

  boolean isValid();

  ValidationResult checkIdentifierForSingleUserSync(IdentifierForSingleUserSync identifierForSingleUserSync, @Nonnull ValidationResult validationResult);

  /**
   * True if the connector may override the default OkHttp connect timeout.
   */
  boolean isCanOverrideDefaultConnectTimeoutForOkHttp();

  CleanupDecider getCleanupDecider();

  /**
   * Only meaningful for connectors where isCanFetchRequiredConnectorGroups is true.
   */
  Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull RequiredGroupChecker requiredGroupChecker, @Nonnull SyncStatusFacade syncStatus) throws GeneralSyncException;

  @Nonnull
  List<ConnectionTestResultEntity.EndpointResult> doConnectionTest();
}
