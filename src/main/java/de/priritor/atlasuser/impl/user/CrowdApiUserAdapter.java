/*
 * Resolves references to exactly one directory and user name, reads users from the host directory
 * into AtlasUser objects, and carries out writes against it. A write first builds a Plan seeded
 * with the user as read, or empty on create. planRename, planFields, planGroups and planAttributes
 * then each append directory steps and adjust the projected attributes. finish either returns that
 * projection when simulating, or runs the steps in order and reads the user back. createOrUpdate
 * chains lookup, doUpdate and doCreate, optionally copying or moving a user from another
 * directory, while applyToAll, buildIndex and search list every user name of a directory and read
 * users one by one.
 */
package de.priritor.atlasuser.impl.user;

import com.atlassian.crowd.exception.CrowdException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.NullRestrictionImpl;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.crowd.search.query.membership.MembershipQuery;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserValidationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserKeys;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.AttributeIndex;
import de.priritor.atlasuser.impl.ExceptionToResultBuilderMapper;
import de.priritor.atlasuser.impl.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {@link AtlasUserAdapter} over the host's user directory API. A user is read from its
 * directory with its fields, direct groups and custom attributes; the host's key and admin rights
 * come from the shared user manager. A write is planned on the user as read (the plan also gives
 * the result of a simulated write) and then carried out step by step against the directory; the
 * resulting user is read back afterwards.
 */
@Named
public class CrowdApiUserAdapter implements AtlasUserAdapter {

    private static final Logger logger = LoggerFactory.getLogger(CrowdApiUserAdapter.class);

    /** How often applyToAll reports its progress, in users. */
    private static final int PROGRESS_INTERVAL = 100;

    private final DirectoryManager directoryManager;
    private final DirectoryAdapter directoryAdapter;
    private final UserManager userManager;
    /**
     * Built by the constructor, not injected; its two collaborator fields are assigned right after
     * construction so its checks use the same directory manager and adapter as this class.
     */
    private final UserRenamingBreaksMappingValidator validator;

    @Inject
    public CrowdApiUserAdapter(@ComponentImport DirectoryManager directoryManager,
            DirectoryAdapter directoryAdapter,
            @ComponentImport UserManager userManager) {
        this.directoryManager = directoryManager;
        this.directoryAdapter = directoryAdapter;
        this.userManager = userManager;
        // The validator is created without arguments, so its fields must be set before any
        // validate call; both are set here, before the constructor returns.
        this.validator = new UserRenamingBreaksMappingValidator();
        this.validator.directoryAdapter = directoryAdapter;
        this.validator.directoryManager = directoryManager;
    }

    /** A user found by a reference: its directory and name. */
    private static final class Found {
        /**
         * Directory where the name matched; together with the name it is what every read, write
         * and delete after a lookup addresses.
         */
        final long directoryId;
        final String name;

        Found(long directoryId, String name) {
            this.directoryId = directoryId;
            this.name = name;
        }
    }

    /** A lookup that did not give exactly one user. */
    private static final class LookupFailedException extends Exception {
        /**
         * Copied into the result together with the message; create and createOrUpdate treat
         * NOT_FOUND as the signal to go on creating, and any other type as a hard error.
         */
        final AtlasUserResult.ErrorType errorType;

        LookupFailedException(AtlasUserResult.ErrorType errorType, String message) {
            super(message);
            this.errorType = errorType;
        }
    }

    /**
     * Timestamp keys are never searchable, never taken from input attributes and never copied from
     * another user, but read shows them even when they are outside the visible set.
     */
    private static boolean isTimestamp(String key) {
        return AtlasUserKeys.ATLAS_USER_TIMESTAMP.equals(key) || AtlasUserKeys.ATLAS_USER_SIMULATE_TIMESTAMP.equals(key);
    }

    /**
     * A key is custom when it belongs to none of the three fixed key sets; only such keys are
     * copied from the host's attribute store, planned as attributes, or searched as a free
     * property.
     */
    private static boolean isCustom(String key) {
        return !AtlasUserKeys.CORE_KEYS.contains(key) && !AtlasUserKeys.READ_ONLY_KEYS.contains(key)
                && !AtlasUserKeys.CONTROL_KEYS.contains(key);
    }

    private static boolean isTrue(AtlasUser atlasUser, String key) {
        // A missing key reads as "false", and parseBoolean accepts only "true" ignoring case, so
        // any other value such as "yes" or "1" also counts as false.
        return Boolean.parseBoolean(atlasUser.get(key).orElse("false"));
    }

    @Nullable
    private static String first(Collection<String> values) {
        // Null or empty gives null; otherwise the first element in iteration order, which for the
        // insertion-ordered sets a Plan holds is the first value stored.
        return values == null || values.isEmpty() ? null : values.iterator().next();
    }

    // ---------------------------------------------------------------- lookup

    /** The host's field that a user attribute is searched by, or a custom attribute. */
    private static Property<String> searchProperty(String attributeName) throws AttributeNotSearchableException {
        // Four fixed attributes map to host fields; any other custom key is searched as a host
        // property of that name. Example: ATTR_EMAIL searches the EMAIL term, while a custom key
        // such as department becomes a String property named department.
        switch (attributeName) {
            case AtlasUserKeys.ATTR_NAME:
                return UserTermKeys.USERNAME;
            case AtlasUserKeys.ATTR_EMAIL:
                return UserTermKeys.EMAIL;
            case AtlasUserKeys.ATTR_FULLNAME:
                return UserTermKeys.DISPLAY_NAME;
            case AtlasUserKeys.ATTR_ID:
                return UserTermKeys.EXTERNAL_ID;
            default:
                // Fixed keys other than the four above, read-only and control keys, and both
                // timestamp keys all fail here with AttributeNotSearchableException.
                if (!isCustom(attributeName) || isTimestamp(attributeName)) {
                    throw new AttributeNotSearchableException(attributeName);
                }
                return new PropertyImpl<>(attributeName, String.class);
        }
    }

    /**
     * Runs an exact, whole-value match in one directory and returns only user names, possibly
     * several, which lookup then counts.
     */
    private List<String> findNames(long directoryId, String attributeName, String value)
            throws AttributeNotSearchableException, CrowdException {
        Property<String> property = searchProperty(attributeName);
        // Start 0 and ALL_RESULTS mean no paging, so a value shared by several users returns every
        // one of them.
        EntityQuery<String> query = new UserQuery<>(String.class, new TermRestriction<>(property, MatchMode.EXACTLY_MATCHES, value),
                0, EntityQuery.ALL_RESULTS);
        return directoryManager.searchUsers(directoryId, query);
    }

    /** The directories a reference looks in, in the host's order. */
    private List<AtlasUserDirectory> directoriesOf(long directoryId) throws LookupFailedException {
        // ALL_DIRECTORIES leaves out inactive directories, while ANY_DIRECTORY keeps every
        // directory including inactive ones; both keep the adapter's order.
        if (directoryId == AtlasUserReference.ALL_DIRECTORIES) {
            return directoryAdapter.getDirectories().stream().filter(AtlasUserDirectory::isActive).collect(Collectors.toList());
        } else if (directoryId == AtlasUserReference.ANY_DIRECTORY) {
            return directoryAdapter.getDirectories();
        }
        // Any other id must name an existing directory; a missing one fails as OPERATION_FAILED,
        // not NOT_FOUND, so create and createOrUpdate stop instead of creating.
        AtlasUserDirectory directory = directoryAdapter.get(directoryId);
        if (directory == null) {
            throw new LookupFailedException(AtlasUserResult.ErrorType.OPERATION_FAILED, "Directory " + directoryId + " was not found");
        }
        return Collections.singletonList(directory);
    }

    /**
     * The one user the reference points at: in one directory, in the first directory in order that
     * holds a match (all directories), or in all directories together (any directory).
     */
    private Found lookup(AtlasUserReference reference, @Nullable AttributeIndex index) throws LookupFailedException {
        String attributeName = reference.getFindByAttributeName();
        String value = reference.getFindByAttributeValue();
        // A null or empty value fails as VALIDATION_FAILED before any directory is queried.
        if (value == null || value.isEmpty()) {
            throw new LookupFailedException(AtlasUserResult.ErrorType.VALIDATION_FAILED, "No value to find the user by " + attributeName);
        }
        List<Found> found = new ArrayList<>();
        for (AtlasUserDirectory directory : directoriesOf(reference.getDirectoryId())) {
            List<String> names;
            try {
                // The index is used only where it covers this attribute in this directory; it maps
                // a value to at most one name, so it yields zero or one entry.
                if (index != null && index.covers(attributeName, directory.getId())) {
                    names = index.getUserName(value).map(Collections::singletonList).orElse(Collections.emptyList());
                } else {
                    names = findNames(directory.getId(), attributeName, value);
                }
            } catch (AttributeNotSearchableException e) {
                // Both an unsearchable attribute and a host error end the whole lookup as
                // OPERATION_FAILED, even if other directories were not yet searched.
                throw new LookupFailedException(AtlasUserResult.ErrorType.OPERATION_FAILED, e.getMessage());
            } catch (CrowdException e) {
                throw new LookupFailedException(AtlasUserResult.ErrorType.OPERATION_FAILED, e.getMessage());
            }
            names.forEach(name -> found.add(new Found(directory.getId(), name)));
            // Except with ANY_DIRECTORY the loop stops at the first directory with a match, so
            // later directories are never asked. Example: the same value in directories 1 and 3
            // gives NOT_UNIQUE with ANY_DIRECTORY, but the user in 1 with ALL_DIRECTORIES.
            if (!found.isEmpty() && reference.getDirectoryId() != AtlasUserReference.ANY_DIRECTORY) {
                break;
            }
        }
        // Zero matches is NOT_FOUND; more than one, even within a single directory, is NOT_UNIQUE
        // with the count in the message.
        if (found.isEmpty()) {
            throw new LookupFailedException(AtlasUserResult.ErrorType.NOT_FOUND, "No user found with " + attributeName + " " + value);
        } else if (found.size() > 1) {
            throw new LookupFailedException(AtlasUserResult.ErrorType.NOT_UNIQUE,
                    found.size() + " users found with " + attributeName + " " + value);
        }
        return found.get(0);
    }

    // ---------------------------------------------------------------- reading

    private List<String> directGroups(long directoryId, String userName) throws CrowdException {
        // Returns the names of the groups the user belongs to directly, all of them without
        // paging, as reported by searchDirectGroupRelationships.
        return directoryManager.searchDirectGroupRelationships(directoryId, new MembershipQuery<>(String.class, false,
                EntityDescriptor.user(), userName, EntityDescriptor.group(), 0, EntityQuery.ALL_RESULTS));
    }

    /**
     * The user as the layer shows it: fields, direct groups, the host's key and admin rights, the
     * timestamps, and the custom attributes that are visible (all if visible is null).
     */
    private AtlasUser read(long directoryId, String name, @Nullable Collection<String> visible) throws CrowdException {
        // Throws UserNotFoundException, a CrowdException, if the user disappeared after the
        // lookup; each caller maps it or, in applyToAll, skips the user.
        UserWithAttributes user = directoryManager.findUserWithAttributesByName(directoryId, name);
        // findBy is set to the name in this directory, so the returned user's reference points at
        // exactly this user whatever attribute the caller found it by.
        AtlasUserBuilder builder = AtlasUser.builder().findBy(AtlasUserKeys.ATTR_NAME, user.getName()).in(directoryId)
                .with(AtlasUserKeys.ATTR_NAME, user.getName())
                .active(user.isActive())
                .with(AtlasUserKeys.ATTR_GROUPS, directGroups(directoryId, user.getName()));
        // Empty e-mail and display name are left out rather than stored as empty values, while the
        // external id is kept whenever it is not null.
        if (user.getEmailAddress() != null && !user.getEmailAddress().isEmpty()) {
            builder.with(AtlasUserKeys.ATTR_EMAIL, user.getEmailAddress());
        }
        if (user.getDisplayName() != null && !user.getDisplayName().isEmpty()) {
            builder.with(AtlasUserKeys.ATTR_FULLNAME, user.getDisplayName());
        }
        if (user.getExternalId() != null) {
            builder.with(AtlasUserKeys.ATTR_ID, user.getExternalId());
        }
        // Key and admin flags come from the user manager, looked up by name only; when it returns
        // no profile, all three keys are absent from the user.
        UserProfile profile = userManager.getUserProfile(user.getName());
        if (profile != null) {
            builder.with(AtlasUserKeys.ATTR_USER_KEY, profile.getUserKey().getStringValue())
                    .with(AtlasUserKeys.ATTR_IS_ADMIN, userManager.isAdmin(profile.getUserKey()))
                    .with(AtlasUserKeys.ATTR_IS_SYSADMIN, userManager.isSystemAdmin(profile.getUserKey()));
        }
        for (String key : user.getKeys()) {
            Set<String> values = user.getValues(key);
            // Only custom keys with at least one value are copied; visible narrows them, except
            // that timestamp keys pass whatever visible holds.
            if (values != null && !values.isEmpty() && isCustom(key) && (visible == null || visible.contains(key) || isTimestamp(key))) {
                builder.with(key, values);
            }
        }
        return builder.build();
    }

    /** The known attributes together with the custom attributes the input sets. */
    @Nullable
    private static Collection<String> visible(@Nullable Collection<String> knownAttributes, AtlasUser input) {
        // Null means no restriction and stays null; otherwise every key the input sets is added.
        // Example: known [dept] and an input setting phone gives [dept, phone].
        if (knownAttributes == null) {
            return null;
        }
        Set<String> visible = new LinkedHashSet<>(knownAttributes);
        visible.addAll(input.getAttributeKeys());
        return visible;
    }

    @Nonnull
    @Override
    public AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference reference) {
        // Delegates with no index and no visibility limit, so every custom attribute of the user
        // is read.
        return readFirstUniqueUser(reference, null, null);
    }

    @Nonnull
    @Override
    public AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference reference, @Nullable Collection<String> knownAttributes) {
        return readFirstUniqueUser(reference, null, knownAttributes);
    }

    @Nonnull
    @Override
    public AtlasUserResult readFirstUniqueUser(@Nonnull AtlasUserReference reference, @Nullable AttributeIndex attributeIndex,
            @Nullable Collection<String> knownAttributes) {
        // Lookup failures keep their own error type; host errors go through the shared mapper. A
        // successful read reports Operation.NONE and has no initial user.
        AtlasUserResultBuilder result = AtlasUserResult.builder(reference);
        try {
            Found found = lookup(reference, attributeIndex);
            return result.operation(AtlasUserResult.Operation.NONE)
                    .resultingUser(read(found.directoryId, found.name, knownAttributes))
                    .build();
        } catch (LookupFailedException e) {
            return result.errorType(e.errorType).errorString(e.getMessage()).build();
        } catch (CrowdException e) {
            return ExceptionToResultBuilderMapper.map(result, e).build();
        }
    }

    // ---------------------------------------------------------------- writing

    /** One step of a write against the directory. */
    @FunctionalInterface
    private interface Step {
        /**
         * Steps may throw CrowdException; Plan.run does not catch it, so the first failing step
         * stops the rest and the steps before it stay applied.
         */
        void run() throws CrowdException;
    }

    /**
     * What a write does to one user: the user it ends with (as far as it can be known without the
     * host) and the steps that make the host's user so.
     */
    private final class Plan {
        final long directoryId;
        /**
         * Not final: planRename changes it, and steps that read plan.name when they run therefore
         * address the user by its new name after the rename step.
         */
        String name;
        /**
         * The projected user: seeded from the user as read, then overwritten by each planner, and
         * turned into the simulated result by projection.
         */
        final Map<String, Set<String>> attributes = new LinkedHashMap<>();
        /**
         * Host calls in planning order: rename, then field add or update, group changes, one
         * attribute store, and attribute removals.
         */
        final List<Step> steps = new ArrayList<>();
        /**
         * Notes for the result, such as groups that were not assigned; finish adds them to both
         * simulated and real results.
         */
        final List<String> messages = new ArrayList<>();
        /**
         * Set by any planner that finds a real change and read by doUpdate to choose UPDATED or
         * NOT_MODIFIED; planFields does not set it on create.
         */
        boolean modified;

        Plan(long directoryId, String name) {
            this.directoryId = directoryId;
            this.name = name;
        }

        /**
         * Null or empty removes the key, so the projection never holds a key with no values;
         * values are copied into an insertion-ordered set.
         */
        void set(String key, @Nullable Collection<String> values) {
            if (values == null || values.isEmpty()) {
                attributes.remove(key);
            } else {
                attributes.put(key, new LinkedHashSet<>(values));
            }
        }

        AtlasUser projection() {
            // ATTR_NAME is added after the copied attributes, from plan.name, which already holds
            // any planned new name.
            AtlasUserBuilder builder = AtlasUser.builder().findBy(AtlasUserKeys.ATTR_NAME, name).in(directoryId);
            attributes.forEach(builder::with);
            return builder.with(AtlasUserKeys.ATTR_NAME, name).build();
        }

        void run() throws CrowdException {
            // Runs in list order with no catch; on an exception the remaining steps are skipped.
            for (Step step : steps) {
                step.run();
            }
        }
    }

    private static boolean sameValues(@Nullable Collection<String> a, @Nullable Collection<String> b) {
        // Order and duplicates do not matter and null equals empty: [b, a] matches [a, b, a], and
        // null matches []. Comparison is case-sensitive, unlike the group sets in planGroups.
        Set<String> left = a == null ? Collections.emptySet() : new TreeSet<>(a);
        Set<String> right = b == null ? Collections.emptySet() : new TreeSet<>(b);
        return left.equals(right);
    }

    private boolean groupExists(long directoryId, String groupName) throws CrowdException {
        // Only GroupNotFoundException means absent; any other host error propagates and aborts the
        // whole planning.
        try {
            directoryManager.findGroupByName(directoryId, groupName);
            return true;
        } catch (GroupNotFoundException e) {
            return false;
        }
    }

    /**
     * Plans the groups of ATTR_GROUPS (and, on create, ATTR_DEFAULT_GROUPS): missing ones are added,
     * or created first if ATTR_IS_CREATE_GROUPS; unless ATTR_IS_KEEP_GROUPS, the user leaves the groups
     * not asked for that match no ATTR_GROUPS_TO_KEEP entry.
     */
    private void planGroups(Plan plan, AtlasUser input, boolean create) throws CrowdException {
        // Groups are left untouched unless the input names ATTR_GROUPS or, on create,
        // ATTR_DEFAULT_GROUPS; an update with default groups only returns here.
        if (!input.getAttributeKeys().contains(AtlasUserKeys.ATTR_GROUPS)
                && !(create && input.getAttributeKeys().contains(AtlasUserKeys.ATTR_DEFAULT_GROUPS))) {
            return;
        }
        // All three sets compare names case-insensitively, so Devs and devs count as one group and
        // no add or remove step is planned between them.
        Set<String> current = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        current.addAll(plan.attributes.getOrDefault(AtlasUserKeys.ATTR_GROUPS, Collections.emptySet()));
        Set<String> wanted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        wanted.addAll(input.getAttributeValues(AtlasUserKeys.ATTR_GROUPS));
        if (create) {
            wanted.addAll(input.getAttributeValues(AtlasUserKeys.ATTR_DEFAULT_GROUPS));
        }
        Set<String> result = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        result.addAll(current);
        long directoryId = plan.directoryId;
        // For each wanted group the user lacks: an existing group gets an add step; a missing
        // group is created first only with ATTR_IS_CREATE_GROUPS, else a message is recorded and
        // it is skipped.
        for (String group : wanted) {
            if (current.contains(group)) {
                continue;
            }
            if (!groupExists(directoryId, group)) {
                if (!isTrue(input, AtlasUserKeys.ATTR_IS_CREATE_GROUPS)) {
                    plan.messages.add("Group " + group + " does not exist in directory " + directoryId + ", not assigned");
                    continue;
                }
                // The create step is listed before the add step below, so the group exists by the
                // time the user is added.
                plan.steps.add(() -> directoryManager.addGroup(directoryId, new GroupTemplate(group, directoryId)));
            }
            plan.steps.add(() -> directoryManager.addUserToGroup(directoryId, plan.name, group));
            result.add(group);
        }
        // Removal considers only groups the user already had; each stays if wanted or if it
        // matches an ATTR_GROUPS_TO_KEEP entry. Example: current [a, b, c], wanted [a], keep
        // matching c: only b is removed.
        if (!isTrue(input, AtlasUserKeys.ATTR_IS_KEEP_GROUPS)) {
            Set<String> keep = input.getAttributeValues(AtlasUserKeys.ATTR_GROUPS_TO_KEEP);
            for (String group : current) {
                if (!wanted.contains(group) && !Utils.matchesAny(group, keep)) {
                    plan.steps.add(() -> directoryManager.removeUserFromGroup(directoryId, plan.name, group));
                    result.remove(group);
                }
            }
        }
        // modified follows the projected set, not the steps; groups that were skipped or kept
        // leave it unchanged.
        if (!sameValues(current, result)) {
            plan.modified = true;
        }
        // The projection stores groups in case-insensitive sorted order, since result is a sorted
        // set.
        plan.set(AtlasUserKeys.ATTR_GROUPS, result);
    }

    /** Plans the custom attributes the input sets; an attribute set to no values is removed. */
    private void planAttributes(Plan plan, AtlasUser input, long timestamp, boolean simulate) {
        // Stores and removals are gathered first, so every stored value goes to the host in one
        // call.
        Map<String, Set<String>> toStore = new LinkedHashMap<>();
        List<String> toRemove = new ArrayList<>();
        for (String key : input.getAttributeKeys()) {
            // Fixed, read-only, control and timestamp keys are not planned here; the timestamp
            // comes only from the parameter.
            if (!isCustom(key) || isTimestamp(key)) {
                continue;
            }
            Set<String> values = input.getAttributeValues(key);
            // An unchanged key adds no step and leaves modified alone; a key set to [] that the
            // user lacks also counts as unchanged, since null equals empty.
            if (sameValues(plan.attributes.get(key), values)) {
                continue;
            }
            plan.modified = true;
            // A key given with no values becomes a removal step; any other is stored with its new
            // values.
            if (values.isEmpty()) {
                toRemove.add(key);
            } else {
                toStore.put(key, values);
            }
            plan.set(key, values);
        }
        // A positive timestamp is always written, even when nothing else changed, but never sets
        // modified; simulate uses the simulate key instead. Zero, as create and the overloads
        // without a timestamp pass, writes none.
        if (timestamp > 0) {
            String key = simulate ? AtlasUserKeys.ATLAS_USER_SIMULATE_TIMESTAMP : AtlasUserKeys.ATLAS_USER_TIMESTAMP;
            toStore.put(key, Collections.singleton(String.valueOf(timestamp)));
            plan.set(key, Collections.singleton(String.valueOf(timestamp)));
        }
        long directoryId = plan.directoryId;
        if (!toStore.isEmpty()) {
            // A single store step covering all keys, planned before the removals.
            plan.steps.add(() -> directoryManager.storeUserAttributes(directoryId, plan.name, toStore));
        }
        for (String key : toRemove) {
            plan.steps.add(() -> directoryManager.removeUserAttributes(directoryId, plan.name, key));
        }
    }

    /** Plans name, e-mail, full name and active flag as the input sets them. */
    private void planFields(Plan plan, AtlasUser input, boolean create) {
        // Start from the projected values, so anything the input does not set keeps the user's
        // current e-mail, full name and active state.
        String email = first(plan.attributes.get(AtlasUserKeys.ATTR_EMAIL));
        String fullName = first(plan.attributes.get(AtlasUserKeys.ATTR_FULLNAME));
        // Active is true unless the projected value is exactly "false"; on create the plan starts
        // empty, so without ATTR_ACTIVE in the input the user starts active.
        boolean active = !"false".equals(first(plan.attributes.get(AtlasUserKeys.ATTR_ACTIVE)));
        Set<String> keys = input.getAttributeKeys();
        if (keys.contains(AtlasUserKeys.ATTR_EMAIL)) {
            // If the key is present but get gives nothing, the field becomes null and is removed
            // from the projection.
            email = input.get(AtlasUserKeys.ATTR_EMAIL).orElse(null);
        }
        if (keys.contains(AtlasUserKeys.ATTR_FULLNAME)) {
            fullName = input.get(AtlasUserKeys.ATTR_FULLNAME).orElse(null);
        }
        // On update ATTR_IS_IGNORE_ACTIVE_ON_UPDATE keeps the current active state even when the
        // input sets one; on create the input's state always applies.
        if (keys.contains(AtlasUserKeys.ATTR_ACTIVE) && (create || !isTrue(input, AtlasUserKeys.ATTR_IS_IGNORE_ACTIVE_ON_UPDATE))) {
            active = input.isActive();
        }
        // changed compares against the projection as it was before the set calls below overwrite
        // it, so the order of these lines matters.
        boolean changed = !Objects.equals(email, first(plan.attributes.get(AtlasUserKeys.ATTR_EMAIL)))
                || !Objects.equals(fullName, first(plan.attributes.get(AtlasUserKeys.ATTR_FULLNAME)))
                || active != !"false".equals(first(plan.attributes.get(AtlasUserKeys.ATTR_ACTIVE)));
        plan.set(AtlasUserKeys.ATTR_EMAIL, email == null ? null : Collections.singleton(email));
        plan.set(AtlasUserKeys.ATTR_FULLNAME, fullName == null ? null : Collections.singleton(fullName));
        plan.set(AtlasUserKeys.ATTR_ACTIVE, Collections.singleton(String.valueOf(active)));
        long directoryId = plan.directoryId;
        // The template carries name, e-mail, display name and active; on update all of them are
        // sent, including the unchanged ones.
        UserTemplate template = new UserTemplate(plan.name, directoryId);
        template.setEmailAddress(email);
        template.setDisplayName(fullName);
        template.setActive(active);
        // Create always plans addUser, which is its plan's first step since planFields runs first;
        // update plans updateUser only when a field changed.
        if (create) {
            plan.steps.add(() -> directoryManager.addUser(directoryId, template));
        } else if (changed) {
            plan.modified = true;
            plan.steps.add(() -> directoryManager.updateUser(directoryId, template));
        }
    }

    /** Plans a rename to ATTR_NEW_NAME, or to ATTR_NAME if that differs from the current name. */
    private void planRename(Plan plan, AtlasUser input) throws AtlasUserValidationFailedException {
        // ATTR_NEW_NAME wins, else the input's ATTR_NAME. Example: current name jdoe, input
        // ATTR_NAME john.doe and no new name plans a rename to john.doe.
        String newName = input.get(AtlasUserKeys.ATTR_NEW_NAME).orElse(input.get(AtlasUserKeys.ATTR_NAME).orElse(null));
        if (newName == null || newName.equals(plan.name)) {
            return;
        }
        // The validator sees the input placed in the plan's directory; a failure throws before the
        // rename step is planned.
        validator.validateForRenaming(AtlasUser.builder().from(input).in(plan.directoryId).build());
        String oldName = plan.name;
        long directoryId = plan.directoryId;
        // The step captures the old name, while plan.name switches to the new one so steps planned
        // later address the renamed user.
        plan.steps.add(() -> directoryManager.renameUser(directoryId, oldName, newName));
        plan.name = newName;
        plan.modified = true;
    }

    /**
     * Runs the plan unless simulated, and makes the result: the resulting user read back from the
     * host, or the plan's user when simulated.
     */
    private AtlasUserResult finish(Plan plan, AtlasUserResultBuilder result, AtlasUserResult.Operation operation,
            boolean simulate, @Nullable Collection<String> visible, @Nullable AttributeIndex index, @Nullable String oldName)
            throws CrowdException {
        // Messages are added before the branch, so simulated and real results both carry them.
        plan.messages.forEach(result::addMessage);
        if (simulate) {
            // A simulation returns the projection; no step runs and the index is left untouched.
            return result.operation(operation).resultingUser(plan.projection()).build();
        }
        // If a step throws, the exception leaves finish for the caller to map, and the steps
        // already run are not undone.
        plan.run();
        // The index entry follows a rename only when an old name was passed in and differs;
        // doCreate passes none.
        if (index != null && oldName != null && !oldName.equals(plan.name)) {
            index.rename(oldName, plan.name);
        }
        // The resulting user is read fresh from the host, using the new name after a rename.
        return result.operation(operation).resultingUser(read(plan.directoryId, plan.name, visible)).build();
    }

    private Plan planOf(AtlasUser current) {
        // The plan takes the directory from the user's reference and every attribute the read
        // found.
        Plan plan = new Plan(current.getReference().getDirectoryId(), current.getName());
        current.getAttributes().forEach(plan::set);
        return plan;
    }

    private AtlasUserResult doUpdate(AtlasUser input, long timestamp, @Nullable Collection<String> knownAttributes, boolean simulate,
            @Nullable AttributeIndex index) {
        // inputUser is set first so error results also report the input.
        AtlasUserResultBuilder result = AtlasUserResult.builder(input.getReference()).inputUser(input);
        try {
            validator.validateForUpdate(input);
            Found found = lookup(input.getReference(), index);
            Collection<String> visible = visible(knownAttributes, input);
            // visible includes every key the input sets, so the plan holds the user's current
            // values for them and planAttributes can tell real changes from equal ones.
            AtlasUser initial = read(found.directoryId, found.name, visible);
            result.initialUser(initial);
            Plan plan = planOf(initial);
            // These calls fix the order of the host steps; rename comes first so later steps
            // address the new name.
            planRename(plan, input);
            planFields(plan, input, false);
            planGroups(plan, input, false);
            planAttributes(plan, input, timestamp, simulate);
            AtlasUserResult.Operation operation = plan.modified ? AtlasUserResult.Operation.UPDATED
                    : AtlasUserResult.Operation.NOT_MODIFIED;
            // found.name is the name before any rename, used to move the index entry.
            return finish(plan, result, operation, simulate, visible, index, found.name);
        } catch (LookupFailedException e) {
            return result.errorType(e.errorType).errorString(e.getMessage()).build();
        } catch (AtlasUserValidationFailedException | CrowdException | RuntimeException e) {
            logger.debug("Updating user {} failed", input.getReference(), e);
            return ExceptionToResultBuilderMapper.map(result, e).build();
        }
    }

    /**
     * Creates the user in the reference's directory (the first writable one if the reference names
     * none), with the find-by attribute set to the reference's value.
     */
    private AtlasUserResult doCreate(AtlasUser input, long timestamp, @Nullable Collection<String> knownAttributes,
            @Nullable AttributeIndex index, @Nullable AtlasUser copyFrom) {
        AtlasUserReference reference = input.getReference();
        AtlasUserResultBuilder result = AtlasUserResult.builder(reference).inputUser(input);
        try {
            validator.validateForUpdate(input);
            // findBy(reference) keeps the caller's reference on the user that is planned.
            AtlasUserBuilder builder = AtlasUser.builder().findBy(reference);
            if (copyFrom != null) {
                // With copyFrom, the other user's attributes are added first, leaving out
                // read-only and timestamp keys; the input's attributes are added after them.
                copyFrom.getAttributes().forEach((key, values) -> {
                    if (!AtlasUserKeys.READ_ONLY_KEYS.contains(key) && !isTimestamp(key)) {
                        builder.with(key, values);
                    }
                });
            }
            input.getAttributes().forEach(builder::with);
            // If the input lacks the find-by attribute it is set from the reference, so a user
            // created by an e-mail reference gets that e-mail.
            if (!input.getAttributeKeys().contains(reference.getFindByAttributeName())) {
                builder.with(reference.getFindByAttributeName(), reference.getFindByAttributeValue());
            }
            AtlasUser toCreate = builder.build();
            // ATTR_NEW_NAME is preferred over the name, matching planRename; no name fails
            // validation without any host call.
            String name = toCreate.get(AtlasUserKeys.ATTR_NEW_NAME).orElse(toCreate.getName());
            if (name == null || name.isEmpty()) {
                return result.errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED).errorString("No name for the new user").build();
            }
            long directoryId = reference.getDirectoryId();
            // Any negative directory id falls back to the adapter's first writable directory.
            if (directoryId < 0) {
                directoryId = directoryAdapter.getFirstWritableDirectoryId();
            }
            if (!directoryAdapter.isWritable(directoryId)) {
                // This error result carries only a message, no error type.
                return result.errorString("Directory " + directoryId + " does not exist or is not writable").build();
            }
            Plan plan = new Plan(directoryId, name);
            // Planned with create set to true, so default groups apply and addUser is the first
            // step; a create is never simulated.
            planFields(plan, toCreate, true);
            planGroups(plan, toCreate, true);
            planAttributes(plan, toCreate, timestamp, false);
            // No index or old name is passed; the index gets the new entry below only after the
            // user was created and read back.
            AtlasUserResult created = finish(plan, result, AtlasUserResult.Operation.ADDED, false, visible(knownAttributes, input), null, null);
            if (index != null && index.covers(reference.getFindByAttributeName(), directoryId)) {
                index.put(reference.getFindByAttributeValue(), name);
            }
            return created;
        } catch (AtlasUserValidationFailedException | CrowdException | RuntimeException e) {
            logger.debug("Creating user {} failed", reference, e);
            return ExceptionToResultBuilderMapper.map(result, e).build();
        }
    }

    @Nonnull
    @Override
    public AtlasUserResult create(@Nonnull AtlasUser atlasUser) {
        AtlasUserReference reference = atlasUser.getReference();
        // With a concrete directory an existing match is an error and only NOT_FOUND lets creation
        // go on; negative ids skip this check entirely.
        if (reference.getDirectoryId() >= 0) {
            try {
                lookup(reference, null);
                return AtlasUserResult.builder(reference).inputUser(atlasUser)
                        .errorString("A user with " + reference.getFindByAttributeName() + " " + reference.getFindByAttributeValue()
                                + " exists already in directory " + reference.getDirectoryId())
                        .build();
            } catch (LookupFailedException e) {
                if (e.errorType != AtlasUserResult.ErrorType.NOT_FOUND) {
                    return AtlasUserResult.builder(reference).inputUser(atlasUser).errorType(e.errorType).errorString(e.getMessage()).build();
                }
            }
        }
        return doCreate(atlasUser, 0, null, null, null);
    }

    @Nonnull
    @Override
    public AtlasUserResult update(@Nonnull AtlasUser atlasUser) {
        // Every update overload runs doUpdate without an index; a missing argument means timestamp
        // 0, no visibility limit, or a real write.
        return doUpdate(atlasUser, 0, null, false, null);
    }

    @Nonnull
    @Override
    public AtlasUserResult update(@Nonnull AtlasUser atlasUser, @Nullable Collection<String> knownAttributes) {
        return doUpdate(atlasUser, 0, knownAttributes, false, null);
    }

    @Nonnull
    @Override
    public AtlasUserResult update(@Nonnull AtlasUser atlasUser, long timestamp, @Nullable Collection<String> knownAttributes) {
        return doUpdate(atlasUser, timestamp, knownAttributes, false, null);
    }

    @Nonnull
    @Override
    public AtlasUserResult update(@Nonnull AtlasUser atlasUser, @Nullable Collection<String> knownAttributes, boolean simulate) {
        return doUpdate(atlasUser, 0, knownAttributes, simulate, null);
    }

    @Nonnull
    @Override
    public AtlasUserResult update(@Nonnull AtlasUser atlasUser, long timestamp, @Nullable Collection<String> knownAttributes,
            boolean simulate) {
        return doUpdate(atlasUser, timestamp, knownAttributes, simulate, null);
    }

    @Nonnull
    @Override
    public AtlasUserResult createOrUpdate(@Nonnull AtlasUser atlasUser, @Nonnull CopyBehaviour copyBehaviour) {
        // Overloads without a timestamp pass 0; those without an index or known attributes pass
        // null.
        return createOrUpdate(atlasUser, copyBehaviour, 0, null, null);
    }

    @Nonnull
    @Override
    public AtlasUserResult createOrUpdate(@Nonnull AtlasUser atlasUser, @Nonnull CopyBehaviour copyBehaviour,
            @Nullable Collection<String> knownAttributes) {
        return createOrUpdate(atlasUser, copyBehaviour, 0, null, knownAttributes);
    }

    @Nonnull
    @Override
    public AtlasUserResult createOrUpdate(@Nonnull AtlasUser atlasUser, @Nonnull CopyBehaviour copyBehaviour, long timestamp,
            @Nullable AttributeIndex attributeIndex) {
        return createOrUpdate(atlasUser, copyBehaviour, timestamp, attributeIndex, null);
    }

    /**
     * Updates the user if the reference finds it in its directory. Otherwise it is created there;
     * with COPY or MOVE from the user the reference finds in another directory, which MOVE then
     * deletes.
     */
    @Nonnull
    @Override
    public AtlasUserResult createOrUpdate(@Nonnull AtlasUser atlasUser, @Nonnull CopyBehaviour copyBehaviour, long timestamp,
            @Nullable AttributeIndex attributeIndex, @Nullable Collection<String> knownAttributes) {
        AtlasUserReference reference = atlasUser.getReference();
        try {
            // Here the lookup only decides between update and create; doUpdate looks the user up
            // again with the same index.
            lookup(reference, attributeIndex);
            return doUpdate(atlasUser, timestamp, knownAttributes, false, attributeIndex);
        } catch (LookupFailedException e) {
            if (e.errorType != AtlasUserResult.ErrorType.NOT_FOUND) {
                return AtlasUserResult.builder(reference).inputUser(atlasUser).errorType(e.errorType).errorString(e.getMessage()).build();
            }
        }
        AtlasUser other = null;
        if (copyBehaviour != CopyBehaviour.NONE) {
            // The source is looked up by the same attribute and value in any directory, with all
            // custom attributes; any failure, including NOT_UNIQUE, leaves other null and a plain
            // create follows.
            AtlasUserResult otherResult = readFirstUniqueUser(AtlasUserReference.create(reference.getFindByAttributeName(),
                    reference.getFindByAttributeValue(), AtlasUserReference.ANY_DIRECTORY));
            other = otherResult.getResultingUser().orElse(null);
        }
        if (other == null) {
            return doCreate(atlasUser, timestamp, knownAttributes, attributeIndex, null);
        }
        AtlasUserResult created = doCreate(atlasUser, timestamp, knownAttributes, attributeIndex, other);
        // For COPY, or when the create failed, the create result is returned and the source user
        // stays.
        if (copyBehaviour != CopyBehaviour.MOVE || !created.isSuccess()) {
            return created;
        }
        // MOVE deletes the source only after a successful create; the delete result is attached,
        // and a failed delete does not undo the create.
        AtlasUserResult removed = delete(other.getReference(), false);
        return AtlasUserResult.builder(reference)
                .operation(created.getOperation())
                .inputUser(atlasUser)
                .resultingUser(created.getResultingUser().orElse(null))
                .removeInOtherResult(removed)
                .addMessage("Moved from directory " + other.getReference().getDirectoryId())
                .build();
    }

    @Nonnull
    @Override
    public AtlasUserResult delete(@Nonnull AtlasUserReference reference) {
        return delete(reference, false);
    }

    @Nonnull
    @Override
    public AtlasUserResult delete(@Nonnull AtlasUserReference reference, boolean simulate) {
        AtlasUserResultBuilder result = AtlasUserResult.builder(reference);
        try {
            Found found = lookup(reference, null);
            // The user is read with all custom attributes before removal, so the result still
            // shows what was deleted; simulate skips only the removal.
            result.initialUser(read(found.directoryId, found.name, null));
            if (!simulate) {
                directoryManager.removeUser(found.directoryId, found.name);
            }
            return result.operation(AtlasUserResult.Operation.DELETED).build();
        } catch (LookupFailedException e) {
            return result.errorType(e.errorType).errorString(e.getMessage()).build();
        } catch (CrowdException e) {
            return ExceptionToResultBuilderMapper.map(result, e).build();
        }
    }

    // ---------------------------------------------------------------- many users

    private List<String> allNames(long directoryId) throws CrowdException {
        // A null restriction with no paging lists every user name in the directory.
        return directoryManager.searchUsers(directoryId,
                new UserQuery<>(String.class, NullRestrictionImpl.INSTANCE, 0, EntityQuery.ALL_RESULTS));
    }

    @Override
    public void applyToAll(long directoryId, @Nonnull AtlasUserFunction function, @Nonnull AtlasUserStatusObject statusObject)
            throws DirectoryNotFoundException, AtlasUserOperationFailedException {
        applyToAll(directoryId, function, statusObject, null);
    }

    @Override
    public void applyToAll(long directoryId, @Nonnull AtlasUserFunction function, @Nonnull AtlasUserStatusObject statusObject,
            @Nullable Collection<String> knownAttributes) throws DirectoryNotFoundException, AtlasUserOperationFailedException {
        if (!directoryAdapter.exists(directoryId)) {
            throw new DirectoryNotFoundException(directoryId);
        }
        List<String> names;
        try {
            // Names are listed once up front; users added later are not visited.
            names = allNames(directoryId);
        } catch (CrowdException e) {
            throw new AtlasUserOperationFailedException("Listing the users of directory " + directoryId + " failed", e);
        }
        int done = 0;
        for (String name : names) {
            // Cancellation is checked before each user; a cancel records how many were done and
            // returns normally.
            if (statusObject.isCancelled()) {
                statusObject.setStatusMessage("Cancelled after " + done + " of " + names.size() + " users");
                return;
            }
            AtlasUserReference reference = AtlasUserReference.create(AtlasUserKeys.ATTR_NAME, name, directoryId);
            try {
                function.apply(read(directoryId, name, knownAttributes), statusObject, false);
            } catch (UserNotFoundException e) {
                logger.debug("User {} was removed while processing directory {}", name, directoryId);
            } catch (CrowdException | RuntimeException e) {
                statusObject.add(ExceptionToResultBuilderMapper.map(AtlasUserResult.builder(reference), e).build());
            }
            // done counts every user attempted, whether it succeeded, failed or was skipped.
            done++;
            // Example: with 250 users, progress messages appear after 100 and 200; the last 50 get
            // none.
            if (done % PROGRESS_INTERVAL == 0) {
                statusObject.setStatusMessage("Processed " + done + " of " + names.size() + " users");
            }
        }
    }

    @Nonnull
    @Override
    public AttributeIndex buildIndex(long directoryId, @Nonnull String attributeName, @Nonnull AtlasUserStatusObject statusObject)
            throws AtlasUserOperationFailedException, AttributeNotSearchableException, AttributeNotUniqueException {
        // Called only for its check: an unsearchable attribute fails before any user is read.
        searchProperty(attributeName);
        AttributeIndex index = new AttributeIndex(directoryId, attributeName);
        try {
            for (String name : allNames(directoryId)) {
                if (statusObject.isCancelled()) {
                    // Cancelling aborts with an exception, so no partial index is returned.
                    throw new AtlasUserOperationFailedException("Building the index was cancelled");
                }
                // Each user is read with only this attribute visible; a user with several values
                // puts each one separately.
                for (String value : read(directoryId, name, Collections.singleton(attributeName)).getAttributeValues(attributeName)) {
                    // A false return from put ends the build with AttributeNotUniqueException for
                    // that value.
                    if (!index.put(value, name)) {
                        throw new AttributeNotUniqueException(attributeName, value);
                    }
                }
            }
        } catch (CrowdException e) {
            throw new AtlasUserOperationFailedException("Reading the users of directory " + directoryId + " failed", e);
        }
        return index;
    }

    /** True if the user passes the filter; filters on custom attributes read the user. */
    private boolean passes(long directoryId, String name, AttributeFilter filter) throws CrowdException, InvalidSearchFilterException {
        String key = filter.getKey();
        if (AtlasUserKeys.ATTR_GROUPS.equals(key)) {
            // Groups are matched against a bare user holding only the direct groups, so nothing
            // else about the user is read.
            return filter.matches(AtlasUser.builder().with(AtlasUserKeys.ATTR_GROUPS, directGroups(directoryId, name)).build());
        }
        if (AtlasUserKeys.CONTROL_KEYS.contains(key)) {
            throw new InvalidSearchFilterException("Users cannot be filtered by " + key);
        }
        // Any other key reads the user with only that key visible, once per filter, so several
        // filters can read the same user several times.
        return filter.matches(read(directoryId, name, Collections.singleton(key)));
    }

    @Nonnull
    @Override
    public UserSearchResult search(@Nonnull SearchFilter searchFilter, @Nonnull SortBy sortBy, @Nonnull CancelHandle cancelHandle)
            throws InvalidSearchFilterException, AtlasUserOperationFailedException, DirectoryNotFoundException {
        List<AtlasUserDirectory> directories;
        try {
            // A missing specific directory becomes DirectoryNotFoundException; ALL_DIRECTORIES and
            // ANY_DIRECTORY cannot fail here.
            directories = directoriesOf(searchFilter.getDirectoryId());
        } catch (LookupFailedException e) {
            throw new DirectoryNotFoundException(searchFilter.getDirectoryId());
        }
        UserSearchResultImpl result = new UserSearchResultImpl(this, sortBy);
        try {
            for (AtlasUserDirectory directory : directories) {
                // Matches are collected per directory and added after its full scan, so a cancel
                // returns only the directories finished before it.
                List<UserSearchResultEntry> entries = new ArrayList<>();
                for (String name : allNames(directory.getId())) {
                    if (cancelHandle.isCancelled()) {
                        result.cancel();
                        return result;
                    }
                    boolean passes = true;
                    for (AttributeFilter filter : searchFilter.getAttributeFilters()) {
                        // && short-circuits, so after one failing filter the rest are not
                        // evaluated; a user must pass all filters, and an empty filter list passes
                        // everyone.
                        passes = passes && passes(directory.getId(), name, filter);
                    }
                    if (passes) {
                        entries.add(new UserSearchResultEntry(name, directory.getId()));
                    }
                }
                result.addAll(entries);
            }
        } catch (CrowdException e) {
            throw new AtlasUserOperationFailedException("Searching users failed", e);
        }
        // Sorting happens once after all directories and is not called on the cancel path.
        result.sort();
        return result;
    }
}
