// Replacement of an identity provider's api/v1 REST API for tries and tests: what the okta user-sync connector calls, served from a DirectoryData.
package examplehost.directory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Endpoints, each asking for {@code Authorization: SSWS <apiToken>}: {@code GET /api/v1/users} (all but
 * deprovisioned users), {@code users/<id or login>}, {@code users/<id>/groups}, {@code groups},
 * {@code groups/<id>/users} (direct members; the API has no nested groups). Lists are paged by {@code limit} and
 * {@code after} (the id of the last object) and link the next page in a {@code Link: <url>; rel="next"} header.
 * Every answer carries {@code X-Rate-Limit-Limit}, {@code X-Rate-Limit-Remaining} and {@code X-Rate-Limit-Reset}
 * (epoch second) unless the limit is 0; over the limit (default 600 a minute) it is 429. Users: {@code status} ACTIVE, or DEPROVISIONED
 * when not active; {@code profile} holds login (the user name), email, names and the attributes.
 */
public class OktaDirectoryServer extends DirectoryServer {

    private final AtomicLong requestIds = new AtomicLong();

    public OktaDirectoryServer(DirectoryData data) {
        super(data);
        if (data.rateLimit == null) {
            setRateLimit(600, 60);
        }
    }

    @Override
    protected void handle(Call call) throws IOException {
        call.addHeader("X-Okta-Request-Id", "req" + requestIds.incrementAndGet());
        List<String> path = call.segments;
        if (path.size() < 3 || !path.get(0).equals("api") || !path.get(1).equals("v1")) {
            sendError(call, 404, "E0000022", "The endpoint does not support the provided HTTP method");
            return;
        }
        String header = call.header("Authorization");
        if (data.apiToken == null || !("SSWS " + data.apiToken).equals(header)) {
            sendError(call, 401, "E0000011", "Invalid token provided");
            return;
        }
        boolean allowed = countRequest();
        if (getRateLimit() > 0) {
            call.addHeader("X-Rate-Limit-Limit", String.valueOf(getRateLimit()));
            call.addHeader("X-Rate-Limit-Remaining", String.valueOf(getRateLimitRemaining()));
            call.addHeader("X-Rate-Limit-Reset", String.valueOf(getRateLimitReset().getEpochSecond()));
        }
        if (!allowed) {
            sendError(call, 429, "E0000047", "API call exceeded rate limit due to too many requests.");
            return;
        }
        List<String> rest = path.subList(2, path.size());
        if (rest.get(0).equals("users") && rest.size() == 1) {
            // Every query parameter besides limit and after is ignored, so q, filter and search
            // still return the full list, unlike Okta, which filters on them.
            List<Map<String, Object>> users = new ArrayList<>();
            for (DirectoryData.User user : data.users) {
                if (user.active) {
                    users.add(userJson(user));
                }
            }
            sendPage(call, users, 200, 200);
        } else if (rest.get(0).equals("users")) {
            DirectoryData.User user = findUser(rest.get(1));
            if (user == null) {
                sendError(call, 404, "E0000007", "Not found: Resource not found: " + rest.get(1) + " (User)");
            } else if (rest.size() == 2) {
                call.sendJson(200, userJson(user));
            } else if (rest.size() == 3 && rest.get(2).equals("groups")) {
                List<Map<String, Object>> groups = new ArrayList<>();
                for (DirectoryData.Group group : data.directGroupsOf(user.id)) {
                    groups.add(groupJson(group));
                }
                sendPage(call, groups, 10000, 10000);
            } else {
                sendError(call, 404, "E0000022", "The endpoint does not support the provided HTTP method");
            }
        } else if (rest.get(0).equals("groups") && rest.size() == 1) {
            List<Map<String, Object>> groups = new ArrayList<>();
            for (DirectoryData.Group group : data.groups) {
                groups.add(groupJson(group));
            }
            sendPage(call, groups, 10000, 10000);
        } else if (rest.get(0).equals("groups") && rest.size() == 3 && rest.get(2).equals("users")) {
            DirectoryData.Group group = data.group(rest.get(1));
            if (group == null) {
                sendError(call, 404, "E0000007", "Not found: Resource not found: " + rest.get(1) + " (UserGroup)");
                return;
            }
            List<Map<String, Object>> users = new ArrayList<>();
            for (DirectoryData.User user : data.directMembersOf(group)) {
                users.add(userJson(user));
            }
            sendPage(call, users, 1000, 1000);
        } else {
            sendError(call, 404, "E0000022", "The endpoint does not support the provided HTTP method");
        }
    }

    /** The objects after the one with id {@code after}, {@code limit} of them, and the Link headers. */
    private void sendPage(Call call, List<Map<String, Object>> all, int max, int defaultLimit) throws IOException {
        int offset = 0;
        String after = call.param("after");
        if (after != null) {
            for (int i = 0; i < all.size(); i++) {
                if (after.equals(all.get(i).get("id"))) {
                    offset = i + 1;
                }
            }
        }
        int limit = Math.min(max, intParam(call, "limit", defaultLimit));
        List<Map<String, Object>> page = page(all, offset, limit);
        call.addHeader("Link", "<" + call.urlWith("limit", String.valueOf(limit)) + ">; rel=\"self\"");
        if (offset + limit < all.size() && !page.isEmpty()) {
            String next = call.urlWith("after", String.valueOf(page.get(page.size() - 1).get("id")));
            call.addHeader("Link", "<" + next + ">; rel=\"next\"");
        }
        call.sendJson(200, page);
    }

    private DirectoryData.User findUser(String idOrLogin) {
        for (DirectoryData.User user : data.users) {
            if (user.id.equals(idOrLogin) || (user.userName != null && user.userName.equalsIgnoreCase(idOrLogin))) {
                return user;
            }
        }
        return null;
    }

    private Map<String, Object> userJson(DirectoryData.User user) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("login", user.userName);
        profile.put("email", user.email);
        profile.put("firstName", user.givenName);
        profile.put("lastName", user.familyName);
        profile.put("displayName", user.displayName());
        profile.putAll(user.attributes);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        // Only two statuses occur here, and every inactive user becomes DEPROVISIONED. Okta also
        // has STAGED, PROVISIONED, SUSPENDED, LOCKED_OUT, PASSWORD_EXPIRED and RECOVERY, so here
        // the user list, which Okta gives without deprovisioned users, leaves out every inactive
        // user.
        json.put("status", user.active ? "ACTIVE" : "DEPROVISIONED");
        json.put("profile", profile);
        json.put("_links", Collections.singletonMap("self", Collections.singletonMap("href", getBaseUrl() + "/api/v1/users/" + user.id)));
        return json;
    }

    private Map<String, Object> groupJson(DirectoryData.Group group) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("name", group.name);
        // description is null here unless the group attributes hold one, while Okta returns the
        // description set on the group.
        profile.put("description", null);
        profile.putAll(group.attributes);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", group.id);
        // Every group is typed OKTA_GROUP. Okta also returns APP_GROUP for groups imported from
        // applications and BUILT_IN for its Everyone group, and neither appears here.
        json.put("type", "OKTA_GROUP");
        json.put("objectClass", Collections.singletonList("okta:user_group"));
        json.put("profile", profile);
        json.put("_links", Collections.singletonMap("users", Collections.singletonMap("href", getBaseUrl() + "/api/v1/groups/" + group.id + "/users")));
        return json;
    }

    private static void sendError(Call call, int status, String code, String summary) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("errorCode", code);
        error.put("errorSummary", summary);
        error.put("errorLink", code);
        error.put("errorId", "oae" + Long.toHexString(System.nanoTime()));
        error.put("errorCauses", Collections.emptyList());
        call.sendJson(status, error);
    }
}
