package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group object as read from a Microsoft Graph JSON response; the three flags plus groupTypes
 * decide which kind of group it is and whether it gets synced.
 */
@JsonAutoDetect
public class AzureGroup {
    private static final Logger logger = LoggerFactory.getLogger(AzureGroup.class);

    @JsonProperty
    private String id;

    @JsonProperty
    private String displayName;

    @JsonProperty
    private List<String> groupTypes;

    @JsonProperty
    private boolean securityEnabled;

    @JsonProperty
    private boolean mailEnabled;

    @JsonProperty("@odata.type")
    private String oDataType;

    /**
     * Collects all JSON properties not mapped to a field, so they are kept when this object is serialized again.
     */
    @JsonAnyGetter
    @JsonAnySetter
    private final Map<String, Object> properties = new HashMap<>();

    /**
     * Kinds of groups derived from groupTypes, mailEnabled and securityEnabled; OTHER covers every
     * flag combination without a named kind.
     */
    enum AzureGroupType {
        SECURITY_GROUP, MAIL_ENABLED_SECURITY_GROUP, DISTRIBUTION_GROUP, OFFICE_365_GROUP_SECURITY_ENABLED, OFFICE_365_GROUP_NON_SECURITY_ENABLED, OTHER
    }

    public boolean isSecurityEnabled() {
        return securityEnabled;
    }

    public boolean isMailEnabled() {
        return mailEnabled;
    }

    /**
     * A missing groupTypes list counts as not unified, so a group with no groupTypes still gets a
     * type.
     */
    public boolean isUnified() {
        return groupTypes != null && groupTypes.contains("Unified");
    }

    /**
     * Use combinations of groupTypes.contains("Unified"), isSecurityEnabled() and isMailEnabled():
     * 
     * <ul>
     * <li>SECURITY_GROUP: !isUnified() && !mailEnabled && securityEnabled
     * <li>MAIL_ENABLED_SECURITY_GROUP: !isUnified() && mailEnabled && securityEnabled
     * <li>OFFICE_365_GROUP_SECURITY_ENABLED: isUnified() && mailEnabled && securityEnabled
     * <li>OFFICE_365_GROUP_NON_SECURITY_ENABLED: isUnified() && mailEnabled && !securityEnabled
     * <li>DISTRIBUTION_GROUP: !isUnified() && mailEnabled && !securityEnabled
     * <li>OTHER: other combinations
     * </ul>
     * 
     * @return Detected type, or {@link AzureGroupType#OTHER} if it matched none of the other types.
     */
    public AzureGroupType getGroupType() {
        // The five checks are mutually exclusive, so their order does not change the result.
        // Unified with no mail and no security, and non-unified with neither flag, both fall
        // through to OTHER.
        if (!isUnified() && !mailEnabled && securityEnabled) {
            return AzureGroupType.SECURITY_GROUP;
        }
        if (!isUnified() && mailEnabled && securityEnabled) {
            return AzureGroupType.MAIL_ENABLED_SECURITY_GROUP;
        }
        if (isUnified() && mailEnabled && securityEnabled) {
            return AzureGroupType.OFFICE_365_GROUP_SECURITY_ENABLED;
        }
        if (isUnified() && mailEnabled && !securityEnabled) {
            return AzureGroupType.OFFICE_365_GROUP_NON_SECURITY_ENABLED;
        }
        if (!isUnified() && mailEnabled && !securityEnabled) {
            return AzureGroupType.DISTRIBUTION_GROUP;
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Properties of group '{}': groupTypeUnified: {}, mailEnabled: {}, securityEnabled: {}", displayName, isUnified(), mailEnabled, securityEnabled);
        }
        return AzureGroupType.OTHER;
    }

    /**
     * Checks if this group has the basic properties like ID,...
     * 
     * @return True if this is a valid group, false otherwise
     */
    boolean isValid() {
        // A missing @odata.type is accepted; a present one must equal the Graph group type
        // exactly. Empty id or displayName makes the group invalid.
        boolean isValid = !StringUtil.isNullOrEmpty(id) && !StringUtil.isNullOrEmpty(displayName) && (oDataType == null || Objects.equals("#microsoft.graph.group", oDataType));
        if (!isValid) {
            if (logger.isDebugEnabled()) {
                logger.debug("Group with unexpected format: {}", JSONUtil.asJson(this));
            }
        }
        return isValid;
    }

    /**
     * Uses the given {@link AzureConnectorConfiguration} to determine whether this group can be fetched.
     * 
     * @param configuration
     *            Configuration used for this connector
     * @return True if we should fetch the group
     */
    boolean isGroupAllowed(@Nonnull AzureConnectorConfiguration configuration) {
        // OTHER never matches a setting below, so such groups are always skipped, whatever the
        // configuration says.
        AzureGroupType groupType = getGroupType();
        if (groupType == AzureGroupType.SECURITY_GROUP && configuration.isFetchSecurityGroups()) {
            return true;
        }
        if (groupType == AzureGroupType.MAIL_ENABLED_SECURITY_GROUP && configuration.isFetchMailEnabledSecurityGroups()) {
            return true;
        }
        if (groupType == AzureGroupType.DISTRIBUTION_GROUP && configuration.isFetchDistributionGroups()) {
            return true;
        }
        if (groupType == AzureGroupType.OFFICE_365_GROUP_SECURITY_ENABLED && configuration.isFetchOffice365GroupsSecurityEnabled()) {
            return true;
        }
        if (groupType == AzureGroupType.OFFICE_365_GROUP_NON_SECURITY_ENABLED && configuration.isFetchOffice365GroupsNonSecurityEnabled()) {
            return true;
        }
        logger.debug("Skipping group {} because fetching of groups of type {} is not allowed.", displayName, groupType);
        return false;
    }

    /**
     * The whole object, including unmapped properties, is stored as JSON on the connector group.
     */
    public ConnectorGroup asConnectorGroup() {
        return new ConnectorGroup(id, displayName, JSONUtil.asJson(this));
    }
}
