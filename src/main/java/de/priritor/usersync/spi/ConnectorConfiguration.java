/*
 * Defines the settings a connector is built from and that Jackson reads and writes: name and
 * directory, attribute transformation lists, group assignment and required-group lists, cleanup
 * and scheduling options, and version numbers. sanitize gives a copy meant to leave out sensitive
 * values before it is returned over the REST API. The connectorClass property is always derived
 * from tellConnectorClass when written, and a value read in is discarded.
 */
package de.priritor.usersync.spi;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@JsonAutoDetect
public interface ConnectorConfiguration {

  /**
   * Interface fields are implicitly public static final, so these key strings are shared constants
   * for every implementation.
   */
  String UNIQUE_ID = "uniqueId";
  String CONNECTOR_CLASS = "connectorClass";
  String UNKNOWN_ID = "unknown";
  String DIRECTORY = "directoryId";

  @Nonnull
  String getName();

  void setName(@Nullable String name);

  long getDirectoryId();

  void setDirectoryId(long directoryId);

  @Nonnull
  List<AttributeTransformationConfig> getAttributeTransformationConfigs();

  @Nonnull
  List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs();

  boolean isDropUnmatchedGroups();

  /**
   * @return A unique ID for this connector. must be stable to allow storing of credentials
   */
  @Nonnull
  String getUniqueId();

  @Nonnull
  List<String> getGroupsToAssignAlways();

  @Nonnull
  List<String> getGroupsToAssignNever();

  @Nonnull
  List<String> getGroupsToAssignFilter();

  @Nonnull
  List<String> getGroupsToKeep();

  @Nonnull
  List<String> getRequiredGroups();

  @Nonnull
  String getDefaultFindByAttributeName();

  @Nonnull
  CleanupBehaviour getCleanupBehaviour();

  void setCleanupBehaviour(@Nonnull CleanupBehaviour cleanupBehaviour);

  boolean isUseGroovyCleanupDecider();

  boolean isRemoveAllGroupAssignmentsOnCleanup();

  void setRemoveAllGroupAssignmentsOnCleanup(boolean removeAllGroupAssignments);

  @Nullable
  String getGroovyCleanupDeciderCode();

  boolean isOverrideReadOnlyDirectoryCheck();

  boolean isScheduled();

  @Nonnull
  String getCronExpression();

  @Nonnull
  String getFindByAttributeName();

  @Nonnull
  AtlasUserAdapter.CopyBehaviour getCopyBehaviour();

  @Nonnull
  List<String> getRequiredConnectorGroups();

  @Nullable
  String getRequiredConnectorGroupsGroovy();

  @Nullable
  String getRequiredConnectorGroupsServerFilter();

  boolean isUseRequiredConnectorGroupsGroovy();

  boolean isUseRequiredConnectorGroupsServerFilter();

  int getResultsToKeep();

  @Nonnull
  ConnectorConfiguration sanitize();

  int getVersion();

  int getInitialVersion();

  /**
   * JsonIgnore keeps the Class object itself out of JSON; its name is emitted through
   * getConnectorClass instead.
   */
  @JsonIgnore
  Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass();

  /**
   * getCanonicalName gives the dotted source-style name, and returns null for local or anonymous
   * classes.
   */
  default String getConnectorClass() {
    return tellConnectorClass().getCanonicalName();
  }

  /**
   * The empty setter gives Jackson a target for an incoming connectorClass property; the value is
   * discarded, so the class still comes only from tellConnectorClass.
   */
  default void setConnectorClass(String connectorClassName) {}

  /**
   * Can synchronization with this connector be performed?
   * @return true, if synchronization should be enabled
   */
  boolean isSyncEnabled();

  boolean isDisableNotFoundUser();

  AttributeTransformationConfig getDisableNotFoundLookupTransformation();

  String getDisableNotFoundUserLookupAttribute();

  boolean isIgnoreRequiredConnectorGroupsOnSingleUserSync();

  boolean isTrackMemoryUsage();
}
