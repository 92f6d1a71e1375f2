/*
 * Reads users from a remote identity service's REST API using an OAuth client-credentials token
 * and passes each one, as an AtlasUser, to the sync function. doSync can first load id-to-name
 * maps for groups and roles, following pagination until it ends, and then calls fetchUsers.
 * fetchUsers walks the users endpoint one page at a time by recursing on the next_link URL.
 * createAtlasUser maps each JSON user through the configured attribute mapping and builds its
 * group set from member_of, group_id and role_id. findUser does the same for a single username,
 * and loads both name maps again on every call.
 */
package de.priritor.usersync.builtin.onelogin;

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
import de.priritor.usersync.api.exception.ReadJsonFailedException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.api.exception.TransformationFailedException;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.builtin.oauth.AbstractOauthConnector;
import de.priritor.usersync.transformer.AttributeTransformerFactory;
import de.priritor.usersync.util.Utils;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonAutoDetect
public class OneLoginConnector extends AbstractOauthConnector<OneLoginConnectorConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(OneLoginConnector.class);
    private static final String AUTHORIZATION = "Authorization";
    private static final String DATA_KEY = "data";
    private static final String NAME_KEY = "name";
    private static final String ID_KEY = "id";
    private static final String GROUP_ID_KEY = "group_id";
    private static final String ROLE_ID_KEY = "role_id";
    private static final String MEMBER_OF_KEY = "member_of";
    public static final String STATUS = "status";

    private final HttpUrl baseUrl;

    OneLoginConnector(int id, ConnectorService connectorService, OneLoginConnectorConfiguration configuration,
            boolean newConnector, @Nonnull AttributeTransformerFactory attributeTransformerFactory) {
        super(id, connectorService, configuration, newConnector, attributeTransformerFactory);
        // Parsed once, and every endpoint URL below is built from it; okhttp's parse returns null
        // for text it cannot read as a URL.
        baseUrl = HttpUrl.parse(configuration.getBaseUrl());
    }

    @Nonnull
    @Override
    public ValidationResult getValidationResult() {
        // Adds this connector's checks to the inherited result and collects every problem instead
        // of stopping at the first; a timeout of zero passes, and only negative values are
        // flagged.
        ValidationResult result = super.getValidationResult();
        if (Utils.isNullOrEmpty(configuration.getBaseUrl())) {
            result.add("baseUrl", "Base URL must be set.", null);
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
    public HttpUrl generateTokenUrl() {
        // addPathSegments splits on slashes, so a base of host/x becomes
        // host/x/auth/oauth2/v2/token.
        return baseUrl.newBuilder().addPathSegments("auth/oauth2/v2/token").build();
    }

    @Nonnull
    @Override
    public String createBearerString() throws AccessTokenException {
        // Authorization header value in the form bearer:<token>, with the token obtained from the
        // inherited fetchAccessToken.
        return "bearer:" + fetchAccessToken(false);
    }

    @Override
    public boolean isAccessTokenExpired() {
        // The stored value is a decimal string of epoch milliseconds. If it is missing, the token
        // counts as expired so that a new one is fetched. Example: stored 1000 with a current time
        // of 2000 gives expired, and a stored value that is not a number makes parseLong throw.
        String expiresString = (String) getConnectorStorageValue("ACCESS_TOKEN_EXPIRES").orElse(null);
        if (expiresString == null) {
            logger.debug("No expired timestamp stored");
            return true;
        }

        boolean expired = System.currentTimeMillis() > Long.parseLong(expiresString);
        logger.debug("Access Token expired: {}", expired);
        return expired;
    }

    @Override
    protected Request createGetAccessTokenRequest() {
        String json = "{\"grant_type\": \"client_credentials\"}";
        // A null media type is passed here because the Content-Type header is set explicitly on
        // the request below.
        RequestBody body = RequestBody.create(null, json);

        // The client id and secret go into the Authorization header as one comma-separated text
        // value, not as HTTP basic credentials.
        return new Request.Builder()
                .addHeader(AUTHORIZATION,
                        "client_id:" + configuration.getClientId()
                                + ", client_secret:" + configuration.getClientSecret())
                .addHeader("Content-Type", "application/json").url(generateTokenUrl()).post(body).build();
    }

    /**
     * Handles one page and then recurses for the next, so recursion depth grows with the number of
     * pages. If a single user fails with UserRelatedSyncException, the sync is marked as partly
     * failed and the loop goes on. A request or JSON error fails the whole fetch and stops any
     * further pages. GeneralSyncException is passed up to doSync.
     */
    private void fetchUsers(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade,
            HttpUrl url, Map<Integer, String> groups, Map<Integer, String> roles) throws GeneralSyncException {
        try {
            JSONObject jsonObject = new JSONObject(performGetRequest(url));
            if (jsonObject.has(DATA_KEY)) {
                JSONArray jsonUserList = jsonObject.getJSONArray(DATA_KEY);
                for (int i = 0; i < jsonUserList.length(); i++) {
                    // Checked before each user so that a cancellation is seen between users, not
                    // only between pages.
                    syncStatusFacade.checkCancel();
                    JSONObject jsonUser =
                            jsonUserList.getJSONObject(i);
                    try {
                        AtlasUser atlasUser = createAtlasUser(jsonUser, groups, roles);

                        // A null user means the attribute mapping or group rules filtered it out,
                        // and it is counted as filtered instead of being synced.
                        if (atlasUser != null) {
                            AtlasUserResult result = syncFunction.apply(atlasUser);
                            syncStatusFacade.add(result);
                        } else {
                            syncStatusFacade.addFiltered();
                        }
                    } catch (UserRelatedSyncException e) {
                        syncStatusFacade.failPartially(e.getMessage(), e, logger);
                    }
                }
            }
            // Pagination is read even when the page has no data key; the same groups and roles
            // maps are reused for every page.
            String nextUrl = getNextPageUrl(jsonObject);
            if (nextUrl != null) {
                fetchUsers(syncFunction, syncStatusFacade, HttpUrl.parse(nextUrl), groups, roles);
            }
        } catch (RequestFailedException | JSONException e) {
            syncStatusFacade.fail("Fetching users failed", e, logger);
        }
    }

    @Nullable
    @Override
    public AtlasUser findUser(@Nonnull String identifier) throws UserFindFailedException {
        // Looks up by username, so the identifier must be a username and not the numeric id.
        HttpUrl url = baseUrl.newBuilder().addPathSegments("api/1/users")
                .addQueryParameter("username", identifier).build();

        try {
            JSONObject jsonObject = new JSONObject(performGetRequest(url));
            if (!jsonObject.has(DATA_KEY)) {
                throw new UserFindFailedException("Fetching user failed, no data found");
            }
            JSONArray jsonUserList = jsonObject.getJSONArray(DATA_KEY);
            // No match returns null, but more than one match is treated as an error, not as a
            // choice between users.
            if (jsonUserList.isEmpty()) {
                return null;
            }
            if (jsonUserList.length() != 1) {
                throw new UserFindFailedException("Fetching user failed, user not unique");
            }
            JSONObject jsonUser = jsonUserList.getJSONObject(0);
            // Both name maps are fetched in full on every lookup, whatever the group options are;
            // the result can still be null if the user is filtered out.
            return createAtlasUser(jsonUser, fetchGroupNames(), fetchRoleNames());
        } catch (RequestFailedException | JSONException | UserRelatedSyncException | GeneralSyncException e) {
            // Every failure type is wrapped, with the identifier included in the message.
            throw new UserFindFailedException("Fetching users with id " + identifier + " failed", e);
        }
    }

    private AtlasUser createAtlasUser(JSONObject jsonUser, Map<Integer, String> groupMap, Map<Integer, String> roleMap)
            throws UserRelatedSyncException, GeneralSyncException {
        logger.debug("Json from backend: {}", jsonUser);
        AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();
        String userid = jsonUser.optString(ID_KEY);
        // A user with no status field defaults to "1" and so counts as active.
        String oneLoginStatus = jsonUser.optString(STATUS, "1");
        // String.matches must match the whole string, so only the single-digit statuses 1, 4, 5, 7
        // and 8 count as active. Example: "7" is active, while "17" and "3" are not.
        boolean isActive = oneLoginStatus.matches("(?<!\\d)[14578](?!\\d)");

        atlasUserBuilder.active(isActive);

        // Utils.flattenJson turns the user JSON into lists of values keyed by name, which
        // fillAttributes reads when it applies the attribute mapping.
        Map<String, List<String>> flattenedJsonUser = Utils.flattenJson(jsonUser.toString());
        try {
            atlasUserBuilder = fillAttributes(atlasUserBuilder, flattenedJsonUser);
            // A null builder means the attribute rules rejected the user, and the caller counts it
            // as filtered.
            if (atlasUserBuilder == null) {
                return null;
            }

            // The three sources are merged into one set, so a name produced by more than one
            // source shows up only once.
            Set<String> groupSet = new HashSet<>();
            groupSet.addAll(readMemberOfValues(jsonUser));
            groupSet.addAll(readGroup(jsonUser, groupMap));
            groupSet.addAll(readRoles(jsonUser, roleMap));

            atlasUserBuilder = applyGroups(atlasUserBuilder, groupSet);
            if (atlasUserBuilder == null) {
                return null;
            }
            return atlasUserBuilder.build();
        } catch (InvalidAtlasUserStateException e) {
            throw new UserRelatedSyncException("Creating input user <" + userid + "> failed: " + e.getMessage(), e);
        } catch (TransformationFailedException e) {
            throw new GeneralSyncException("Attribute or group transformation failed", e);
        }
    }

    private Set<String> readMemberOfValues(JSONObject jsonUser) {
        if (configuration.isUseMemberOfAsGroup()) {
            // optString returns "" when the field is missing, and the empty piece produced by
            // splitting it is filtered out. Example: "CN=Admins,OU=a;CN=Dev,OU=b" gives {Admins,
            // Dev}.
            String memberOfValue = jsonUser.optString(MEMBER_OF_KEY);
            return Arrays.stream(memberOfValue.split(";")).filter(str -> !str.isEmpty()).map
                    (OneLoginConnector::extractFirstCN).collect(Collectors.toSet());
        } else {
            return Collections.emptySet();
        }
    }

    private Set<String> readRoles(JSONObject jsonUser, Map<Integer, String> roleMap) {
        // role_id is read as an array of integers. Ids that are not in the map are skipped. A
        // non-numeric entry throws JSONException, which fetchUsers treats as a failure of the
        // whole fetch.
        if (configuration.isUseRolesAsGroup() && jsonUser.has(ROLE_ID_KEY) && !jsonUser.isNull(ROLE_ID_KEY)) {
            JSONArray roleArray = jsonUser.getJSONArray(ROLE_ID_KEY);
            Set<String> roles = new HashSet<>();
            for (int i = 0; i < roleArray.length(); i++) {
                int roleId = roleArray.getInt(i);
                String roleName = roleMap.get(roleId);
                if (roleName != null) {
                    roles.add(roleName);
                }
            }
            return roles;
        } else {
            return Collections.emptySet();
        }
    }

    private Set<String> readGroup(JSONObject jsonUser, Map<Integer, String> groupMap) {
        // group_id is a single integer, not an array; an id missing from the map yields no group.
        if (configuration.isUseGroupAsGroup() && jsonUser.has(GROUP_ID_KEY) && !jsonUser.isNull(GROUP_ID_KEY)) {
            int groupId = jsonUser.getInt(GROUP_ID_KEY);
            String groupName = groupMap.get(groupId);
            if (groupName != null) {
                return Collections.singleton(groupName);
            } else {
                return Collections.emptySet();
            }
        } else {
            return Collections.emptySet();
        }
    }

    /**
     * Expects a status object holding a boolean error. If either one is missing, the JSONException
     * becomes ReadJsonFailedException. Only fetchIdsAndNames calls this check.
     */
    private void checkForError(@Nonnull JSONObject jsonObject) throws RequestFailedException {
        try {
            JSONObject status = jsonObject.getJSONObject(STATUS);
            if (status.getBoolean("error")) {
                throw new RequestFailedException("Response indicated error " + status.toString());
            }
        } catch (JSONException e) {
            throw new ReadJsonFailedException(e);
        }
    }

    @Nullable
    private String getNextPageUrl(@Nonnull JSONObject jsonObject) throws RequestFailedException {
        try {
            JSONObject pagination = jsonObject.getJSONObject("pagination");
            if (pagination.isNull("next_link")) {
                return null;
            }
            return pagination.getString("next_link");
        } catch (JSONException e) {
            throw new ReadJsonFailedException(e);
        }
    }

    @Nonnull
    private Map<Integer, String> fetchGroupNames() throws RequestFailedException {
        HttpUrl.Builder urlBuilder = baseUrl.newBuilder().addPathSegments("api/1/groups");
        return fetchIdsAndNames(urlBuilder.build(), new HashMap<>());
    }

    @Nonnull
    private Map<Integer, String> fetchRoleNames() throws RequestFailedException {
        HttpUrl.Builder urlBuilder = baseUrl.newBuilder().addPathSegments("api/1/roles");
        return fetchIdsAndNames(urlBuilder.build(), new HashMap<>());
    }

    @Nonnull
    private Map<Integer, String> fetchIdsAndNames(HttpUrl url, Map<Integer, String> resultMap)
            throws RequestFailedException {
        try {
            JSONObject json = new JSONObject(performGetRequest(url));
            checkForError(json);

            JSONArray data = json.getJSONArray(DATA_KEY);
            for (int i = 0; i < data.length(); i++) {
                JSONObject current = data.getJSONObject(i);
                int currentId = current.getInt(ID_KEY);
                String currentName = current.getString(NAME_KEY);
                resultMap.put(currentId, currentName);
            }

            String nextPageUrl = getNextPageUrl(json);
            if (nextPageUrl == null) {
                return resultMap;
            } else {
                return fetchIdsAndNames(HttpUrl.parse(nextPageUrl), resultMap);
            }
        } catch (JSONException e) {
            throw new ReadJsonFailedException(e);
        }
    }

    /**
     * The pattern is anchored, so replaceAll swaps the whole value for the text after CN= up to
     * the first comma. Example: "CN=Dev,OU=Groups" becomes "Dev", while "OU=Groups" and a
     * lowercase "cn=Dev" come back unchanged.
     */
    public static String extractFirstCN(String value) {
        if (value == null) {
            return null;
        }
        Pattern pattern = Pattern.compile("^CN=([^,]*).*");
        return pattern.matcher(value).replaceAll("$1");
    }

    @Nonnull
    @Override
    public String getConfigurationFragment() {
        return readFromClasspath("oneLoginConnectorConfigurationFragment.vm");
    }

    @Override
    public void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        // Name maps are loaded before any user is read, because createAtlasUser needs them. A
        // failure here ends the sync before any user is touched, and a disabled option leaves an
        // empty map.
        HttpUrl url = baseUrl.newBuilder().addPathSegments("api/1/users").build();

        Map<Integer, String> groups;
        if (configuration.isUseGroupAsGroup()) {
            try {
                groups = fetchGroupNames();
                syncStatusFacade.add("Found " + groups.size() + " group names", SyncStatusFacade.LogLevel.DEBUG, logger);
            } catch (RequestFailedException e) {
                syncStatusFacade.fail("Fetching group names failed", e, logger);
                return;
            }
        } else {
            groups = Collections.emptyMap();
        }

        Map<Integer, String> roles;
        if (configuration.isUseRolesAsGroup()) {
            try {
                roles = fetchRoleNames();
                syncStatusFacade.add("Found " + roles.size() + " role names", SyncStatusFacade.LogLevel.DEBUG, logger);
            } catch (RequestFailedException e) {
                syncStatusFacade.fail("Fetching role names failed", e, logger);
                return;
            }
        } else {
            roles = Collections.emptyMap();
        }

        try {
            fetchUsers(syncFunction, syncStatusFacade, url, groups, roles);
        } catch (GeneralSyncException e) {
            syncStatusFacade.fail(e.getMessage(), e, logger);
        }
    }

    @Nonnull
    @Override
    public Class<OneLoginConnectorConfiguration> getConfigurationClass() {
        return OneLoginConnectorConfiguration.class;
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "OneLogin";
    }

    @Nonnull
    @Override
    public Map<String, String> getConnectorAttributes() {
        // Each offered attribute key maps to itself; this is a fresh map on each call.
        Map<String, String> ret = new HashMap<>();
        ret.put("activated_at", "activated_at");
        ret.put("created_at", "created_at");
        ret.put("email", "email");
        ret.put("username", "username");
        ret.put("firstname", "firstname");
        ret.put("group_id", "group_id");
        ret.put("id", "id");
        ret.put("invalid_login_attempts", "invalid_login_attempts");
        ret.put("invitation_sent_at", "invitation_sent_at");
        ret.put("last_login", "last_login");
        ret.put("lastname", "lastname");
        ret.put("locked_until", "locked_until");
        ret.put("comment", "comment");
        ret.put("openid_name", "openid_name");
        ret.put("locale_code", "locale_code");
        ret.put("preferred_locale_code", "preferred_locale_code");
        ret.put("password_changed_at", "password_changed_at");
        ret.put("phone", "phone");
        ret.put("status", "status");
        ret.put("updated_at", "updated_at");
        ret.put("distinguished_name", "distinguished_name");
        ret.put("external_id", "external_id");
        ret.put("directory_id", "directory_id");
        ret.put("member_of", "member_of");
        ret.put("samaccountname", "samaccountname");
        ret.put("userprincipalname", "userprincipalname");
        ret.put("manager_ad_id", "manager_ad_id");
        ret.put("manager_user_id", "manager_user_id");
        ret.put("role_id", "role_id");
        ret.put("company", "company");
        ret.put("department", "department");
        ret.put("title", "title");
        ret.put("state", "state");
        ret.put("trusted_idp_id", "trusted_idp_id");
        return ret;
    }
}
