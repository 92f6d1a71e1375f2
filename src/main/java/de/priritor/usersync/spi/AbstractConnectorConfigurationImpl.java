package de.priritor.usersync.spi;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.retransform.config.AttributeTransformationConfig;
import de.priritor.retransform.config.Source;
import de.priritor.retransform.config.Target;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.jetbrains.annotations.Nullable;

/**
 * Shared base for connector configurations, holding every common setting with a non-null default.
 * Subclasses supply the default attribute transformations and the default find-by attribute name.
 */
public abstract class AbstractConnectorConfigurationImpl implements ConnectorConfiguration {

    /**
     * Schema version given to new configurations as both version and initialVersion. The copy
     * constructor overwrites both with the source's values, so copying keeps older versions as
     * they are.
     */
    public static final int NEWEST_VERSION = 2;
    /**
     * Transformation that copies the source attribute GROUPS into the system target ATTR_GROUPS.
     */
    public static final AttributeTransformationConfig GROUP_TRANSFORMATION = new AttributeTransformationConfig(
        Source.createSingle("GROUPS"), new Target(Target.Type.SYSTEM, "ATTR_GROUPS"), false, true);

    @Nonnull
    private String uniqueId = UUID.randomUUID().toString();
    @Nonnull
    private String name = "";

    @Nonnull
    private List<AttributeTransformationConfig> attributeTransformationConfigs = new ArrayList<>(createDefaultAttributeTransformationConfigs());

    @Nonnull
    protected CleanupBehaviour cleanupBehaviour = CleanupBehaviour.DISABLE;
    @Nonnull
    private List<String> requiredConnectorGroups = Collections.emptyList();
    @Nonnull
    private List<String> requiredGroups = Collections.emptyList();
    @Nonnull
    private List<String> groupsToAssignAlways = Collections.emptyList();
    @Nonnull
    private List<String> groupsToAssignNever = Collections.emptyList();
    @Nonnull
    private List<String> groupsToKeep = Collections.emptyList();
    @Nonnull
    private List<String> groupsToAssignFilter = Collections.emptyList();
    @Nonnull
    private String cronExpression = "0 0 2 * * ?";
    @Nonnull
    private String findByAttributeName = getDefaultFindByAttributeName();
    @Nonnull
    private AtlasUserAdapter.CopyBehaviour copyBehaviour = AtlasUserAdapter.CopyBehaviour.COPY;

    @Nonnull
    private AttributeTransformationConfig disableNotFoundUserLookupTransformation = AttributeTransformationConfig.create("identifier");
    @Nonnull
    private String disableNotFoundUserLookupAttribute = "ATTR_NAME";

    private boolean useGroovyCleanupDecider = false;
    private boolean removeAllGroupAssignmentsOnCleanup = false;
    /**
     * Default Groovy decider. It cleans up a user whose timestamp is older than the start of the
     * current sync.
     */
    private String groovyCleanupDeciderCode = "boolean shouldCleanup(AtlasUser atlasUser, long syncStartedAtTimestamp) {\n"
            + "    return timestamp(atlasUser) < syncStartedAtTimestamp\n"
            + "}";

    private boolean dropUnmatchedGroups;
    private long directoryId;
    private boolean scheduled;
    private boolean overrideReadOnlyDirectoryCheck = false;

    private boolean syncEnabled = true;

    private boolean disableNotFoundUser = false;

    private boolean trackMemoryUsage = false;

    private boolean ignoreRequiredConnectorGroupsOnSingleUserSync = false;
    private boolean useRequiredConnectorGroupsGroovy = false;
    private boolean useRequiredConnectorGroupsServerFilter = false;
    private String requiredConnectorGroupsServerFilter;
    /**
     * Default Groovy predicate. It marks no group as required until it is replaced.
     */
    private String requiredConnectorGroupsGroovy = "boolean isRequiredGroup(StructuredData groupData) {\n"
            + "    return false\n"
            + "}";

    private int version = NEWEST_VERSION;
    private int initialVersion = NEWEST_VERSION;
    /**
     * Number of sync results to keep, 5 by default. The setter does not check the range, so zero
     * or negative values are stored as given.
     */
    private int resultsToKeep = 5;

    protected AbstractConnectorConfigurationImpl() {
    }

    /**
     * Copy constructor that copies every setting through the setters, so null values from the
     * source follow each setter's null rule. A setting added later must also be copied here, or
     * copies fall back to the default.
     */
    protected AbstractConnectorConfigurationImpl(@Nonnull ConnectorConfiguration other) {
        this.setUniqueId(other.getUniqueId());
        this.setName(other.getName());
        this.setAttributeTransformationConfigs(other.getAttributeTransformationConfigs());
        this.setCleanupBehaviour(other.getCleanupBehaviour());

        this.setRequiredGroups(other.getRequiredGroups());
        this.setRequiredConnectorGroups(other.getRequiredConnectorGroups());
        this.setGroupsToAssignAlways(other.getGroupsToAssignAlways());
        this.setGroupsToAssignNever(other.getGroupsToAssignNever());
        this.setGroupsToKeep(other.getGroupsToKeep());
        this.setGroupsToAssignFilter(other.getGroupsToAssignFilter());
        this.setCronExpression(other.getCronExpression());
        this.setFindByAttributeName(other.getFindByAttributeName());
        this.setCopyBehaviour(other.getCopyBehaviour());
        this.setDropUnmatchedGroups(other.isDropUnmatchedGroups());
        this.setDirectoryId(other.getDirectoryId());
        this.setScheduled(other.isScheduled());
        this.setResultsToKeep(other.getResultsToKeep());
        // Copies version and initialVersion from the source, so NEWEST_VERSION is not forced onto
        // copied configurations.
        this.setVersion(other.getVersion());
        this.setInitialVersion(other.getInitialVersion());
        this.setOverrideReadOnlyDirectoryCheck(other.isOverrideReadOnlyDirectoryCheck());
        this.setSyncEnabled(other.isSyncEnabled());
        this.setDisableNotFoundUser(other.isDisableNotFoundUser());
        this.setDisableNotFoundLookupTransformation(other.getDisableNotFoundLookupTransformation());
        this.setDisableNotFoundUserLookupAttribute(other.getDisableNotFoundUserLookupAttribute());
        this.setIgnoreRequiredConnectorGroupsOnSingleUserSync(other.isIgnoreRequiredConnectorGroupsOnSingleUserSync());
        this.setUseGroovyCleanupDecider(other.isUseGroovyCleanupDecider());
        this.setGroovyCleanupDeciderCode(other.getGroovyCleanupDeciderCode());
        this.setUseRequiredConnectorGroupsGroovy(other.isUseRequiredConnectorGroupsGroovy());
        this.setRequiredConnectorGroupsGroovy(other.getRequiredConnectorGroupsGroovy());
        this.setUseRequiredConnectorGroupsServerFilter(other.isUseRequiredConnectorGroupsServerFilter());
        this.setRequiredConnectorGroupsServerFilter(other.getRequiredConnectorGroupsServerFilter());
        this.setTrackMemoryUsage(other.isTrackMemoryUsage());
        this.setRemoveAllGroupAssignmentsOnCleanup(other.isRemoveAllGroupAssignmentsOnCleanup());
    }

    /**
     * Null is ignored and the current id is kept, so the id is never null.
     */
    public void setUniqueId(String uniqueId) {
        if (uniqueId != null) {
            this.uniqueId = uniqueId;
        }
    }

    @Override
    public void setName(String name) {
        if (name != null) {
            this.name = name;
        }
    }

    public void setAttributeTransformationConfigs(List<AttributeTransformationConfig> attributeTransformationConfigs) {
        // Stores a defensive copy, so later changes to the caller's list do not reach this
        // configuration. A null argument throws NullPointerException here.
        this.attributeTransformationConfigs = new ArrayList<>(attributeTransformationConfigs);
    }

    @Override
    public void setCleanupBehaviour(@Nonnull CleanupBehaviour cleanupBehaviour) {
        this.cleanupBehaviour = cleanupBehaviour;
    }

    /**
     * Unlike the other group setters, this keeps the caller's list itself, not a copy.
     */
    public void setRequiredGroups(List<String> requiredGroups) {
        if (requiredGroups != null) {
            this.requiredGroups = requiredGroups;
        }
    }

    public void setGroupsToAssignAlways(List<String> groupsToAssignAlways) {
        if (groupsToAssignAlways != null) {
            // Stores a defensive copy. Null leaves the current list in place.
            this.groupsToAssignAlways = new ArrayList<>(groupsToAssignAlways);
        }
    }

    public void setGroupsToAssignNever(List<String> groupsToAssignNever) {
        if (groupsToAssignNever != null) {
            this.groupsToAssignNever = new ArrayList<>(groupsToAssignNever);
        }
    }

    public void setGroupsToKeep(List<String> groupsToKeep) {
        if (groupsToKeep != null) {
            this.groupsToKeep = new ArrayList<>(groupsToKeep);
        }
    }

    public void setGroupsToAssignFilter(List<String> groupsToAssignFilter) {
        if (groupsToAssignFilter != null) {
            this.groupsToAssignFilter = new ArrayList<>(groupsToAssignFilter);
        }
    }

    public void setCronExpression(String cronExpression) {
        if (cronExpression != null) {
            this.cronExpression = cronExpression;
        }
    }

    public void setFindByAttributeName(String findByAttributeName) {
        if (findByAttributeName != null) {
            this.findByAttributeName = findByAttributeName;
        }
    }

    public void setCopyBehaviour(AtlasUserAdapter.CopyBehaviour copyBehaviour) {
        if (copyBehaviour != null) {
            this.copyBehaviour = copyBehaviour;
        }
    }

    public void setDropUnmatchedGroups(boolean dropUnmatchedGroups) {
        this.dropUnmatchedGroups = dropUnmatchedGroups;
    }

    @Override
    public void setDirectoryId(long directoryId) {
        this.directoryId = directoryId;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public void setInitialVersion(int initialVersion) {
        this.initialVersion = initialVersion;
    }

    @Nonnull
    @Override
    public List<String> getRequiredConnectorGroups() {
        return requiredConnectorGroups;
    }

    @Nullable
    @Override
    public String getRequiredConnectorGroupsGroovy() {
        return requiredConnectorGroupsGroovy;
    }

    public void setRequiredConnectorGroupsGroovy(@Nullable String requiredConnectorGroupsGroovy) {
        this.requiredConnectorGroupsGroovy = requiredConnectorGroupsGroovy;
    }

    @Override
    public boolean isUseRequiredConnectorGroupsGroovy() {
        return useRequiredConnectorGroupsGroovy;
    }

    public void setUseRequiredConnectorGroupsGroovy(boolean useRequiredConnectorGroupsGroovy) {
        this.useRequiredConnectorGroupsGroovy = useRequiredConnectorGroupsGroovy;
    }

    @Nullable
    @Override
    public String getRequiredConnectorGroupsServerFilter() {
        return requiredConnectorGroupsServerFilter;
    }

    public void setRequiredConnectorGroupsServerFilter(@Nullable String requiredConnectorGroupsServerFilter) {
        this.requiredConnectorGroupsServerFilter = requiredConnectorGroupsServerFilter;
    }

    @Override
    public boolean isUseRequiredConnectorGroupsServerFilter() {
        return useRequiredConnectorGroupsServerFilter;
    }

    public void setUseRequiredConnectorGroupsServerFilter(boolean useRequiredConnectorGroupsServerFilter) {
        this.useRequiredConnectorGroupsServerFilter = useRequiredConnectorGroupsServerFilter;
    }

    /**
     * Null resets the list to an empty immutable list instead of keeping the old value, so callers
     * can clear it with null. A non-null list is kept without copying.
     */
    public void setRequiredConnectorGroups(List<String> requiredConnectorGroups) {
        if (requiredConnectorGroups == null) {
            this.requiredConnectorGroups = Collections.emptyList();
        } else {
            this.requiredConnectorGroups = requiredConnectorGroups;
        }
    }

    @Override
    public boolean isOverrideReadOnlyDirectoryCheck() {
        return overrideReadOnlyDirectoryCheck;
    }

    public void setOverrideReadOnlyDirectoryCheck(boolean overrideReadOnlyDirectoryCheck) {
        this.overrideReadOnlyDirectoryCheck = overrideReadOnlyDirectoryCheck;
    }

    @Nonnull
    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    @Nonnull
    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getDirectoryId() {
        return directoryId;
    }

    @Nonnull
    @Override
    public List<AttributeTransformationConfig> getAttributeTransformationConfigs() {
        // Returns the internal list itself, so changes made by callers alter this configuration.
        return attributeTransformationConfigs;
    }

    @Nonnull
    @Override
    public CleanupBehaviour getCleanupBehaviour() {
        return cleanupBehaviour;
    }

    @Nonnull
    @Override
    public String getCronExpression() {
        return cronExpression;
    }

    @Override
    public boolean isScheduled() {
        return scheduled;
    }

    @Nonnull
    @Override
    public AtlasUserAdapter.CopyBehaviour getCopyBehaviour() {
        return copyBehaviour;
    }

    @Nonnull
    @Override
    public String getFindByAttributeName() {
        return findByAttributeName;
    }

    @Override
    public boolean isDropUnmatchedGroups() {
        return dropUnmatchedGroups;
    }

    @Nonnull
    @Override
    public List<String> getRequiredGroups() {
        return requiredGroups;
    }

    @Nonnull
    @Override
    public List<String> getGroupsToAssignAlways() {
        return groupsToAssignAlways;
    }

    @Nonnull
    @Override
    public List<String> getGroupsToAssignNever() {
        return groupsToAssignNever;
    }

    @Nonnull
    @Override
    public List<String> getGroupsToAssignFilter() {
        return groupsToAssignFilter;
    }

    @Nonnull
    @Override
    public List<String> getGroupsToKeep() {
        return groupsToKeep;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public int getInitialVersion() {
        return initialVersion;
    }

    @Override
    public int getResultsToKeep() {
        return resultsToKeep;
    }

    public void setResultsToKeep(int resultsToKeep) {
        this.resultsToKeep = resultsToKeep;
    }

    @Override
    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    @Override
    public boolean isDisableNotFoundUser() {
        return disableNotFoundUser;
    }

    public void setDisableNotFoundUser(boolean disableNotFoundUser) {
        this.disableNotFoundUser = disableNotFoundUser;
    }

    @Override
    public AttributeTransformationConfig getDisableNotFoundLookupTransformation() {
        // Not marked Nonnull like its field, but the field has a default and is only replaced
        // through a Nonnull-annotated setter.
        return disableNotFoundUserLookupTransformation;
    }

    public void setDisableNotFoundLookupTransformation(@Nonnull AttributeTransformationConfig disableNotFoundUserLookupTransformation) {
        this.disableNotFoundUserLookupTransformation = disableNotFoundUserLookupTransformation;
    }

    @Nonnull
    @Override
    public String getDisableNotFoundUserLookupAttribute() {
        return disableNotFoundUserLookupAttribute;
    }

    public void setDisableNotFoundUserLookupAttribute(@Nonnull String disableNotFoundUserLookupAttribute) {
        this.disableNotFoundUserLookupAttribute = disableNotFoundUserLookupAttribute;
    }

    @Override
    public boolean isIgnoreRequiredConnectorGroupsOnSingleUserSync() {
        return ignoreRequiredConnectorGroupsOnSingleUserSync;
    }

    public void setIgnoreRequiredConnectorGroupsOnSingleUserSync(boolean ignoreRequiredConnectorGroupsOnSingleUserSync) {
        this.ignoreRequiredConnectorGroupsOnSingleUserSync = ignoreRequiredConnectorGroupsOnSingleUserSync;
    }

    @Override
    public boolean isUseGroovyCleanupDecider() {
        return useGroovyCleanupDecider;
    }

    public void setUseGroovyCleanupDecider(boolean useGroovyCleanupDecider) {
        this.useGroovyCleanupDecider = useGroovyCleanupDecider;
    }

    @Override
    public boolean isRemoveAllGroupAssignmentsOnCleanup() {
        return removeAllGroupAssignmentsOnCleanup;
    }

    @Override
    public void setRemoveAllGroupAssignmentsOnCleanup(boolean removeAllGroupAssignmentsOnCleanup) {
        this.removeAllGroupAssignmentsOnCleanup = removeAllGroupAssignmentsOnCleanup;
    }

    @Nullable
    @Override
    public String getGroovyCleanupDeciderCode() {
        return groovyCleanupDeciderCode;
    }

    /**
     * Accepts null with no check. The getter is marked Nullable for this reason.
     */
    public void setGroovyCleanupDeciderCode(String groovyCleanupDeciderCode) {
        this.groovyCleanupDeciderCode = groovyCleanupDeciderCode;
    }

    @Override
    public boolean isTrackMemoryUsage() {
        return trackMemoryUsage;
    }

    public void setTrackMemoryUsage(boolean trackMemoryUsage) {
        this.trackMemoryUsage = trackMemoryUsage;
    }
}
