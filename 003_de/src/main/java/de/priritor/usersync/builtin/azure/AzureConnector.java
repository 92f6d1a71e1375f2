/*
 * Synchronizes Azure AD users from the Microsoft Graph API into AtlasUser objects and hands each
 * one to a SyncFunction. doSync first makes sure a usable access token exists. With no required
 * groups it then pages through every user. With required groups it first collects the IDs of
 * matching groups and then pages through the members of each of those groups. Every user JSON
 * object goes through createAtlasUser, which merges in manager attributes, maps the attributes,
 * resolves group memberships and builds the user. Every Graph GET goes through performGetRequest,
 * which retries once on 401 or 429. State shared across calls lives in connector storage under
 * ACCESS_TOKEN, REFRESH_TOKEN and tenantType.
 */
package de.priritor.usersync.builtin.azure;

import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.ValidationResult;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.AuthorizationFailedException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.ConnectorFactoryNotAvailableException;
import de.priritor.usersync.api.exception.ConnectorNotFoundException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.api.exception.TransformationFailedException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.api.mapping.AttributeMapping;
import de.priritor.usersync.builtin.oauth.AbstractOauthConnector;
import de.priritor.usersync.builtin.oauth.OAuth2Connector;
import de.priritor.usersync.transformer.AttributeTransformerFactory;
import de.priritor.usersync.util.FieldCombiner;
import de.priritor.usersync.util.Utils;

import java.io.IOException;
import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An OAuth connector for Azure AD. It obtains an access token either through a stored refresh
 * token or through the inherited flow, and it keeps one HTTP client for all Graph and token
 * requests.
 */
@JsonAutoDetect
public class AzureConnector extends AbstractOauthConnector<AzureConnectorConfiguration> implements OAuth2Connector {

    private static final Logger logger = LoggerFactory.getLogger(AzureConnector.class);

    /* below this number of memberOf entries, the expanded memberOf attribute is used directly */
    private static final int EXPAND_MEMBER_OF_MAX_COUNT = 20;

    protected static final String AUTHORIZATION = "Authorization";

    /**
     * HTTP status that sends performGetRequest into handleRateLimit and then into a single retry.
     */
    private static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;

    /**
     * OData query parameter that limits which user properties Graph returns. Its value is built by
     * getSelectStringUser or getSelectStringManager.
     */
    private static final String QUERY_PARAM_SELECT = "$select";

    /**
     * OData query parameter used only to inline memberOf on user requests for B2B tenants, when
     * transitive memberships are not requested.
     */
    private static final String QUERY_PARAM_EXPAND = "$expand";

    /**
     * Response key that holds the full URL of the next page. Every paging loop here stops when it
     * is absent or empty.
     */
    private static final String DATA_NEXTLINK = "@odata.nextLink";

    private static final String ACCOUNTENABLED = "accountEnabled";
    private static final String DISPLAYNAME = "displayName";
    private static final String MEMBER_OF = "memberOf";
    private static final String TRANSITIVE_MEMBER_OF = "transitiveMemberOf";
    private static final String USERPRINCIPALNAME = "userPrincipalName";
    private static final String VALUE = "value";

    /**
     * Marks mapping fields that are read from the user's manager. The prefix is stripped for the
     * manager request and added back to the keys of the returned attributes.
     */
    private static final String PREFIX_MANAGER = "manager.";

    /**
     * Used both as the connector storage key for the cached tenant type and as the property read
     * from the organization response.
     */
    private static final String TENANT_TYPE = "tenantType";

    /**
     * Appended to messages for token failures and 403 responses.
     */
    private static final String PERMISSION_WARNING =
            "Please make sure to set the required permissions and grant admin consent in the " +
                    "Azure portal as described in the documentation.";

    /**
     * Built once per connector instance with the configured connect and read timeouts, in seconds.
     * It serves both Graph GETs and refresh-token POSTs.
     */
    private final OkHttpClient okHttpClient;

    /**
     * Supplies the absolute base URL from which the redirect URI and the reset link in validation
     * messages are built.
     */
    private final ApplicationProperties applicationProperties;

    /**
     * Classification derived by detectGroupType from a group's groupTypes, mailEnabled and
     * securityEnabled values. Each type except OTHER has its own configuration flag in
     * isGroupAllowed, and OTHER is never allowed.
     */
    private enum AzureGroupType {
        SECURITY_GROUP,
        MAIL_ENABLED_SECURITY_GROUP,
        DISTRIBUTION_GROUP,
        OFFICE_365_GROUP_SECURITY_ENABLED,
        OFFICE_365_GROUP_NON_SECURITY_ENABLED,
        OTHER
    }

    /**
     * Result of mapping the stored tenantType string: "AAD" becomes B2B, "AAD B2C" becomes B2C and
     * anything else, including a failed lookup, becomes UNKNOWN.
     */
    private enum AzureTenantType {
        B2B,
        B2C,
        UNKNOWN
    }

    /**
     * One page of groups, keyed by group ID with the display name as value, plus the next-page
     * link. A null link ends the caller's paging loop.
     */
    private static class GroupResult {
        private final String nextPageUrl;
        private final Map<String, String> groups;

        GroupResult(@Nonnull final Map<String, String> groups, @Nullable final String nextPageUrl) {
            this.groups = groups;
            this.nextPageUrl = nextPageUrl;
        }

        @Nullable
        public String getNextPageUrl() {
            return nextPageUrl;
        }

        @Nonnull
        public Map<String, String> getGroups() {
            return groups;
        }
    }

    /**
     * Builds the HTTP client from the configured timeouts. It also moves a refresh token that is
     * still held in the configuration into connector storage.
     */
    AzureConnector(final int id,
                   final ConnectorService connectorService,
                   final AzureConnectorConfiguration configuration,
                   final ApplicationProperties applicationProperties,
                   final boolean newConnector,
                   @Nonnull final AttributeTransformerFactory attributeTransformerFactory) {
        super(id, connectorService, configuration, newConnector, attributeTransformerFactory);
        this.applicationProperties = applicationProperties;
        this.okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(configuration.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(configuration.getReadTimeout(), TimeUnit.SECONDS)
                .build();
        // The move happens only when storage has no refresh token yet, so an existing stored
        // token, which may have been rotated by refreshAccessToken, is never overwritten.
        if (!Utils.isNullOrEmpty(configuration.getRefreshToken()) && !getConnectorStorageValue("REFRESH_TOKEN").isPresent()) {
            logger.warn("Transferring stored refresh token from config to connector storage.");
            setConnectorStorageValue("REFRESH_TOKEN", configuration.getRefreshToken());
            try {
                // Persists a configuration rebuilt from its builder. A failure is only logged, so
                // construction still succeeds and the token already written to storage stays
                // there.
                connectorService.configure(getId(), configuration.builder().build());
            } catch (ConnectorNotFoundException | ConnectorFactoryNotAvailableException | ConfigurationFailedException e) {
                logger.warn("Storing updated configuration failed", e);
            }
        }
    }

    @Override
    @Nonnull
    public Class<AzureConnectorConfiguration> getConfigurationClass() {
        return AzureConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public ValidationResult getValidationResult() {
        // Starts from the inherited checks and adds the Azure-specific ones to the same result.
        final ValidationResult result = super.getValidationResult();
        if (Utils.isNullOrEmpty(configuration.getDirectoryTenantId())) {
            result.add("directoryTenantId", "Directory (tenant) ID must be set.", null);
        }
        // Fetching distribution groups and non-security Office 365 groups is allowed, but each
        // adds a notice to its field.
        if (configuration.isFetchDistributionGroups()) {
            result.add("fetchDistributionGroups", null, "Fetching Distribution Groups is enabled." +
                    " This may have security implications." +
                    " Please <a target=\"_blank\" href=\"https://wiki.vendor.example/go/usersync/azure/grouptypes\">check our documentation</a> for more information.");
        }
        if (configuration.isFetchOffice365GroupsNonSecurityEnabled()) {
            result.add("fetchOffice365GroupsNonSecurityEnabled", null, "Fetching Office 365 Groups (Non-Security-Enabled) is enabled." +
                    " This may have security implications." +
                    " Please <a target=\"_blank\" href=\"https://wiki.vendor.example/go/usersync/azure/grouptypes\">check our documentation</a> for more information.");
        }
        // With every group type disabled, parseGroups rejects every group, so
        // fetchRequiredGroupIds returns an empty set and doSync syncs nobody. This combination is
        // therefore reported as an error.
        if (isGroupSyncDisabled() && !((AzureConnectorConfiguration) configuration).getRequiredGroups().isEmpty()) {
            result.addError("Synchronization of all Azure group types is disabled and one or more required groups are configured. This would filter out all users during the sync and would apply the cleanup behaviour to all existing users in the directory.");
        }

        // Azure portal links that embed the client ID. They are inserted into the messages below.
        final String appUrlOverview = "https://portal.azure.com/#blade/Microsoft_AAD_RegisteredApps/ApplicationMenuBlade/Overview/appId/"
                + configuration.getClientId() + "/isMSAApp/";
        final String appUrlAPIPermissions = "https://portal.azure.com/#blade/Microsoft_AAD_RegisteredApps/ApplicationMenuBlade/CallAnAPI/appId/"
                + configuration.getClientId() + "/isMSAApp/";

        // A stored refresh token means the connector still uses the refresh-token flow in
        // fetchAccessToken, so a warning with migration steps and a reset link is added.
        if (getConnectorStorageValue("REFRESH_TOKEN").isPresent()) {
            final String resetUrl = applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/de.priritor.usersync/oauth2/authorize?method=resetAuthorization&connectorId=" + getId();

            String directoryTenantIdCommonMessage = "";
            // The tenant step is added to the list only when the tenant ID is "common".
            if ("common".equals(configuration.getDirectoryTenantId())) {
                directoryTenantIdCommonMessage = "<li>Enter the directory (tenant) ID of your application, as \"common\" is no longer supported a supported endpoint. "
                        + "You can find the directory (tenant) ID in <a target=\"_blank\" href=\"" + appUrlOverview + "\">the Overview section of your application config in the Azure portal</a></li>";
            }

            result.addWarning("This connector is currently using a deprecated authorization method. This method will be removed in an upcoming release of User Sync "
                    + "within the next 3 month. To make sure the sync continues to work without issues please follow these steps:"
                    + "<ol>"
                    + directoryTenantIdCommonMessage
                    + "<li>Set the required permissions and grant admin consent for <a target=\"_blank\" href=\"" + appUrlAPIPermissions + "\">your application in the Azure portal</a> as described <a target=\"_blank\" href=\"https://vendor.example/go/usersync/azure\">in our documentation</a>.</li>"
                    + "<li>Afterwards, <a target=\"_blank\" href=\"" + resetUrl + "\">click here to switch to the new authorization method</a>. This cannot be undone."
                    + "</ol>");
        } else if ("common".equals(configuration.getDirectoryTenantId())) {
            // Without a refresh token, the token URL from generateTokenUrl carries the tenant ID
            // in its path, so "common" is rejected. The portal link is added only when a client ID
            // exists, because the link embeds it.
            String appUrlMessage = "";
            if (!Utils.isNullOrEmpty(configuration.getClientId())) {
                appUrlMessage = "You can find the directory (tenant) ID in "
                        + "<a target=\"_blank\" href=\"" + appUrlOverview + "\">the Overview section of your application config in the Azure portal</a>.";
            }
            result.addError("Please enter the directory (tenant) ID of your application, as \"common\" is no longer a supported endpoint. " + appUrlMessage);
        }

        // Both timeouts are handed to the OkHttp builder in the constructor, so negative values
        // are reported here.
        if (configuration.getConnectTimeout() < 0) {
            result.add("connectTimeout", "Connect timeout must not be negative.", null);
        }
        if (configuration.getReadTimeout() < 0) {
            result.add("readTimeout", "Read timeout must not be negative.", null);
        }

        return result;
    }

    @Override
    @Nonnull
    public String createBearerString() throws AccessTokenException {
        return "Bearer " + fetchAccessToken(false);
    }

    @Override
    public boolean isAccessTokenExpired() {
        if (!getConnectorStorageValue("ACCESS_TOKEN").isPresent()) {
            return true;
        }
        Optional<String> accessTokenOpt = getConnectorStorageValue("ACCESS_TOKEN");
        if (accessTokenOpt.isPresent()) {
            String accessToken = accessTokenOpt.get();
            try {
                final DecodedJWT jwt = JWT.decode(accessToken);
                final Date expiresAt = jwt.getExpiresAt();
                // A null expiry counts as expired, so a token without an exp claim is fetched
                // again on every check.
                return expiresAt == null || expiresAt.before(new Date());
            } catch (JWTDecodeException exception) {
                logger.error("Validation of access token failed", exception);
                return true;
            }
        }

        return true;
    }

    @Override
    public HttpUrl generateTokenUrl() {
        return HttpUrl.parse(String.format(
                "%s/%s/oauth2/v2.0/token",
                configuration.getAzureEndpoint(),
                configuration.getDirectoryTenantId()));
    }

    @Override
    protected Request createGetAccessTokenRequest() {
        final RequestBody body = new FormBody.Builder()
                .add("client_id", configuration.getClientId())
                .add("scope", configuration.getGraphEndpoint() + "/.default")
                .add("client_secret", configuration.getClientSecret())
                .add("grant_type", "client_credentials")
                .build();

        return new Request.Builder()
                .url(generateTokenUrl())
                .post(body)
                .build();
    }

    /**
     * Sent as redirect_uri in the refresh-token request.
     */
    private String getRedirectUrl() {
        return applicationProperties.getBaseUrl(UrlMode.ABSOLUTE) + "/plugins/servlet/de.priritor.usersync/oauth2/authorize";
    }

    @Override
    public void resetAuthorization() {
        super.resetAuthorization();
        removeConnectorStorageValue("REFRESH_TOKEN");
    }

    @Override
    @Nonnull
    public String getTypeDisplayName() {
        return "Azure AD";
    }

    @Nonnull
    @Override
    public Map<String, String> getConnectorAttributes() {
        final Map<String, String> ret = new HashMap<>();

        ret.put("accountEnabled", "accountEnabled");
        ret.put("businessPhones", "businessPhones");
        ret.put("city", "city");
        ret.put("companyName", "companyName");
        ret.put("country", "country");
        ret.put("department", "department");
        ret.put("displayName", "displayName");
        ret.put("givenName", "givenName");
        ret.put("id", "id");
        ret.put("imAddresses", "imAddresses");
        ret.put("jobTitle", "jobTitle");
        ret.put("mail", "mail");
        ret.put("mailNickname", "mailNickname");
        ret.put("mobilePhone", "mobilePhone");
        ret.put("officeLocation", "officeLocation");
        ret.put("postalCode", "postalCode");
        ret.put("preferredLanguage", "preferredLanguage");
        ret.put("proxyAddresses", "proxyAddresses");
        ret.put("onPremisesSamAccountName", "onPremisesSamAccountName");
        ret.put("state", "state");
        ret.put("streetAddress", "streetAddress");
        ret.put("surname", "surname");
        ret.put("usageLocation", "usageLocation");
        ret.put("userPrincipalName", "userPrincipalName");
        ret.put("userType", "userType");

        ret.put("manager.id", "manager.id");
        ret.put("manager.city", "manager.city");
        ret.put("manager.country", "manager.country");
        ret.put("manager.department", "manager.department");
        ret.put("manager.displayName", "manager.displayName");
        ret.put("manager.givenName", "manager.givenName");
        ret.put("manager.jobTitle", "manager.jobTitle");
        ret.put("manager.mail", "manager.mail");
        ret.put("manager.mailNickname", "manager.mailNickname");
        ret.put("manager.state", "manager.state");
        ret.put("manager.streetAddress", "manager.streetAddress");
        ret.put("manager.surname", "manager.surname");
        ret.put("manager.usageLocation", "manager.usageLocation");
        ret.put("manager.userPrincipalName", "manager.userPrincipalName");

        return Collections.unmodifiableMap(ret);
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    @Override
    @Nonnull
    public String getConfigurationFragment() {
        // The configuration UI fragment is a template read from the classpath.
        return readFromClasspath("azureConnectorConfigurationFragment.vm");
    }

    @Override
    protected void doSync(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade) {
        if (isAccessTokenExpired()) {
            try {
                fetchAccessToken(true);
            } catch (AccessTokenException e) {
                syncStatusFacade.fail("The access token is invalid and could not be refreshed. " +  PERMISSION_WARNING, e, logger);
                return;
            }
        }
        try {
            // With no required groups there is nothing to filter by, so the plain user listing is
            // paged through.
            if (((AzureConnectorConfiguration) configuration).getRequiredGroups().isEmpty()) {
                fetchAllUsers(syncFunction, syncStatusFacade);
            } else {
                final Set<String> requiredGroupIds = fetchRequiredGroupIds(syncStatusFacade);
                logger.debug("Required groups: {}", requiredGroupIds);
                // Required groups are configured, but none of the fetched groups matched them. The
                // run ends with a debug message and no users are passed to the sync function.
                if (requiredGroupIds.isEmpty()) {
                    syncStatusFacade.add(
                            "No matching required groups found. No users will be synced.",
                            null, SyncStatusFacade.LogLevel.DEBUG, logger);
                } else {
                    syncStatusFacade.add(
                            "Fetch users for " + requiredGroupIds.size() + " required groups.",
                            null, SyncStatusFacade.LogLevel.DEBUG, logger);
                    fetchUsersForGroups(requiredGroupIds, syncFunction, syncStatusFacade);
                }
            }
        } catch (final GeneralSyncException | RequestFailedException e) {
            syncStatusFacade.fail(e.getMessage(), e, logger);
        }
    }

    /**
     * Pages through the groups that match the enabled type filter, keeps those whose transformed
     * display name matches a required group, and returns their IDs. Cancellation is checked before
     * each page.
     */
    @Nonnull
    private Set<String> fetchRequiredGroupIds(@Nonnull final SyncStatusFacade syncStatusFacade)
            throws RequestFailedException, GeneralSyncException {
        syncStatusFacade.add("Start processing required groups.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
        final Set<String> requiredGroupIds = new HashSet<>();
        String nextPageUrl = null;
        int processedGroupCount = 0;
        do {
            syncStatusFacade.checkCancel();
            final GroupResult groupResult = fetchGroupsPage(syncStatusFacade, nextPageUrl);
            nextPageUrl = groupResult.getNextPageUrl();
            final Map<String, String> fetchedGroupIds = groupResult.getGroups();
            // Counts groups after the type check in parseGroups but before the match against
            // required groups, so the final log line reports all groups that were examined.
            processedGroupCount += fetchedGroupIds.size();
            final Set<String> transformedGroupIds = transformToGroupIds(fetchedGroupIds);
            requiredGroupIds.addAll(transformedGroupIds);
            logger.debug("Processed {} groups so far. Found {} required group(s).", processedGroupCount, requiredGroupIds.size());
        } while (!Utils.isNullOrEmpty(nextPageUrl));
        syncStatusFacade.add("Finished processing " + processedGroupCount + " groups.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
        return requiredGroupIds;
    }

    @Nonnull
    private Set<String> transformToGroupIds(@Nonnull final Map<String, String> allGroups) throws GeneralSyncException {
        if (logger.isTraceEnabled()) {
            logger.trace("All Groups: {}", allGroups);
        }
        final Map<String, String> transformedGroups = new HashMap<>();
        for (final Map.Entry<String, String> group : allGroups.entrySet()) {
            try {
                final String transformedGroup = transformGroup(group.getValue());
                if (transformedGroup != null) {
                    transformedGroups.put(group.getKey(), transformedGroup);
                }
            } catch (TransformationFailedException e) {
                // A transformation error stops the whole sync, because the required group set
                // would otherwise be incomplete.
                throw new GeneralSyncException("Group transformation failed", e);
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Transformed Groups: {}", transformedGroups);
        }
        final Map<String, String> filteredGroups = transformedGroups.entrySet().stream()
                .filter(entry -> entry.getValue() != null && !((AzureConnectorConfiguration) configuration).getRequiredGroups().isEmpty() && de.priritor.atlasuser.impl.Utils.matchesAny(entry.getValue(), ((AzureConnectorConfiguration) configuration).getRequiredGroups()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        if (logger.isDebugEnabled()) {
            logger.debug("Filtered Groups: {}", filteredGroups);
        }
        return filteredGroups.keySet();
    }

    /**
     * Shares one set of seen user IDs across all required groups. A user who belongs to g1 and g2
     * is synced for g1, and for g2 createAtlasUser returns null, so that occurrence is counted as
     * filtered.
     */
    private void fetchUsersForGroups(
            @Nonnull final Set<String> groupIds,
            @Nonnull final SyncFunction syncFunction,
            @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException, RequestFailedException {
        final Set<String> alreadySyncedUserIds = new HashSet<>();
        for (final String groupId : groupIds) {
            syncStatusFacade.checkCancel();
            fetchUsersForGroup(groupId, alreadySyncedUserIds, syncFunction, syncStatusFacade);
        }
    }

    /**
     * The first request asks for a group's members, or for its transitive members when transitive
     * memberships are enabled, with the user $select. Later requests use the next-page link as
     * returned, because it already carries the query.
     */
    private void fetchUsersForGroup(
            @Nonnull final String groupId,
            @Nonnull final Set<String> alreadySyncedUserIds,
            @Nonnull final SyncFunction syncFunction,
            @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException, RequestFailedException {
        String nextPageUrl = null;
        do {
            final HttpUrl url;
            if (nextPageUrl == null) {
                url = getGroupsUrlBase()
                        .addPathSegment(groupId)
                        .addPathSegment(configuration.isFetchGroupMemberships() ? "transitiveMembers" : "members")
                        .addQueryParameter(QUERY_PARAM_SELECT, getSelectStringUser())
                        .build();
            } else {
                logger.debug("Fetching next page of users.");
                url = httpUrlFromString(nextPageUrl);
            }

            nextPageUrl = fetchUsersForGroupPage(url, alreadySyncedUserIds, syncFunction, syncStatusFacade);
        } while (!Utils.isNullOrEmpty(nextPageUrl));
    }

    @Nullable
    private String fetchUsersForGroupPage(
            @Nonnull HttpUrl url,
            @Nonnull final Set<String> alreadySyncedUserIds,
            @Nonnull final SyncFunction syncFunction,
            @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException, RequestFailedException {
        final String responseBody = performGetRequest(url, syncStatusFacade);
        final JSONObject jsonObject = new JSONObject(responseBody);
        final JSONArray jsonUserList = jsonObject.optJSONArray(VALUE);
        if (jsonUserList == null) {
            throw new GeneralSyncException("Parsing users from response failed: " + responseBody);
        }
        for (final Object aJsonUserList : jsonUserList) {
            syncStatusFacade.checkCancel();
            final JSONObject jsonUser = (JSONObject) aJsonUserList;
            // Only objects typed as #microsoft.graph.user are synced. Other member objects are
            // logged at trace level and skipped.
            if (!Objects.equals("#microsoft.graph.user", jsonUser.optString("@odata.type"))) {
                if (logger.isTraceEnabled()) {
                    logger.trace("Object with id {} is of type {}, but #microsoft.graph.user was expected.", jsonUser.optString("id"), jsonUser.optString("@odata.type"));
                }
                continue;
            }
            try {
                AtlasUser atlasUser = createAtlasUser(jsonUser, alreadySyncedUserIds, syncStatusFacade);
                if (atlasUser != null) {
                    if (logger.isWarnEnabled()) {
                        logger.trace("atlasUser to sync: {}", de.priritor.atlasuser.impl.Utils.asJson(atlasUser));
                    }
                    final AtlasUserResult result = syncFunction.apply(atlasUser);
                    syncStatusFacade.add(result);
                } else {
                    syncStatusFacade.addFiltered();
                }
            } catch (UserRelatedSyncException e) {
                // A failure for one user is recorded as a partial failure, and the loop goes on
                // with the next member.
                syncStatusFacade.failPartially(e.getMessage(), e, logger);
            }
        }
        // The default of null makes a missing next link end the caller's loop.
        return jsonObject.optString(DATA_NEXTLINK, null);
    }

    public void fetchAllUsers(
            @Nonnull final SyncFunction syncFunction,
            @Nonnull final SyncStatusFacade syncStatusFacade) throws RequestFailedException, GeneralSyncException {
        String nextPageUrl = null;
        do {
            final HttpUrl url;
            if (nextPageUrl == null) {
                final AzureTenantType tenantType = detectAzureTenantType();
                final HttpUrl.Builder urlBuilder = getUsersUrlBase()
                        .addQueryParameter(QUERY_PARAM_SELECT, getSelectStringUser());

                // Only for B2B tenants, and only when transitive memberships are off, is memberOf
                // inlined. This lets createAtlasUser skip the separate membership request for
                // users with fewer than 20 groups.
                if (tenantType == AzureTenantType.B2B && !configuration.isFetchGroupMemberships()) {
                    urlBuilder.addQueryParameter(QUERY_PARAM_EXPAND, MEMBER_OF);
                }

                url = urlBuilder.build();
            } else {
                logger.debug("Fetching next page of users.");
                url = httpUrlFromString(nextPageUrl);
            }

            nextPageUrl = fetchAllUsersPage(url, syncFunction, syncStatusFacade);
        } while (!Utils.isNullOrEmpty(nextPageUrl));
    }

    private String fetchAllUsersPage(
            @Nonnull HttpUrl url,
            @Nonnull final SyncFunction syncFunction,
            @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException, RequestFailedException {
        final String responseBody = performGetRequest(url, syncStatusFacade);
        final JSONObject jsonObject = new JSONObject(responseBody);
        final JSONArray jsonUserList = jsonObject.optJSONArray(VALUE);
        if (jsonUserList == null) {
            throw new GeneralSyncException("Parsing users from response failed: " + responseBody);
        }
        for (final Object aJsonUserList : jsonUserList) {
            syncStatusFacade.checkCancel();
            try {
                final AtlasUser atlasUser = createAtlasUser((JSONObject) aJsonUserList, null, syncStatusFacade);
                if (atlasUser != null) {
                    if (logger.isWarnEnabled()) {
                        logger.trace("atlasUser to sync: {}", de.priritor.atlasuser.impl.Utils.asJson(atlasUser));
                    }
                    final AtlasUserResult result = syncFunction.apply(atlasUser);
                    syncStatusFacade.add(result);
                } else {
                    syncStatusFacade.addFiltered();
                }
            } catch (UserRelatedSyncException e) {
                syncStatusFacade.failPartially(e.getMessage(), e, logger);
            }
        }
        return jsonObject.optString(DATA_NEXTLINK, null);
    }

    private String performGetRequest(@Nonnull final HttpUrl url, @Nonnull final SyncStatusFacade syncStatusFacade) throws RequestFailedException {
        // Entry point for a first attempt. The flag allows exactly one retry on 401 or 429.
        return performGetRequest(url, false, syncStatusFacade);
    }

    private String performGetRequest(@Nonnull final HttpUrl url, final boolean isRetry, @Nonnull final SyncStatusFacade syncStatusFacade) throws RequestFailedException {
        // Sends a GET with a freshly built bearer header and returns the body only for a 200. A
        // 401 refreshes the token and retries once, and a 429 waits and retries once. A second 401
        // or 429 throws, so a 401 followed by a 429 fails on the 429.
        final Request request = new Request.Builder()
                .get()
                .url(url)
                .addHeader(AUTHORIZATION, createBearerString())
                .build();

        if (logger.isTraceEnabled()) {
            logger.trace("Perform GET request: {}", request);
        }
        try (Response response = okHttpClient.newCall(request).execute()) {
            // The body is checked before it is read, and it is read inside try-with-resources,
            // because the response is closed when this block ends.
            if (response.body() == null)
                throw new RequestFailedException("Server returned invalid response body.", response.code(), response.message());
            String responseBody = response.body().string();
            if (logger.isTraceEnabled()) {
                logger.trace("Response: {}: {} \n {}", response.code(), response.message(), responseBody);
            }
            if (response.code() == 401) {
                if (isRetry) {
                    throw new AuthorizationFailedException(response.code(), response.message());
                } else {
                    // Once again with new access token
                    fetchAccessToken(true);
                    return performGetRequest(url, true, syncStatusFacade);
                }
            } else if (response.code() == HTTP_STATUS_TOO_MANY_REQUESTS) {
                if (isRetry) {
                    throw new RequestFailedException("Rate limit exceeded after retry", response.code(), response.message());
                } else {
                    handleRateLimit(response, syncStatusFacade);
                    return performGetRequest(url, true, syncStatusFacade);
                }
            } else if (response.code() == 403) {
                // Dropping the stored token makes the next fetchAccessToken call find no current
                // token and request a new one.
                removeConnectorStorageValue("ACCESS_TOKEN");
                throw new RequestFailedException(response.code(), "Forbidden. " + PERMISSION_WARNING);
            } else if (response.code() != 200) {
                throw new RequestFailedException(response.code(), url + " / " + response.message());
            } else {
                return responseBody;
            }
        } catch (IOException e) {
            // Network and I/O errors are wrapped so that callers only deal with
            // RequestFailedException.
            throw new RequestFailedException(e);
        }
    }

    @Nonnull
    private GroupResult fetchGroupsPage(@Nonnull final SyncStatusFacade syncStatusFacade, @Nullable final String fetchUrl) throws GeneralSyncException, RequestFailedException {
        final HttpUrl url;
        if (fetchUrl == null) {
            url = getGroupsUrlBase()
                    .addQueryParameter("$filter", createGroupFilterString())
                    .build();
        } else {
            url = httpUrlFromString(fetchUrl);
        }
        final String responseBody = performGetRequest(url, syncStatusFacade);
        final JSONObject jsonObject = new JSONObject(responseBody);
        final JSONArray jsonGroups = jsonObject.optJSONArray(VALUE);
        if (jsonGroups == null) {
            throw new GeneralSyncException("Parsing groups failed. Response did not contain a value to parse. Response body: " + responseBody);
        }
        final Map<String, String> groups = parseGroups(jsonGroups);
        final String nextPageUrl = jsonObject.optString(DATA_NEXTLINK, null);
        return new GroupResult(groups, nextPageUrl);
    }

    private String createGroupFilterString() {
        // Joins one OData clause per enabled group type with "or". For example, with security and
        // distribution groups enabled it yields both clauses joined by " or ". The clause order
        // follows the HashSet and is not fixed. With no type enabled, the result is an empty
        // string.
        final Set<String> queryParts = new HashSet<>();
        if (configuration.isFetchSecurityGroups()) {
            queryParts.add("(securityEnabled eq true and mailEnabled eq false)");
        }
        if (configuration.isFetchMailEnabledSecurityGroups()) {
            queryParts.add("(securityEnabled eq true and mailEnabled eq true)");
        }
        if (configuration.isFetchDistributionGroups()) {
            queryParts.add("(securityEnabled eq false and mailEnabled eq true)");
        }
        if (configuration.isFetchOffice365GroupsSecurityEnabled()) {
            queryParts.add("(groupTypes/any(c:c eq 'Unified') and securityEnabled eq true and mailEnabled eq true)");
        }
        if (configuration.isFetchOffice365GroupsNonSecurityEnabled()) {
            queryParts.add("(groupTypes/any(c:c eq 'Unified') and securityEnabled eq false and mailEnabled eq true)");
        }
        return String.join(" or ", queryParts);
    }

    private void handleRateLimit(@Nonnull final Response response, @Nonnull final SyncStatusFacade syncStatusFacade) throws RequestFailedException {
        // A null facade stands for a single lookup such as findUser or the tenant type query.
        // There the request fails at once instead of blocking.
        if (syncStatusFacade.isNullFacade()) {
            throw new RequestFailedException("Rate limit exceeded in single user update, canceling request");
        }
        final Headers headers = response.headers();
        final String retry = headers.get("Retry-After");
        if (retry == null) {
            // Retry-After must be present and must be an integer number of seconds. Any other form
            // ends in RequestFailedException.
            throw new RequestFailedException("Retry-After not found");
        }
        final int retryAfter;
        try {
            retryAfter = Integer.parseInt(retry);
        } catch (NumberFormatException e) {
            throw new RequestFailedException("Could not parse rate limit headers.", e);
        }
        logger.debug("Retry-After: {}.", retryAfter);
        // Adds up to 9999 ms of random jitter to the server's delay. For Retry-After 30, the wait
        // ends between 30 and just under 40 seconds later.
        final Instant retryAfterTimestamp = Instant.now().plusSeconds(retryAfter).plusMillis(new Random().nextInt(10000));
        syncStatusFacade.add("Rate limit threshold reached, sync will resume on " + retryAfterTimestamp, null, SyncStatusFacade.LogLevel.INFO, logger);
        // Sleeps one second at a time and checks for cancellation each time, so a cancel takes
        // effect within about a second.
        while (Instant.now().isBefore(retryAfterTimestamp)) {
            syncStatusFacade.checkCancel();
            // Integer division truncates, so 2.7 seconds left is logged as 2.
            final long secondsRemaining = Duration.between(Instant.now(), retryAfterTimestamp).toMillis() / 1000;
            logger.info("Rate limit threshold reached, waiting for {} more seconds.", secondsRemaining);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interruption into a request
                // failure.
                Thread.currentThread().interrupt();
                throw new RequestFailedException("Interrupted during sleep", e);
            }
        }
    }

    @Nonnull
    private String getSelectStringUser() {
        // no $select restriction for the beta API version
        if (configuration.getApiVersion() == AzureConnectorConfiguration.APIVersion.BETA) {
            return "";
        }

        // Collects every field name that appears in the user attribute mapping expressions.
        // Expressions that fail to parse contribute nothing.
        final Stream<String> connectorExpressions = ((AzureConnectorConfiguration) configuration).getUserAttributeMapping().stream()
                .map(AttributeMapping::getConnectorFieldExpression)
                .map(AzureConnector::getFieldNames)
                .flatMap(Collection::stream);

        // userPrincipalName and accountEnabled always come first, because createAtlasUser reads
        // accountEnabled for the active flag. The list is deduplicated, so mappings for mail and
        // userPrincipalName give "userPrincipalName,accountEnabled,mail".
        return Stream.concat(Stream.of(USERPRINCIPALNAME, ACCOUNTENABLED), connectorExpressions)
                    .distinct()
                    .collect(Collectors.joining(","));
    }

    @Nonnull
    private String getSelectStringManager() {
        if (configuration.getApiVersion() == AzureConnectorConfiguration.APIVersion.BETA) {
            return "";
        }
        return ((AzureConnectorConfiguration) configuration).getUserAttributeMapping().stream()
            .map(AttributeMapping::getConnectorFieldExpression)
            .map(AzureConnector::getFieldNames)
            .flatMap(Collection::stream)
            .filter(s -> s.startsWith(PREFIX_MANAGER))
            .map(s -> s.replace(PREFIX_MANAGER, ""))
            .collect(Collectors.joining(","));
    }

    @Nonnull
    private static List<String> getFieldNames(final String attributeString) {
        try {
            return FieldCombiner.getFieldNames(attributeString);
        } catch (ParseException e) {
            logger.debug("Invalid field combiner expression in {}, ignoring expression for ", attributeString, e);
            return new ArrayList<>();
        }
    }

    @Override
    @Nullable
    public AtlasUser findUser(@Nonnull final String identifier) throws UserFindFailedException {
        // Looks up one user by identifier with a null facade, so rate limits fail fast instead of
        // waiting. It uses the same $select and B2B $expand rules as the full listing. Returns
        // null when attribute mapping or group rules filter the user out.
        if (isAccessTokenExpired()) {
            try {
                fetchAccessToken(true);
            } catch (AccessTokenException e) {
                throw new UserFindFailedException(e.getMessage(), e);
            }
        }
        try {
            final AzureTenantType tenantType = detectAzureTenantType();

            final HttpUrl.Builder urlBuilder = getUsersUrlBase()
                    .addPathSegment(identifier)
                    .addQueryParameter(QUERY_PARAM_SELECT, getSelectStringUser());

            if (tenantType == AzureTenantType.B2B && !configuration.isFetchGroupMemberships()) {
                urlBuilder.addQueryParameter(QUERY_PARAM_EXPAND, MEMBER_OF);
            }

            final HttpUrl url = urlBuilder.build();

            final String responseBody = performGetRequest(url, SyncStatusFacade.nullFacade());
            final JSONObject jsonUser = new JSONObject(responseBody);
            return createAtlasUser(jsonUser, null, SyncStatusFacade.nullFacade());
        } catch (GeneralSyncException | UserRelatedSyncException | RequestFailedException e) {
            SyncStatusFacade.nullFacade().fail("Fetching single user failed", e, logger);
            throw new UserFindFailedException("Fetching users with id " + identifier + " failed", e);
        }
    }

    @Nullable
    private AtlasUser createAtlasUser(
            @Nonnull final JSONObject jsonUser,
            @Nullable final Set<String> alreadySyncedUserIds,
            @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException, UserRelatedSyncException {
        AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();
        final String userid = jsonUser.optString("id", null);

        // A user without an id cannot be deduplicated or queried for manager and groups, so it
        // fails on its own as a per-user error.
        if (userid == null) {
            throw new UserRelatedSyncException("Userid not present: " + jsonUser);
        } else {
            if (alreadySyncedUserIds != null) {
                if (alreadySyncedUserIds.contains(userid)) {
                    logger.trace("Skipping user with id {}, already seen in this sync.", userid);
                    return null;
                } else {
                    // The ID is marked as seen before any further work. A user whose later steps
                    // fail is therefore still skipped when it shows up again in another required
                    // group.
                    alreadySyncedUserIds.add(userid);
                }
            }
        }

        // The whole user object is flattened into a map from field name to values, which
        // fillAttributes reads together with the manager entries.
        final Map<String, List<String>> flattenedJsonUser = Utils.flattenJson(jsonUser.toString());

        // An object without accountEnabled counts as active.
        atlasUserBuilder.active(jsonUser.optBoolean(ACCOUNTENABLED, true));
        try {
            // Manager values are added under their "manager." keys before the mapping runs, so
            // expressions can use them.
            flattenedJsonUser.putAll(fetchManagerAttributes(userid, syncStatusFacade));
            // Mapping may filter the user out, which is signalled by a null builder.
            atlasUserBuilder = fillAttributes(atlasUserBuilder, flattenedJsonUser);
            if (atlasUserBuilder == null) {
                return null;
            }

            @Nonnull Collection<String> groups;

            // The inline memberOf list is used only when neither transitive memberships nor
            // required groups are configured. Otherwise memberships are always fetched separately.
            if (!configuration.isFetchGroupMemberships() && ((AzureConnectorConfiguration) configuration).getRequiredGroups().isEmpty()) {
                /*
                 * Transitive groups are not required, so the expanded `memberOf` attribute is used
                 * if present and below the expand limit; otherwise memberships are fetched separately.
                 */

                final JSONArray memberOf = jsonUser.optJSONArray(MEMBER_OF);
                // For example, an inline list of 5 entries is parsed directly. A list of 20 or
                // more, or a missing list (for instance because memberOf was not expanded for a
                // tenant that is not B2B), leads to a separate request.
                if (memberOf == null) {
                    logger.debug("The {} attribute for user {} is null, so it's necessary to check the memberships separately.", MEMBER_OF, userid);
                    groups = fetchGroupsForUser(userid, syncStatusFacade);
                } else if (memberOf.length() < EXPAND_MEMBER_OF_MAX_COUNT) {
                    groups = parseGroups(memberOf).values();
                } else {
                    logger.debug("The user {} has probably more than {} assigned groups, so it's necessary to check the memberships separately.", userid, EXPAND_MEMBER_OF_MAX_COUNT);
                    groups = fetchGroupsForUser(userid, syncStatusFacade);
                }
            } else {
                groups = fetchGroupsForUser(userid, syncStatusFacade);
            }

            // Group rules may also filter the user out, again signalled by null.
            atlasUserBuilder = applyGroups(atlasUserBuilder, groups);
            if (atlasUserBuilder == null) {
                return null;
            }

            return atlasUserBuilder.build();
        } catch (RequestFailedException | InvalidAtlasUserStateException e) {
            throw new UserRelatedSyncException("Creating input user <" + userid + "> failed: " + e.getMessage(), e);
        } catch (TransformationFailedException e) {
            throw new GeneralSyncException("Attribute or group transformation failed", e);
        }
    }

    @Nonnull
    private Map<String, List<String>> fetchManagerAttributes(@Nonnull final String userId, final SyncStatusFacade syncStatusFacade) throws GeneralSyncException, RequestFailedException {
        final String selectString = getSelectStringManager();
        if (selectString.isEmpty()) {
            return Collections.emptyMap();
        }
        final HttpUrl url = getUsersUrlBase()
                .addPathSegment(userId)
                .addPathSegment("manager")
                .addQueryParameter(QUERY_PARAM_SELECT, selectString)
                .build();

        String responseBody;
        try {
            responseBody = performGetRequest(url, syncStatusFacade);
        } catch (RequestFailedException e) {
            // A 404 means the user has no manager. Each configured manager field then maps to a
            // single empty string. Any other failure is rethrown.
            if (e.getStatusCode() == 404) {
                // No manager found: map all configured manager fields to empty values
                return ((AzureConnectorConfiguration) configuration).getUserAttributeMapping().stream()
                        .map(AttributeMapping::getConnectorFieldExpression)
                        .map(AzureConnector::getFieldNames)
                        .flatMap(Collection::stream)
                        .filter(fieldName -> fieldName.startsWith(PREFIX_MANAGER))
                        .collect(Collectors.toMap(fieldName -> fieldName, fieldName -> Collections.singletonList("")));
            }
            else {
                throw e;
            }
        }
        JSONObject manager = new JSONObject(responseBody);

        Map<String, List<String>> managerAttributes = new HashMap<>();
        // Each top-level property gets the prefix. JSON null values are skipped, so
        // {"mail":"m1","jobTitle":null} yields only manager.mail = ["m1"].
        for (final String key : manager.keySet()) {
            final String keyWithPrefix = PREFIX_MANAGER + key;
            final String value = manager.optString(key, null);
            if (key != null && value != null) {
                managerAttributes.put(keyWithPrefix, Collections.singletonList(value));
            }
        }

        logger.debug("Manager of user <{}>: {}", userId, managerAttributes);

        return managerAttributes;
    }

    /**
     * Fetches the names of the groups the given user is a member of, following all result pages.
     */
    public Set<String> fetchGroupsForUser(
            @Nonnull final String userId,
            @Nonnull final SyncStatusFacade syncStatusFacade
    ) throws GeneralSyncException, UserRelatedSyncException, RequestFailedException {
        // When no group types are configured to be fetched, skip
        // the API request for group memberships.
        if (isGroupSyncDisabled()) {
            logger.debug("Group sync is disabled.");
            return new HashSet<>();
        }

        // Collects display names, not IDs, so two different groups both named "Dev" end up as one
        // entry.
        final Set<String> groups = new HashSet<>();
        String nextPageUrl = null;
        do {
            final HttpUrl url;
            if (nextPageUrl == null) {
                // The first URL asks for direct or transitive memberships, depending on the
                // configuration, without a $select. Later pages follow the next-page link.
                url = getUsersUrlBase()
                        .addPathSegment(userId)
                        .addPathSegment(configuration.isFetchGroupMemberships() ? TRANSITIVE_MEMBER_OF : MEMBER_OF)
                        .build();
            } else {
                logger.debug("Fetching next page of groups.");
                url = httpUrlFromString(nextPageUrl);
            }

            final GroupResult groupResult = fetchGroupsForUserPage(userId, url, syncStatusFacade);
            nextPageUrl = groupResult.getNextPageUrl();
            groups.addAll(groupResult.getGroups().values());
        } while (!Utils.isNullOrEmpty(nextPageUrl));
        return groups;
    }

    @Nonnull
    private GroupResult fetchGroupsForUserPage(
            @Nonnull final String userId,
            @Nonnull HttpUrl url,
            @Nonnull final SyncStatusFacade syncStatusFacade) throws UserRelatedSyncException {
        try {
            final String responseBody = performGetRequest(url, syncStatusFacade);
            final JSONObject jsonObject = new JSONObject(responseBody);
            final JSONArray jsonUserList = jsonObject.optJSONArray(VALUE);
            if (jsonUserList == null) {
                throw new UserRelatedSyncException("Fetching groups failed for user <" + userId + ">. " + responseBody);
            }
            final Map<String, String> groups = parseGroups(jsonUserList);
            final String nextPageUrl = jsonObject.optString(DATA_NEXTLINK, null);
            return new GroupResult(groups, nextPageUrl);
        } catch (RequestFailedException e) {
            throw new UserRelatedSyncException("Fetching groups failed for user <" + userId + ">. " + e.getMessage(), e);
        }
    }

    /**
     * Turns a next-page link into an HttpUrl. HttpUrl.parse returns null for text it cannot parse,
     * and that is reported as a request failure.
     */
    private HttpUrl httpUrlFromString(String fetchUrl) throws RequestFailedException {
        final HttpUrl url = HttpUrl.parse(fetchUrl);
        if (url == null) {
            throw new RequestFailedException("Invalid url: " + fetchUrl);
        }
        return url;
    }

    @Nonnull
    private Map<String, String> parseGroups(@Nonnull final JSONArray jsonUserList) {
        final Map<String, String> groups = new HashMap<>();
        for (final Object aJsonUserList : jsonUserList) {
            final JSONObject groupResult = (JSONObject) aJsonUserList;
            final String groupId = groupResult.optString("id", null);
            final String displayName = groupResult.optString(DISPLAYNAME, null);
            if (groupId != null && displayName != null) {
                final AzureGroupType azureGroupType = detectGroupType(groupResult);

                if (logger.isTraceEnabled()) {
                    logger.trace("Group {} is of type {}. \n{}", displayName, azureGroupType, groupResult);
                }

                if (isGroupAllowed(azureGroupType)) {
                    groups.put(groupId, displayName);
                } else {
                    logger.debug("Skipping group {} because fetching of groups of type {} is not allowed.", displayName, azureGroupType);
                }
            } else {
                logger.debug("Skipping group with unexpected format: {}", groupResult);
            }
        }
        return groups;
    }

    /**
     * A type is allowed only when its own flag is set. OTHER matches no branch and is never
     * allowed.
     */
    private boolean isGroupAllowed(AzureGroupType groupType) {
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
        return false;
    }

    /**
     * Reads the tenant type from connector storage, or from the organization endpoint on first
     * use. Only a successful lookup is stored, so a failed or empty one is tried again on the next
     * call.
     */
    private AzureTenantType detectAzureTenantType() throws GeneralSyncException {
        String tenantType = getConnectorStorageValue(TENANT_TYPE).orElse(null);
        if (tenantType == null) {
            final HttpUrl url = getUrlBase().addPathSegment("organization").addPathSegment(configuration.getDirectoryTenantId()).build();
            try {
                // Uses the null facade, so a rate limit here fails fast. The failure is only
                // logged, and the tenant type falls back to UNKNOWN, which means no memberOf
                // expansion.
                final String responseBody = performGetRequest(url, SyncStatusFacade.nullFacade());
                final JSONObject json = new JSONObject(responseBody);
                tenantType = json.optString(TENANT_TYPE, null);
                if (tenantType != null) {
                    logger.debug("Store fetched tenant type: {}.", tenantType);
                    setConnectorStorageValue(TENANT_TYPE, tenantType);
                } else {
                    logger.debug("No tenant type in response: {}.", responseBody);
                }
            } catch (RequestFailedException e) {
                logger.debug("Requesting tenant type failed.", e);
            }
        } else {
            logger.debug("Using stored tenant type value: {}.", tenantType);
        }

        final AzureTenantType detectedTenantType;
        if ("AAD".equals(tenantType)) {
            detectedTenantType = AzureTenantType.B2B;
        } else if ("AAD B2C".equals(tenantType)) {
            detectedTenantType = AzureTenantType.B2C;
        } else {
            detectedTenantType = AzureTenantType.UNKNOWN;
        }

        logger.debug("Detected Azure tenant type: {}.", detectedTenantType);

        return detectedTenantType;
    }

    private AzureGroupType detectGroupType(@Nonnull final JSONObject group) {
        // Decides the group type from the Unified entry in groupTypes and the two flags, with
        // missing flags read as false. For example, Unified with mail enabled and security
        // disabled gives OFFICE_365_GROUP_NON_SECURITY_ENABLED. A group with both flags false, or
        // a Unified group without mail, gives OTHER.
        boolean groupTypeUnified = false;
        final JSONArray groupTypeArray = group.optJSONArray("groupTypes");
        if (groupTypeArray != null) {
            for (Object groupType : groupTypeArray) {
                if (groupType instanceof String && "Unified".equals(groupType)) {
                    groupTypeUnified = true;
                    break;
                }
            }
        }
        final boolean mailEnabled = group.optBoolean("mailEnabled");
        final boolean securityEnabled = group.optBoolean("securityEnabled");

        if (!groupTypeUnified && !mailEnabled && securityEnabled) {
            return AzureGroupType.SECURITY_GROUP;
        } else if (!groupTypeUnified && mailEnabled && securityEnabled) {
            return AzureGroupType.MAIL_ENABLED_SECURITY_GROUP;
        } else if (groupTypeUnified && mailEnabled && securityEnabled) {
            return AzureGroupType.OFFICE_365_GROUP_SECURITY_ENABLED;
        } else if (groupTypeUnified && mailEnabled && !securityEnabled) {
            return AzureGroupType.OFFICE_365_GROUP_NON_SECURITY_ENABLED;
        } else if (!groupTypeUnified && mailEnabled && !securityEnabled) {
            return AzureGroupType.DISTRIBUTION_GROUP;
        } else if (logger.isTraceEnabled()) {
            logger.trace("Properties of group '{}': groupTypeUnified: {}, mailEnabled: {}, securityEnabled: {}",
                    group.optString(DISPLAYNAME), groupTypeUnified, mailEnabled, securityEnabled);
        }
        return AzureGroupType.OTHER;
    }

    @Nonnull
    private HttpUrl.Builder getUrlBase() throws GeneralSyncException {
        final HttpUrl url = HttpUrl.parse(configuration.getGraphEndpoint());
        if (url == null) {
            throw new GeneralSyncException("Invalid graph base endpoint configured: " + configuration.getGraphEndpoint());
        }
        return url.newBuilder().addPathSegment(getConfiguration().getApiVersion().getUrlPart());
    }

    private boolean isGroupSyncDisabled() {
        // True only when all five group type flags are off. Membership requests are then skipped,
        // and required groups are reported as a validation error.
        return !configuration.isFetchSecurityGroups()
                && !configuration.isFetchMailEnabledSecurityGroups()
                && !configuration.isFetchDistributionGroups()
                && !configuration.isFetchOffice365GroupsSecurityEnabled()
                && !configuration.isFetchOffice365GroupsNonSecurityEnabled();
    }

    @Nonnull
    private HttpUrl.Builder getUsersUrlBase() throws GeneralSyncException {
        return getUrlBase().addPathSegment("users");
    }

    @Nonnull
    private HttpUrl.Builder getGroupsUrlBase() throws GeneralSyncException {
        return getUrlBase().addPathSegment("groups");
    }

    @Nonnull
    @Override
    public String fetchAccessToken(boolean reloadToken) throws AccessTokenException {
        // Returns the stored token when no reload is forced and it has not expired. Otherwise it
        // uses the refresh-token flow when a refresh token is stored, and the inherited flow when
        // none is. With reloadToken true, a new token is always requested.
        final String currentAccessToken = getConnectorStorageValue("ACCESS_TOKEN").orElse(null);
        if (!reloadToken && currentAccessToken != null && !isAccessTokenExpired()) {
            logger.debug("Returning current access token");
            return currentAccessToken;
        }

        final String refreshToken = getConnectorStorageValue("REFRESH_TOKEN").orElse(null);
        if (Utils.isNullOrEmpty(refreshToken)) {
            return super.fetchAccessToken(reloadToken);
        }

        return refreshAccessToken();
    }

    private String refreshAccessToken() throws AccessTokenException {
        // Exchanges the stored refresh token at the token URL. It stores a rotated refresh token
        // when one is returned and stores the new access token before returning it.
        final String refreshToken = getConnectorStorageValue("REFRESH_TOKEN").orElse(null);
        if (refreshToken == null) {
            throw new AccessTokenException("Could not refresh access token because refresh token is missing.");
        }
        final RequestBody body = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshToken)
                .add("redirect_uri", getRedirectUrl())
                .add("scope", "user.read.all directory.read.all offline_access")
                .add("client_id", configuration.getClientId())
                .add("client_secret", configuration.getClientSecret())
                .build();
        final Request request = new Request.Builder()
                .post(body)
                .url(generateTokenUrl())
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            // Any status other than 200, or a missing body, is a failure. The body is read only
            // for the debug log, just before the exception is thrown.
            if (response.code() != 200 || (response.body() == null)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Refreshing token failed with HTTP code {} - {}: {}",
                            response.code(),
                            response.message(),
                            response.body() != null ? response.body().string() : "empty response body");
                }
                throw new AccessTokenException(response.code(), response.message());
            }

            final String responseBody = response.body().string();
            final JSONObject object = new JSONObject(responseBody);
            final String newRefreshToken = object.optString("refresh_token", null);
            // The old refresh token is kept when the response carries no new one.
            if (!Utils.isNullOrEmpty(newRefreshToken)) {
                setConnectorStorageValue("REFRESH_TOKEN", newRefreshToken);
                logger.debug("Successfully refreshed refresh token.");
            }
            final String accessToken = object.optString("access_token", null);
            // A 200 response without an access token is still a failure, and the message adds the
            // permission hint.
            if (Utils.isNullOrEmpty(accessToken)) {
                logger.debug("Response did not contain a new access token. Response keys: {}", object.keySet());
                throw new AccessTokenException("Response did not contain a new access token. " +  PERMISSION_WARNING);
            } else {
                setConnectorStorageValue("ACCESS_TOKEN", accessToken);
                logger.debug("Successfully refreshed access token.");
                return accessToken;
            }
        } catch (IOException e) {
            logger.debug("Could not refresh access token", e);
            throw new AccessTokenException("Could not refresh access token: " + e.getMessage(), e);
        }
    }
}
