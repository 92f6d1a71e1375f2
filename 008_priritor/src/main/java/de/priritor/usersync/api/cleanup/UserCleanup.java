/*
 * Applies the configured CleanupBehaviour to one user through the AtlasUserAdapter: delete,
 * deactivate, anonymize under a fresh unused name, or leave alone, each but delete optionally
 * combined with stripping group assignments. Group stripping replaces ATTR_GROUPS with only the
 * groups that fully match one of the kept patterns. Branches with nothing to change build a
 * NOT_MODIFIED result from the caller's builder instead of calling the adapter. The public
 * cleanupUser supplies the builder and current time, while subclasses call the protected variant
 * with their own timestamp.
 */
package de.priritor.usersync.api.cleanup;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.AtlasUserResultBuilder;
import de.priritor.commons.util.PasswordUtil;
import de.priritor.usersync.util.UserSyncUtils;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class UserCleanup {

    protected final CleanupBehaviour behaviour;

    protected final AtlasUserAdapter atlasUserAdapter;
    protected final Collection<String> knownAttributes;

    /**
     * When true, every path except DELETE writes ATTR_GROUPS reduced to the kept groups, even for
     * users already disabled or anonymized.
     */
    protected final boolean removeAllGroupAssignmentsOnCleanup;

    /**
     * Regular expressions matched against the whole group name; an empty set keeps no groups.
     */
    protected final Set<String> groupsOrRegexNotBeRemoved;


    public UserCleanup(CleanupBehaviour behaviour, AtlasUserAdapter atlasUserAdapter, Collection<String> knownAttributes, boolean removeAllGroupAssignmentsOnCleanup, List<String> groupsOrRegexNotBeRemoved) {
        this.behaviour = behaviour;
        this.atlasUserAdapter = atlasUserAdapter;
        this.knownAttributes = knownAttributes;
        this.removeAllGroupAssignmentsOnCleanup = removeAllGroupAssignmentsOnCleanup;
        // Copied into a set, so duplicate patterns collapse and later changes to the caller's list
        // have no effect; a null list throws NullPointerException.
        this.groupsOrRegexNotBeRemoved = new HashSet<>(groupsOrRegexNotBeRemoved);
    }

    protected AtlasUserResult cleanupUser(
            AtlasUser atlasUser,
            AtlasUserResultBuilder resultBuilder,
            long timestamp,
            boolean simulate
    ) {
        AtlasUserResult resultToReturn;
        switch (behaviour) {
            case DELETE:
                resultToReturn = atlasUserAdapter.delete(atlasUser.getReference(), simulate);
                break;
            case DISABLE:
                if (removeAllGroupAssignmentsOnCleanup) {
                    // This update overload takes the timestamp and a null argument instead of
                    // knownAttributes, and it runs even for an inactive user so the groups still
                    // get reduced.
                    resultToReturn = atlasUserAdapter.update(
                            AtlasUser
                                    .builder()
                                    .findBy(atlasUser.getReference())
                                    .active(false)
                                    .with("ATTR_GROUPS", getGroupsToRemain(atlasUser))
                                    .build(),
                            timestamp,
                            null,
                            simulate
                    );
                }
                else {
                    // Without group stripping an inactive user needs no write, so the adapter is
                    // not called.
                    if (atlasUser.isActive()) {
                        resultToReturn = atlasUserAdapter.update(
                                AtlasUser
                                        .builder()
                                        .findBy(atlasUser.getReference())
                                        .active(false)
                                        .build(),
                                timestamp,
                                null,
                                simulate
                        );
                    }
                    else {
                        resultToReturn = resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build();
                    }
                }
                break;
            case ANONYMIZE_REVERSIBLE:
                // The ATTR_IS_ANONYMIZED flag set below marks the user as done, so a second pass
                // keeps the first random name.
                if (!atlasUser.get("ATTR_IS_ANONYMIZED").isPresent()) {
                    String randomString;

                    // Draws new names until no directory reports a user with that name; each try
                    // costs one adapter read, also in simulate mode.
                    do {
                        randomString = "user-" + PasswordUtil.generateSecureRandomToken(5, 0, 5);
                    } while (userWithUsernameExistsInAnyDirectory(randomString));

                    AtlasUserBuilder builder = AtlasUser.builder()
                            .findBy(atlasUser.getReference())
                            .active(false)
                            .with("ATTR_NAME", randomString)
                            .with("ATTR_EMAIL", randomString + "@anon.user")
                            .with("ATTR_FULLNAME", randomString)
                            .with("ATTR_IS_ANONYMIZED", true);

                    if (removeAllGroupAssignmentsOnCleanup) {
                        builder.with("ATTR_GROUPS", getGroupsToRemain(atlasUser));
                    }

                    resultToReturn = atlasUserAdapter.update(
                            builder.build(),
                            knownAttributes,
                            simulate
                    );
                }
                else {
                    // Already anonymized: only group stripping can still change something, and
                    // that write also sets the user inactive again.
                    if (removeAllGroupAssignmentsOnCleanup) {
                        resultToReturn = atlasUserAdapter.update(
                                AtlasUser
                                        .builder()
                                        .findBy(atlasUser.getReference())
                                        .active(false)
                                        .with("ATTR_GROUPS", getGroupsToRemain(atlasUser))
                                        .build(),
                                knownAttributes,
                                simulate
                        );
                    }
                    else {
                        resultToReturn = resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build();
                    }
                }
                break;
            case NONE:
                // Keeps the current active state and rewrites only the groups.
                if (removeAllGroupAssignmentsOnCleanup) {
                    resultToReturn = atlasUserAdapter.update(
                            AtlasUser
                                    .builder()
                                    .findBy(atlasUser.getReference())
                                    .active(atlasUser.isActive())
                                    .with("ATTR_GROUPS", getGroupsToRemain(atlasUser))
                                    .build(),
                            knownAttributes,
                            simulate
                    );
                }
                else {
                    resultToReturn = resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build();
                }
                break;
            default:
                // Reached for any behaviour without a case above; a null behaviour already throws
                // NullPointerException at the switch.
                throw new CleanupFunction.UnexpectedBehaviourException(behaviour);
        }
        return resultToReturn;
    }

    @Nonnull
    protected Set<String> getGroupsToRemain(@Nonnull AtlasUser atlasUser) {
        Set<String> groupsToRemain = Collections.emptySet();
        // With no patterns every group is dropped, so ATTR_GROUPS is written as an empty set; e.g.
        // patterns {admin.*} and groups {admins, users} keep {admins}.
        if (!groupsOrRegexNotBeRemoved.isEmpty()) {
            groupsToRemain = atlasUser.getAttributeValues("ATTR_GROUPS").stream()
                    .filter(this::isGroupExcludedFromRemoval)
                    .collect(Collectors.toSet());
        }
        return groupsToRemain;
    }

    protected boolean isGroupExcludedFromRemoval(@Nonnull String grp) {
        return groupsOrRegexNotBeRemoved.stream()
                .anyMatch(regex -> Pattern.compile(regex).matcher(grp).matches());
    }

    protected boolean userWithUsernameExistsInAnyDirectory(String username) {
        // Looks up the first unique user whose ATTR_NAME equals the candidate, with -3 as the
        // reference's third argument; a successful read means the name is taken.
        AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser(
                AtlasUserReference.create("ATTR_NAME", username, -Integer.valueOf(3).longValue()),
                knownAttributes
        );
        return UserSyncUtils.checkSuccess(readResult);
    }

    public AtlasUserResult cleanupUser(AtlasUser atlasUser, boolean simulate) {
        AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(atlasUser.getReference())
                .initialUser(atlasUser);
        // The current time becomes the update timestamp, which only the DISABLE branch passes on
        // to the adapter.
        return cleanupUser(atlasUser, resultBuilder, System.currentTimeMillis(), simulate);
    }

    protected boolean userIsAlreadyCleanedUp(AtlasUser atlasUser) {
        // DISABLE looks only at the active flag, whether or not groups are stripped; DELETE and
        // any other behaviour report false.
        switch (behaviour) {
            case DISABLE:
                return !atlasUser.isActive();
            case ANONYMIZE_REVERSIBLE:
                return !removeAllGroupAssignmentsOnCleanup && atlasUser.get("ATTR_IS_ANONYMIZED").isPresent();
            case NONE: // if removeAllGroupAssignmentsOnCleanup is not set, we are finished after one cleanup
                return !removeAllGroupAssignmentsOnCleanup;
            case DELETE:
                // we should not be here. When someone deletes a user, just delete the user. Don't expect to find them here.
            default:
                return false;
        }
    }
}
