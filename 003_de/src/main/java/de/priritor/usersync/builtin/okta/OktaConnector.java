/*
 * Pulls users from the Okta REST API and feeds each one, as an AtlasUser, to the sync framework's
 * SyncFunction. Every call goes through performGetRequest. It builds an https URL under the
 * configured domain's /api/v1, sends the API token, follows the Link rel="next" header from page
 * to page, and waits on rate limits. doSync either walks every user, or first resolves the
 * required group names to group ids and then walks each of those groups' members. Members are
 * checked against one shared set of seen ids, so each user is synced once. Every user also costs
 * its own group lookup, which the group filter uses.
 */
package de.priritor.usersync.builtin.okta;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.ValidationResult;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.api.exception.TransformationFailedException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.spi.AbstractConnector;
import de.priritor.usersync.transformer.AttributeTransformerFactory;
import de.priritor.usersync.util.Utils;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class OktaConnector extends AbstractConnector<OktaConnectorConfiguration> {
    
    private static final Logger logger = LoggerFactory.getLogger(OktaConnector.class);
    
    /**
     * Status that triggers one retry in performGetRequest and makes handleRateLimit wait even when
     * threshold-based pausing is switched off.
     */
    private static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;
    
    private static final String PATH_SEGMENT_USERS = "users";
    private static final String PATH_SEGMENT_GROUPS = "groups";
    
    /**
     * JSON keys read from Okta user and group objects; a group's display name sits at
     * profile.name.
     */
    private static final String OKTA_ATTRIBUTE_ID = "id";
    private static final String OKTA_ATTRIBUTE_PROFILE = "profile";
    private static final String OKTA_ATTRIBUTE_NAME = "name";
    
    /**
     * Applied with matches(), so the whole Link header value must fit; group 1 captures the URL
     * between the angle brackets when rel="next" follows.
     */
    private static final String HEADER_LINK_REGEX = "<(.*)>; rel=\"next\".*";
    
    /**
     * The header value is built as "SSWS " plus the configured token in performGetRequest.
     */
    private static final String AUTHORIZATION = "Authorization";
    private static final String STATUS = "status";
    
    /**
     * One client built in the constructor and reused for every request; timeout changes in the
     * configuration only take effect in a new connector instance.
     */
    private final OkHttpClient okHttpClient;
    
    OktaConnector(int id, ConnectorService connectorService, OktaConnectorConfiguration configuration, boolean newConnector, @Nonnull AttributeTransformerFactory attributeTransformerFactory) {
        super(id, connectorService, configuration, newConnector, attributeTransformerFactory);
        
        // Timeouts are in seconds; a value of zero means no timeout in OkHttp, and
        // getValidationResult lets zero through.
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(configuration.getConnectTimeout(), TimeUnit.SECONDS)
                .readTimeout(configuration.getReadTimeout(), TimeUnit.SECONDS)
                .build();
    }
    
    @Nonnull
    @Override
    public Class<OktaConnectorConfiguration> getConfigurationClass() {
        return OktaConnectorConfiguration.class;
    }
    
    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "Okta";
    }
    
    @Override
    @Nonnull
    public String getConfigurationFragment() {
        // The connector's configuration form is a template read from a classpath resource of this
        // name.
        return readFromClasspath("oktaConnectorConfigurationFragment.vm");
    }
    
    @Nonnull
    @Override
    public ValidationResult getValidationResult() {
        // Field errors are appended to the base result, so the base class's own checks are kept; a
        // zero timeout is accepted and only negative values are rejected.
        final ValidationResult result = super.getValidationResult();
        if (Utils.isNullOrEmpty(configuration.getApiToken())) {
            result.add("apiToken", "API Token must be set.", null);
        }
        if (Utils.isNullOrEmpty(configuration.getOktaDomain())) {
            result.add("oktaDomain", "Okta Domain must be set.", null);
        }
        if (configuration.getConnectTimeout() < 0) {
            result.add("connectTimeout", "Connect timeout must not be negative.", null);
        }
        if (configuration.getReadTimeout() < 0) {
            result.add("readTimeout", "Read timeout must not be negative.", null);
        }
        return result;
    }
    
    @Nonnull
    @Override
    public Map<String, String> getConnectorAttributes() {
        // Each key maps to itself; nested profile fields use a dotted "profile." prefix, and
        // further custom names are allowed by isAllowCustomConnectorAttributes.
        final Map<String, String> ret = new HashMap<>();
        ret.put("id", "id");
        ret.put("status", "status");
        ret.put("activated", "activated");
        ret.put("statusChanged", "statusChanged");
        ret.put("lastLogin", "lastLogin");
        ret.put("lastUpdated", "lastUpdated");
        ret.put("passwordChanged", "passwordChanged");
        ret.put("profile.login", "profile.login");
        ret.put("profile.firstName", "profile.firstName");
        ret.put("profile.lastName", "profile.lastName");
        ret.put("profile.nickName", "profile.nickName");
        ret.put("profile.displayName", "profile.displayName");
        ret.put("profile.email", "profile.email");
        ret.put("profile.secondEmail", "profile.secondEmail");
        ret.put("profile.profileUrl", "profile.profileUrl");
        ret.put("profile.preferredLanguage", "profile.preferredLanguage");
        ret.put("profile.userType", "profile.userType");
        ret.put("profile.organization", "profile.organization");
        ret.put("profile.title", "profile.title");
        ret.put("profile.division", "profile.division");
        ret.put("profile.department", "profile.department");
        ret.put("profile.costCenter", "profile.costCenter");
        ret.put("profile.employeeNumber", "profile.employeeNumber");
        ret.put("profile.mobilePhone", "profile.mobilePhone");
        ret.put("profile.primaryPhone", "profile.primaryPhone");
        ret.put("profile.streetAddress", "profile.streetAddress");
        ret.put("profile.city", "profile.city");
        ret.put("profile.state", "profile.state");
        ret.put("profile.zipCode", "profile.zipCode");
        ret.put("profile.countryCode", "profile.countryCode");
        
        // Wrapped unmodifiable, so callers cannot add to this fixed list.
        return Collections.unmodifiableMap(ret);
    }
    
    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }
    
    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        // An empty required-groups list means every user is synced. A non-empty list whose
        // patterns match no group syncs nobody; it does not fall back to all users. Request and
        // general errors fail the whole sync here, while per-user errors are handled inside the
        // page loops.
        try {
            if (configuration.getRequiredGroups().isEmpty()) {
                logger.debug("Fetch all users");
                fetchAllUsers(syncFunction, syncStatusFacade);
            } else {
                final Set<String> requiredGroupIds = fetchRequiredGroupIds(syncStatusFacade);
                logger.debug("Fetch users in required groups: {}", requiredGroupIds);
                if (requiredGroupIds.isEmpty()) {
                    syncStatusFacade.add("No matching required groups found. No users will be synced.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
                } else {
                    syncStatusFacade.add("Fetch users for " + requiredGroupIds.size() + " required groups.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
                    fetchUsersForGroups(requiredGroupIds, syncFunction, syncStatusFacade);
                }
            }
        } catch (GeneralSyncException | RequestFailedException e) {
            syncStatusFacade.fail(e.getMessage(), e, logger);
        }
    }
    
    @Nullable
    @Override
    public AtlasUser findUser(@Nonnull String identifier) throws UserFindFailedException {
        // The null facade records nothing, and it makes handleRateLimit throw instead of waiting,
        // so a rate-limited lookup fails at once.
        final SyncStatusFacade syncStatusFacade = SyncStatusFacade.nullFacade();
        // The identifier becomes one encoded path segment, giving /api/v1/users/{identifier}.
        final HttpUrl url = getUsersUrlBase().addPathSegment(identifier).build();
        
        try {
            final OktaResponse oktaResponse = performGetRequest(url, syncStatusFacade);
            final JSONObject jsonUser = new JSONObject(oktaResponse.getResponseString());
            // No seen-id set is passed, so no deduplication applies; the result is still null when
            // the user is deprovisioned or filtered.
            return createAtlasUser(jsonUser, null, syncStatusFacade);
        } catch (GeneralSyncException | UserRelatedSyncException | RequestFailedException e) {
            syncStatusFacade.fail(e.getMessage(), e, logger);
            // Any non-200 answer, including an unknown user, ends up here as an exception rather
            // than a null return.
            throw new UserFindFailedException("Unable to fetch user: " + e.getMessage(), e);
        }
    }
    
    /**
     * Only the first request sets limit=200. Later pages use the server's next URL exactly as
     * returned, and the loop stops once a response carries no usable next link.
     */
    public void fetchAllUsers(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) throws RequestFailedException, GeneralSyncException {
        HttpUrl nextPageUrl = null;
        do {
            final HttpUrl url;
            if (nextPageUrl == null) {
                url = getUsersUrlBase().addQueryParameter("limit", "200").build();
            } else {
                logger.debug("Fetching next page of users.");
                url = nextPageUrl;
            }
            nextPageUrl = fetchAllUsersPage(url, syncFunction, syncStatusFacade).getNextPageUrl();
        } while (nextPageUrl != null);
    }
    
    /**
     * A null user counts as filtered. A UserRelatedSyncException only marks the sync as partly
     * failed and moves on to the next user, while a GeneralSyncException aborts the whole page
     * loop and so the sync.
     */
    @Nonnull
    private OktaResponse fetchAllUsersPage(@Nonnull HttpUrl url, @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException, RequestFailedException {
        final OktaResponse oktaResponse = performGetRequest(url, syncStatusFacade);
        
        final JSONArray jsonUserList = new JSONArray(oktaResponse.getResponseString());
        for (Object aJsonUserList : jsonUserList) {
            // Checked before every user, so a cancel takes effect between users instead of only
            // between pages.
            syncStatusFacade.checkCancel();
            try {
                final AtlasUser atlasUser = createAtlasUser((JSONObject) aJsonUserList, null, syncStatusFacade);
                if (atlasUser != null) {
                    final AtlasUserResult result = syncFunction.apply(atlasUser);
                    syncStatusFacade.add(result);
                } else {
                    syncStatusFacade.addFiltered();
                }
            } catch (UserRelatedSyncException e) {
                syncStatusFacade.failPartially(e.getMessage(), e, logger);
            }
        }
        
        return oktaResponse;
    }
    
    /**
     * All groups are paged through, because required groups are matched locally on their
     * transformed names. For example, 450 groups arrive as pages of 200, 200 and 50, and the final
     * count is 450.
     */
    @Nonnull
    private Set<String> fetchRequiredGroupIds(@Nonnull SyncStatusFacade syncStatusFacade) throws RequestFailedException, GeneralSyncException {
        syncStatusFacade.add("Start processing required groups.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
        final Set<String> requiredGroupIds = new HashSet<>();
        HttpUrl nextPageUrl = null;
        int processedGroupCount = 0;
        do {
            syncStatusFacade.checkCancel();
            // Null on the first pass makes fetchGroupsPage build the default URL with limit=200.
            final OktaGroupResponse groupResult = fetchGroupsPage(nextPageUrl, syncStatusFacade);
            nextPageUrl = groupResult.getNextPageUrl();
            
            final Map<String, String> fetchedGroupIds = groupResult.getGroups();
            processedGroupCount += fetchedGroupIds.size();
            final Set<String> transformedGroupIds = transformToGroupIds(fetchedGroupIds);
            requiredGroupIds.addAll(transformedGroupIds);
            logger.debug("Processed {} groups so far. Found {} required group(s).", processedGroupCount, requiredGroupIds.size());
        } while (nextPageUrl != null);
        syncStatusFacade.add("Finished processing " + processedGroupCount + " groups.", null, SyncStatusFacade.LogLevel.DEBUG, logger);
        return requiredGroupIds;
    }
    
    /**
     * Maps id to name, transforms each name, drops names the transform turns into null, and keeps
     * the ids whose transformed name matches any configured required group. For example, {g1:
     * "Sales", g2: "HR"} with an identity transform and required ["Sales"] yields {g1}.
     */
    @Nonnull
    private Set<String> transformToGroupIds(@Nonnull Map<String, String> allGroups) throws GeneralSyncException {
        if (logger.isTraceEnabled()) {
            logger.trace("All Groups: {}", allGroups);
        }
        final Map<String, String> transformedGroups = new HashMap<>();
        for (Map.Entry<String, String> group : allGroups.entrySet()) {
            try {
                final String transformedGroup = transformGroup(group.getValue());
                if (transformedGroup != null) {
                    transformedGroups.put(group.getKey(), transformedGroup);
                }
            } catch (TransformationFailedException e) {
                // A failed group transformation aborts the sync instead of skipping that group.
                throw new GeneralSyncException("Group transformation failed", e);
            }
        }
        if (logger.isTraceEnabled()) {
            logger.trace("Transformed Groups: {}", transformedGroups);
        }
        
        final Map<String, String> filteredGroups = transformedGroups.entrySet()
                .stream()
                .filter(entry -> {
                    if (entry.getValue() == null || configuration.getRequiredGroups().isEmpty()) {
                        return false;
                    }
                    return de.priritor.atlasuser.impl.Utils.matchesAny(entry.getValue(), configuration.getRequiredGroups());
                })
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        
        if (logger.isDebugEnabled()) {
            logger.debug("Filtered Groups: {}", filteredGroups);
        }
        // The key set belongs to a fresh local map, and the caller copies it into its own set.
        return filteredGroups.keySet();
    }
    
    private void fetchUsersForGroups(@Nonnull Set<String> requiredGroupIds, @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException, RequestFailedException {
        // One set is shared across all groups. A user who belongs to two required groups is
        // applied once and counted as filtered the second time.
        final Set<String> alreadySyncedUserIds = new HashSet<>();
        for (String groupId : requiredGroupIds) {
            syncStatusFacade.checkCancel();
            fetchUsersForGroup(groupId, alreadySyncedUserIds, syncFunction, syncStatusFacade);
        }
    }
    
    /**
     * First page is /api/v1/groups/{id}/users?limit=200; later pages follow the server's next
     * link.
     */
    private void fetchUsersForGroup(@Nonnull String groupId, @Nonnull Set<String> alreadySyncedUserIds, @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException, RequestFailedException {
        HttpUrl nextPageUrl = null;
        do {
            final HttpUrl url;
            if (nextPageUrl == null) {
                url = getGroupsUrlBase().addPathSegment(groupId).addPathSegment(PATH_SEGMENT_USERS).addQueryParameter("limit", "200").build();
            } else {
                logger.debug("Fetching next page of users.");
                url = nextPageUrl;
            }
            nextPageUrl = fetchUsersForGroupPage(url, alreadySyncedUserIds, syncFunction, syncStatusFacade).getNextPageUrl();
        } while (nextPageUrl != null);
    }
    
    /**
     * Same per-user handling as fetchAllUsersPage. Here an unparsable body becomes a
     * GeneralSyncException that carries the raw response text.
     */
    @Nonnull
    private OktaResponse fetchUsersForGroupPage(@Nonnull HttpUrl url, @Nonnull Set<String> alreadySyncedUserIds, @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException, RequestFailedException {
        final OktaResponse oktaResponse = performGetRequest(url, syncStatusFacade);
        
        final JSONArray jsonUserArray;
        try {
            jsonUserArray = new JSONArray(oktaResponse.getResponseString());
        } catch (JSONException e) {
            throw new GeneralSyncException("Parsing users from response failed: " + oktaResponse.getResponseString(), e);
        }
        for (Object oJsonUser : jsonUserArray) {
            syncStatusFacade.checkCancel();
            try {
                final JSONObject jsonUser = (JSONObject) oJsonUser;
                final AtlasUser atlasUser = createAtlasUser(jsonUser, alreadySyncedUserIds, syncStatusFacade);
                if (atlasUser != null) {
                    final AtlasUserResult result = syncFunction.apply(atlasUser);
                    syncStatusFacade.add(result);
                } else {
                    syncStatusFacade.addFiltered();
                }
            } catch (UserRelatedSyncException e) {
                syncStatusFacade.failPartially(e.getMessage(), e, logger);
            }
        }
        
        return oktaResponse;
    }
    
    /**
     * Given a URL to an Okta groups endpoint, this will execute a request on it and return an
     * {@link OktaGroupResponse} object that contains the found groups and the link to the next page
     * if available.
     *
     * @param fetchUrl URL to fetch all groups from, or null for the configuration default URL
     */
    @Nonnull
    private OktaGroupResponse fetchGroupsPage(@Nullable HttpUrl fetchUrl, @Nonnull SyncStatusFacade syncStatusFacade) throws RequestFailedException {
        // Serves both the /groups listing and /users/{id}/groups; parseGroups drops groups that
        // lack an id or a name.
        final HttpUrl url;
        if (fetchUrl == null) {
            url = getGroupsUrlBase().addQueryParameter("limit", "200").build();
        } else {
            url = fetchUrl;
        }
        final OktaResponse oktaResponse = performGetRequest(url, syncStatusFacade);
        final JSONArray jsonObject = new JSONArray(oktaResponse.getResponseString());
        final Map<String, String> groups = parseGroups(jsonObject);
        return new OktaGroupResponse(oktaResponse, groups);
    }
    
    private HttpUrl.Builder getUrlBase() {
        return new HttpUrl.Builder()
                .scheme("https")
                .host(getConfiguration().getOktaDomain())
                .addPathSegment("api")
                .addPathSegment("v1");
    }
    
    @Nonnull
    private HttpUrl.Builder getUsersUrlBase() {
        return getUrlBase().addPathSegment(PATH_SEGMENT_USERS);
    }
    
    @Nonnull
    private HttpUrl.Builder getGroupsUrlBase() {
        return getUrlBase().addPathSegment(PATH_SEGMENT_GROUPS);
    }
    
    /**
     * Execute a GET request using the configured Okta client.
     * <p>
     * The response body gets logged at debug level if the request was unsuccessful.
     *
     * @param url            the url to execute the GET operation on which consists of various segments
     * @param syncStatusFacade the SyncStatusFacade for which to add issues
     * @return the response body and the link to the next page, if any
     * @throws RequestFailedException if the status code is not 200 or an exception occurred while
     *                                reading the response body
     */
    @Nonnull
    private OktaResponse performGetRequest(@Nonnull HttpUrl url, @Nonnull SyncStatusFacade syncStatusFacade) throws RequestFailedException {
        return performGetRequest(url, false, syncStatusFacade);
    }
    
    /**
     * The body is read before the status checks so it can be logged. The order of checks is 401,
     * then 429, then any other non-200, then a missing body. A 429 waits and recurses once with
     * isRetry=true, and a second 429 throws, so the recursion is at most one level deep.
     */
    @Nonnull
    private OktaResponse performGetRequest(@Nonnull HttpUrl url, boolean isRetry, @Nonnull SyncStatusFacade syncStatusFacade) throws RequestFailedException {
        final Request request = new Request.Builder()
                .get()
                .url(url)
                .addHeader(AUTHORIZATION, "SSWS " + configuration.getApiToken())
                .build();
        
        try (final Response response = okHttpClient.newCall(request).execute()) {
            // The body is read exactly once here; the response itself is closed by
            // try-with-resources.
            final String responseBodyString = response.body() == null ? null : response.body().string();
            
            if (logger.isDebugEnabled()) {
                logger.debug("Execute GET request from {} (retry={})", url, isRetry);
                logger.debug("Response Code {} {}", response.code(), response.message());
                if (response.code() != 200) {
                    logger.debug("Response body: {}", responseBodyString);
                }
            }
            
            if (response.code() == 401) {
                throw new RequestFailedException("Unauthorized, please check your API token", response.code(), response.message());
            } else if (response.code() == HTTP_STATUS_TOO_MANY_REQUESTS) {
                if (isRetry) {
                    throw new RequestFailedException("Rate limit exceeded after retry", response.code(), response.message());
                }
                // The wait is computed from the 429 response's own rate-limit headers before the
                // request is retried.
                handleRateLimit(response, syncStatusFacade);
                return performGetRequest(url, true, syncStatusFacade);
            } else if (response.code() != 200) {
                throw new RequestFailedException(response.code(), url + " / " + response.message());
            } else if (responseBodyString == null) {
                throw new RequestFailedException("Server returned invalid response body.", response.code(), response.message());
            }
            
            // On success this may pause before returning when quota usage has reached the
            // configured threshold, so that the following request does not run into a 429.
            handleRateLimit(response, syncStatusFacade);
            
            String nextPageUrl = null;
            // When several Link headers match rel="next", the last one wins; when none match, the
            // URL stays null and the caller's paging loop ends.
            final List<String> linkHeaders = response.headers("Link");
            for (String linkHeader : linkHeaders) {
                final Pattern p = Pattern.compile(HEADER_LINK_REGEX);
                final Matcher m = p.matcher(linkHeader);
                if (m.matches()) {
                    nextPageUrl = m.group(1);
                }
            }
            
            return new OktaResponse(responseBodyString, nextPageUrl);
        } catch (IOException e) {
            // Connection failures and timeouts surface as RequestFailedException, just like bad
            // status codes.
            throw new RequestFailedException(e);
        }
    }
    
    /**
     * Returns at once when the response is not a 429 and the threshold is zero or below. A 429
     * always goes on to parse the headers and wait. Missing or non-numeric rate-limit headers
     * throw, which fails even a successful request whenever threshold handling is on.
     */
    private void handleRateLimit(@Nonnull Response response, @Nonnull SyncStatusFacade syncStatusFacade) throws RequestFailedException {
        // Is rate limit handling disabled?
        if (response.code() != HTTP_STATUS_TOO_MANY_REQUESTS && getConfiguration().getRateLimitThreshold() <= 0) {
            logger.debug("Rate limit handling disabled in connector configuration.");
            return;
        }
        
        final Headers headers = response.headers();
        
        final int rateLimitLimit;
        final int rateLimitRemaining;
        final int rateLimitReset;
        try {
            rateLimitLimit = Integer.parseInt(Objects.requireNonNull(headers.get("X-Rate-Limit-Limit")));
            rateLimitRemaining = Integer.parseInt(Objects.requireNonNull(headers.get("X-Rate-Limit-Remaining")));
            rateLimitReset = Integer.parseInt(Objects.requireNonNull(headers.get("X-Rate-Limit-Reset")));
        } catch (NumberFormatException | NullPointerException e) {
            throw new RequestFailedException("Could not parse rate limit headers.", e);
        }
        
        logger.trace("X-Rate-Limit-Limit: {}, X-Rate-Limit-Remaining: {}, X-Rate-Limit-Reset: {}.", rateLimitLimit, rateLimitRemaining, rateLimitReset);
        // Percentage of the quota already used. For example, limit 600 and remaining 120 give (1 -
        // 0.2) * 100 = 80, which reaches a threshold of 75 and triggers the wait below.
        final double rateLimitRatio = (1 - ((double) rateLimitRemaining / rateLimitLimit)) * 100;
        logger.trace("rate limit ratio: {}", rateLimitRatio);
        
        // A 429 skips this early return, so it always waits no matter what the ratio is.
        if (response.code() != HTTP_STATUS_TOO_MANY_REQUESTS && rateLimitRatio < configuration.getRateLimitThreshold()) {
            logger.trace("Rate limit ratio is below configured rate limit threshold, continuing without delay...");
            return;
        }
        // A single-user lookup must not block, so it fails here instead.
        if (syncStatusFacade.isNullFacade()) {
            throw new RequestFailedException("Rate limit exceeded in single user update, canceling request", response.code(), response.message());
        }
        
        // Add a random delay of up to ten seconds so that by the time we resume
        // the limit will be definitely reset.
        final Instant rateLimitResetInstant = Instant.ofEpochSecond(rateLimitReset).plusMillis(new Random().nextInt(10_000));
        // X-Rate-Limit-Reset is read as epoch seconds; 0 to 9999 ms of random jitter are added on
        // top.
        syncStatusFacade.add("Rate limit threshold reached, sync will resume on " + rateLimitResetInstant, null, SyncStatusFacade.LogLevel.INFO, logger);
        
        // Waking every second lets checkCancel run during long waits; an interrupt restores the
        // thread's interrupt flag before aborting.
        while (Instant.now().isBefore(rateLimitResetInstant)) {
            syncStatusFacade.checkCancel();
            final long secondsRemaining = Duration.between(Instant.now(), rateLimitResetInstant).toMillis() / 1000;
            logger.debug("Rate limit threshold reached, waiting for {} more seconds.", secondsRemaining);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RequestFailedException("Interrupted during sleep", e);
            }
        }
    }
    
    /**
     * Builds an {@link AtlasUser} from the provided {@link JSONObject}, applying attribute and group
     * transformations if configured.
     *
     * @return null, if the user should be filtered based on the configuration
     */
    @Nullable
    private AtlasUser createAtlasUser(@Nonnull JSONObject jsonUser, @Nullable Set<String> alreadySyncedUserIds, @Nonnull SyncStatusFacade syncStatusFacade) throws UserRelatedSyncException, GeneralSyncException {
        // Steps run in this order: require an id, record it as seen, skip DEPROVISIONED users, set
        // the active flag, fill attributes, fetch groups, then apply groups. The id is recorded
        // before the status check, so a deprovisioned or filtered user is also skipped when a
        // later group lists them again.
        AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();
        final String userid = jsonUser.optString(OKTA_ATTRIBUTE_ID, null);
        if (userid == null) {
            throw new UserRelatedSyncException("Userid not present: " + jsonUser);
        }
        if (alreadySyncedUserIds != null) {
            if (alreadySyncedUserIds.contains(userid)) {
                logger.trace("Skipping user with id {}, already seen in this sync.", userid);
                return null;
            }
            alreadySyncedUserIds.add(userid);
        }
        
        final Map<String, List<String>> flattenedJsonUser = Utils.flattenJson(jsonUser.toString());
        
        // Skip DEPROVISIONED users
        final String oktaStatus = jsonUser.optString(STATUS, "ACTIVE");
        if (oktaStatus.equals("DEPROVISIONED")) {
            return null;
        }
        
        // "STAGED" or "SUSPENDED" user should be processed but flagged as inactive
        final boolean handleUserAsInactive = oktaStatus.matches("STAGED|SUSPENDED");
        atlasUserBuilder.active(!handleUserAsInactive);
        
        try {
            atlasUserBuilder = fillAttributes(atlasUserBuilder, flattenedJsonUser);
            // A null builder means the user was filtered by attributes; group lookups happen only
            // after this check, so filtered users cost no extra requests.
            if (atlasUserBuilder == null) {
                // filtered
                return null;
            }
            // One or more extra requests per user, which count against the rate limit.
            final Set<String> fetchedGroups = fetchGroupsForUser(userid, syncStatusFacade);
            atlasUserBuilder = applyGroups(atlasUserBuilder, fetchedGroups);
            if (atlasUserBuilder == null) {
                // filtered
                return null;
            }
            return atlasUserBuilder.build();
        } catch (RequestFailedException | InvalidAtlasUserStateException e) {
            throw new UserRelatedSyncException("Creating input user <" + userid + "> failed: " + e.getMessage(), e);
        } catch (TransformationFailedException e) {
            throw new GeneralSyncException("Attribute or group transformation failed", e);
        }
    }
    
    /**
     * The first request sends no limit parameter, so the server's default page size applies. Only
     * group names are kept, and duplicate names collapse into one entry in the set.
     */
    @Nonnull
    public Set<String> fetchGroupsForUser(@Nonnull String userId, @Nonnull SyncStatusFacade syncStatusFacade) throws RequestFailedException {
        final Set<String> groups = new HashSet<>();
        HttpUrl nextPageUrl = null;
        do {
            final HttpUrl url;
            if (nextPageUrl == null) {
                url = getUsersUrlBase().addPathSegment(userId).addPathSegment(PATH_SEGMENT_GROUPS).build();
            } else {
                logger.debug("Fetching next page of groups.");
                url = nextPageUrl;
            }
            final OktaGroupResponse groupResult = fetchGroupsPage(url, syncStatusFacade);
            nextPageUrl = groupResult.getNextPageUrl();
            groups.addAll(groupResult.getGroups().values());
        } while (nextPageUrl != null);
        
        return groups;
    }
    
    /**
     * Keyed by group id, so a repeated id keeps the last name seen. A group whose profile has no
     * name gets an empty string from optString and is skipped.
     */
    @Nonnull
    private Map<String, String> parseGroups(@Nonnull JSONArray jsonGroups) {
        final Map<String, String> groups = new HashMap<>();
        
        for (Object jsonGroup : jsonGroups) {
            final JSONObject jsonObject = (JSONObject) jsonGroup;
            final String id = jsonObject.optString(OKTA_ATTRIBUTE_ID, null);
            final JSONObject profile = jsonObject.optJSONObject(OKTA_ATTRIBUTE_PROFILE);
            String name = null;
            if (profile != null) {
                name = profile.optString(OKTA_ATTRIBUTE_NAME);
            }
            if (!Utils.isNullOrEmpty(id) && !Utils.isNullOrEmpty(name)) {
                groups.put(id, name);
            } else {
                logger.debug("Skipping invalid group with id <{}> and name <{}>.", id, name);
            }
        }
        return groups;
    }
    
    /**
     * Holds the raw body and the unparsed next link; the link is turned into an HttpUrl only when
     * it is asked for.
     */
    private static class OktaResponse {
        
        private final String responseString;
        private final String nextPageUrl;
        
        public OktaResponse(@Nonnull String responseString, @Nullable String nextPageUrl) {
            this.responseString = responseString;
            this.nextPageUrl = nextPageUrl;
        }
        
        @Nonnull
        public String getResponseString() {
            return responseString;
        }
        
        /**
         * @return nextPageUrl found in the HTTP headers or null if there is no next page.
         */
        @Nullable
        public HttpUrl getNextPageUrl() {
            if (Utils.isNullOrEmpty(nextPageUrl)) {
                return null;
            }
            // HttpUrl.parse returns null for a malformed link, which callers treat as the last
            // page.
            return HttpUrl.parse(nextPageUrl);
        }
    }
    
    /**
     * Pairs one page of parsed groups with the paging link of the response it came from.
     */
    private static class OktaGroupResponse {
        
        private final OktaResponse oktaResponse;
        private final Map<String, String> groups;
        
        public OktaGroupResponse(@Nonnull OktaResponse oktaResponse, @Nonnull Map<String, String> groups) {
            this.oktaResponse = oktaResponse;
            this.groups = groups;
        }
        
        /**
         * @return a <Id, Name> Map of all groups found on the current page.
         */
        @Nonnull
        public Map<String, String> getGroups() {
            return groups;
        }
        
        /**
         * @return a link to the next page, or null if this is the last page.
         */
        @Nullable
        public HttpUrl getNextPageUrl() {
            return oktaResponse.getNextPageUrl();
        }
        
    }
}
