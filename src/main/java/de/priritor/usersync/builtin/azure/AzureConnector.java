/*
 * Synchronises user accounts from an Azure directory through the Graph REST API, building on an
 * OAuth client-credentials base connector that supplies the token, the HTTP wrapper and the
 * configuration. A full sync either pages through every user or, when required groups are
 * configured, first collects the matching groups and then pages through each group's members.
 * Every page goes to fetchUsersPage, which adds group, manager and profile-picture data to each
 * user before passing its attribute map to the SyncFunction. findUser does the same enrichment for
 * a single identifier. Every Graph call except the photo download goes through performGetRequest,
 * which retries once after a token refresh on 401/403 or after waiting out a 429 rate limit.
 */
package de.priritor.usersync.builtin.azure;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.RequiredGroupChecker;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.spi.AbstractOAuthClientCredentialsConnector;

import java.io.IOException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connector bound to AzureConnectorConfiguration; the token URL and scope it supplies let the
 * inherited client-credentials flow obtain the bearer token sent with every request.
 */
public class AzureConnector extends AbstractOAuthClientCredentialsConnector<AzureConnectorConfiguration> {

    private static final Logger logger = LoggerFactory.getLogger(AzureConnector.class);

    /**
     * Status code the Graph API uses for throttling; performGetRequest treats it separately from
     * other failures so it can wait and retry once.
     */
    private static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;
    /**
     * OData query parameter naming the user properties to return; its value always comes from
     * getSelectString so every user request asks for the same columns.
     */
    private static final String QUERY_PARAM_SELECT = "$select";

    private static final String ACCOUNTENABLED = "accountEnabled";
    private static final String DISPLAYNAME = "displayName";
    private static final String MEMBER_OF = "memberOf";
    private static final String TRANSITIVE_MEMBER_OF = "transitiveMemberOf";
    private static final String USERPRINCIPALNAME = "userPrincipalName";
    private static final String MANAGER = "manager";

    /**
     * Appended to the access-token failure message in doSync so the sync log points at missing
     * permissions or admin consent.
     */
    private static final String MESSAGE_PERMISSION_WARNING = "Please make sure to set the required permissions and grant admin consent in the Azure portal as described in the documentation.";
    /**
     * Shared message for the three enrichment steps that refuse a user whose data carries no "id".
     */
    private static final String MESSAGE_SKIPPING_USER_WITHOUT_ID = "Skipping user without id";

    /**
     * Default user properties requested with $select, offered as connector attributes and used as
     * the key set of the empty manager placeholder; keys must stay distinct because
     * Collectors.toMap in getEmptyListOfMappedManagerAttributes throws on duplicates.
     */
    private static final List<String> CONNECTOR_USER_ATTRIBUTES = Arrays.asList(
            "id",
            "deletedDateTime",
            ACCOUNTENABLED,
            "ageGroup",
            "businessPhones",
            "city",
            "createdDateTime",
            "creationType",
            "companyName",
            "consentProvidedForMinor",
            "country",
            "department",
            DISPLAYNAME,
            "employeeId",
            "employeeHireDate",
            "employeeOrgData",
            "employeeType",
            "faxNumber",
            "givenName",
            "imAddresses",
            "infoCatalogs",
            "isManagementRestricted",
            "isResourceAccount",
            "jobTitle",
            "legalAgeGroupClassification",
            "mail",
            "mailNickname",
            "mobilePhone",
            "onPremisesDistinguishedName",
            "officeLocation",
            "onPremisesDomainName",
            "onPremisesImmutableId",
            "onPremisesLastSyncDateTime",
            "onPremisesSecurityIdentifier",
            "onPremisesSamAccountName",
            "onPremisesSyncEnabled",
            "onPremisesUserPrincipalName",
            "otherMails",
            "passwordPolicies",
            "passwordProfile",
            "photo.etag",
            "photo.value",
            "postalCode",
            "preferredDataLocation",
            "preferredLanguage",
            "proxyAddresses",
            "refreshTokensValidFromDateTime",
            "showInAddressList",
            "signInSessionsValidFromDateTime",
            "state",
            "streetAddress",
            "surname",
            "usageLocation",
            USERPRINCIPALNAME,
            "externalUserState",
            "externalUserStateChangeDateTime",
            "userType",
            "assignedLicenses",
            "assignedPlans",
            "deviceKeys",
            "identities",
            "onPremisesExtensionAttributes",
            "onPremisesProvisioningErrors",
            "provisionedPlans"
    );

    /**
     * Package-private, so instances are built inside this package; the last argument is the path
     * of the JSON attribute-mapping template handed to the base class.
     */
    AzureConnector(ConnectorService connectorService, AtlasUserAdapter atlasUserAdapter, AzureConnectorConfiguration configuration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/AzureConnector.json");
    }

    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        // The refresh runs before any request so that a token that expired while the sync waited
        // in the queue does not fail the first page; if it cannot be refreshed the whole sync
        // fails and nothing is fetched.
        try {
            // Access token could have expired before or while the sync has been queued
            refreshAccessTokenIfInvalid();
        } catch (AccessTokenException e) {
            syncStatusFacade.fail("The access token is invalid and could not be refreshed. " + MESSAGE_PERMISSION_WARNING, e, logger);
            return;
        }

        try {
            // Required groups count as configured when either the static group list is non-empty
            // or the Groovy-based check is switched on; only when both are absent is every user
            // fetched.
            if (configuration.getRequiredConnectorGroups().isEmpty() && !configuration.isUseRequiredConnectorGroupsGroovy()) {
                fetchAllUsers(syncFunction, syncStatusFacade);
            } else {
                fetchUsersFromRequiredGroups(syncFunction, syncStatusFacade);
            }
        } catch (GeneralSyncException e) {
            syncStatusFacade.fail(e.getMessage(), e, logger);
        }

    }

    /**
     * Pages through the users collection, starting from the base URL with $select and then
     * following each next-page link until it is null or empty.
     */
    private void fetchAllUsers(SyncFunction syncFunction, SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        trackMemoryUsage(syncStatusFacade, "before fetching all users");

        String nextPageUrl = null;
        do {
            String url;
            if (nextPageUrl == null) {
                HttpUrl.Builder urlBuilder = getUsersUrlBase()
                        .addQueryParameter(QUERY_PARAM_SELECT, getSelectString());

                url = urlBuilder.build().toString();
            } else {
                logger.debug("Fetching next page of users.");
                url = nextPageUrl;
            }
            // A fresh empty set is passed per page, so nothing collected on earlier pages is
            // shared with this one.
            AzureUserResult azureUserResult = fetchUsersPage(url, new HashSet<>(), syncFunction, syncStatusFacade);
            nextPageUrl = azureUserResult.getNextPageUrl();
            SyncStatus syncStatus = syncStatusFacade.getSyncStatus();
            if (syncStatus != null) {
                int resultCount = syncStatus.getResultCount();
                // Memory is logged only when the running result count lands exactly on a multiple
                // of 100 after a page, e.g. 200 triggers a log but 250 does not.
                if (resultCount % 100 == 0) {
                    trackMemoryUsage(syncStatusFacade, String.format("after processing %d users", resultCount));
                }
            }
        } while (!StringUtil.isNullOrEmpty(nextPageUrl));
        trackMemoryUsage(syncStatusFacade, "after fetching all users");
    }

    /**
     * Resolves the required groups first, then syncs the members of each; an empty result ends the
     * sync with a debug note rather than falling back to all users.
     */
    private void fetchUsersFromRequiredGroups(SyncFunction syncFunction, SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        trackMemoryUsage(syncStatusFacade, "before fetching users from required groups");

        Set<ConnectorGroup> requiredConnectorGroups;
        try {
            // The group check failure is wrapped in GeneralSyncException so doSync fails the whole
            // sync with the message "Checking required groups failed".
            requiredConnectorGroups = fetchRequiredConnectorGroups(getRequiredGroupChecker(), syncStatusFacade);
        } catch (RequiredGroupChecker.RequiredGroupCheckFailedException e) {
            throw new GeneralSyncException("Checking required groups failed", e);
        }

        if (requiredConnectorGroups.isEmpty()) {
            syncStatusFacade.add("No matching required groups found. No users will be synced.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
            return;
        }

        // Groups without a name are left out of the log text but still count in the size shown and
        // are still synced.
        String namesOfRequiredGroups = requiredConnectorGroups.stream()
                .map(ConnectorGroup::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.joining(", "));
        syncStatusFacade.add("Fetch users of " + requiredConnectorGroups.size() + " required groups: " + namesOfRequiredGroups, null, SyncStatusFacade.LogLevel.DEBUG, logger);

        fetchUsersForGroups(requiredConnectorGroups, syncFunction, syncStatusFacade);
    }

    @Nonnull
    @Override
    public Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull RequiredGroupChecker requiredGroupChecker, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        Set<ConnectorGroup> groups = new HashSet<>();

        String nextPageUrl = null;
        int totalGroupCount = 0;
        syncStatusFacade.add("Started processing required groups, please wait...", null, SyncStatusFacade.LogLevel.DEBUG, logger);
        trackMemoryUsage(syncStatusFacade, "before fetching required connector groups");

        do {
            String url;
            // Only the first page is built from the base groups URL with $filter; later pages use
            // the server's next-page link, which already carries the query.
            if (nextPageUrl == null) {
                url = getGroupsUrlBase()
                        .addQueryParameter("$filter", createGroupFilterString())
                        .build()
                        .toString();
            } else {
                url = nextPageUrl;
            }
            // Checked once per page so a cancelled sync stops between group pages rather than
            // after all groups are read.
            syncStatusFacade.checkCancel();
            ResponseWrapper responseWrapper = performGetRequest(url, syncStatusFacade);
            // A missing body is treated like a failed response, since the group list can only be
            // parsed from it.
            if (!responseWrapper.isSuccess() || responseWrapper.getBody() == null) {
                throw new RequiredGroupChecker.RequiredGroupCheckFailedException("Fetching groups failed" + responseWrapper.getMessage());
            } else {
                AzureGroupResult groupResult = JSONUtil.fromJson(responseWrapper.getBody(), AzureGroupResult.class);

                List<AzureGroup> groupsToCheck = groupResult.getGroups();
                // The counter counts every group read, matching or not; it drives the progress
                // message and memory logging below.
                totalGroupCount += groupsToCheck.size();

                groupsToCheck.stream()
                        .map(AzureGroup::asConnectorGroup)
                        .filter(requiredGroupChecker::isRequiredGroup)
                        .forEach(groups::add);

                nextPageUrl = groupResult.getNextPageUrl();
                // Status is updated only when the total lands on a multiple of 100, e.g. pages of
                // 100 groups update it after every page, while pages of 30 update it only at 300,
                // 600 and so on.
                if (totalGroupCount % 100 == 0) {
                    syncStatusFacade.setStatusMessage("Processed " + totalGroupCount + " groups, please wait...");
                }
                // Same rule with 50, so pages of 100 groups log memory after every page as well.
                if (totalGroupCount % 50 == 0) {
                    trackMemoryUsage(syncStatusFacade, String.format("after processing %d groups", totalGroupCount));
                }
            }

        } while (!StringUtil.isNullOrEmpty(nextPageUrl));

        syncStatusFacade.add("Finished processing " + totalGroupCount + " groups.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
        trackMemoryUsage(syncStatusFacade, " after processing groups");
        return groups;
    }

    /**
     * One id set is shared across all groups and handed to every page's AzureUserResult, so each
     * page sees the ids collected from earlier pages and earlier groups.
     */
    private void fetchUsersForGroups(Set<ConnectorGroup> requiredConnectorGroups, SyncFunction syncFunction, SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        Set<String> alreadySyncedUserIds = new HashSet<>();
        for (ConnectorGroup requiredConnectorGroup : requiredConnectorGroups) {
            // Cancellation is checked between groups; fetchUsersPage checks again for each user.
            syncStatusFacade.checkCancel();
            fetchUsersForGroup(requiredConnectorGroup, alreadySyncedUserIds, syncFunction, syncStatusFacade);
        }
        trackMemoryUsage(syncStatusFacade, "after fetching users for groups");
    }

    /**
     * Pages through one group's members; with group memberships enabled the transitive members
     * endpoint is used, so members of nested groups are included.
     */
    private void fetchUsersForGroup(@Nonnull ConnectorGroup requiredConnectorGroup, Set<String> alreadySyncedUserIds, SyncFunction syncFunction, SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        String nextPageUrl = null;
        do {
            String url;
            if (nextPageUrl == null) {
                url = getGroupsUrlBase().addPathSegment(requiredConnectorGroup.getId())
                        .addPathSegment(configuration.isFetchGroupMemberships() ? "transitiveMembers" : "members")
                        .addQueryParameter(QUERY_PARAM_SELECT, getSelectString())
                        .build().toString();
            } else {
                logger.debug("Fetching next page of users.");
                url = nextPageUrl;
            }
            AzureUserResult azureUserResult = fetchUsersPage(url, alreadySyncedUserIds, syncFunction, syncStatusFacade);
            nextPageUrl = azureUserResult.getNextPageUrl();
            // Ids reported by this page are added after it is processed, so they affect later
            // pages and later groups, not the page just handled.
            alreadySyncedUserIds.addAll(azureUserResult.getUserIds());

            SyncStatus syncStatus = syncStatusFacade.getSyncStatus();
            if (syncStatus != null) {
                int resultCount = syncStatus.getResultCount();
                if (resultCount % 100 == 0) {
                    trackMemoryUsage(syncStatusFacade, String.format("after processing %d users", resultCount));
                }
            }
        } while (!StringUtil.isNullOrEmpty(nextPageUrl));
    }

    /**
     * Builds the OData $filter by OR-ing one clause per enabled group type; e.g. security groups
     * plus distribution groups give the two clauses joined by " or ", in the HashSet's iteration
     * order, which is unspecified.
     */
    private String createGroupFilterString() {
        Set<String> queryParts = new HashSet<>();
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
        // With no group type enabled the joined result is an empty string.
        return String.join(" or ", queryParts);
    }

    @Nonnull
    private AzureUserResult fetchUsersPage(@Nonnull String url, @Nonnull Set<String> seenUserIdentifiers, @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        ResponseWrapper responseWrapper = performGetRequest(url, syncStatusFacade);
        // A failed page aborts the whole sync through GeneralSyncException, unlike failures for a
        // single user, which are only partial.
        if (!responseWrapper.isSuccess()) {
            // General failures
            throw new GeneralSyncException("Parsing users from response failed: " + responseWrapper.getBody());
        }

        // The seen-id set is passed in here together with the raw response; getUsers then yields
        // the attribute records to process.
        AzureUserResult azureUserResult = new AzureUserResult(responseWrapper, seenUserIdentifiers, syncStatusFacade);

        for (StructuredData userAttributes : azureUserResult.getUsers()) {
            syncStatusFacade.checkCancel();
            // Each user is enriched independently: a UserRelatedSyncException marks only this user
            // as a partial failure and the loop continues with the next, while a
            // GeneralSyncException from a group request aborts the page and the sync.
            try {
                // Add additional attributes from the graph api
                addGroupAttribute(userAttributes, syncStatusFacade);
                addManagerAttribute(userAttributes, syncStatusFacade);
                addProfilePictureAttributes(userAttributes, syncStatusFacade);

                // The map reaches the SyncFunction only after all three enrichment steps succeed.
                syncFunction.accept(userAttributes.asMap());
            } catch(UserRelatedSyncException e) {
                syncStatusFacade.failPartially(e.getMessage(), e, logger);
            }
        }

        return azureUserResult;
    }

    /**
     * Adds GROUPS (non-null group names) and GROUP_IDS (every group id) to the user and returns
     * whether the groups satisfy the required-group rules; only findUser uses the returned value.
     */
    private boolean addGroupAttribute(@Nonnull StructuredData userData, @Nonnull SyncStatusFacade syncStatusFacade) throws UserRelatedSyncException, GeneralSyncException {
        String id = userData.findString("id");
        if (id == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Skipping user without id {}", JSONUtil.asJson(userData));
            }
            throw new UserRelatedSyncException(MESSAGE_SKIPPING_USER_WITHOUT_ID);
        }

        // With group sync disabled this set is empty, so both attributes become empty lists and
        // the match is computed from no groups.
        Set<ConnectorGroup> groupsForUser = fetchGroupsForUser(id, syncStatusFacade);

        List<String> groupsNamesForUser = groupsForUser.stream()
                .map(ConnectorGroup::getName)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        userData.put("GROUPS", groupsNamesForUser);

        List<String> groupIdsForUser = groupsForUser.stream()
                .map(ConnectorGroup::getId)
                .collect(Collectors.toList());
        userData.put("GROUP_IDS", groupIdsForUser);

        return matchesRequiredConnectorGroups(groupsForUser);
    }

    @Nonnull
    @Override
    protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
        // The null facade makes handleRateLimit fail at once instead of waiting, and keeps status
        // messages out of any sync log.
        SyncStatusFacade syncStatusFacade = SyncStatusFacade.nullFacade();
        try {
            // Access token could have expired before or while the sync has been queued
            refreshAccessTokenIfInvalid();
        } catch (AccessTokenException e) {
            return FindUserResult.failed(e);
        }

        String url;
        try {
            HttpUrl.Builder urlBuilder = getUsersUrlBase()
                    .addPathSegment(identifier)
                    .addQueryParameter(QUERY_PARAM_SELECT, getSelectString());

            url = urlBuilder.toString();
        } catch (GeneralSyncException e) {
            return FindUserResult.failed(e);
        }

        ResponseWrapper response = performGetRequest(url, syncStatusFacade);

        // A 404 is checked before the generic success test so a missing user yields notFound
        // rather than failed.
        if (response.isNotFound()) {
            return FindUserResult.notFound();
        }
        if (!response.isSuccess()) {
            return FindUserResult.failed(response.getMessage());
        }

        StructuredData userAttributes = response.getParsedJson();
        boolean matchesRequiredGroup;
        try {
            // Add additional attributes from the graph api
            addManagerAttribute(userAttributes, syncStatusFacade);
            addProfilePictureAttributes(userAttributes, syncStatusFacade);
            matchesRequiredGroup = addGroupAttribute(userAttributes, syncStatusFacade);
            // A user outside the required groups is returned as pre-filtered, still carrying its
            // attributes, unless the configuration says to ignore required groups for single-user
            // sync.
            if (!configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync() && !matchesRequiredGroup) {
                return FindUserResult.preFiltered(userAttributes);
            }
        } catch (UserRelatedSyncException | GeneralSyncException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Single user update failed", e);
            }
            return FindUserResult.failed(e);
        }

        return FindUserResult.found(userAttributes);
    }

    @Nonnull
    private Set<ConnectorGroup> fetchGroupsForUser(@Nonnull String userId, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        if (configuration.isGroupSyncDisabled()) {
            logger.debug("Group sync is disabled.");
            return Collections.emptySet();
        }

        Set<ConnectorGroup> groups = new HashSet<>();

        String nextPageUrl = null;
        do {
            String url;
            if (nextPageUrl == null) {
                url = getUsersUrlBase().addPathSegment(userId)
                        .addPathSegment(configuration.isFetchGroupMemberships() ? TRANSITIVE_MEMBER_OF : MEMBER_OF)
                        .build().toString();
            } else {
                logger.debug("Fetching next page of groups.");
                url = nextPageUrl;
            }

            ResponseWrapper responseWrapper = performGetRequest(url, syncStatusFacade);
            // Any failed or body-less page aborts with GeneralSyncException, which in a full sync
            // is not caught per user and so ends the sync.
            if (!responseWrapper.isSuccess() || responseWrapper.getBody() == null) {
                throw new GeneralSyncException("Fetching groups failed: " + responseWrapper.getMessage());
            } else {
                try {
                    AzureGroupResult groupResult = JSONUtil.fromJson(responseWrapper.getBody(), AzureGroupResult.class);

                    // Only groups that getValidGroups keeps for the current configuration are
                    // added; the required-group check is applied later in addGroupAttribute.
                    groupResult.getValidGroups(configuration)
                            .stream()
                            .map(AzureGroup::asConnectorGroup)
                            .forEach(groups::add);

                    nextPageUrl = groupResult.getNextPageUrl();
                } catch (JSONUtil.JsonDeserializationFailedException e) {
                    throw new GeneralSyncException("Could not parse group response", e);
                }
            }
        } while (!StringUtil.isNullOrEmpty(nextPageUrl));

        return groups;
    }

    /**
     * Adds the user's manager under "manager" when enabled; the id check runs before the
     * configuration check, so a user without "id" is rejected even with manager fetching off.
     */
    private void addManagerAttribute(StructuredData userData, SyncStatusFacade syncStatusFacade) throws GeneralSyncException, UserRelatedSyncException {
        String id = userData.findString("id");
        if (id == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Skipping user without id {}", JSONUtil.asJson(userData));
            }
            throw new UserRelatedSyncException(MESSAGE_SKIPPING_USER_WITHOUT_ID);
        }

        if (!configuration.isFetchManager()) {
            return;
        }

        // The manager is requested with the same $select as users, so its attributes line up with
        // the manager.* connector attributes.
        String url = getUsersUrlBase().addPathSegment(id).addPathSegment(MANAGER)
                .addQueryParameter(QUERY_PARAM_SELECT, getSelectString())
                .build().toString();

        ResponseWrapper responseWrapper = performGetRequest(url, syncStatusFacade);
        // A user with no manager gives 404; instead of omitting the attribute, every default
        // attribute is set to an empty string so manager.* mappings find a value.
        if (responseWrapper.isNotFound()) {
            userData.put("manager", getEmptyListOfMappedManagerAttributes());
            return;
        } else if (!responseWrapper.isSuccess()) {
            throw new UserRelatedSyncException("Fetching manager for user " + id + " failed: " + responseWrapper.getCode() + " : " + responseWrapper.getMessage());
        }

        StructuredData managerAttributes = responseWrapper.getParsedJson();
        userData.put("manager", managerAttributes);
    }

    /**
     * Adds "photo" with etag and Base64 value when picture fetching is enabled; all failures here
     * are logged as partial failures and do not stop the user's sync.
     */
    private void addProfilePictureAttributes(@Nonnull StructuredData userAttributes, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException, UserRelatedSyncException {
        if (!configuration.isFetchProfilePicture()) {
            return;
        }

        String userIdentifier = userAttributes.findString("id");
        if (userIdentifier == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Skipping user without id {}", JSONUtil.asJson(userAttributes));
            }
            throw new UserRelatedSyncException(MESSAGE_SKIPPING_USER_WITHOUT_ID);
        }

        Map<String, String> profilePictureAttributes = new HashMap<>();
        logger.debug("Fetching profile picture for user {}", userIdentifier);

        // A separate OkHttp client with the configured connect and read timeouts is built per
        // call; this request bypasses performGetRequest, so it gets no token refresh and no
        // rate-limit retry.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(configuration.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(configuration.getReadTimeout(), TimeUnit.SECONDS)
                .build();
        // Targets users/{id}/photos/{size}/$value, the raw image bytes for the configured size.
        String url = getUsersUrlBase().addPathSegment(userIdentifier)
                .addPathSegment("photos").addPathSegment(configuration.getProfilePictureSize())
                .addPathSegment("$value").toString();

        Request.Builder request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", getAuthorizationHeaderValue());

        try (Response response = okHttpClient.newCall(request.build()).execute()) {
            // On 401 the user keeps no photo attribute at all, unlike the 404 case below.
            if (response.code() == 401) {
                syncStatusFacade.add("Azure returned 401 Unauthorized. Please check if your Azure application does have the User.Read.All permission.", SyncStatusFacade.LogLevel.INFO, logger);
                return;
            }

            // A user without a picture gets empty etag and value, so a mapped photo attribute
            // becomes empty.
            if (response.code() == 404) {
                logger.debug("No profile picture returned for user {}", userIdentifier);
                profilePictureAttributes.put("etag", "");
                profilePictureAttributes.put("value", "");

                userAttributes.put("photo", profilePictureAttributes);
                return;
            }

            if (response.code() != 200) {
                syncStatusFacade.failPartially("Server did not return profile picture", response.code(), response.message(), null, logger);
                return;
            }

            ResponseBody body = response.body();
            if (body == null) {
                syncStatusFacade.failPartially("Profile picture response body from Azure is null", response.code(), response.message(), null, logger);
                return;
            }

            byte[] bytes;
            try {
                // The whole image is read into memory before encoding.
                bytes = IOUtils.toByteArray(body.byteStream());
            } catch (IOException e) {
                logger.debug("Could not parse profile picture data");
                syncStatusFacade.failPartially("Could not parse profile picture data", e, logger);
                return;
            }

            String newEtag = response.header("Etag");

            String assignedProfilePictureFilename = getAttributeValueFromUser("azure_ID", userIdentifier, "ATTR_PROFILE_PICTURE_FILENAME");
            // The regex strips a weak ETag wrapper, e.g. W/"abc123" becomes abc123; if the stored
            // filename already contains that tag the picture is unchanged and no photo attribute
            // is added.
            if (assignedProfilePictureFilename != null && newEtag != null && assignedProfilePictureFilename.contains(newEtag.replaceAll("W/\"(.*)\"", "$1"))) {
                logger.debug("Profile picture is already assigned to the user, so the attributes are not added to the user, etag: {}, existingFilename: {}", newEtag, assignedProfilePictureFilename);
                return;
            }

            // Base64 turns the binary image into a string that fits the attribute map.
            String avatarBase64 = Base64.getEncoder().encodeToString(bytes);

            profilePictureAttributes.put("etag", newEtag);
            profilePictureAttributes.put("value", avatarBase64);

            userAttributes.put("photo", profilePictureAttributes);
        } catch (IOException e) {
            syncStatusFacade.failPartially("Could not fetch profile picture", e, logger);
        }
    }

    @Nonnull
    private ResponseWrapper performGetRequest(@Nonnull String url, @Nonnull SyncStatusFacade syncStatusFacade) {
        return performGetRequest(url, false, syncStatusFacade);
    }

    @Nonnull
    private ResponseWrapper performGetRequest(@Nonnull String url, boolean isRetry, @Nonnull SyncStatusFacade syncStatusFacade) {
        try {
            if (logger.isTraceEnabled()) {
                logger.trace("Perform GET request: {}", url);
            }
            ResponseWrapper responseWrapper = getHttpWrapper().get(url, Collections.singletonMap("Authorization", getAuthorizationHeaderValue()));
            if (logger.isTraceEnabled()) {
                logger.trace("Response: {}: {} \n {}", responseWrapper.getCode(), responseWrapper.getMessage(), responseWrapper.getBody());
            }
            // Both 401 and 403 trigger a token refresh, covering an expired token as well as a
            // scope that is not yet in effect.
            if (responseWrapper.getCode() == 401 || responseWrapper.getCode() == 403) {
                // Access token could have expired or Oauth2 scope is not yet established, try one more time
                if (isRetry) {
                    // Retries will not help if Oauth2 is not configured correctly. We will keep a failure in logs.
                    responseWrapper.setErrorMessage("Authorization failed after retry, please check your settings.");

                    return responseWrapper;
                }
                refreshAccessToken();

                return performGetRequest(url, true, syncStatusFacade);
            } else if (responseWrapper.getCode() == HTTP_STATUS_TOO_MANY_REQUESTS) {
                if (isRetry) {
                    responseWrapper.setErrorMessage("Rate limit exceeded after retry");

                    return responseWrapper;
                }
                // Blocks until the server's Retry-After time has passed; if that is impossible it
                // throws RequestFailedException, which the catch below turns into a failed
                // ResponseWrapper.
                handleRateLimit(responseWrapper, syncStatusFacade);

                return performGetRequest(url, true, syncStatusFacade);
            } else {
                return responseWrapper;
            }
        } catch (AccessTokenException e) {
            return performGetRequest(url, true, syncStatusFacade);
        } catch (RequestFailedException e) {
            // Request failures are returned as a ResponseWrapper instead of thrown, so callers
            // only inspect isSuccess and the code.
            return new ResponseWrapper(e);
        }
    }

    /**
     * Waits out a 429 response in one-second steps; it throws rather than waiting for single-user
     * lookups, for a missing Retry-After header or for one that is not a whole number of seconds.
     */
    private void handleRateLimit(@Nonnull ResponseWrapper responseWrapper, @Nonnull SyncStatusFacade syncStatusFacade) throws RequestFailedException {
        if (syncStatusFacade.isNullFacade()) {
            // Fail immediately in case of single user sync
            throw new RequestFailedException("Rate limit exceeded in single user update, canceling request");
        }

        String retry = responseWrapper.getHeader("Retry-After");
        if (retry == null) {
            throw new RequestFailedException("Retry-After not found");
        }
        int retryAfter;
        try {
            retryAfter = Integer.parseInt(retry); // [s]
        } catch (NumberFormatException e) {
            throw new RequestFailedException("Could not parse rate limit headers.", e);
        }

        logger.debug("Retry-After: {}.", retryAfter);

        // A random 0 to 9999 ms is added so that waiting requests do not all resume at once; e.g.
        // Retry-After 30 gives a wait between 30 and just under 40 seconds.
        Instant retryAfterTimestamp = Instant.now().plusSeconds(retryAfter).plusMillis(new SecureRandom().nextInt(10000));  // [s] + [ms] = [ms]

        syncStatusFacade.add("Rate limit threshold reached, sync will resume on " + retryAfterTimestamp, null, SyncStatusFacade.LogLevel.INFO, logger);

        // Sleeping one second at a time lets checkCancel stop a cancelled sync during a long wait.
        while (Instant.now().isBefore(retryAfterTimestamp)) {
            syncStatusFacade.checkCancel();
            // Integer division truncates, e.g. 1500 ms remaining is logged as 1 second.
            long secondsRemaining = Duration.between(Instant.now(), retryAfterTimestamp).toMillis() / 1000;
            logger.info("Rate limit threshold reached, waiting for {} more seconds.", secondsRemaining);

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before throwing so code higher up can still see
                // the interruption.
                Thread.currentThread().interrupt();
                throw new RequestFailedException("Interrupted during sleep", e);
            }
        }
    }

    @Nonnull
    @Override
    protected String getTokenUrl() {
        // Token endpoint formed from the Azure login endpoint and tenant id, e.g. endpoint E and
        // tenant T give E/T/oauth2/v2.0/token.
        return String.format("%s/%s/oauth2/v2.0/token", configuration.getAzureEndpoint(), configuration.getDirectoryTenantId());
    }

    @Nonnull
    @Override
    protected Optional<String> getScope() {
        // The .default scope of the Graph endpoint requests the application permissions already
        // granted to the app registration.
        return Optional.of(configuration.getGraphEndpoint() + "/.default");
    }

    @Nonnull
    private String getSelectString() {
        // For the beta API version the value is empty.
        if (configuration.getApiVersion() == AzureConnectorConfiguration.APIVersion.BETA) {
            return "";
        }
        return Stream.of(CONNECTOR_USER_ATTRIBUTES, configuration.getAdditionalAzureAttributes())
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.joining(","));
    }

    /**
     * Placeholder for a user without a manager: one entry per default attribute, each mapped to an
     * empty string.
     */
    private StructuredData getEmptyListOfMappedManagerAttributes() {
        Map<String, String> emptyManagerAttributes = CONNECTOR_USER_ATTRIBUTES.stream()
                .collect(Collectors.toMap(userAttribute -> userAttribute, userAttribute -> ""));
        return StructuredData.create(emptyManagerAttributes);
    }

    @Nonnull
    private HttpUrl.Builder getUrlBase() throws GeneralSyncException {
        final HttpUrl url = HttpUrl.parse(configuration.getGraphEndpoint());
        if (url == null) {
            throw new GeneralSyncException("Invalid graph base endpoint configured: " + configuration.getGraphEndpoint());
        }
        return url.newBuilder().addPathSegment(getConfiguration().getApiVersion().getUrlPart());
    }

    @Nonnull
    private HttpUrl.Builder getUsersUrlBase() throws GeneralSyncException {
        // Base for all user URLs, i.e. endpoint/version/users.
        return getUrlBase().addPathSegment("users");
    }

    @Nonnull
    private HttpUrl.Builder getGroupsUrlBase() throws GeneralSyncException {
        // Base for all group URLs, i.e. endpoint/version/groups.
        return getUrlBase().addPathSegment("groups");
    }

    @Nonnull
    @Override
    public Class<AzureConnectorConfiguration> getConfigurationClass() {
        return AzureConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "Azure AD";
    }

    @Override
    public List<String> getConnectorAttributes() {
        List<String> connectorAttributes = new ArrayList<>(CONNECTOR_USER_ATTRIBUTES);
        CONNECTOR_USER_ATTRIBUTES.forEach(attribute -> connectorAttributes.add(MANAGER + "." + attribute));
        connectorAttributes.add("GROUPS");
        return Collections.unmodifiableList(connectorAttributes);
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    @Override
    public ValidationResult checkIdentifierForSingleUserSync(IdentifierForSingleUserSync identifier, @Nonnull ValidationResult result) {
        if (!identifier.getIdentifier().matches(".+@.+")
                && !identifier.getIdentifier().matches(".+-.+-.+-.+-.+")) {
            result.addError("You must either enter an Azure email address or an object id!");
        }
        return result;
    }

    @Override
    public boolean isCanUseRequiredConnectorGroupsGroovy() {
        return true;
    }

    @Override
    public boolean isCanFetchRequiredConnectorGroups() {
        return true;
    }

}
