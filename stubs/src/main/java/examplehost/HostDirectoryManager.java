// Example host: the user directory's DirectoryManager over the host user store: users, groups,
// attributes and memberships of each directory, searches evaluated on the stored entries, and the
// directory's allowed operations enforced.
package examplehost;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.DirectoryPermissionException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.directory.DirectoryImpl;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestriction;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Crowd DirectoryManager over HostUserStore. Methods that read users or groups or change anything
 * hold the store's lock, check that the directory exists and, for changes, that it allows the
 * needed OperationType, then work on the stored records. Users and groups are returned as HostUser
 * and HostGroup snapshots; searches filter by one term restriction, ignoring case, and page in
 * name order.
 */
public class HostDirectoryManager implements DirectoryManager {
    private final HostUserStore store;

    public HostDirectoryManager(HostUserStore store) {
        this.store = store;
    }

    /** A directory of the store as the user directory API shows it. */
    static Directory toDirectory(HostUserStore.StoredDirectory d) {
        DirectoryImpl directory = new DirectoryImpl(d.name, DirectoryType.valueOf(d.type));
        directory.setId(d.id);
        directory.setDescription(d.description);
        directory.setActive(d.active);
        Set<OperationType> operations = EnumSet.noneOf(OperationType.class);
        d.allowedOperations.forEach(o -> operations.add(OperationType.valueOf(o)));
        directory.setAllowedOperations(operations);
        d.attributes.forEach(directory::setAttribute);
        return directory;
    }

    /** A copy of a stored user, as the user directory API shows it. */
    static final class HostUser implements UserWithAttributes {
        private final HostUserStore.StoredUser u;
        private final Map<String, Set<String>> attributes = new LinkedHashMap<>();

        HostUser(HostUserStore.StoredUser stored) {
            // Copied at construction, with read-only attribute sets, so later store edits do not
            // reach the returned user.
            HostUserStore.StoredUser copy = new HostUserStore.StoredUser();
            copy.directoryId = stored.directoryId;
            copy.name = stored.name;
            copy.key = stored.key;
            copy.externalId = stored.externalId;
            copy.displayName = stored.displayName;
            copy.email = stored.email;
            copy.active = stored.active;
            this.u = copy;
            stored.attributes.forEach((k, v) -> attributes.put(k, Collections.unmodifiableSet(new LinkedHashSet<>(v))));
        }

        @Override
        public String getName() {
            return u.name;
        }

        @Override
        public long getDirectoryId() {
            return u.directoryId;
        }

        @Override
        public boolean isActive() {
            return u.active;
        }

        @Override
        public String getEmailAddress() {
            return u.email;
        }

        @Override
        public String getDisplayName() {
            return u.displayName;
        }

        @Override
        public String getFirstName() {
            // Always null: no first or last name is taken from the store, even when the template
            // that added the user had them.
            return null;
        }

        @Override
        public String getLastName() {
            return null;
        }

        @Override
        public String getExternalId() {
            return u.externalId;
        }

        @Override
        public Set<String> getValues(String key) {
            return attributes.get(key);
        }

        @Override
        public String getValue(String key) {
            Set<String> values = attributes.get(key);
            return values == null || values.isEmpty() ? null : values.iterator().next();
        }

        @Override
        public Set<String> getKeys() {
            return Collections.unmodifiableSet(attributes.keySet());
        }

        @Override
        public String toString() {
            return u.name;
        }
    }

    /** A copy of a stored group, as the user directory API shows it. */
    static final class HostGroup implements GroupWithAttributes {
        private final String name;
        private final long directoryId;
        private final String description;
        private final Map<String, Set<String>> attributes = new LinkedHashMap<>();

        HostGroup(HostUserStore.StoredGroup stored) {
            this.name = stored.name;
            this.directoryId = stored.directoryId;
            this.description = stored.description;
            stored.attributes.forEach((k, v) -> attributes.put(k, Collections.unmodifiableSet(new LinkedHashSet<>(v))));
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public long getDirectoryId() {
            return directoryId;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public Set<String> getValues(String key) {
            return attributes.get(key);
        }

        @Override
        public Set<String> getKeys() {
            return Collections.unmodifiableSet(attributes.keySet());
        }
    }

    private HostUserStore.StoredDirectory directory(long directoryId) throws DirectoryNotFoundException {
        return store.getDirectory(directoryId).orElseThrow(() -> new DirectoryNotFoundException(directoryId));
    }

    private HostUserStore.StoredDirectory directoryAllowing(long directoryId, OperationType operation)
            throws DirectoryNotFoundException, DirectoryPermissionException {
        HostUserStore.StoredDirectory d = directory(directoryId);
        // Operations are compared by enum name, so a directory whose stored allowedOperations is
        // empty refuses every change.
        if (!d.allowedOperations.contains(operation.name())) {
            throw new DirectoryPermissionException("Directory " + d.name + " does not allow " + operation);
        }
        return d;
    }

    private HostUserStore.StoredUser user(long directoryId, String userName) throws DirectoryNotFoundException, UserNotFoundException {
        directory(directoryId);
        return store.getUser(directoryId, userName).orElseThrow(() -> new UserNotFoundException(userName));
    }

    private HostUserStore.StoredGroup group(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException {
        directory(directoryId);
        return store.getGroup(directoryId, groupName).orElseThrow(() -> new GroupNotFoundException(groupName));
    }

    @Override
    public List<Directory> findAllDirectories() {
        return store.getDirectories().stream().map(HostDirectoryManager::toDirectory).collect(Collectors.toList());
    }

    @Override
    public Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException {
        return toDirectory(directory(directoryId));
    }

    @Override
    public User findUserByName(long directoryId, String userName) throws DirectoryNotFoundException, UserNotFoundException {
        return findUserWithAttributesByName(directoryId, userName);
    }

    @Override
    public UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException {
        synchronized (store) {
            return new HostUser(user(directoryId, userName));
        }
    }

    private static boolean matches(String actual, TermRestriction<?> term) {
        Object wanted = term.getValue();
        switch (term.getMatchMode()) {
            case NULL:
                return actual == null;
            case EXACTLY_MATCHES:
                // Comparison ignores case, so a term "Bob" matches a stored "bob"; a null on
                // either side matches only under NULL.
                return actual != null && wanted != null && actual.equalsIgnoreCase(wanted.toString());
            case STARTS_WITH:
                return actual != null && wanted != null
                        && actual.toLowerCase(Locale.ROOT).startsWith(wanted.toString().toLowerCase(Locale.ROOT));
            case CONTAINS:
                return actual != null && wanted != null
                        && actual.toLowerCase(Locale.ROOT).contains(wanted.toString().toLowerCase(Locale.ROOT));
            default:
                return false;
        }
    }

    private static boolean matchesAny(Collection<String> actual, TermRestriction<?> term) {
        // A missing or empty attribute counts as one null value, so only a NULL term selects
        // entries that lack it.
        if (actual == null || actual.isEmpty()) {
            return matches((String) null, term);
        }
        return actual.stream().anyMatch(value -> matches(value, term));
    }

    private static boolean matches(HostUserStore.StoredUser u, SearchRestriction restriction) throws OperationFailedException {
        if (restriction == null || restriction instanceof NullRestriction) {
            return true;
        }
        // Unlike Crowd, which also evaluates combined BooleanRestriction searches, only a single
        // term is handled; any other restriction fails the whole search.
        if (!(restriction instanceof TermRestriction)) {
            throw new OperationFailedException("Unsupported restriction " + restriction.getClass().getName());
        }
        TermRestriction<?> term = (TermRestriction<?>) restriction;
        switch (term.getProperty().getPropertyName()) {
            case "name":
                return matches(u.name, term);
            case "email":
                return matches(u.email, term);
            case "displayName":
                return matches(u.displayName, term);
            case "externalId":
                return matches(u.externalId, term);
            case "active":
                return matches(String.valueOf(u.active), term);
            default:
                // Any other property name is read as an attribute key, and the term matches if any
                // one value does.
                return matchesAny(u.attributes.get(term.getProperty().getPropertyName()), term);
        }
    }

    private static boolean matches(HostUserStore.StoredGroup g, SearchRestriction restriction) throws OperationFailedException {
        if (restriction == null || restriction instanceof NullRestriction) {
            return true;
        }
        if (!(restriction instanceof TermRestriction)) {
            throw new OperationFailedException("Unsupported restriction " + restriction.getClass().getName());
        }
        TermRestriction<?> term = (TermRestriction<?>) restriction;
        if ("name".equals(term.getProperty().getPropertyName())) {
            return matches(g.name, term);
        }
        return matchesAny(g.attributes.get(term.getProperty().getPropertyName()), term);
    }

    /** The slice of the name-ordered entries, as names (return type String) or as the entities. */
    private static <S, T> List<T> page(List<S> entries, Function<S, String> name, Function<S, Object> entity,
            Class<T> returnType, int startIndex, int maxResults) {
        List<S> sorted = new ArrayList<>(entries);
        sorted.sort((a, b) -> name.apply(a).compareToIgnoreCase(name.apply(b)));
        // startIndex is clamped into 0..size and a negative maxResults means no limit; with 8
        // matches, start 5 and max 10 give entries 5 to 7, three in all.
        int from = Math.min(Math.max(startIndex, 0), sorted.size());
        int to = maxResults < 0 ? sorted.size() : Math.min(sorted.size(), from + maxResults);
        List<T> result = new ArrayList<>();
        for (S s : sorted.subList(from, to)) {
            // A String return type yields names; any other type gets a HostUser or HostGroup
            // snapshot, which the cast checks against the requested class.
            result.add(returnType.cast(returnType == String.class ? name.apply(s) : entity.apply(s)));
        }
        return result;
    }

    @Override
    public <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException {
        synchronized (store) {
            directory(directoryId);
            List<HostUserStore.StoredUser> found = new ArrayList<>();
            for (HostUserStore.StoredUser u : store.getUsers(directoryId)) {
                if (matches(u, query.getSearchRestriction())) {
                    found.add(u);
                }
            }
            return page(found, u -> u.name, HostUser::new, query.getReturnType(), query.getStartIndex(), query.getMaxResults());
        }
    }

    @Override
    public User addUser(long directoryId, UserTemplate user)
            throws DirectoryNotFoundException, DirectoryPermissionException, UserAlreadyExistsException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.CREATE_USER);
            if (store.getUser(directoryId, user.getName()).isPresent()) {
                throw new UserAlreadyExistsException(directoryId, user.getName());
            }
            // externalId is replaced only when the template has one, so otherwise the value
            // store.addUser set remains.
            HostUserStore.StoredUser u = store.addUser(directoryId, user.getName(), user.getDisplayName(), user.getEmailAddress(), null);
            u.active = user.isActive();
            if (user.getExternalId() != null) {
                u.externalId = user.getExternalId();
            }
            return new HostUser(u);
        }
    }

    @Override
    public User updateUser(long directoryId, UserTemplate user)
            throws DirectoryNotFoundException, DirectoryPermissionException, UserNotFoundException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.UPDATE_USER);
            HostUserStore.StoredUser u = user(directoryId, user.getName());
            // Only the active flag, email and display name come from the template; externalId and
            // attributes stay as stored.
            u.active = user.isActive();
            u.email = user.getEmailAddress();
            u.displayName = user.getDisplayName();
            return new HostUser(u);
        }
    }

    @Override
    public User renameUser(long directoryId, String oldName, String newName)
            throws DirectoryNotFoundException, DirectoryPermissionException, UserNotFoundException, UserAlreadyExistsException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.UPDATE_USER);
            user(directoryId, oldName);
            // A rename that changes only the case of the name skips the clash check.
            if (!oldName.equalsIgnoreCase(newName) && store.getUser(directoryId, newName).isPresent()) {
                throw new UserAlreadyExistsException(directoryId, newName);
            }
            store.renameUser(directoryId, oldName, newName);
            return new HostUser(user(directoryId, newName));
        }
    }

    @Override
    public void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, DirectoryPermissionException, UserNotFoundException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.UPDATE_USER_ATTRIBUTE);
            HostUserStore.StoredUser u = user(directoryId, userName);
            attributes.forEach((k, v) -> u.attributes.put(k, new LinkedHashSet<>(v)));
        }
    }

    @Override
    public void removeUserAttributes(long directoryId, String userName, String attributeName)
            throws DirectoryNotFoundException, DirectoryPermissionException, UserNotFoundException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.UPDATE_USER_ATTRIBUTE);
            user(directoryId, userName).attributes.remove(attributeName);
        }
    }

    @Override
    public void removeUser(long directoryId, String userName)
            throws DirectoryNotFoundException, DirectoryPermissionException, UserNotFoundException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.DELETE_USER);
            user(directoryId, userName);
            store.removeUser(directoryId, userName);
        }
    }

    @Override
    public Group findGroupByName(long directoryId, String groupName) throws DirectoryNotFoundException, GroupNotFoundException {
        return findGroupWithAttributesByName(directoryId, groupName);
    }

    @Override
    public GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException {
        synchronized (store) {
            return new HostGroup(group(directoryId, groupName));
        }
    }

    @Override
    public <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException {
        synchronized (store) {
            directory(directoryId);
            List<HostUserStore.StoredGroup> found = new ArrayList<>();
            for (HostUserStore.StoredGroup g : store.getGroups(directoryId)) {
                if (matches(g, query.getSearchRestriction())) {
                    found.add(g);
                }
            }
            return page(found, g -> g.name, HostGroup::new, query.getReturnType(), query.getStartIndex(), query.getMaxResults());
        }
    }

    @Override
    public Group addGroup(long directoryId, GroupTemplate group)
            throws DirectoryNotFoundException, DirectoryPermissionException, InvalidGroupException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.CREATE_GROUP);
            if (store.getGroup(directoryId, group.getName()).isPresent()) {
                throw new InvalidGroupException("Group " + group.getName() + " exists already in directory " + directoryId);
            }
            HostUserStore.StoredGroup g = store.addGroup(directoryId, group.getName());
            g.description = group.getDescription();
            return new HostGroup(g);
        }
    }

    @Override
    public void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, DirectoryPermissionException, GroupNotFoundException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.UPDATE_GROUP_ATTRIBUTE);
            HostUserStore.StoredGroup g = group(directoryId, groupName);
            attributes.forEach((k, v) -> g.attributes.put(k, new LinkedHashSet<>(v)));
        }
    }

    @Override
    public void removeGroupAttributes(long directoryId, String groupName, String attributeName)
            throws DirectoryNotFoundException, DirectoryPermissionException, GroupNotFoundException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.UPDATE_GROUP_ATTRIBUTE);
            group(directoryId, groupName).attributes.remove(attributeName);
        }
    }

    @Override
    public void removeGroup(long directoryId, String groupName)
            throws DirectoryNotFoundException, DirectoryPermissionException, GroupNotFoundException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.DELETE_GROUP);
            group(directoryId, groupName);
            store.removeGroup(directoryId, groupName);
        }
    }

    @Override
    public void addUserToGroup(long directoryId, String userName, String groupName)
            throws DirectoryNotFoundException, DirectoryPermissionException, UserNotFoundException, GroupNotFoundException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.UPDATE_GROUP);
            user(directoryId, userName);
            group(directoryId, groupName);
            store.addUserToGroup(directoryId, userName, groupName);
        }
    }

    @Override
    public void removeUserFromGroup(long directoryId, String userName, String groupName) throws DirectoryNotFoundException,
            DirectoryPermissionException, UserNotFoundException, GroupNotFoundException, MembershipNotFoundException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.UPDATE_GROUP);
            user(directoryId, userName);
            group(directoryId, groupName);
            if (!store.removeUserFromGroup(directoryId, userName, groupName)) {
                throw new MembershipNotFoundException(userName, groupName);
            }
        }
    }

    @Override
    public void addGroupToGroup(long directoryId, String childGroup, String parentGroup)
            throws DirectoryNotFoundException, DirectoryPermissionException, GroupNotFoundException, InvalidGroupException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.UPDATE_GROUP);
            group(directoryId, childGroup);
            group(directoryId, parentGroup);
            // isNestedIn(parent, child) asks whether the parent is already below the child: with A
            // holding B, adding A to B walks from A, finds B, and is refused.
            if (childGroup.equalsIgnoreCase(parentGroup) || isNestedIn(directoryId, parentGroup, childGroup)) {
                throw new InvalidGroupException("Adding " + childGroup + " to " + parentGroup + " would make a cycle");
            }
            store.addGroupToGroup(directoryId, childGroup, parentGroup);
        }
    }

    /** True if the group is a member of the ancestor, directly or through nested groups. */
    private boolean isNestedIn(long directoryId, String group, String ancestor) {
        Set<String> seen = new LinkedHashSet<>();
        // Breadth-first walk down groupMembers from the ancestor, by lower-cased names; seen stops
        // loops and repeated visits.
        List<String> todo = new ArrayList<>(Collections.singletonList(ancestor.toLowerCase(Locale.ROOT)));
        while (!todo.isEmpty()) {
            String current = todo.remove(0);
            if (seen.add(current)) {
                store.getGroup(directoryId, current).ifPresent(g -> todo.addAll(g.groupMembers));
            }
        }
        return seen.contains(group.toLowerCase(Locale.ROOT));
    }

    @Override
    public void removeGroupFromGroup(long directoryId, String childGroup, String parentGroup) throws DirectoryNotFoundException,
            DirectoryPermissionException, GroupNotFoundException, MembershipNotFoundException {
        synchronized (store) {
            directoryAllowing(directoryId, OperationType.UPDATE_GROUP);
            group(directoryId, childGroup);
            group(directoryId, parentGroup);
            if (!store.removeGroupFromGroup(directoryId, childGroup, parentGroup)) {
                throw new MembershipNotFoundException(childGroup, parentGroup);
            }
        }
    }

    @Override
    public <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query) throws DirectoryNotFoundException {
        synchronized (store) {
            directory(directoryId);
            String name = query.getEntityNameToMatch();
            boolean matchUser = query.getEntityToMatch().getEntityType() == EntityDescriptor.Entity.USER;
            boolean returnUsers = query.getEntityToReturn().getEntityType() == EntityDescriptor.Entity.USER;
            List<HostUserStore.StoredGroup> groups = store.getGroups(directoryId);
            // Two shapes are answered: the members of a group, and the groups a user or group
            // belongs to directly; any other combination gives an empty list.
            if (query.isFindChildren() && !matchUser) {
                // the members of the group: users or groups
                HostUserStore.StoredGroup parent = store.getGroup(directoryId, name).orElse(null);
                if (parent == null) {
                    return Collections.emptyList();
                }
                if (returnUsers) {
                    List<HostUserStore.StoredUser> users = new ArrayList<>();
                    parent.userMembers.forEach(m -> store.getUser(directoryId, m).ifPresent(users::add));
                    return page(users, u -> u.name, HostUser::new, query.getReturnType(), query.getStartIndex(), query.getMaxResults());
                }
                List<HostUserStore.StoredGroup> children = new ArrayList<>();
                parent.groupMembers.forEach(m -> store.getGroup(directoryId, m).ifPresent(children::add));
                return page(children, g -> g.name, HostGroup::new, query.getReturnType(), query.getStartIndex(), query.getMaxResults());
            }
            if (!query.isFindChildren() && !returnUsers) {
                // the groups the user or group is a direct member of
                String member = name.toLowerCase(Locale.ROOT);
                List<HostUserStore.StoredGroup> parents = groups.stream()
                        .filter(g -> (matchUser ? g.userMembers : g.groupMembers).contains(member))
                        .collect(Collectors.toList());
                return page(parents, g -> g.name, HostGroup::new, query.getReturnType(), query.getStartIndex(), query.getMaxResults());
            }
            return Collections.emptyList();
        }
    }
}
