/*
 * Implements group create, read, delete, paging and membership changes over DirectoryManager.
 * Every directory group is turned into an AtlasGroup by the private read(long, String). Most
 * methods catch CrowdException and return a failed AtlasGroupResult whose message is "SimpleName:
 * message". search throws AtlasUserOperationFailedException instead, and getSubGroupsOf returns a
 * failed GroupSearchResult. User lookups go through the injected AtlasUserAdapter, which is used
 * to list a group's members and to turn a user reference into a directory user name. Adding a
 * member that already exists, or removing one that doesn't, reports NOT_MODIFIED.
 */
package de.priritor.atlasuser.impl.group;

import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.GroupQuery;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupAdapter;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.group.GroupSearchResult;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Named;

/**
 * The {@link AtlasGroupAdapter} over the host's user directory API. ATTR_GROUPNAME is the group's
 * name; other attributes (but ATTR_MEMBERS, which callers resolve to memberships) are stored as the
 * group's custom attributes.
 */
@Named
public class CrowdApiGroupAdapter implements AtlasGroupAdapter {

    /**
     * read fills this key from the directory's group name, and create never stores it as a custom
     * attribute.
     */
    public static final String ATTR_GROUPNAME = "ATTR_GROUPNAME";
    /**
     * create skips this key when it stores attributes, so members are never written as a custom
     * attribute.
     */
    public static final String ATTR_MEMBERS = "ATTR_MEMBERS";

    private final DirectoryManager directoryManager;
    private final AtlasUserAdapter atlasUserAdapter;

    @Inject
    public CrowdApiGroupAdapter(@ComponentImport DirectoryManager directoryManager, AtlasUserAdapter atlasUserAdapter) {
        this.directoryManager = directoryManager;
        this.atlasUserAdapter = atlasUserAdapter;
    }

    /**
     * Any CrowdException from the lookup, such as a missing group, goes to the calling method's
     * catch. The reference is built from the directory's own spelling of the name.
     */
    private AtlasGroup read(long directoryId, String groupName) throws CrowdException {
        GroupWithAttributes group = directoryManager.findGroupWithAttributesByName(directoryId, groupName);
        AtlasGroupBuilder builder = AtlasGroup.builder()
                .findBy(AtlasGroupReference.create(group.getName(), directoryId))
                .with(ATTR_GROUPNAME, group.getName());
        // Custom keys are added after ATTR_GROUPNAME, so a stored custom key of that same name
        // would replace the directory name.
        for (String key : group.getKeys()) {
            builder.with(key, group.getValues(key));
        }
        return builder.build();
    }

    private static AtlasGroupResult failed(AtlasGroupReference reference, Exception e) {
        // For an exception of class X with message "m", the message is "X: m". A null message
        // gives "X: null".
        return AtlasGroupResult.failed(reference, e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    @Nonnull
    @Override
    public AtlasGroupResult create(@Nonnull AtlasGroup atlasGroup) {
        AtlasGroupReference reference = atlasGroup.getReference();
        long directoryId = reference.getDirectoryId();
        String name = atlasGroup.getGroupName();
        // A null, empty or whitespace-only name fails before the directory is called.
        if (name == null || name.trim().isEmpty()) {
            return AtlasGroupResult.failed(reference, "No name for the new group");
        }
        try {
            directoryManager.addGroup(directoryId, new GroupTemplate(name, directoryId));
            Map<String, Set<String>> attributes = new LinkedHashMap<>();
            atlasGroup.getAttributes().forEach((key, values) -> {
                // The group name, members and keys with no values are left out. The LinkedHashSet
                // drops repeated values but keeps their order, so [a, b, a] is stored as {a, b}.
                if (!ATTR_GROUPNAME.equals(key) && !ATTR_MEMBERS.equals(key) && !values.isEmpty()) {
                    attributes.put(key, new LinkedHashSet<>(values));
                }
            });
            // storeGroupAttributes is called only when at least one attribute remains after the
            // filter.
            if (!attributes.isEmpty()) {
                directoryManager.storeGroupAttributes(directoryId, name, attributes);
            }
            // The group is read back, so the result shows what the directory holds after the add,
            // not what the input held.
            return AtlasGroupResult.success(reference, AtlasGroupResult.Operation.ADDED, read(directoryId, name));
        } catch (CrowdException e) {
            return failed(reference, e);
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult read(@Nonnull AtlasGroupReference reference) {
        try {
            // A plain read reports NOT_MODIFIED as its operation.
            return AtlasGroupResult.success(reference, AtlasGroupResult.Operation.NOT_MODIFIED,
                    read(reference.getDirectoryId(), reference.getGroupName()));
        } catch (CrowdException e) {
            return failed(reference, e);
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult delete(@Nonnull AtlasGroupReference reference) {
        try {
            directoryManager.removeGroup(reference.getDirectoryId(), reference.getGroupName());
            // A deleted group has no resulting group, so null is passed.
            return AtlasGroupResult.success(reference, AtlasGroupResult.Operation.DELETED, null);
        } catch (CrowdException e) {
            return failed(reference, e);
        }
    }

    @Nonnull
    @Override
    public GroupSearchResult search(int startIndex, int count, long directoryId) throws AtlasUserOperationFailedException {
        try {
            // Every group name in the directory is fetched, and the page is cut from that list in
            // memory.
            List<String> all = directoryManager.searchGroups(directoryId,
                    new GroupQuery<>(String.class, NullRestrictionImpl.INSTANCE, 0, EntityQuery.ALL_RESULTS));
            // Example with 10 names: a startIndex of -3 gives from 0, and a startIndex of 12 gives
            // from 10, which is an empty page. With from 8 and count 5, to is capped at 10. A
            // count of 0 or less runs to the end. The total passed to found is always all.size(),
            // not the page size.
            int from = Math.min(Math.max(startIndex, 0), all.size());
            int to = count > 0 ? Math.min(all.size(), from + count) : all.size();
            List<AtlasGroup> groups = new ArrayList<>();
            for (String name : all.subList(from, to)) {
                // Each name on the page costs one more lookup to load its attributes.
                groups.add(read(directoryId, name));
            }
            return GroupSearchResult.found(groups, all.size());
        } catch (CrowdException e) {
            // Unlike the other methods here, a directory failure is thrown rather than returned in
            // a result.
            throw new AtlasUserOperationFailedException("Searching the groups of directory " + directoryId + " failed", e);
        }
    }

    @Nonnull
    @Override
    public UserSearchResult getDirectMemberships(@Nonnull AtlasGroupReference reference)
            throws AtlasUserOperationFailedException, DirectoryNotFoundException, InvalidSearchFilterException {
        // Members are found as the users whose ATTR_GROUPS value equals the group name, searched
        // only in the group's directory and sorted by name. The CancelHandle is made here, so the
        // caller cannot cancel this search.
        SearchFilter filter = SearchFilter.builder()
                .directoryId(reference.getDirectoryId())
                .attributeFilters(AttributeFilter.equalTo(reference.getGroupName(), AtlasUserKeys.ATTR_GROUPS))
                .build();
        return atlasUserAdapter.search(filter, SortBy.name(), CancelHandle.create());
    }

    private List<String> children(AtlasGroupReference parent, EntityDescriptor kind) throws CrowdException {
        // The relationships searched are only direct ones, with the parent taken as a group. kind
        // chooses whether user names or group names come back, with no result limit.
        return directoryManager.searchDirectGroupRelationships(parent.getDirectoryId(), new MembershipQuery<>(String.class, true,
                EntityDescriptor.group(), parent.getGroupName(), kind, 0, EntityQuery.ALL_RESULTS));
    }

    @Nonnull
    @Override
    public GroupSearchResult getSubGroupsOf(@Nonnull AtlasGroupReference reference) {
        try {
            List<AtlasGroup> groups = new ArrayList<>();
            for (String name : children(reference, EntityDescriptor.group())) {
                groups.add(read(reference.getDirectoryId(), name));
            }
            // No paging is done here, so the total equals the number of groups returned.
            return GroupSearchResult.found(groups, groups.size());
        } catch (CrowdException e) {
            return GroupSearchResult.failed(e);
        }
    }

    private static boolean containsIgnoreCase(Collection<String> names, String name) {
        // Names are compared case-insensitively, so "Alice" matches "alice".
        return names.stream().anyMatch(name::equalsIgnoreCase);
    }

    /** The name of the user the reference finds in the group's directory, or null. */
    private String userName(AtlasUserReference user, AtlasGroupReference group) {
        // The reference is moved into the group's directory with the same attribute name and
        // value, so a user in another directory is not matched. The method returns null whenever
        // the result carries no resulting user.
        AtlasUserResult found = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create(user.getFindByAttributeName(),
                user.getFindByAttributeValue(), group.getDirectoryId()), Collections.emptyList());
        return found.getResultingUser().map(AtlasUser::getName).orElse(null);
    }

    @Nonnull
    @Override
    public AtlasGroupResult addUserToGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group) {
        String name = userName(user, group);
        if (name == null) {
            return AtlasGroupResult.failed(group, "No user with " + user.getFindByAttributeName() + " " + user.getFindByAttributeValue()
                    + " in directory " + group.getDirectoryId());
        }
        try {
            // If the user is already a direct member, NOT_MODIFIED is returned and addUserToGroup
            // is never called.
            if (containsIgnoreCase(children(group, EntityDescriptor.user()), name)) {
                return AtlasGroupResult.success(group, AtlasGroupResult.Operation.NOT_MODIFIED, null);
            }
            // The resolved directory user name is passed here, not the reference's attribute
            // value.
            directoryManager.addUserToGroup(group.getDirectoryId(), name, group.getGroupName());
            return AtlasGroupResult.success(group, AtlasGroupResult.Operation.MEMBER_ADDED, null);
        } catch (CrowdException e) {
            return failed(group, e);
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult removeUserFromGroup(@Nonnull AtlasUserReference user, @Nonnull AtlasGroupReference group) {
        String name = userName(user, group);
        if (name == null) {
            return AtlasGroupResult.failed(group, "No user with " + user.getFindByAttributeName() + " " + user.getFindByAttributeValue()
                    + " in directory " + group.getDirectoryId());
        }
        try {
            // Nothing is checked before the removal; a missing membership shows up as the
            // exception caught below.
            directoryManager.removeUserFromGroup(group.getDirectoryId(), name, group.getGroupName());
            return AtlasGroupResult.success(group, AtlasGroupResult.Operation.MEMBER_REMOVED, null);
        } catch (MembershipNotFoundException e) {
            return AtlasGroupResult.success(group, AtlasGroupResult.Operation.NOT_MODIFIED, null);
        } catch (CrowdException e) {
            return failed(group, e);
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult addGroupToGroup(@Nonnull AtlasGroupReference child, @Nonnull AtlasGroupReference parent) {
        try {
            // Only the parent's directory id is used, so the child is looked up by name in the
            // parent's directory. The child reference's own directory id is ignored.
            if (containsIgnoreCase(children(parent, EntityDescriptor.group()), child.getGroupName())) {
                return AtlasGroupResult.success(parent, AtlasGroupResult.Operation.NOT_MODIFIED, null);
            }
            directoryManager.addGroupToGroup(parent.getDirectoryId(), child.getGroupName(), parent.getGroupName());
            return AtlasGroupResult.success(parent, AtlasGroupResult.Operation.MEMBER_ADDED, null);
        } catch (CrowdException e) {
            return failed(parent, e);
        }
    }

    @Nonnull
    @Override
    public AtlasGroupResult removeGroupFromGroup(@Nonnull AtlasGroupReference child, @Nonnull AtlasGroupReference parent) {
        try {
            // As in addGroupToGroup, the child is named within the parent's directory, and a
            // missing link below gives NOT_MODIFIED.
            directoryManager.removeGroupFromGroup(parent.getDirectoryId(), child.getGroupName(), parent.getGroupName());
            return AtlasGroupResult.success(parent, AtlasGroupResult.Operation.MEMBER_REMOVED, null);
        } catch (MembershipNotFoundException e) {
            return AtlasGroupResult.success(parent, AtlasGroupResult.Operation.NOT_MODIFIED, null);
        } catch (CrowdException e) {
            return failed(parent, e);
        }
    }
}
