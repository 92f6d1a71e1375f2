// Example host: the host's user store, in memory: directories, users (with attributes), groups and memberships.
// It starts with one internal directory holding the system administrator that the tries log in as.
package examplehost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public class HostUserStore {
    public static final String SYSADMIN_GROUP = "system-administrators";
    public static final String ADMIN_GROUP = "administrators";
    public static final List<String> ALL_OPERATIONS = Arrays.asList("CREATE_USER", "CREATE_GROUP", "DELETE_USER",
            "DELETE_GROUP", "UPDATE_USER", "UPDATE_GROUP", "UPDATE_USER_ATTRIBUTE", "UPDATE_GROUP_ATTRIBUTE");

    public static class StoredDirectory {
        public long id;
        public String name;
        public String description;
        public String type = "INTERNAL";
        public boolean active = true;
        /** What the directory allows, e.g. CREATE_USER, UPDATE_GROUP; a new directory allows everything. */
        public final Set<String> allowedOperations = new LinkedHashSet<>(ALL_OPERATIONS);
        public final Map<String, String> attributes = new LinkedHashMap<>();
    }

    public static class StoredUser {
        public long directoryId;
        public String name;
        public String key;
        /** Stable id of the user, kept when the user is renamed. */
        public String externalId = UUID.randomUUID().toString();
        public String displayName;
        public String email;
        public String password;
        public boolean active = true;
        public long createdMillis = System.currentTimeMillis();
        public final Map<String, Set<String>> attributes = new LinkedHashMap<>();
    }

    public static class StoredGroup {
        public long directoryId;
        public String name;
        public String description;
        public final Map<String, Set<String>> attributes = new LinkedHashMap<>();
        public final Set<String> userMembers = new LinkedHashSet<>();
        public final Set<String> groupMembers = new LinkedHashSet<>();
    }

    private final AtomicLong ids = new AtomicLong(10000);
    private final List<StoredDirectory> directories = new ArrayList<>();
    private final Map<Long, Map<String, StoredUser>> users = new LinkedHashMap<>();
    private final Map<Long, Map<String, StoredGroup>> groups = new LinkedHashMap<>();

    public HostUserStore(String adminName, String adminPassword) {
        StoredDirectory internal = addDirectory("Internal directory", "INTERNAL");
        StoredUser admin = addUser(internal.id, adminName, "System Administrator", adminName + "@example.com", adminPassword);
        addGroup(internal.id, SYSADMIN_GROUP);
        addGroup(internal.id, ADMIN_GROUP);
        addUserToGroup(internal.id, admin.name, SYSADMIN_GROUP);
    }

    private static String lower(String s) {
        return s == null ? null : s.toLowerCase();
    }

    public synchronized StoredDirectory addDirectory(String name, String type) {
        StoredDirectory d = new StoredDirectory();
        d.id = ids.incrementAndGet();
        d.name = name;
        d.type = type;
        directories.add(d);
        users.put(d.id, new LinkedHashMap<>());
        groups.put(d.id, new LinkedHashMap<>());
        return d;
    }

    /** The directories in their order: a user name found in an earlier directory hides the same name in later ones. */
    public synchronized List<StoredDirectory> getDirectories() {
        return new ArrayList<>(directories);
    }

    public synchronized Optional<StoredDirectory> getDirectory(long id) {
        return directories.stream().filter(d -> d.id == id).findFirst();
    }

    public synchronized void removeDirectory(long id) {
        directories.removeIf(d -> d.id == id);
        users.remove(id);
        groups.remove(id);
    }

    /** Moves a directory to the given position (0 = first). */
    public synchronized void moveDirectory(long id, int position) {
        getDirectory(id).ifPresent(d -> {
            directories.remove(d);
            directories.add(Math.max(0, Math.min(position, directories.size())), d);
        });
    }

    public synchronized StoredUser addUser(long directoryId, String name, String displayName, String email, String password) {
        Map<String, StoredUser> inDirectory = users.get(directoryId);
        if (inDirectory == null) {
            throw new IllegalArgumentException("No directory " + directoryId);
        }
        if (inDirectory.containsKey(lower(name))) {
            throw new IllegalArgumentException("User " + name + " exists in directory " + directoryId);
        }
        StoredUser u = new StoredUser();
        u.directoryId = directoryId;
        u.name = name;
        // The key is the lower-cased first name and survives renames; Confluence gives users a
        // generated key instead.
        u.key = lower(name);
        u.displayName = displayName;
        u.email = email;
        u.password = password;
        inDirectory.put(lower(name), u);
        return u;
    }

    public synchronized Optional<StoredUser> getUser(long directoryId, String name) {
        return Optional.ofNullable(users.getOrDefault(directoryId, Collections.emptyMap()).get(lower(name)));
    }

    /** The user as the host sees it: the first directory in order that is active and holds the name. */
    public synchronized Optional<StoredUser> findUser(String name) {
        for (StoredDirectory d : directories) {
            if (d.active) {
                StoredUser u = users.get(d.id).get(lower(name));
                if (u != null) {
                    return Optional.of(u);
                }
            }
        }
        return Optional.empty();
    }

    public synchronized Optional<StoredUser> findUserByKey(String key) {
        for (StoredDirectory d : directories) {
            if (d.active) {
                for (StoredUser u : users.get(d.id).values()) {
                    if (u.key.equals(key)) {
                        return Optional.of(u);
                    }
                }
            }
        }
        return Optional.empty();
    }

    public synchronized List<StoredUser> getUsers(long directoryId) {
        return new ArrayList<>(users.getOrDefault(directoryId, Collections.emptyMap()).values());
    }

    public synchronized void renameUser(long directoryId, String oldName, String newName) {
        Map<String, StoredUser> inDirectory = users.get(directoryId);
        StoredUser u = inDirectory.remove(lower(oldName));
        if (u == null) {
            throw new IllegalArgumentException("No user " + oldName + " in directory " + directoryId);
        }
        u.name = newName;
        inDirectory.put(lower(newName), u);
        for (StoredGroup g : groups.get(directoryId).values()) {
            if (g.userMembers.remove(lower(oldName))) {
                g.userMembers.add(lower(newName));
            }
        }
    }

    public synchronized boolean removeUser(long directoryId, String name) {
        StoredUser u = users.getOrDefault(directoryId, Collections.emptyMap()).remove(lower(name));
        if (u != null) {
            groups.get(directoryId).values().forEach(g -> g.userMembers.remove(lower(name)));
        }
        return u != null;
    }

    public synchronized StoredGroup addGroup(long directoryId, String name) {
        Map<String, StoredGroup> inDirectory = groups.get(directoryId);
        if (inDirectory == null) {
            throw new IllegalArgumentException("No directory " + directoryId);
        }
        return inDirectory.computeIfAbsent(lower(name), n -> {
            StoredGroup g = new StoredGroup();
            g.directoryId = directoryId;
            g.name = name;
            return g;
        });
    }

    public synchronized Optional<StoredGroup> getGroup(long directoryId, String name) {
        return Optional.ofNullable(groups.getOrDefault(directoryId, Collections.emptyMap()).get(lower(name)));
    }

    public synchronized Optional<StoredGroup> findGroup(String name) {
        for (StoredDirectory d : directories) {
            if (d.active && groups.get(d.id).containsKey(lower(name))) {
                return Optional.of(groups.get(d.id).get(lower(name)));
            }
        }
        return Optional.empty();
    }

    public synchronized List<StoredGroup> getGroups(long directoryId) {
        return new ArrayList<>(groups.getOrDefault(directoryId, Collections.emptyMap()).values());
    }

    public synchronized boolean removeGroup(long directoryId, String name) {
        Map<String, StoredGroup> inDirectory = groups.getOrDefault(directoryId, Collections.emptyMap());
        boolean removed = inDirectory.remove(lower(name)) != null;
        inDirectory.values().forEach(g -> g.groupMembers.remove(lower(name)));
        return removed;
    }

    public synchronized void addUserToGroup(long directoryId, String userName, String groupName) {
        StoredGroup g = getGroup(directoryId, groupName).orElseThrow(() -> new IllegalArgumentException("No group " + groupName));
        getUser(directoryId, userName).orElseThrow(() -> new IllegalArgumentException("No user " + userName));
        g.userMembers.add(lower(userName));
    }

    public synchronized boolean removeUserFromGroup(long directoryId, String userName, String groupName) {
        return getGroup(directoryId, groupName).map(g -> g.userMembers.remove(lower(userName))).orElse(false);
    }

    public synchronized void addGroupToGroup(long directoryId, String childName, String parentName) {
        StoredGroup parent = getGroup(directoryId, parentName).orElseThrow(() -> new IllegalArgumentException("No group " + parentName));
        getGroup(directoryId, childName).orElseThrow(() -> new IllegalArgumentException("No group " + childName));
        parent.groupMembers.add(lower(childName));
    }

    public synchronized boolean removeGroupFromGroup(long directoryId, String childName, String parentName) {
        return getGroup(directoryId, parentName).map(g -> g.groupMembers.remove(lower(childName))).orElse(false);
    }

    /** The groups a user belongs to in its directory, directly or through nested groups. */
    public synchronized Set<String> getGroupsOfUser(long directoryId, String userName, boolean nested) {
        Set<String> result = new LinkedHashSet<>();
        for (StoredGroup g : groups.getOrDefault(directoryId, Collections.emptyMap()).values()) {
            if (g.userMembers.contains(lower(userName))) {
                result.add(g.name);
            }
        }
        if (nested) {
            boolean grown = true;
            while (grown) {
                grown = false;
                for (StoredGroup g : groups.get(directoryId).values()) {
                    if (!result.contains(g.name) && g.groupMembers.stream().anyMatch(c -> result.stream().anyMatch(r -> lower(r).equals(c)))) {
                        result.add(g.name);
                        grown = true;
                    }
                }
            }
        }
        return result;
    }

    public synchronized boolean isUserInGroup(String userName, String groupName) {
        return findUser(userName)
                .map(u -> getGroupsOfUser(u.directoryId, u.name, true).stream().anyMatch(g -> g.equalsIgnoreCase(groupName)))
                .orElse(false);
    }

    /** The user if the name and password match an active user. */
    public synchronized Optional<StoredUser> authenticate(String name, String password) {
        return findUser(name).filter(u -> u.active && u.password != null && u.password.equals(password));
    }
}
