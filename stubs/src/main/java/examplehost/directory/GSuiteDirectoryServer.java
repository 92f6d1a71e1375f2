// Replacement of a cloud directory's admin directory v1 REST API and its OAuth2 authorize and token endpoints for tries and tests: what the gsuite user-sync connector calls, served from a DirectoryData.
package examplehost.directory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Endpoints on one base URL:
 * <ul>
 * <li>{@code GET /o/oauth2/v2/auth}: the consent page, which consents at once and redirects to {@code redirect_uri}
 * with {@code code} and {@code state};</li>
 * <li>{@code POST /oauth2/v4/token}: {@code authorization_code} (a refresh token too when {@code access_type=offline}
 * was asked for) and {@code refresh_token} grants;</li>
 * <li>{@code GET /admin/directory/v1/users} (with {@code domain} or {@code customer}), {@code users/<id or
 * primaryEmail>}, {@code groups} (with {@code domain}, {@code customer} or {@code userKey}),
 * {@code groups/<id or email>/members} (with {@code includeDerivedMembership}).</li>
 * </ul>
 * Lists come in pages of {@code maxResults} with {@code nextPageToken}/{@code pageToken}; empty lists are left out,
 * as the API does. {@code primaryEmail} is the user's email, {@code suspended} the opposite of active.
 */
public class GSuiteDirectoryServer extends DirectoryServer {

    private final Map<String, AuthorizationCode> codes = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    private static final class AuthorizationCode {
        final String redirectUri;
        final String scope;
        final boolean offline;
        final Instant expiry = Instant.now().plusSeconds(600);

        AuthorizationCode(String redirectUri, String scope, boolean offline) {
            this.redirectUri = redirectUri;
            this.scope = scope;
            this.offline = offline;
        }
    }

    public GSuiteDirectoryServer(DirectoryData data) {
        super(data);
    }

    @Override
    protected void handle(Call call) throws IOException {
        String path = String.join("/", call.segments);
        if (path.equals("o/oauth2/v2/auth")) {
            authorize(call);
        } else if (path.equals("oauth2/v4/token")) {
            token(call);
        } else if (path.startsWith("admin/directory/v1/")) {
            // Any access token issued by this server opens every directory path, whatever scope it
            // was granted with. The real API checks a token's scopes before answering.
            if (!isValidAccessToken(bearerToken(call))) {
                sendError(call, 401, "Request had invalid authentication credentials.", "authError");
            } else if (!countRequest()) {
                sendError(call, 429, "Quota exceeded.", "rateLimitExceeded");
            } else {
                directory(call, call.segments.subList(3, call.segments.size()));
            }
        } else {
            sendError(call, 404, "Not Found", "notFound");
        }
    }

    private void authorize(Call call) throws IOException {
        String redirectUri = call.param("redirect_uri");
        // Only the client id is checked here. Any redirect_uri is accepted and any scope is
        // granted as asked, whereas the real authorization endpoint refuses a redirect URI that is
        // not registered for the client, and refuses an unknown scope.
        if (data.clientId == null || !data.clientId.equals(call.param("client_id")) || redirectUri == null) {
            call.send(400, "text/plain", "Error 400: invalid_request (unknown client or no redirect_uri)".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder location = new StringBuilder(redirectUri).append(redirectUri.contains("?") ? '&' : '?');
        if (call.param("state") != null) {
            location.append("state=").append(encode(call.param("state"))).append('&');
        }
        if (!"code".equals(call.param("response_type"))) {
            call.redirect(location.append("error=unsupported_response_type").toString());
            return;
        }
        String code = newToken();
        String scope = call.param("scope") == null ? "" : call.param("scope");
        codes.put(code, new AuthorizationCode(redirectUri, scope, "offline".equals(call.param("access_type"))));
        call.redirect(location.append("code=").append(encode(code)).append("&scope=").append(encode(scope)).toString());
    }

    private void token(Call call) throws IOException {
        if (!"POST".equals(call.method)) {
            call.sendJson(405, oauthError("invalid_request", "POST only"));
            return;
        }
        if (!isClientAuthenticated(call)) {
            call.sendJson(401, oauthError("invalid_client", "Unauthorized"));
            return;
        }
        Map<String, Object> token = new LinkedHashMap<>();
        String grantType = Objects.toString(call.param("grant_type"), "");
        if (grantType.equals("authorization_code")) {
            AuthorizationCode code = call.param("code") == null ? null : codes.remove(call.param("code"));
            if (code == null || Instant.now().isAfter(code.expiry) || !code.redirectUri.equals(call.param("redirect_uri"))) {
                call.sendJson(400, oauthError("invalid_grant", "Bad Request"));
                return;
            }
            token.put("access_token", issueAccessToken());
            token.put("expires_in", data.tokenLifetimeSeconds);
            if (code.offline) {
                String refreshToken = newToken();
                refreshTokens.add(refreshToken);
                token.put("refresh_token", refreshToken);
            }
            token.put("scope", code.scope);
        } else if (grantType.equals("refresh_token")) {
            // A refresh token is accepted from any authenticated client and never expires or gets
            // revoked while the server runs. The scope in the answer is the request's own scope
            // parameter, not the scope granted with the code.
            if (!refreshTokens.contains(Objects.toString(call.param("refresh_token"), ""))) {
                call.sendJson(400, oauthError("invalid_grant", "Token has been expired or revoked."));
                return;
            }
            token.put("access_token", issueAccessToken());
            token.put("expires_in", data.tokenLifetimeSeconds);
            token.put("scope", Objects.toString(call.param("scope"), ""));
        } else {
            call.sendJson(400, oauthError("unsupported_grant_type", "Invalid grant_type: " + grantType));
            return;
        }
        token.put("token_type", "Bearer");
        call.sendJson(200, token);
    }

    private void directory(Call call, List<String> path) throws IOException {
        if (path.size() == 1 && path.get(0).equals("users")) {
            List<DirectoryData.User> users = usersOfDomainOrCustomer(call);
            if (users == null) {
                return;
            }
            List<Object> json = new ArrayList<>();
            for (DirectoryData.User user : users) {
                json.add(userJson(user));
            }
            sendPage(call, "admin#directory#users", "users", json, 500, 100);
        } else if (path.size() == 2 && path.get(0).equals("users")) {
            DirectoryData.User user = findUser(path.get(1));
            if (user == null) {
                sendError(call, 404, "Resource Not Found: userKey", "notFound");
                return;
            }
            call.sendJson(200, userJson(user));
        } else if (path.size() == 1 && path.get(0).equals("groups")) {
            List<DirectoryData.Group> groups;
            if (call.param("userKey") != null) {
                DirectoryData.User user = findUser(call.param("userKey"));
                if (user == null) {
                    sendError(call, 404, "Resource Not Found: userKey", "notFound");
                    return;
                }
                groups = data.directGroupsOf(user.id);
            } else {
                if (usersOfDomainOrCustomer(call) == null) {
                    return;
                }
                groups = data.groups;
            }
            List<Object> json = new ArrayList<>();
            for (DirectoryData.Group group : groups) {
                json.add(groupJson(group));
            }
            sendPage(call, "admin#directory#groups", "groups", json, 200, 200);
        } else if (path.size() == 3 && path.get(0).equals("groups") && path.get(2).equals("members")) {
            DirectoryData.Group group = findGroup(path.get(1));
            if (group == null) {
                sendError(call, 404, "Resource Not Found: groupKey", "notFound");
                return;
            }
            boolean derived = "true".equals(call.param("includeDerivedMembership"));
            Set<Object> members = new LinkedHashSet<>();
            for (DirectoryData.User user : derived ? data.transitiveMembersOf(group) : data.directMembersOf(group)) {
                members.add(memberJson(user.id, primaryEmail(user), "USER"));
            }
            for (String subGroupId : group.subGroups) {
                DirectoryData.Group subGroup = data.group(subGroupId);
                if (subGroup != null) {
                    members.add(memberJson(subGroup.id, groupEmail(subGroup), "GROUP"));
                }
            }
            sendPage(call, "admin#directory#members", "members", new ArrayList<>(members), 200, 200);
        } else {
            sendError(call, 404, "Not Found", "notFound");
        }
    }

    /** The users of the {@code domain} or {@code customer} asked for, or null after answering with the error. */
    private List<DirectoryData.User> usersOfDomainOrCustomer(Call call) throws IOException {
        String domain = call.param("domain");
        String customer = call.param("customer");
        if (domain == null && customer == null) {
            sendError(call, 400, "Bad Request", "badRequest");
            return null;
        }
        if ((domain != null && data.domain != null && !data.domain.equalsIgnoreCase(domain))
                || (customer != null && !customer.equals("my_customer") && !customer.equals(data.customerId))) {
            sendError(call, 403, "Not Authorized to access this resource/api", "forbidden");
            return null;
        }
        List<DirectoryData.User> users = new ArrayList<>();
        for (DirectoryData.User user : data.users) {
            if (domain == null || primaryEmail(user).toLowerCase().endsWith("@" + domain.toLowerCase())) {
                users.add(user);
            }
        }
        return users;
    }

    private void sendPage(Call call, String kind, String key, List<Object> all, int max, int defaultSize) throws IOException {
        String pageToken = call.param("pageToken");
        // Page tokens here are "p" followed by the offset, for example "p100", rather than opaque
        // as in the real API. A token whose text after its first character is not an integer
        // throws NumberFormatException, which the base class answers with 400.
        int offset = pageToken == null ? 0 : Integer.parseInt(pageToken.substring(1));
        int size = Math.min(max, intParam(call, "maxResults", defaultSize));
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("kind", kind);
        List<Object> page = page(all, offset, size);
        if (!page.isEmpty()) {
            body.put(key, page);
        }
        if (offset + size < all.size()) {
            body.put("nextPageToken", "p" + (offset + size));
        }
        call.sendJson(200, body);
    }

    private DirectoryData.User findUser(String key) {
        for (DirectoryData.User user : data.users) {
            if (user.id.equals(key) || primaryEmail(user).equalsIgnoreCase(key)) {
                return user;
            }
        }
        return null;
    }

    private DirectoryData.Group findGroup(String key) {
        for (DirectoryData.Group group : data.groups) {
            if (group.id.equals(key) || groupEmail(group).equalsIgnoreCase(key)) {
                return group;
            }
        }
        return null;
    }

    private static String primaryEmail(DirectoryData.User user) {
        return user.email != null ? user.email : user.userName;
    }

    private String groupEmail(DirectoryData.Group group) {
        return group.email != null ? group.email
                : group.name.toLowerCase().replace(' ', '-') + "@" + (data.domain != null ? data.domain : "example.com");
    }

    private Map<String, Object> userJson(DirectoryData.User user) {
        Map<String, Object> name = new LinkedHashMap<>();
        name.put("givenName", user.givenName);
        name.put("familyName", user.familyName);
        name.put("fullName", user.displayName());
        Map<String, Object> email = new LinkedHashMap<>();
        email.put("address", primaryEmail(user));
        email.put("primary", true);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("kind", "admin#directory#user");
        json.put("id", user.id);
        json.put("primaryEmail", primaryEmail(user));
        json.put("name", name);
        // isAdmin is always false and orgUnitPath always the root, whatever the user, where the
        // real API reports each user's own values.
        json.put("isAdmin", false);
        json.put("suspended", !user.active);
        json.put("emails", Collections.singletonList(email));
        // With no customerId in the data, the user's customerId is the request alias my_customer
        // rather than an actual customer id.
        json.put("customerId", data.customerId != null ? data.customerId : "my_customer");
        json.put("orgUnitPath", "/");
        json.putAll(user.attributes);
        return json;
    }

    private Map<String, Object> groupJson(DirectoryData.Group group) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("kind", "admin#directory#group");
        json.put("id", group.id);
        json.put("email", groupEmail(group));
        json.put("name", group.name);
        json.put("directMembersCount", String.valueOf(group.members.size() + group.subGroups.size()));
        // adminCreated is always true here, whereas the real API reports how each group was
        // created.
        json.put("adminCreated", true);
        json.putAll(group.attributes);
        return json;
    }

    private static Map<String, Object> memberJson(String id, String email, String type) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("kind", "admin#directory#member");
        json.put("id", id);
        json.put("email", email);
        // Every member is reported with role MEMBER and status ACTIVE, so no owners, managers or
        // suspended members appear as they can in the real API.
        json.put("role", "MEMBER");
        json.put("type", type);
        json.put("status", "ACTIVE");
        return json;
    }

    private static void sendError(Call call, int status, String message, String reason) throws IOException {
        Map<String, Object> detail = new LinkedHashMap<>();
        detail.put("message", message);
        detail.put("domain", "global");
        detail.put("reason", reason);
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", status);
        error.put("message", message);
        error.put("errors", Collections.singletonList(detail));
        call.sendJson(status, Collections.singletonMap("error", error));
    }
}
