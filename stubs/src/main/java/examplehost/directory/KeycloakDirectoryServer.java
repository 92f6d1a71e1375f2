// Replacement of an identity server's realm admin REST API and its token endpoint for tries and tests: what the keycloak user-sync connector calls, served from a DirectoryData.
package examplehost.directory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Endpoints on one base URL (the connector's base URL), for the realm {@code realm} of the data (any realm when it
 * has none):
 * <ul>
 * <li>{@code POST /realms/<realm>/protocol/openid-connect/token}: client-credentials grant;</li>
 * <li>{@code GET /admin/realms/<realm>/users} (optionally {@code username}, matched as a part of the user name),
 * {@code users/<id>}, {@code users/<id>/groups}, {@code groups} (top-level groups with their {@code subGroups}
 * nested), {@code groups/<id>/members}.</li>
 * </ul>
 * Lists are paged by {@code first} and {@code max} (default 100). A group's {@code path} runs through the first group
 * that lists it as a sub-group; user attributes become the API's {@code attributes} lists.
 */
public class KeycloakDirectoryServer extends DirectoryServer {

    public KeycloakDirectoryServer(DirectoryData data) {
        super(data);
    }

    @Override
    protected void handle(Call call) throws IOException {
        List<String> path = call.segments;
        if (path.size() == 5 && path.get(0).equals("realms") && String.join("/", path.subList(2, 5)).equals("protocol/openid-connect/token")) {
            if (isRealm(call, path.get(1))) {
                clientCredentialsToken(call);
            }
            return;
        }
        if (path.size() < 4 || !path.get(0).equals("admin") || !path.get(1).equals("realms")) {
            call.sendJson(404, Collections.singletonMap("error", "RESTEASY003210: Could not find resource"));
            return;
        }
        if (!isValidAccessToken(bearerToken(call))) {
            call.sendJson(401, Collections.singletonMap("error", "HTTP 401 Unauthorized"));
            return;
        }
        if (!isRealm(call, path.get(2))) {
            return;
        }
        if (!countRequest()) {
            call.sendJson(429, Collections.singletonMap("error", "Too many requests"));
            return;
        }
        List<String> rest = path.subList(3, path.size());
        String resource = rest.get(0);
        if (resource.equals("users") && rest.size() == 1) {
            // The username filter here is always a case-insensitive substring match, and every
            // other query parameter (exact, search, email, enabled and the like) is ignored;
            // Keycloak itself honours exact=true for a whole-name match and filters on those
            // parameters.
            String username = call.param("username");
            List<Object> users = new ArrayList<>();
            for (DirectoryData.User user : data.users) {
                if (username == null || (user.userName != null && user.userName.toLowerCase().contains(username.toLowerCase()))) {
                    users.add(userJson(user));
                }
            }
            sendPage(call, users);
        } else if (resource.equals("users")) {
            DirectoryData.User user = data.user(rest.get(1));
            if (user == null) {
                call.sendJson(404, Collections.singletonMap("error", "User not found"));
            } else if (rest.size() == 2) {
                call.sendJson(200, userJson(user));
            } else if (rest.size() == 3 && rest.get(2).equals("groups")) {
                List<Object> groups = new ArrayList<>();
                for (DirectoryData.Group group : data.directGroupsOf(user.id)) {
                    groups.add(groupJson(group, false));
                }
                sendPage(call, groups);
            } else {
                call.sendJson(404, Collections.singletonMap("error", "RESTEASY003210: Could not find resource"));
            }
        } else if (resource.equals("groups") && rest.size() == 1) {
            List<Object> groups = new ArrayList<>();
            for (DirectoryData.Group group : data.groups) {
                if (data.parentsOf(group.id).isEmpty()) {
                    groups.add(groupJson(group, true));
                }
            }
            sendPage(call, groups);
        } else if (resource.equals("groups") && rest.size() == 3 && rest.get(2).equals("members")) {
            DirectoryData.Group group = data.group(rest.get(1));
            if (group == null) {
                call.sendJson(404, Collections.singletonMap("error", "Could not find group by id"));
                return;
            }
            List<Object> users = new ArrayList<>();
            for (DirectoryData.User user : data.directMembersOf(group)) {
                users.add(userJson(user));
            }
            sendPage(call, users);
        } else {
            call.sendJson(404, Collections.singletonMap("error", "RESTEASY003210: Could not find resource"));
        }
    }

    private boolean isRealm(Call call, String realm) throws IOException {
        if (data.realm != null && !data.realm.equals(realm)) {
            call.sendJson(404, Collections.singletonMap("error", "Realm does not exist"));
            return false;
        }
        return true;
    }

    private static void sendPage(Call call, List<Object> all) throws IOException {
        call.sendJson(200, page(all, intParam(call, "first", 0), intParam(call, "max", 100)));
    }

    private static Map<String, Object> userJson(DirectoryData.User user) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", user.id);
        json.put("username", user.userName);
        json.put("enabled", user.active);
        // emailVerified is derived from whether an email is set, unlike Keycloak, which stores the
        // flag on its own, so a user with any email shows true here.
        json.put("emailVerified", user.email != null);
        json.put("firstName", user.givenName);
        json.put("lastName", user.familyName);
        json.put("email", user.email);
        if (!user.attributes.isEmpty()) {
            json.put("attributes", asLists(user.attributes));
        }
        return json;
    }

    private Map<String, Object> groupJson(DirectoryData.Group group, boolean withSubGroups) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("id", group.id);
        json.put("name", group.name);
        json.put("path", path(group));
        if (!group.attributes.isEmpty()) {
            json.put("attributes", asLists(group.attributes));
        }
        if (withSubGroups) {
            List<Object> subGroups = new ArrayList<>();
            for (String id : group.subGroups) {
                DirectoryData.Group subGroup = data.group(id);
                if (subGroup != null) {
                    subGroups.add(groupJson(subGroup, true));
                }
            }
            json.put("subGroups", subGroups);
        }
        return json;
    }

    private String path(DirectoryData.Group group) {
        List<DirectoryData.Group> parents = data.parentsOf(group.id);
        // Only the first parent is followed. A Keycloak group has at most one parent, so data that
        // lists a group under several parents has no Keycloak counterpart, and the other parents
        // never show in the path.
        return (parents.isEmpty() ? "" : path(parents.get(0))) + "/" + group.name;
    }

    private static Map<String, Object> asLists(Map<String, Object> attributes) {
        Map<String, Object> lists = new LinkedHashMap<>();
        attributes.forEach((name, value) -> {
            List<String> values = new ArrayList<>();
            if (value instanceof Collection) {
                ((Collection<?>) value).forEach(item -> values.add(String.valueOf(item)));
            } else {
                values.add(String.valueOf(value));
            }
            lists.put(name, values);
        });
        return lists;
    }
}
