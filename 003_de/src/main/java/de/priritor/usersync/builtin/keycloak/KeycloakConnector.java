/*
 * Fetches users from a Keycloak realm's admin REST interface and hands each one, with its group
 * names, to the sync function. A sync runs doSync, then fetchUsers, which loops over
 * fetchUsersPage, and each page entry goes through createAtlasUser, which pages through the user's
 * groups. findUser serves single-user lookups by id or username, outside any running sync. Every
 * request is authenticated with a bearer token obtained through the OAuth client-credentials
 * grant, and the cached token counts as expired once its JWT expiry has passed.
 */
package de.priritor.usersync.builtin.keycloak;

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
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.api.exception.TransformationFailedException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.builtin.oauth.AbstractOauthConnector;
import de.priritor.usersync.transformer.AttributeTransformerFactory;
import de.priritor.usersync.util.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class KeycloakConnector extends AbstractOauthConnector<KeycloakConnectorConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(KeycloakConnector.class);

    private static final MediaType FORM_URL_ENCODED = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    private static final String KEYCLOAK_ATTRIBUTE_ENABLED = "enabled";
    /**
     * These attribute names are package-visible so that KeycloakConnectorConfiguration can build
     * its default attribute mapping from the same keys.
     */
    static final String KEYCLOAK_ATTRIBUTE_ID = "id";
    static final String KEYCLOAK_ATTRIBUTE_USERNAME = "username";
    static final String KEYCLOAK_ATTRIBUTE_FIRSTNAME = "firstName";
    static final String KEYCLOAK_ATTRIBUTE_LASTNAME = "lastName";
    static final String KEYCLOAK_ATTRIBUTE_EMAIL = "email";

    private static final String PATH_SEGMENT_USERS = "users";

    private static final String HEADER_KEY_AUTHORIZATION = "Authorization";
    private static final String HEADER_VALUE_PREFIX_BEARER = "Bearer ";

    private static final String MESSAGE_INVALID_BASE_URL = "Invalid base url, please check your settings";

    KeycloakConnector(final int id, @Nonnull final ConnectorService connectorService, @Nonnull final KeycloakConnectorConfiguration configuration,
                      final boolean newConnector, @Nonnull final AttributeTransformerFactory attributeTransformerFactory) {
        super(id, connectorService, configuration, newConnector, attributeTransformerFactory);
    }

    @Nonnull
    @Override
    public ValidationResult getValidationResult() {
        // Keycloak-specific checks are added on top of the superclass result, so every field error
        // is reported together rather than stopping at the first one; a timeout of zero passes.
        ValidationResult validationResult = super.getValidationResult();

        if (Utils.isNullOrEmpty(configuration.getBaseUrl())) {
            validationResult.add("baseUrl", "Hostname must be set.", null);
        }

        if (Utils.isNullOrEmpty(configuration.getRealm())) {
            validationResult.add("realm", "Realm must be set.", null);
        }

        if (configuration.getConnectTimeout() < 0) {
            validationResult.add("connectTimeout", "Connect timeout must not be negative.", null);
        }

        if (configuration.getReadTimeout() < 0) {
            validationResult.add("readTimeout", "Read timeout must not be negative.", null);
        }

        return validationResult;
    }

    @Override
    protected void doSync(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade) {
        // Only whole-sync errors are caught here; errors that concern a single user are already
        // recorded per user inside fetchUsersPage, so the run goes on past them.
        try {
            fetchUsers(syncFunction, syncStatusFacade);
        } catch (GeneralSyncException e) {
            syncStatusFacade.fail("Fetching users failed", e, logger);
        }
    }

    @Nonnull
    @Override
    public String createBearerString() throws AccessTokenException {
        // The token from fetchAccessToken is prefixed with "Bearer " to form the full
        // Authorization header value.
        return HEADER_VALUE_PREFIX_BEARER + fetchAccessToken(false);
    }

    @Override
    public HttpUrl generateTokenUrl() {
        HttpUrl tokenUrl = Objects
                .requireNonNull(HttpUrl.parse(configuration.getBaseUrl()))
                .newBuilder()
                .addPathSegment("realms")
                .addPathSegment(configuration.getRealm())
                .addPathSegments("protocol/openid-connect/token")
                .build();
        logger.debug("Keycloak token URL is {}", tokenUrl);
        return tokenUrl;
    }

    @Override
    protected Request createGetAccessTokenRequest() {
        // The client-credentials grant sends the client id and secret as HTTP Basic credentials,
        // encoded as UTF-8, and sends the grant type as a form body.
        return new Request.Builder().url(generateTokenUrl())
                .post(RequestBody.create(FORM_URL_ENCODED, "grant_type=client_credentials"))
                .header(HEADER_KEY_AUTHORIZATION, Credentials.basic(configuration.getClientId(),
                        configuration.getClientSecret(), StandardCharsets.UTF_8)).build();
   }

    private void fetchUsers(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade)
            throws GeneralSyncException {

        // The running total is the offset of the next page, so each page starts where the previous
        // one ended.
        int fetchedUserCountTotal = 0;
        int fetchedUserCountPage;

        // Paging stops at the first page shorter than the batch size. With a batch size of 100 and
        // 250 users, the pages hold 100, 100 and 50 users. With exactly 200 users, a third request
        // returns 0 entries and ends the loop.
        do {
            // A cancel check before each page request lets a cancelled sync stop between pages,
            // not only between users.
            syncStatusFacade.checkCancel();
            fetchedUserCountPage = fetchUsersPage(syncFunction, syncStatusFacade, fetchedUserCountTotal);
            fetchedUserCountTotal += fetchedUserCountPage;
        } while (fetchedUserCountPage == configuration.getBatchSize());
    }

    private int fetchUsersPage(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade,
                               final int offset) throws GeneralSyncException {
        HttpUrl.Builder urlBuilder = getUrlBuilderForRealm();
        if (urlBuilder == null) {
            throw new GeneralSyncException(MESSAGE_INVALID_BASE_URL);
        }
        final HttpUrl url = urlBuilder
                .addPathSegment(PATH_SEGMENT_USERS)
                .addQueryParameter("first", String.valueOf(offset))
                .addQueryParameter("max", String.valueOf(configuration.getBatchSize()))
                .build();

        try {
            String responseString = performGetRequest(url);
            JSONArray jsonUserList = new JSONArray(responseString);

            // Every entry is counted, including users that are filtered out or that fail, so the
            // return value matches what the server delivered and keeps the paging offset correct.
            int seenUsers = 0;
            for (Object aJsonUserList : jsonUserList) {
                seenUsers++;
                syncStatusFacade.checkCancel();
                try {
                    AtlasUser atlasUser = createAtlasUser((JSONObject) aJsonUserList, syncStatusFacade);
                    // A null user means attribute or group filtering rejected it; it is counted as
                    // filtered and never reaches the sync function.
                    if (atlasUser == null) {
                        syncStatusFacade.addFiltered();
                        continue;
                    }
                    if (logger.isTraceEnabled()) {
                        logger.trace("atlasUser to sync: {}", de.priritor.atlasuser.impl.Utils.asJson(atlasUser));
                    }
                    AtlasUserResult result = syncFunction.apply(atlasUser);
                    syncStatusFacade.add(result);
                } catch (UserRelatedSyncException e) {
                    // A failure for one user is recorded as a partial failure, and the loop moves
                    // on to the next entry.
                    syncStatusFacade.failPartially(e.getMessage(), e, logger);
                }
            }

            return seenUsers;
        } catch (RequestFailedException | JSONException e) {
            throw new GeneralSyncException("Fetching users failed", e);
        }
    }

    @Nullable
    @Override
    protected AtlasUser findUser(@Nonnull String identifier) throws UserFindFailedException {
        // identifiers in UUID form are treated as Keycloak user ids
        Pattern p = Pattern.compile("\\b[0-9a-f]{8}\\b-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-\\b[0-9a-f]{12}\\b");
        // The pattern accepts only lowercase hexadecimal digits, so an identifier with uppercase
        // digits takes the username path.
        Matcher m = p.matcher(identifier);

        // look for user by username or id and return
        return m.matches() ? findUserById(identifier) : findUserByUsername(identifier);
    }

    @Nullable
    private AtlasUser findUserById(@Nonnull String identifier) throws UserFindFailedException {
        // Lookups run outside a sync, so errors are reported to the null facade rather than to a
        // live status.
        HttpUrl.Builder urlBuilder = getUrlBuilderForRealm();
        if (urlBuilder == null) {
            SyncStatusFacade.nullFacade().fail(MESSAGE_INVALID_BASE_URL, logger);
            return null;
        }
        final HttpUrl url = urlBuilder
                .addPathSegment(PATH_SEGMENT_USERS)
                .addPathSegment(identifier)
                .build();

        // The user is fetched directly at users/{id}; its groups are still fetched page by page
        // inside createAtlasUser.
        try {
            String responseString = performGetRequest(url);
            JSONObject jsonUser = new JSONObject(responseString);
            try {
                return createAtlasUser(jsonUser, SyncStatusFacade.nullFacade());
            } catch (GeneralSyncException | UserRelatedSyncException e) {
                SyncStatusFacade.nullFacade().fail(e.getMessage(), e, logger);
                throw new UserFindFailedException("Unable to fetch groups for user", e);
            }
        } catch (RequestFailedException e) {
            // A 404 means no user has this id, and it is returned as null rather than as an error;
            // any other status fails the lookup.
            if (e.getStatusCode() == 404) {
                logger.warn("User {} not found during single user update.", identifier);
                return null;
            }
            throw new UserFindFailedException("Fething user " + identifier + " failed", e);
        } catch (JSONException e) {
            throw new UserFindFailedException("Parsing JSON while fetching user " + identifier + " failed", e);
        }
    }

    @Nullable
    private AtlasUser findUserByUsername(@Nonnull String identifier) throws UserFindFailedException {
        HttpUrl.Builder urlBuilder = getUrlBuilderForRealm();
        if (urlBuilder == null) {
            SyncStatusFacade.nullFacade().fail(MESSAGE_INVALID_BASE_URL, logger);
            return null;
        }
        final HttpUrl url = urlBuilder
                .addPathSegment(PATH_SEGMENT_USERS)
                .addQueryParameter(KEYCLOAK_ATTRIBUTE_USERNAME, identifier)
                .build();
        try {
            String responseString = performGetRequest(url);
            JSONArray jsonUserList = new JSONArray(responseString);

            // iterate over JSON response and look for username "identifier"
            for (Object oJsonUser : jsonUserList) {
                JSONObject jsonUser = (JSONObject) oJsonUser;
                if (jsonUser.optString(KEYCLOAK_ATTRIBUTE_USERNAME).equals(identifier)) {
                    try {
                        return createAtlasUser(jsonUser, SyncStatusFacade.nullFacade());
                    } catch (GeneralSyncException | UserRelatedSyncException e) {
                        SyncStatusFacade.nullFacade().fail(e.getMessage(), e, logger);
                        throw new UserFindFailedException("Unable to fetch groups for user", e);
                    }
                }
            }
            // A list that is empty, or that holds no exact match, gives null just like a 404.
            logger.warn("User {} was not in result list!", identifier);
            return null;
        } catch (RequestFailedException e) {
            if (e.getStatusCode() == 404) {
                logger.warn("User {} not found during single user update.", identifier);
                return null;
            }
            throw new UserFindFailedException("Fething user " + identifier + " failed", e);
        } catch (JSONException e) {
            throw new UserFindFailedException("Parsing JSON while fetching user " + identifier + " failed", e);
        }
    }

    private Set<String> fetchGroupsForUser(@Nonnull String identifier, @Nonnull SyncStatusFacade syncStatusFacade)
            throws GeneralSyncException, UserRelatedSyncException {
        Set<String> allGroups = new HashSet<>();
        int fetchedGroupsCount;

        // The offset is the number of group entries read so far, counted before duplicate names
        // are merged into the set, so it matches the server's paging.
        int offset = 0;
        // A page shorter than the batch size ends the loop. With a batch size of 100 and 130
        // groups, the pages hold 100 and 30.
        do {
            syncStatusFacade.checkCancel();
            JSONArray groupsPage = fetchGroupsForUserPage(identifier, offset);
            fetchedGroupsCount = groupsPage.length();
            offset += fetchedGroupsCount;
            // The set merges group names that appear more than once across pages.
            allGroups.addAll(parseGroups(groupsPage));
        } while (fetchedGroupsCount == configuration.getBatchSize());

        return allGroups;
    }

    @Nonnull
    private JSONArray fetchGroupsForUserPage(@Nonnull String identifier, int offset)
            throws GeneralSyncException, UserRelatedSyncException {
        // An invalid base URL is a configuration error, so it is raised as a whole-sync exception,
        // not a per-user one.
        HttpUrl.Builder urlBuilder = getUrlBuilderForRealm();
        if (urlBuilder == null) {
            throw new GeneralSyncException(MESSAGE_INVALID_BASE_URL);
        }
        final HttpUrl url = urlBuilder
                .addPathSegment(PATH_SEGMENT_USERS)
                .addPathSegment(identifier)
                .addPathSegment("groups")
                .addQueryParameter("first", String.valueOf(offset))
                .addQueryParameter("max", String.valueOf(configuration.getBatchSize()))
                .build();

        try {
            String responseString = performGetRequest(url);
            return new JSONArray(responseString);
        } catch (RequestFailedException | JSONException e) {
            // Request and parse failures become per-user exceptions, so in a full sync only this
            // user fails partially.
            throw new UserRelatedSyncException("Fetching groups failed for user <" + identifier + ">", e);
        }
    }

    @Nullable
    private AtlasUser createAtlasUser(@Nonnull JSONObject jsonUser, @Nonnull SyncStatusFacade syncStatusFacade)
            throws UserRelatedSyncException, GeneralSyncException {
        AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();
        // A missing id aborts this user, because the id is needed for the group requests below.
        final String userid = jsonUser.optString(KEYCLOAK_ATTRIBUTE_ID, null);

        if (userid == null) {
            throw new UserRelatedSyncException("userid is null, that's unexpected");
        }

        // fill attribute map with atlasUser fields
        final Map<String, List<String>> flattenedJsonUser = Utils.flattenJson(jsonUser.toString());

        // read user enabled/disabled state (a missing field counts as enabled)
        atlasUserBuilder.active(jsonUser.optBoolean(KEYCLOAK_ATTRIBUTE_ENABLED, true));

        try {
            atlasUserBuilder = fillAttributes(atlasUserBuilder, flattenedJsonUser);
            // A null builder from fillAttributes means the user is filtered out. Because this
            // check comes before fetchGroupsForUser, filtered users cost no group requests.
            if (atlasUserBuilder == null) {
                return null;
            }
            Set<String> fetchedGroups = fetchGroupsForUser(userid, syncStatusFacade);
            atlasUserBuilder = applyGroups(atlasUserBuilder, fetchedGroups);
            // applyGroups can also filter the user out by returning null, after the groups are
            // known.
            if (atlasUserBuilder == null) {
                return null;
            }
            return atlasUserBuilder.build();
        } catch (InvalidAtlasUserStateException e) {
            // An invalid user state affects only this user, so it becomes a per-user exception; a
            // transformation failure is treated as affecting the whole sync.
            throw new UserRelatedSyncException("Creating input user <" + userid + "> failed: " + e.getMessage(), e);
        } catch (TransformationFailedException e) {
            throw new GeneralSyncException("Attribute or group transformation failed", e);
        }
    }

    @Nonnull
    private Set<String> parseGroups(@Nonnull JSONArray jsonGroupList) {
        Set<String> groups = new HashSet<>();

        for (Object jsonGroup : jsonGroupList) {
            JSONObject groupResult = (JSONObject) jsonGroup;
            // The group's "name" field is used as its name; the group path and id are ignored.
            String displayName = groupResult.optString("name", null);

            // checking if group name is present
            if (displayName == null) {
                logger.debug("Skipping group with unexpected format: {}", groupResult);
                continue;
            }

            groups.add(displayName);
        }

        return groups;
    }

    @Override
    public boolean isAccessTokenExpired() {
        // The token is read from connector storage under the key ACCESS_TOKEN; a missing or empty
        // value counts as expired, so a new token is requested.
        String accessToken = (String) getConnectorStorageValue("ACCESS_TOKEN").orElse(null);
        if (accessToken == null || accessToken.isEmpty()) {
            return true;
        }
        try {
            // JWT.decode only parses the token and does not check its signature; only the expiry
            // claim is used.
            DecodedJWT jwt = JWT.decode(accessToken);
            Date expiresAt = jwt.getExpiresAt();
            // A token without an expiry claim counts as expired, and so does one whose expiry
            // equals the current time, since after() is strict.
            return expiresAt == null || !expiresAt.after(new Date());
        } catch (JWTDecodeException exception){
            logger.error("Validation of access token failed", exception);
            return true;
        }
    }

    @Override
    public boolean isAuthorizationRequired() {
        return false;
    }

    @Nullable
    private HttpUrl.Builder getUrlBuilderForRealm() {
        HttpUrl url = HttpUrl.parse(configuration.getBaseUrl());
        if (url == null) {
            return null;
        }
        return url
                .newBuilder()
                .addPathSegment("admin")
                .addPathSegment("realms")
                .addPathSegment(configuration.getRealm());
    }

    @Nonnull
    @Override
    public Class<KeycloakConnectorConfiguration> getConfigurationClass() {
        return KeycloakConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getConfigurationFragment() {
        return readFromClasspath("keycloakConnectorConfigurationFragment.vm");
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "Keycloak";
    }

    @Nonnull
    @Override
    public Map<String, String> getConnectorAttributes() {
        // Each attribute name maps to itself, giving six entries that include the enabled flag.
        Map<String, String> connectorAttributes = new HashMap<>();
        connectorAttributes.put(KEYCLOAK_ATTRIBUTE_ID, KEYCLOAK_ATTRIBUTE_ID);
        connectorAttributes.put(KEYCLOAK_ATTRIBUTE_USERNAME, KEYCLOAK_ATTRIBUTE_USERNAME);
        connectorAttributes.put(KEYCLOAK_ATTRIBUTE_ENABLED, KEYCLOAK_ATTRIBUTE_ENABLED);
        connectorAttributes.put(KEYCLOAK_ATTRIBUTE_FIRSTNAME, KEYCLOAK_ATTRIBUTE_FIRSTNAME);
        connectorAttributes.put(KEYCLOAK_ATTRIBUTE_LASTNAME, KEYCLOAK_ATTRIBUTE_LASTNAME);
        connectorAttributes.put(KEYCLOAK_ATTRIBUTE_EMAIL, KEYCLOAK_ATTRIBUTE_EMAIL);
        return connectorAttributes;
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }
}
