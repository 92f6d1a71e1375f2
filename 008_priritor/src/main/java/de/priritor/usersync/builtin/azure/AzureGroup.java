/*
 * Models one group entry from a Microsoft Graph group listing as Jackson binds it, and decides
 * whether the connector takes it over. getGroupType maps three flags to one AzureGroupType:
 * securityEnabled, mailEnabled, and whether groupTypes contains "Unified". isGroupAllowed then
 * checks that type against the matching fetch switch of the configuration. isValid rejects entries
 * that lack an id or name or carry another OData type. asConnectorGroup turns an accepted group
 * into a ConnectorGroup whose payload is this object as JSON.
 */
package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorGroup;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
     * Jackson puts every JSON field not bound to a declared property into this map when reading,
     * and emits the entries again as top-level fields when writing, so the JSON handed to
     * ConnectorGroup keeps attributes this class does not declare.
     */
    @JsonAnyGetter
    @JsonAnySetter
    private final Map<String, Object> properties = new HashMap<>();


    public AzureGroup() {
        // for properties only
    }

    public boolean isSecurityEnabled() {
        return securityEnabled;
    }

    public boolean isMailEnabled() {
        return mailEnabled;
    }

    /**
     * A null groupTypes list, as when the field is absent from the response, counts as not unified
     * instead of failing.
     */
    public boolean isUnified() {
        return groupTypes != null && groupTypes.contains("Unified");
    }

    /**
     * Five of the eight combinations of the three flags map to a named type. The other three fall
     * through to OTHER: nothing enabled, or unified without mail, with or without security.
     * Example: unified, mailEnabled true and securityEnabled false gives
     * OFFICE_365_GROUP_NON_SECURITY_ENABLED.
     */
    public AzureGroupType getGroupType() {
        /*
        Azure AD distribution group (e-mail distribution)
        MailEnabled = true
        SecurityEnabled = false
        GroupTypes = ""

        Azure AD mail-enabled security group
        MailEnabled = true
        SecurityEnabled = true
        GroupTypes = ""

        Azure AD security group
        MailEnabled = false
        SecurityEnabled = true
        GroupTypes = ""

        Office 365 group (public)
        MailEnabled = true
        SecurityEnabled = false
        GroupTypes = "Unified"

        Office 365 group (private)
        MailEnabled = true
        SecurityEnabled = true
        GroupTypes = "Unified"
         */
        if (!isUnified() && !mailEnabled && securityEnabled) {
            return AzureGroupType.SECURITY_GROUP;
        } else if (!isUnified() && mailEnabled && securityEnabled) {
            return AzureGroupType.MAIL_ENABLED_SECURITY_GROUP;
        } else if (isUnified() && mailEnabled && securityEnabled) {
            return AzureGroupType.OFFICE_365_GROUP_SECURITY_ENABLED;
        } else if (isUnified() && mailEnabled && !securityEnabled) {
            return AzureGroupType.OFFICE_365_GROUP_NON_SECURITY_ENABLED;
        } else if (!isUnified() && mailEnabled && !securityEnabled) {
            return AzureGroupType.DISTRIBUTION_GROUP;
        } else {
            if (logger.isTraceEnabled()) {
                logger.trace(
                        "Properties of group '{}': groupTypeUnified: {}, mailEnabled: {}, securityEnabled: {}", displayName, isUnified(),
                        mailEnabled, securityEnabled);
            }
            return AzureGroupType.OTHER;
        }
    }

    /**
     * Check basic data format, e.g. if required data exists and object is of correct type
     */
    boolean isValid() {
        // An absent @odata.type is accepted, so only a present, different type is refused; the
        // whole object is logged at debug so the offending field can be seen.
        boolean isValid = !StringUtil.isNullOrEmpty(id) && !StringUtil.isNullOrEmpty(displayName)
                          && (oDataType == null || Objects.equals("#microsoft.graph.group", oDataType));
        if (!isValid) {
            if (logger.isDebugEnabled()) {
                logger.debug("Group with unexpected format: {}", JSONUtil.asJson(this));
            }
        }
        return isValid;
    }

    /**
     * OTHER has no configuration switch, so such groups are never allowed; each named type passes
     * only when its own fetch flag is set.
     */
    boolean isGroupAllowed(@Nonnull AzureConnectorConfiguration configuration) {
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
        if (groupType == AzureGroupType.OFFICE_365_GROUP_NON_SECURITY_ENABLED &&
            configuration.isFetchOffice365GroupsNonSecurityEnabled()) {
            return true;
        }

        logger.debug("Skipping group {} because fetching of groups of type {} is not allowed.", this.displayName, groupType);

        return false;
    }


    public ConnectorGroup asConnectorGroup() {
        // Serializes the whole object, including the collected extra properties, as the raw
        // payload next to the id and display name.
        return new ConnectorGroup(id, displayName, JSONUtil.asJson(this));
    }


    /**
     * Classification produced by getGroupType; OTHER marks flag combinations that none of the
     * named kinds match.
     */
    enum AzureGroupType {
        SECURITY_GROUP,
        MAIL_ENABLED_SECURITY_GROUP,
        DISTRIBUTION_GROUP,
        OFFICE_365_GROUP_SECURITY_ENABLED,
        OFFICE_365_GROUP_NON_SECURITY_ENABLED,
        OTHER
    }

}
