package de.priritor.usersync.spi;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Jackson uses default auto-detection for implementations; tellConnectorClass is kept out of the
 * JSON.
 */
@JsonAutoDetect
public interface ConnectorConfiguration {

    /**
     * The name of the connector
     *
     * @return Name
     */
    @Nonnull
    String getName();

    /**
     * The name of the connector
     *
     * @param name Name to set
     */
    void setName(@Nullable String name);

    /**
     * The id of the directory that belongs to this Connector
     *
     * @return Directory Id
     */
    long getDirectoryId();

    /**
     * The id of the directory that belongs to this Connector
     *
     * @param directoryId the directory Id to set
     */
    void setDirectoryId(long directoryId);

    /**
     * Gets a List of Transformation Configurations
     *
     * @return List of Transformation Configurations
     * @see #createDefaultAttributeTransformationConfigs()
     */
    @Nonnull
    List<AttributeTransformationConfig> getAttributeTransformationConfigs();

    /**
     * Create a Pre-Filled List of Transformation Configurations for User Attribute Mapping
     *
     * @return A fresh list of default attribute configurations
     */
    @Nonnull
    List<AttributeTransformationConfig> createDefaultAttributeTransformationConfigs();

    // Sync Settings

    /**
     * Remove all unmatched groups
     *
     * @return {@code true} if all groups shall be removed
     */
    boolean isDropUnmatchedGroups();

    /**
     * Unique Id of the Connector (might be same as UUID or be different,
     * if you have own unique IDs to identify users in external services)
     *
     * @return Unique Id of the Connector
     */
    @Nonnull
    String getUniqueId();

    /**
     * Gets a list with Groups to assign always
     *
     * @return a list with group names (may be empty)
     */
    @Nonnull
    List<String> getGroupsToAssignAlways();

    /**
     * Gets a list with Groups to never assign
     *
     * @return a list with group names (may be empty)
     */
    @Nonnull
    List<String> getGroupsToAssignNever();

    /**
     * Gets a list with Groups to assign as filter
     *
     * @return a list with group names - actually assigned remote groups must match one of the groups listed here (may be empty)
     */
    @Nonnull
    List<String> getGroupsToAssignFilter();

    /**
     * Gets a list with Groups that should be kept,
     * even if they're not in the list of the assigned groups
     * aka a Whitelist
     *
     * @return a list with group names (may be empty)
     */
    @Nonnull
    List<String> getGroupsToKeep();

    /**
     * Get a list of required remote groups
     *
     * @return List of required remote groups
     */
    @Nonnull
    List<String> getRequiredGroups();

    /**
     * Default attribute to look for to find a user
     *
     * @return Attribute name used to lookup user (e.g. username, email, ...)
     */
    @Nonnull
    String getDefaultFindByAttributeName();

    /**
     * Behaviour on cleanup routine (delete from database or disable)
     *
     * @return Behaviour to apply on clean up
     * @see CleanupBehaviour
     */
    @Nonnull
    CleanupBehaviour getCleanupBehaviour();

    /**
     * Returns if Groovy script for Cleanup Decider shall be used.
     *
     * @return {@code true} if Groovy script for Cleanup Decider shall be used
     */
    boolean isUseGroovyCleanupDecider();

    /**
     * Returns Groovy script for Cleanup Decider.
     *
     * @return Groovy Script code
     */
    @Nullable
    String getGroovyCleanupDeciderCode();

    /**
     * Whether the check that the target directory is read-only is bypassed; the flag is only
     * declared here.
     */
    boolean isOverrideReadOnlyDirectoryCheck();

    /**
     * Whether the connector runs on a schedule given by getCronExpression.
     */
    boolean isScheduled();

    /**
     * Cron expression for scheduled runs; declared non-null even when scheduling is off.
     */
    @Nonnull
    String getCronExpression();

    /**
     * Attribute name where to search for users
     *
     * @return attribute name where to search for users
     */
    @Nonnull
    String getFindByAttributeName();

    /**
     * Behaviour when copying users from IDP into user objects
     *
     * @return Behaviour when copying users
     * @see AtlasUserAdapter.CopyBehaviour
     */
    @Nonnull
    AtlasUserAdapter.CopyBehaviour getCopyBehaviour();

    /**
     * Gets a list of required connector groups
     *
     * @return List of group names
     */
    @Nonnull
    List<String> getRequiredConnectorGroups();

    /**
     * Returns Groovy script that decides if required connector groups are fulfilled. Can return null, if not using Groovy.
     *
     * @return Groovy Script code
     */
    @Nullable
    String getRequiredConnectorGroupsGroovy();

    /**
     * Returns if Groovy script for required connector groups shall be used.
     *
     * @return {@code true} if Groovy script for required connector groups shall be used
     */
    boolean isUseRequiredConnectorGroupsGroovy();

    /**
     * Number of sync results to retain; the range is not enforced here.
     */
    int getResultsToKeep();

    /**
     * Remove cruft from the configuration
     *
     * @return cleaned up configuration
     */
    @Nonnull
    ConnectorConfiguration sanitize();

    /**
     * A version number for the configuration with which this Connector was created.
     *
     * @return version number
     */
    int getVersion();

    /**
     * The initial version number for the configuration with which this Connector was created.
     *
     * @return version number
     */
    int getInitialVersion();

    /**
     * Return class instance of connector
     *
     * @return class instance of connector
     */
    @JsonIgnore
    Class<? extends Connector<? extends ConnectorConfiguration>> tellConnectorClass();

    /**
     * Whether synchronisation is enabled for this connector.
     */
    boolean isSyncEnabled();

    /**
     * Whether users not found remotely are disabled, using the lookup attribute and transformation
     * below.
     */
    boolean isDisableNotFoundUser();

    /**
     * Transformation applied for the not-found user lookup; may return null, as it carries no
     * annotation.
     */
    AttributeTransformationConfig getDisableNotFoundLookupTransformation();

    /**
     * Attribute used to look up users when disabling those not found; no null contract is
     * declared.
     */
    String getDisableNotFoundUserLookupAttribute();

    /**
     * Whether required connector group checks are skipped when a single user is synced.
     */
    boolean isIgnoreRequiredConnectorGroupsOnSingleUserSync();
}
