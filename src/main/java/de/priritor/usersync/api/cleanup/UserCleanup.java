/*
 * Applies a configured cleanup behaviour to a user: delete, disable, reversibly anonymize, or
 * change nothing but groups. The public cleanupUser supplies the current time and a result builder
 * seeded with the user. The protected overload then switches on the behaviour and calls the
 * AtlasUserAdapter, always passing the simulate flag on. When removeAllGroupAssignmentsOnCleanup
 * is set, updates replace the user's groups with only those matching a keep pattern, as computed
 * by getGroupsToRemain. userIsAlreadyCleanedUp uses the same flags to tell when a user needs no
 * further change.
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

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class UserCleanup {

    protected final CleanupBehaviour behaviour;
    protected final AtlasUserAdapter atlasUserAdapter;
    protected final Collection<String> knownAttributes;
    protected final boolean removeAllGroupAssignmentsOnCleanup;
    protected final Set<String> groupsOrRegexNotBeRemoved;

    public UserCleanup(final CleanupBehaviour behaviour, AtlasUserAdapter atlasUserAdapter,
                       Collection<String> knownAttributes, final boolean removeAllGroupAssignmentsOnCleanup,
                       final List<String> groupsOrRegexNotBeRemoved) {
        this.behaviour = behaviour;
        this.atlasUserAdapter = atlasUserAdapter;
        this.knownAttributes = knownAttributes;
        this.removeAllGroupAssignmentsOnCleanup = removeAllGroupAssignmentsOnCleanup;
        // Copies the list into a set: duplicates collapse, later changes to the caller's list are
        // not seen, and a null list throws NullPointerException.
        this.groupsOrRegexNotBeRemoved = new HashSet<>(groupsOrRegexNotBeRemoved);
    }

    /**
     * Branches that write go through the adapter with timestamp and simulate; branches with
     * nothing to change build a NOT_MODIFIED result from the given builder and make no adapter
     * call.
     */
    protected AtlasUserResult cleanupUser(final AtlasUser atlasUser,
                                          final AtlasUserResultBuilder resultBuilder,
                                          final long timestamp,
                                          final boolean simulate) {
        AtlasUserResult resultToReturn;
        switch (this.behaviour) {
            case DELETE:
                resultToReturn = atlasUserAdapter.delete(atlasUser.getReference(), simulate);
                break;
            case DISABLE:
                if (removeAllGroupAssignmentsOnCleanup) {
                    // With group removal on, the update is sent even for an already inactive user,
                    // because the groups still have to be replaced by the kept ones.
                    resultToReturn = atlasUserAdapter.update(AtlasUser.builder()
                            .findBy(atlasUser.getReference())
                            .active(false)
                            .with("ATTR_GROUPS", getGroupsToRemain(atlasUser))
                            .build(), timestamp,null, simulate);
                } else {
                    // we only update if the user status was changed
                    if (atlasUser.isActive()) {
                        resultToReturn = atlasUserAdapter.update(AtlasUser.builder()
                                .findBy(atlasUser.getReference())
                                .active(false)
                                .build(), timestamp, null, simulate);
                    } else {
                        resultToReturn = resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build();
                    }
                }
                break;

            case ANONYMIZE_REVERSIBLE:
                // only anonymize if not already anonymized
                if (!atlasUser.get("ATTR_IS_ANONYMIZED").isPresent()) {
                    // also assign a new (unique) username in any directory
                    String randomString;
                    do {
                        randomString = "user-" + PasswordUtil.generateSecureRandomToken(5, 0, 5);
                    } while (userWithUsernameExistsInAnyDirectory(randomString));
                    // The user is deactivated, and name, email and full name all get the same
                    // random value; ATTR_IS_ANONYMIZED marks the user so a later run takes the
                    // else branch below.
                    final AtlasUserBuilder builder = AtlasUser.builder()
                            .findBy(atlasUser.getReference())
                            .active(false)
                            // concat random String avoiding possible uniqueness collision
                            .with("ATTR_NAME", randomString)
                            .with("ATTR_EMAIL", randomString + "@anon.user")
                            .with("ATTR_FULLNAME", randomString)
                            .with("ATTR_IS_ANONYMIZED", true);
                    // Without group removal the groups are not part of the update and stay as they
                    // are.
                    if (removeAllGroupAssignmentsOnCleanup) {
                            builder.with("ATTR_GROUPS", getGroupsToRemain(atlasUser));
                        }
                    // This update passes timestamp and simulate on, so a simulated run does not
                    // write.
                    resultToReturn = atlasUserAdapter.update(builder.build(), timestamp, knownAttributes, simulate);
                } else {
                    if (removeAllGroupAssignmentsOnCleanup) {
                        // the user is already anonymized but we need to clear all group assignments
                        resultToReturn = atlasUserAdapter.update(
                                AtlasUser.builder()
                                        .findBy(atlasUser.getReference())
                                        .active(false)
                                        .with("ATTR_GROUPS", getGroupsToRemain(atlasUser))
                                        .build(),
                                timestamp, knownAttributes, simulate);
                    } else {
                        // Already anonymized and no group removal: nothing is left to do.
                        resultToReturn = resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build();
                    }
                }
                break;
            case NONE:// do nothing but active flag
                // NONE passes the user's current active flag back unchanged, so the update only
                // replaces the groups.
                if (removeAllGroupAssignmentsOnCleanup) {
                    resultToReturn = atlasUserAdapter.update(AtlasUser.builder()
                            .findBy(atlasUser.getReference())
                            .active(atlasUser.isActive())
                            .with("ATTR_GROUPS",getGroupsToRemain(atlasUser))
                            .build(), timestamp, knownAttributes, simulate);
                }
                else {
                    resultToReturn = resultBuilder.operation(AtlasUserResult.Operation.NOT_MODIFIED).build();
                }
                break;
                // Any other behaviour value throws; a null behaviour throws NullPointerException
                // at the switch itself.
                default: throw new CleanupFunction.UnexpectedBehaviourException(behaviour);
        }
        return resultToReturn;
    }

    /**
     * Provides a set of groups that should not be removed from the user during a cleanup run.
     * @param atlasUser
     * @return
     */
    @Nonnull
    protected Set<String> getGroupsToRemain(@Nonnull final AtlasUser atlasUser) {
        // With no keep patterns the result is empty, so every group is removed and the user's
        // groups are not even read.
        Set<String> groupsToRemain = Collections.emptySet();
        if(!groupsOrRegexNotBeRemoved.isEmpty()) {
            // Example: with pattern "jira-.*" and groups {jira-users, confluence-users}, only
            // jira-users remains.
            groupsToRemain =  atlasUser.getAttributeValues("ATTR_GROUPS").stream()
                    .filter(this::isGroupExcludedFromRemoval)
                    .collect(Collectors.toSet());
        }
        return groupsToRemain;
    }

    protected boolean isGroupExcludedFromRemoval(@Nonnull final String grp) {
        // matches() requires the whole group name to fit a pattern, so "admin" keeps "admin" but
        // not "admins"; an invalid pattern throws PatternSyntaxException.
        return groupsOrRegexNotBeRemoved.stream().anyMatch(regex -> Pattern.compile(regex).matcher(grp).matches());
    }

    protected boolean userWithUsernameExistsInAnyDirectory(String username) {
        // The name counts as taken when this read succeeds according to
        // UserSyncUtils.checkSuccess.
        final AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", username, -3L), knownAttributes);
        return UserSyncUtils.checkSuccess(readResult);
    }

    /**
     * Applies the current cleanup configuration logic onto the atlasUser.
     * @param atlasUser
     * @param simulate
     * @return
     */
    public AtlasUserResult cleanupUser(final AtlasUser atlasUser,
                                       final boolean simulate) {
        // Seeds the builder with the user's reference and initial state, so NOT_MODIFIED results
        // still describe the user.
        final AtlasUserResultBuilder resultBuilder = AtlasUserResult.builder(
                atlasUser.getReference()).initialUser(atlasUser);
        // The current time is taken once here and serves as the timestamp for whichever update the
        // behaviour performs.
        return cleanupUser(atlasUser, resultBuilder, System.currentTimeMillis(), simulate);
    }

    /**
     * Checks if this user has already be cleaned up and no more actions are needed.
     * @param atlasUser
     * @return
     */
    protected boolean userIsAlreadyCleanedUp(final AtlasUser atlasUser) {
        switch (behaviour) {
            case NONE:
                // If we have no group removal configuration, we consider a user to have been already cleaned up
                return !removeAllGroupAssignmentsOnCleanup;
            case ANONYMIZE_REVERSIBLE:
                // If we have no group removal configuration and the user is already anonymized, we consider them to have been cleaned up.
                return !removeAllGroupAssignmentsOnCleanup && atlasUser.get("ATTR_IS_ANONYMIZED").isPresent();
            case DISABLE:
                // Only the active flag counts here, whatever the group removal setting.
                return !atlasUser.isActive();
            default:
                // DELETE reaches this default, so a user is never seen as already cleaned up under
                // that behaviour.
                return false;
        }
    }
}
