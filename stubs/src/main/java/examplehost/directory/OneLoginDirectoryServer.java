// Replacement of an identity provider's api/1 and api/2 REST API and its token endpoint for tries and tests: what the onelogin user-sync connector calls, served from a DirectoryData.
package examplehost.directory;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints on one base URL (the connector's base URL):
 * <ul>
 * <li>{@code POST /auth/oauth2/v2/token}: client-credentials grant; the client in form or JSON fields, with HTTP
 * basic or as {@code Authorization: client_id:<id>, client_secret:<secret>};</li>
 * <li>{@code GET /auth/rate_limit}: limit, remaining calls and seconds to the reset, under {@code data};</li>
 * <li>{@code GET /api/1/users} (optionally {@code username}), {@code /api/1/groups}: {@code status}, {@code data} and
 * {@code pagination} with {@code next_link}, pages of {@code limit} (at most 50) from {@code after_cursor};</li>
 * <li>{@code GET /api/2/roles}: the first {@code limit} roles under {@code data}, the shape the connector reads.</li>
 * </ul>
 * Each group of the data is a OneLogin group and a role: a user's {@code group_id} is its first group,
 * {@code role_id} all of its groups. {@code status} is 1 (active) or 2 (suspended); the attributes (for example
 * {@code member_of}) are fields of the user. Over the rate limit (default 5000 an hour) it is 429.
 */
public class OneLoginDirectoryServer extends DirectoryServer {

    public OneLoginDirectoryServer(DirectoryData data) {
        super(data);
        if (data.rateLimit == null) {
            setRateLimit(5000, 3600);
        }
    }

    @Override
    protected void handle(Call call) throws IOException {
        String path = String.join("/", call.segments);
        if (path.equals("auth/oauth2/v2/token")) {
            token(call);
            return;
        }
        if (!isValidAccessToken(bearerToken(call))) {
            sendStatus(call, 401, "Unauthorized", "Authentication Failure");
            return;
        }
        if (!countRequest()) {
            sendStatus(call, 429, "Too Many Requests", "Rate limit exceeded");
            return;
        }
        if (path.equals("auth/rate_limit")) {
            Map<String, Object> limits = new LinkedHashMap<>();
            limits.put("X-RateLimit-Limit", getRateLimit());
            limits.put("X-RateLimit-Remaining", getRateLimitRemaining());
            limits.put("X-RateLimit-Reset", Math.max(0, Duration.between(Instant.now(), getRateLimitReset()).toSeconds()));
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("status", status(200, "success", "Success"));
            body.put("data", limits);
            call.sendJson(200, body);
        } else if (path.equals("api/1/users")) {
            String username = call.param("username");
            List<Object> users = new ArrayList<>();
            for (DirectoryData.User user : data.users) {
                if (username == null || username.equals(user.userName)) {
                    users.add(userJson(user));
                }
            }
            sendPage(call, users);
        } else if (path.equals("api/1/groups")) {
            List<Object> groups = new ArrayList<>();
            for (DirectoryData.Group group : data.groups) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", idValue(group.id));
                json.put("name", group.name);
                json.put("reference", null);
                groups.add(json);
            }
            sendPage(call, groups);
        } else if (path.equals("api/2/roles")) {
            List<Object> roles = new ArrayList<>();
            for (DirectoryData.Group group : data.groups) {
                Map<String, Object> json = new LinkedHashMap<>();
                json.put("id", idValue(group.id));
                json.put("name", group.name);
                roles.add(json);
            }
            call.sendJson(200, Collections.singletonMap("data", page(roles, 0, intParam(call, "limit", 50))));
        } else {
            sendStatus(call, 404, "Not Found", "Not Found");
        }
    }

    private void token(Call call) throws IOException {
        if (!"POST".equals(call.method)) {
            sendStatus(call, 405, "Method Not Allowed", "POST only");
            return;
        }
        if (!isClientAuthenticated(call) && !isOneLoginClientHeader(call.header("Authorization"))) {
            sendStatus(call, 401, "Unauthorized", "Authentication Failure");
            return;
        }
        if (!"client_credentials".equals(call.param("grant_type"))) {
            sendStatus(call, 400, "Bad Request", "grant_type must be client_credentials");
            return;
        }
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", issueAccessToken());
        token.put("created_at", Instant.now().toString());
        token.put("expires_in", data.tokenLifetimeSeconds);
        token.put("refresh_token", newToken());
        token.put("token_type", "bearer");
        call.sendJson(200, token);
    }

    private boolean isOneLoginClientHeader(String header) {
        return header != null && data.clientId != null && data.clientSecret != null
                && header.replace(" ", "").equals("client_id:" + data.clientId + ",client_secret:" + data.clientSecret);
    }

    private void sendPage(Call call, List<Object> all) throws IOException {
        String cursor = call.param("after_cursor");
        int offset = cursor == null ? 0 : Integer.parseInt(cursor.substring(1));
        int size = call.param("limit") != null ? Math.min(50, intParam(call, "limit", 50)) : defaultPageSize(50);
        boolean more = offset + size < all.size();
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("before_cursor", offset > 0 ? "c" + Math.max(0, offset - size) : null);
        pagination.put("after_cursor", more ? "c" + (offset + size) : null);
        pagination.put("previous_link", offset > 0 ? call.urlWith("after_cursor", "c" + Math.max(0, offset - size)) : null);
        pagination.put("next_link", more ? call.urlWith("after_cursor", "c" + (offset + size)) : null);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status(200, "success", "Success"));
        body.put("pagination", pagination);
        body.put("data", page(all, offset, size));
        call.sendJson(200, body);
    }

    private Map<String, Object> userJson(DirectoryData.User user) {
        List<DirectoryData.Group> groups = data.directGroupsOf(user.id);
        List<Object> roleIds = new ArrayList<>();
        for (DirectoryData.Group group : groups) {
            roleIds.add(idValue(group.id));
        }
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", idValue(user.id));
        json.put("username", user.userName);
        json.put("email", user.email);
        json.put("firstname", user.givenName);
        json.put("lastname", user.familyName);
        // Only 1 (active) or 2 (suspended) are given here. OneLogin also reports other user
        // statuses, such as 0 (unactivated) and 3 (locked).
        json.put("status", user.active ? 1 : 2);
        // The state is always 1 here, while OneLogin also reports other states, such as 0
        // (unapproved).
        json.put("state", 1);
        json.put("group_id", groups.isEmpty() ? null : idValue(groups.get(0).id));
        json.put("role_id", roleIds);
        json.put("member_of", null);
        json.put("manager_user_id", user.manager == null ? null : idValue(user.manager));
        json.putAll(user.attributes);
        return json;
    }

    private static Map<String, Object> status(int code, String type, String message) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("error", code >= 400);
        status.put("code", code);
        status.put("type", type);
        status.put("message", message);
        return status;
    }

    private static void sendStatus(Call call, int code, String type, String message) throws IOException {
        call.sendJson(code, Collections.singletonMap("status", status(code, type, message)));
    }
}
