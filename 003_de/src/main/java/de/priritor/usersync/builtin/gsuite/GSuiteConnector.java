/*
 * Synchronizes users from a Google Workspace directory through its Directory REST API, using a
 * three-legged OAuth2 flow whose tokens are kept in connector storage. A sync first checks the
 * stored access token's expiry and refreshes it if needed, then pages through the user list. For
 * each user it flattens the JSON, maps attributes, fetches the user's groups page by page and
 * hands the built user to the sync function. Both paging loops are recursive calls that pass on
 * the next-page token, and both retry once after a 401 by refreshing the token. The access token,
 * refresh token and expiry time are shared state under three storage keys, written by the token
 * parser and cleared together on reset or a failed code exchange.
 */
package de.priritor.usersync.builtin.gsuite;

import com.atlassian.sal.api.ApplicationProperties;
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
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.api.exception.TransformationFailedException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.builtin.oauth.threelo.AbstractThreeLeggedOAuth2Connector;
import de.priritor.usersync.builtin.oauth.threelo.ThreeLeggedOAuth2Exception;
import de.priritor.usersync.transformer.AttributeTransformerFactory;
import de.priritor.usersync.util.Utils;

import java.io.IOException;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.FormBody;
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
 * One instance per connector id; configuration is inherited from the superclass and read fresh by
 * every request builder below, except the HTTP client's timeouts.
 */
@JsonAutoDetect
public class GSuiteConnector extends AbstractThreeLeggedOAuth2Connector<GSuiteConnectorConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(GSuiteConnector.class);

    /**
     * JSON field names in Directory API responses; the groups and users values also serve as path
     * segments of the request URLs.
     */
    private static final String GROUPS = "groups";
    private static final String NEXTPAGETOKEN = "nextPageToken";
    private static final String SUSPENDED = "suspended";
    private static final String USERS = "users";

    /**
     * Storage key for the access token's expiry, kept as epoch milliseconds in a decimal string
     * and removed alongside the ACCESS_TOKEN and REFRESH_TOKEN keys.
     */
    private static final String CONNECTOR_STORAGE_KEY_ACCESS_TOKEN_EXPIRY_DATE = "ACCESS_TOKEN_EXPIRY_DATE";

    /**
     * Query parameter names that scope the user list; DOMAIN also names a validation field.
     */
    private static final String DOMAIN = "domain";
    private static final String CUSTOMER = "customer";

    /**
     * Built once per instance by this field initializer, so the connect and read timeouts, in
     * seconds, are taken from the configuration at construction and later changes do not reach
     * this client. In OkHttp a timeout of zero means no timeout.
     */
    private final OkHttpClient okHttpClient =  new OkHttpClient.Builder()
            .connectTimeout(configuration.getConnectTimeout(), TimeUnit.SECONDS)
            .readTimeout(configuration.getReadTimeout(), TimeUnit.SECONDS)
            .build();

    /**
     * Package-private, so instances are created only from within this package; all arguments go
     * straight to the superclass.
     */
    GSuiteConnector(final int id, final ConnectorService connectorService, final GSuiteConnectorConfiguration defaultConfiguration, final ApplicationProperties applicationProperties, final boolean newConnector, @Nonnull final AttributeTransformerFactory attributeTransformerFactory) {
        super(id, connectorService, defaultConfiguration, applicationProperties, newConnector, attributeTransformerFactory);
    }

    @Nonnull
    @Override
    public Class<GSuiteConnectorConfiguration> getConfigurationClass() {
        return GSuiteConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public ValidationResult getValidationResult() {
        final ValidationResult result = super.getValidationResult();
        // Only one of the two scoping values is required. When both are empty, the same error is
        // attached to both form fields so that either one can be filled in.
        if (Utils.isNullOrEmpty(configuration.getDomain()) && Utils.isNullOrEmpty(configuration.getCustomerId())){
            result.add("customerId", "Either customer ID or domain needs to be set.", null);
            result.add(DOMAIN, "Either customer ID or domain needs to be set.", null);
        }

        // Zero passes validation; only negative values are rejected.
        if(configuration.getConnectTimeout()<0) {
            result.add("connectTimeout", "Connect timeout must not be negative.", null);
        }

        if(configuration.getReadTimeout() < 0){
            result.add("readTimeout", "Read timeout must not be negative.", null);
        }
        return result;
    }

    @Override
    protected boolean isAccessTokenValid() {
        // A token counts as valid only if it exists and a positive expiry in the future is stored.
        // Any missing piece returns false, which makes the callers refresh.
        if(!getConnectorStorageValue("ACCESS_TOKEN").isPresent()) {
            return false;
        }

        final Optional<String> value = getConnectorStorageValue(CONNECTOR_STORAGE_KEY_ACCESS_TOKEN_EXPIRY_DATE);
        if(!value.isPresent()){
            return false;
        }

        // The fallback is never used, since presence was checked above; a non-numeric stored value
        // makes Long.parseLong throw NumberFormatException. Example: a stored value one minute
        // ahead of now returns true, while a stored 0 or a negative value counts as expired.
        final long accessTokenExpirationDate = Long.parseLong(value.orElse("0"));
        if(accessTokenExpirationDate > 0) {
            final Instant instant = Instant.ofEpochMilli(accessTokenExpirationDate);
            return instant.isAfter(Instant.now());
        } else {
            return false;
        }
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "G Suite";
    }

    @Nonnull
    @Override
    public Map<String, String> getConnectorAttributes() {
        // Identity mapping of the attribute keys offered for configuration; the dotted keys
        // address nested name fields. The map is returned read-only.
        final Map<String, String> ret = new HashMap<>();

        ret.put("orgUnitPath", "orgUnitPath");
        ret.put("kind", "kind");
        ret.put("suspended", "suspended");
        ret.put("name.givenName", "name.givenName");
        ret.put("name.familyName", "name.familyName");
        ret.put("name.fullName", "name.fullName");
        ret.put("id", "id");
        ret.put("primaryEmail", "primaryEmail");

        return Collections.unmodifiableMap(ret);
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    @Nonnull
    @Override
    public String getConfigurationFragment() {
        return readFromClasspath("gSuiteConnectorConfigurationFragment.vm");
    }

    @Override
    protected void doSync(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade) {
        // Refreshing before the first request avoids a certain 401. If no refresh token is stored
        // or the refresh fails, the sync is failed and no users are requested.
        if(!isAccessTokenValid()) {
            try {
                refreshAccessToken(syncStatusFacade);
            } catch (AccessTokenException e) {
                syncStatusFacade.fail("The access token is invalid and could not be refreshed. Please reauthorize this connector in the connector settings.", logger);
                return;
            }
        }

        // Starts at the first page, with no page token and the retry not yet used.
        fetchUsers(syncFunction, syncStatusFacade, null, false);
    }

    public void fetchUsers(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade, @Nullable final String nextPageToken, final boolean isRetry) {
        final HttpUrl.Builder urlBuilder = getUrlBase().addPathSegment(USERS);

        // A non-empty domain wins over the customer ID. The customer parameter is sent only when
        // the domain is null or empty, a case in which validation requires a customer ID.
        if(configuration.getDomain() != null && !configuration.getDomain().isEmpty()) {
            urlBuilder.addQueryParameter(DOMAIN, configuration.getDomain());
        } else {
            urlBuilder.addQueryParameter(CUSTOMER, configuration.getCustomerId());
        }

        // maxResults is sent only on the first request; follow-up pages carry just the token
        // returned by the previous page.
        if(nextPageToken == null){
            urlBuilder.addQueryParameter("maxResults", String.valueOf(configuration.getBatchSize()));
        } else {
            urlBuilder.addQueryParameter("pageToken", nextPageToken);
        }

        final Request request = new Request.Builder()
                .get()
                .url(urlBuilder.build())
                .addHeader("Authorization", getBearerAccessToken())
                .build();

        try (final Response response = okHttpClient.newCall(request).execute()) {
            /*
             * If 401 was returned this means that the access token was rejected. We attempt to refresh it
             * and re-do this query once in that case.
             */
            if(response.code() == 401) {
                // isRetry allows one refresh per page: a second 401 for the same page fails the
                // sync. An AccessTokenException from the refresh lands in the catch below and also
                // fails the sync.
                if(isRetry){
                    syncStatusFacade.fail("Fetching users failed after retry."+ response, logger);
                    return;
                }
                refreshAccessToken(syncStatusFacade);
                fetchUsers(syncFunction, syncStatusFacade, nextPageToken, true);
                return;
            }
            // Any other non-200 code fails the whole sync without a retry.
            if(response.code() != 200){
                syncStatusFacade.fail("Fetching users failed - unexpected response code " + response , logger);
                return;
            }
            if(response.body()==null){
                syncStatusFacade.fail("Fetching users failed - invalid Response Body", logger);
                return;
            }

            // string() consumes the body, so it is read only once. A malformed document makes the
            // JSONObject constructor throw a JSONException, which this method does not catch, so
            // it propagates to the caller.
            final String responseBody = response.body().string();
            final JSONObject jsonObject = new JSONObject(responseBody);

            // A page without a users array fails the whole sync; it is not counted as an empty
            // page.
            if(!jsonObject.has(USERS)){
                syncStatusFacade.fail("Fetching users failed - users not found " + response, logger);
                return;
            }

            final JSONArray jsonUserList = jsonObject.getJSONArray(USERS);

            for(final Object aJsonUserList : jsonUserList) {
                // Checked before each user, so a cancelled sync stops between users; how it stops
                // is left to the facade.
                syncStatusFacade.checkCancel();
                try {
                    final AtlasUser atlasUser = createAtlasUser((JSONObject) aJsonUserList, syncStatusFacade);
                    // null means attribute or group mapping dropped this user; it is counted as
                    // filtered, not synced.
                    if(atlasUser != null) {
                        final AtlasUserResult result = syncFunction.apply(atlasUser);
                        syncStatusFacade.add(result);
                    } else {
                        syncStatusFacade.addFiltered();
                    }
                } catch (final UserRelatedSyncException e) {
                    // Per-user failures are recorded and the loop moves on to the next user.
                    // GeneralSyncException and AccessTokenException are not caught here and end
                    // the whole sync through the outer catch.
                    syncStatusFacade.failPartially(e.getMessage(), e, logger);
                }
            }

            // Each following page is a recursive call with isRetry reset to false, so every page
            // gets its own single 401 retry, and the sync ends when a page has no nextPageToken.
            // The recursion runs inside the try, so this response stays open until all later pages
            // are done.
            if(jsonObject.has(NEXTPAGETOKEN)) {
                fetchUsers(syncFunction, syncStatusFacade, jsonObject.getString(NEXTPAGETOKEN), false);
            }
        } catch (final IOException e) {
            syncStatusFacade.fail("Fetching users failed", e , logger);
        } catch (AccessTokenException | GeneralSyncException e) {
            syncStatusFacade.fail(e.getMessage(), e, logger);
        }
    }

    @Nullable
    @Override
    public AtlasUser findUser(@Nonnull final String identifier) throws UserFindFailedException {
        // Same refresh before the first request as in doSync; status reports go to the null facade
        // because no sync status object is passed in.
        if (!isAccessTokenValid()) {
            try {
                refreshAccessToken(SyncStatusFacade.nullFacade());
            } catch (final AccessTokenException e) {
                throw new UserFindFailedException("Could not refresh access token", e);
            }
        }

        // The identifier is added as a single path segment, so HttpUrl percent-encodes characters
        // such as slashes instead of splitting the path.
        final HttpUrl url = getUrlBase().addPathSegment(USERS).addPathSegment(identifier).build();

        // Unlike fetchUsers, a 401 here is not retried and falls into the non-200 branch below.
        final Request request = new Request.Builder()
                .get()
                .url(url)
                .addHeader("Authorization", getBearerAccessToken())
                .build();

        try (final Response response = okHttpClient.newCall(request).execute()) {
            // A missing user is a normal outcome, returned as null rather than as an exception.
            if (response.code() == 404) {
                logger.warn("User {} not found during single user update.", identifier);
                return null;
            }

            if (response.code() != 200) {
                SyncStatusFacade.nullFacade().fail("Fetching single user failed " + response, logger);
                throw new UserFindFailedException("Unexpected Response " + response.message());
            }

            if (response.body() == null) {
                SyncStatusFacade.nullFacade().fail("Find user failed - invalid Response Body " + response, logger);
                throw new UserFindFailedException("Find user failed - invalid Response Body " + response.message());
            }

            final String responseBody = response.body().string();
            final JSONObject jsonUser = new JSONObject(responseBody);

            final AtlasUser user;
            try {
                // The group fetch inside createAtlasUser may itself refresh the token once after a
                // 401. Every failure from building the user is wrapped in UserFindFailedException
                // with its cause attached, and a user dropped by mapping also yields null, just as
                // a 404 does.
                user = createAtlasUser(jsonUser, SyncStatusFacade.nullFacade());
            } catch (AccessTokenException | GeneralSyncException | UserRelatedSyncException e) {
                SyncStatusFacade.nullFacade().fail(e.getMessage(), e, logger);
                throw new UserFindFailedException("Unable to fetch groups for user", e);
            }

            return user;
        } catch (final IOException e) {
            SyncStatusFacade.nullFacade().fail("Fetch single user failed", e, logger);
            throw new UserFindFailedException("Fetching users with id " + identifier + " failed", e);
        }
    }

    @Nullable
    private AtlasUser createAtlasUser(@Nonnull final JSONObject jsonUser, @Nonnull final SyncStatusFacade syncStatusFacade) throws UserRelatedSyncException, GeneralSyncException, AccessTokenException {
        AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();

        // Attribute mapping reads the flattened map, while id and suspended are read straight from
        // the JSON. A missing id gives an empty string, and a missing suspended flag leaves the
        // user active.
        final Map<String, List<String>> flattenedJsonUser = Utils.flattenJson(jsonUser.toString());

        final String userid = jsonUser.optString("id");
        final boolean suspended = jsonUser.optBoolean(SUSPENDED, false);
        atlasUserBuilder.active(!suspended);

        try {
            // fillAttributes returns null to drop the user. Returning here, before
            // fetchGroupsForUser, skips the group request for such users.
            atlasUserBuilder = fillAttributes(atlasUserBuilder, flattenedJsonUser);
            if(atlasUserBuilder == null) {
                return null;
            }

            // One groups request per user, more if paged, is made alongside each user page.
            final Set<String> fetchedGroups = fetchGroupsForUser(userid, null, syncStatusFacade, false);

            atlasUserBuilder = applyGroups(atlasUserBuilder, fetchedGroups);

            // Group mapping can drop the user too; null is again passed up as filtered.
            if (atlasUserBuilder == null) {
                return null;
            }

            final AtlasUser atlasUser = atlasUserBuilder.build();
            return atlasUser;
        } catch (RequestFailedException | InvalidAtlasUserStateException e) {
            throw new UserRelatedSyncException("Creating input user <"+userid+"> failed: " + e.getMessage(), e);
        } catch (final TransformationFailedException e) {
            throw new GeneralSyncException("Attribute or group transformation failed", e);
        }
    }

    @Nonnull
    public Set<String> fetchGroupsForUser(@Nonnull final String userid, @Nullable final String nextPageToken, @Nonnull final SyncStatusFacade syncStatusFacade, final boolean isRetry) throws GeneralSyncException, UserRelatedSyncException, AccessTokenException {
        // Collects group names across pages; being a HashSet, it collapses a group that appears on
        // two pages.
        final Set<String> groups = new HashSet<>();

        final HttpUrl.Builder urlBuilder = getUrlBase()
                .addPathSegment(GROUPS)
                .addQueryParameter("userKey", userid);

        // Only the domain narrows the groups query. The customer ID is not sent, so a
        // customer-only setup queries by userKey alone.
        if(configuration.getDomain() != null && !configuration.getDomain().isEmpty()) {
            urlBuilder.addQueryParameter(DOMAIN, configuration.getDomain());
        }

        if(nextPageToken == null){
            urlBuilder.addQueryParameter("maxResults", String.valueOf(configuration.getBatchSize()));
        } else {
            urlBuilder.addQueryParameter("pageToken", nextPageToken);
        }

        final Request request = new Request.Builder()
                .get()
                .url(urlBuilder.build())
                .addHeader("Authorization", getBearerAccessToken())
                .build();

        try (final Response response = okHttpClient.newCall(request).execute()) {
            /*
             * If 401 was returned this means that the access token was rejected. We attempt to refresh it
             * and re-do this query once in that case.
             */
            if(response.code() == 401) {
                // A second 401 is a GeneralSyncException, which fetchUsers treats as fatal for the
                // whole sync, not just for this user.
                if(isRetry){
                    throw new GeneralSyncException("Fetching groups failed after retry. "+ response);
                }
                refreshAccessToken(syncStatusFacade);
                // The retried call returns the full result, later pages included, so nothing below
                // runs for this attempt.
                return fetchGroupsForUser(userid, nextPageToken, syncStatusFacade, true);

            }
            if(response.code() != 200){
                throw new UserRelatedSyncException("Fetching groups failed for user <"+userid+">. " + response);
            }
            if(response.body()==null){
                throw new UserRelatedSyncException("Fetching groups failed for user <"+userid+">. Empty response body.");
            }

            final String responseBody = response.body().string();
            final JSONObject jsonObject = new JSONObject(responseBody);

            // Without a groups key this page contributes no names; an empty set is returned, and
            // on a later page it adds nothing to the caller's set.
            if(!jsonObject.has(GROUPS)){
                logger.debug("No groups for user {}", userid);
                return Collections.emptySet();
            }

            final JSONArray jsonUserList = jsonObject.getJSONArray(GROUPS);

            for(final Object aJsonUserList : jsonUserList) {
                final JSONObject groupResult = (JSONObject) aJsonUserList;

                // Every group entry needs a name. An entry without one fails the whole user
                // instead of being skipped.
                if(groupResult.has("name")) {
                    groups.add(groupResult.getString("name"));
                } else {
                    throw new UserRelatedSyncException("Fetching groups failed for user <"+userid+">. "+response);
                }
            }

            // Later pages recurse with isRetry false, and their results are merged into this
            // page's set.
            if(jsonObject.has(NEXTPAGETOKEN)) {
                final Set<String> nextPageGroups = fetchGroupsForUser(userid, jsonObject.getString(NEXTPAGETOKEN), syncStatusFacade, false);
                groups.addAll(nextPageGroups);
            }
        } catch (final IOException e) {
            // I/O errors count against this user only.
            throw new UserRelatedSyncException("Fetching groups failed for user <"+userid+">. "+e.getMessage(), e);
        }

        return groups;
    }

    @Override
    public void requestAccessToken(@Nonnull final String code) throws ThreeLeggedOAuth2Exception {
        // Both client credentials are needed for the code exchange; a null or empty value fails
        // before any request is made.
        if(configuration.getClientId() == null || configuration.getClientId().isEmpty() || configuration.getClientSecret() == null || configuration.getClientSecret().isEmpty()){
            logger.error("Invalid configuration, cannot request access token.");
            throw new ThreeLeggedOAuth2Exception("Invalid configuration", "Client Id and/or Client secret are empty");
        }

        // Authorization-code grant form. Its redirect_uri must match the one in the authorization
        // URL, and both take it from getRedirectUrl.
        final RequestBody body = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", code)
                .add("redirect_uri", getRedirectUrl())
                .add("client_id", configuration.getClientId())
                .add("client_secret", configuration.getClientSecret())
                .build();

        final Request request = new Request.Builder()
                .post(body)
                .url(getTokenUrl())
                .build();

        try (final Response response = okHttpClient.newCall(request).execute()) {
            logger.debug("Sending request to receive access token...");
            // Non-200 with a body: the error body is logged, the message is kept in
            // configurationStatusMessage, and all three stored token values are cleared, so the
            // connector needs a new authorization. Without a body only the exception is thrown and
            // the stored tokens stay.
            if(response.code() != 200) {
                final String message = String.format("Requesting authentication token failed with status %s: %s ", response.code(), response.message());
                if (response.body() != null) {
                    final String responseBody = response.body().string();
                    logger.error(message);
                    if (logger.isWarnEnabled()) {
                        logger.error("Unexpected Result: {}", response.message());
                    }
                    logger.error("Response Body: {}", responseBody);
                    configurationStatusMessage =  message;
                    removeConnectorStorageValue("REFRESH_TOKEN");
                    removeConnectorStorageValue("ACCESS_TOKEN");
                    removeConnectorStorageValue(CONNECTOR_STORAGE_KEY_ACCESS_TOKEN_EXPIRY_DATE);
                    throw new ThreeLeggedOAuth2Exception(message, "body not readable");
                } else {
                    throw new ThreeLeggedOAuth2Exception(message, "Token request failed - invalid Response Body");
                }


            }else {
                // On success, the tokens and expiry from the response replace the stored values.
                parseAccessToken(response);
            }
        } catch (AccessTokenException | IOException e) {
            // Read failures and a missing access token are both reported as a failed token
            // request, with the cause attached.
            throw new ThreeLeggedOAuth2Exception("Token request failed",e);
        }
    }

    private void parseAccessToken(@Nonnull final Response response ) throws AccessTokenException {
        // The refresh token and expiry are stored before the access token is checked, so a
        // response without access_token still updates them before the exception.
        if(response.body() != null){
            final String responseBody;
            try {
                responseBody = response.body().string();
            } catch (IOException e) {
                throw new AccessTokenException("cannot read response.body.string");
            }
            final JSONObject object = new JSONObject(responseBody);
            // When refresh_token is absent, the stored one is left as it is, which keeps it across
            // refreshes that do not return one.
            final String refreshToken = object.optString("refresh_token", null);
            if(refreshToken != null) {
                setConnectorStorageValue("REFRESH_TOKEN", refreshToken);
            }

            // Example: expires_in of 3600 stores now plus one hour as epoch milliseconds. Without
            // expires_in the old expiry stays, and isAccessTokenValid judges the new token by it.
            final long expiresIn = object.optLong("expires_in", -1);
            if(expiresIn != -1) {
                final Instant expirationDate = Instant.now().plusSeconds(expiresIn);
                setConnectorStorageValue(CONNECTOR_STORAGE_KEY_ACCESS_TOKEN_EXPIRY_DATE, String.valueOf(expirationDate.toEpochMilli()));
            }

            final String accessToken = object.optString("access_token", null);
            if(accessToken != null) {
                setConnectorStorageValue("ACCESS_TOKEN", accessToken);
            } else{
                // no token received
                throw new AccessTokenException("Response did not contain a new access token.");
            }

        }else{
            throw new AccessTokenException("cannot read response.body.string");
        }
    }

    @Override
    public String getTokenUrl() {
        return "https://www.googleapis.com/oauth2/v4/token";
    }

    @Override
    public String getAuthorizeUrl() {
        return "https://accounts.google.com/o/oauth2/v2/auth";
    }

    @Override
    public String getScope() {
        return "https://www.googleapis.com/auth/admin.directory.user.readonly https://www.googleapis.com/auth/admin.directory.group.readonly";
    }

    private String getBearerAccessToken() {
        // Reads the stored token each time a request is built, so a refresh between calls applies
        // to the next request.
        return "Bearer " + getConnectorStorageValue("ACCESS_TOKEN").orElse(null);
    }

    @Override
    public void refreshAccessToken(@Nonnull final SyncStatusFacade syncStatusFacade) throws AccessTokenException {
        // Refreshing needs a stored refresh token, which only the code exchange or an earlier
        // refresh can provide; without one the caller must reauthorize.
        final Optional<String> refreshTokenOpt = getConnectorStorageValue("REFRESH_TOKEN");
        if(!refreshTokenOpt.isPresent()) {
            throw new AccessTokenException("Could not refresh access token because refresh token is missing.");
        }

        // Refresh-token grant form; unlike the code exchange, it also sends the scope.
        final RequestBody body = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", refreshTokenOpt.get())
                .add("redirect_uri", getRedirectUrl())
                .add("scope", getScope())
                .add("client_id", configuration.getClientId())
                .add("client_secret", configuration.getClientSecret())
                .build();

        final Request request = new Request.Builder()
                .post(body)
                .url(getTokenUrl())
                .build();

        try (final Response response = okHttpClient.newCall(request).execute()) {
            if(logger.isDebugEnabled()){
                logger.debug("Response Status: {}", response.message());
            }
            // The status code travels in the exception. doSync and fetchUsers fail the sync on it,
            // and findUser wraps it in UserFindFailedException.
            if(response.code() != 200) {
                throw new AccessTokenException(response.code(), response.message());
            }else{
                parseAccessToken(response);
            }
        } catch (final IOException e) {
            throw new AccessTokenException("Could not refresh access token.", e);
        }
    }

    @Override
    public HttpUrl createAuthorizationCodeUrl() throws AuthorizationFailedException {
        // Only the client ID is needed to build this URL; the secret is checked later, at the code
        // exchange.
        if(configuration.getClientId() == null || configuration.getClientId().isEmpty()){
            logger.error("Could send authorization code request because client id is not configured.");
            throw new AuthorizationFailedException(400, "Could send authorization code request because client id is not configured.");
        }

        // access_type offline asks Google to issue a refresh token, and prompt consent shows the
        // consent screen again so that one is also issued on reauthorization. state carries the
        // connector id as a string.
        return HttpUrl.parse(getAuthorizeUrl()).newBuilder()
                .addQueryParameter("client_id", configuration.getClientId())
                .addQueryParameter("redirect_uri", getRedirectUrl())
                .addQueryParameter("scope", getScope())
                .addQueryParameter("access_type", "offline")
                .addQueryParameter("state", String.valueOf(getId()))
                .addQueryParameter("response_type", "code")
                .addQueryParameter("prompt", "consent")
                .build();
    }

    /**
     * Returns a fresh builder on each call, pointing over HTTPS at the Directory API v1 base path,
     * so callers can add segments and parameters without sharing state.
     */
    private HttpUrl.Builder getUrlBase(){
        return new HttpUrl.Builder()
                .scheme("https")
                .host("www.googleapis.com")
                .addPathSegment("admin")
                .addPathSegment("directory")
                .addPathSegment("v1");
    }

    @Override
    public void resetAuthorization() {
        // Clears the same three keys as a failed code exchange. Afterwards isAccessTokenValid
        // returns false and a refresh fails until the connector is authorized again.
        removeConnectorStorageValue("REFRESH_TOKEN");
        removeConnectorStorageValue("ACCESS_TOKEN");
        removeConnectorStorageValue(CONNECTOR_STORAGE_KEY_ACCESS_TOKEN_EXPIRY_DATE);
    }
}
