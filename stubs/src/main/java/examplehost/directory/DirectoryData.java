// Replacement of an identity provider's directory for tries and tests: the users, groups and client credentials that the directory API replacements in this package serve, read from a JSON file or built in memory.
package examplehost.directory;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One directory, the same for all five APIs. As JSON:
 * <pre>
 * {
 *   "clientId": "sync", "clientSecret": "secret",      OAuth2 client of the token endpoints
 *   "apiToken": "token",                               the okta API token (SSWS)
 *   "tenant": "contoso", "realm": "acme",              azure tenant, keycloak realm (any when absent)
 *   "domain": "example.com", "customerId": "C01",      gsuite domain and customer (my_customer is always known)
 *   "tokenLifetimeSeconds": 3600,                      lifetime of issued access tokens
 *   "pageSize": 100,                                   page size where the client sends none (azure, onelogin)
 *   "rateLimit": {"limit": 600, "windowSeconds": 60},  requests per window; 0 = none
 *   "users": [{"id": "u1", "userName": "alice@example.com", "email": "alice@example.com",
 *              "givenName": "Alice", "familyName": "Archer", "displayName": "Alice Archer",
 *              "active": true, "manager": "u2", "photo": "&lt;base64&gt;", "attributes": {"department": "R&amp;D"}}],
 *   "groups": [{"id": "g1", "name": "developers", "email": "developers@example.com",
 *               "members": ["u1"], "subGroups": ["g2"], "attributes": {"mailEnabled": true}}]
 * }
 * </pre>
 * {@code members} are user ids, {@code subGroups} group ids. {@code attributes} go where each API keeps further
 * fields of a user or group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectoryData {

    public String clientId;
    public String clientSecret;
    public String apiToken;
    public String tenant;
    public String realm;
    public String domain;
    public String customerId;
    public int tokenLifetimeSeconds = 3600;
    public Integer pageSize;
    public RateLimit rateLimit;
    public List<User> users = new ArrayList<>();
    public List<Group> groups = new ArrayList<>();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class User {
        public String id;
        public String userName;
        public String email;
        public String givenName;
        public String familyName;
        public String displayName;
        public boolean active = true;
        /** Id of the user's manager. */
        public String manager;
        /** The profile picture; base64 in JSON. */
        public byte[] photo;
        public Map<String, Object> attributes = new LinkedHashMap<>();

        public User() {
        }

        public User(String id, String userName, String email, String givenName, String familyName) {
            this.id = id;
            this.userName = userName;
            this.email = email;
            this.givenName = givenName;
            this.familyName = familyName;
            this.displayName = givenName + " " + familyName;
        }

        public String displayName() {
            return displayName != null ? displayName : (givenName + " " + familyName).trim();
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Group {
        public String id;
        public String name;
        public String email;
        public List<String> members = new ArrayList<>();
        public List<String> subGroups = new ArrayList<>();
        public Map<String, Object> attributes = new LinkedHashMap<>();

        public Group() {
        }

        public Group(String id, String name, String... members) {
            this.id = id;
            this.name = name;
            this.members = new ArrayList<>(Arrays.asList(members));
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RateLimit {
        public int limit;
        public int windowSeconds = 60;
    }

    public static DirectoryData load(Path file) throws IOException {
        return new ObjectMapper().readValue(file.toFile(), DirectoryData.class);
    }

    public User user(String id) {
        return users.stream().filter(user -> user.id.equals(id)).findFirst().orElse(null);
    }

    public Group group(String id) {
        return groups.stream().filter(group -> group.id.equals(id)).findFirst().orElse(null);
    }

    /** The groups that list the user among their members. */
    public List<Group> directGroupsOf(String userId) {
        List<Group> result = new ArrayList<>();
        for (Group group : groups) {
            if (group.members.contains(userId)) {
                result.add(group);
            }
        }
        return result;
    }

    /** The groups that list the group among their sub-groups. */
    public List<Group> parentsOf(String groupId) {
        List<Group> result = new ArrayList<>();
        for (Group group : groups) {
            if (group.subGroups.contains(groupId)) {
                result.add(group);
            }
        }
        return result;
    }

    /** The user's groups and all groups above them. */
    public List<Group> transitiveGroupsOf(String userId) {
        Set<Group> result = new LinkedHashSet<>();
        List<Group> pending = new ArrayList<>(directGroupsOf(userId));
        while (!pending.isEmpty()) {
            Group group = pending.remove(0);
            if (result.add(group)) {
                pending.addAll(parentsOf(group.id));
            }
        }
        return new ArrayList<>(result);
    }

    /** The group's sub-groups at any depth. */
    public List<Group> descendantsOf(Group group) {
        Set<Group> result = new LinkedHashSet<>();
        List<String> pending = new ArrayList<>(group.subGroups);
        while (!pending.isEmpty()) {
            Group sub = group(pending.remove(0));
            if (sub != null && result.add(sub)) {
                pending.addAll(sub.subGroups);
            }
        }
        return new ArrayList<>(result);
    }

    /** The users in the group or in any of its sub-groups. */
    public List<User> transitiveMembersOf(Group group) {
        Set<String> ids = new LinkedHashSet<>(group.members);
        for (Group sub : descendantsOf(group)) {
            ids.addAll(sub.members);
        }
        List<User> result = new ArrayList<>();
        for (String id : ids) {
            User user = user(id);
            if (user != null) {
                result.add(user);
            }
        }
        return result;
    }

    public List<User> directMembersOf(Group group) {
        List<User> result = new ArrayList<>();
        for (String id : group.members) {
            User user = user(id);
            if (user != null) {
                result.add(user);
            }
        }
        return result;
    }
}
