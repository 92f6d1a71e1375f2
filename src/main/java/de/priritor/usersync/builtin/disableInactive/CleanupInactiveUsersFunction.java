/*
 * Decides, one user at a time, whether an Atlas user is left alone or cleaned up through the
 * inherited UserCleanup logic, and records each outcome in the status object passed to apply.
 * apply runs fixed checks in order: whitelisted groups, users already cleaned up, admins,
 * membership in a group to disable, the last-login switch, and finally the time since the last
 * login against the configured maximum. The first check that decides returns at once, so earlier
 * checks win; for example, a whitelisted admin in a group to disable stays untouched. The
 * constructor converts the duration string to milliseconds once.
 */
package de.priritor.usersync.builtin.disableInactive;

import de.priritor.atlasuser.api.AtlasUserStatusObject;
import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserFunction;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.cleanup.CleanupBehaviour;
import de.priritor.usersync.api.cleanup.UserCleanup;

import jakarta.annotation.Nonnull;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link AtlasUserFunction} to disable inactive users.
 * <p>It needs an adapter for modifying the user.</p>
 */
public class CleanupInactiveUsersFunction extends UserCleanup implements AtlasUserFunction {

    private static final Logger logger = LoggerFactory.getLogger(CleanupInactiveUsersFunction.class);

    private static final String ATTRIBUTE_LAST_AUTHENTICATION_TIMESTAMP = "lastAuthenticationTimestamp";

    private final boolean disableByLastLoginEnabled;
    /**
     * Group names or regular expressions; a member of any matching group is cleaned up regardless
     * of last login, unless an earlier check in apply has already returned.
     */
    private final List<String> groupsToDisable;

    /**
     * Maximum duration since the last login attribute of the user which will lead to cleanup of the user.
     * <p>If the millis since the last login of the user are more than this, the user shall be cleaned up.</p>
     */
    private final long maxDurationSinceLastLogin;

    /**
     * Receives readable messages about skipped admins and users without a timestamp.
     */
    private final SyncStatus syncStatus;

    /**
     * Whether to clean up users if their last login timestamp is not set.
     */
    private final boolean cleanupUsersWithoutTimestamp;

    /**
     * Group names or regular expressions whose members apply never modifies.
     */
    private final List<String> groupWhitelist;


    /**
     * Constructs an instance for cleaning up users inactive for longer than the given duration
     * as well as members of {@code groupsToDisable}.
     * The cleanup will be executed on the provided {@code atlasUserAdapter}.
     *
     * @param maxDurationSinceLastLoginAsDaysOrSeconds
     *         Max duration in days or seconds since last login. String has
     *         form like 2S for two seconds or 17 for 17 days
     * @param atlasUserAdapter
     *         Adapter for modifying users after running the {@link CleanupInactiveUsersFunction}.
     * @param groupWhitelist
     *         Group whitelist names of groups whose members shall not be disabled by this disable job.
     */
    public CleanupInactiveUsersFunction(
            boolean disableByLastLoginEnabled,
            @Nonnull final String maxDurationSinceLastLoginAsDaysOrSeconds,
            @Nonnull final List<String> groupsToDisable,
            @Nonnull final AtlasUserAdapter atlasUserAdapter,
            @Nonnull final SyncStatus syncStatus,
            boolean cleanupUsersWithoutTimestamp,
            @Nonnull List<String> groupWhitelist,
            @Nonnull CleanupBehaviour behaviour,
            boolean removeAllGroupAssignmentsOnCleanup,
            @Nonnull List<String> groupsOrRegexNotBeRemoved
    ) {
        // UserCleanup keeps the adapter, the cleanup behaviour and the group-retention settings.
        // They are used here through cleanupUser, atlasUserAdapter and
        // removeAllGroupAssignmentsOnCleanup.
        super(behaviour, atlasUserAdapter, null, removeAllGroupAssignmentsOnCleanup, groupsOrRegexNotBeRemoved);

        this.groupsToDisable = groupsToDisable;
        this.disableByLastLoginEnabled = disableByLastLoginEnabled;
        // A trailing capital S means seconds; anything else is a whole number of days. For
        // example, "2S" gives 2000 ms and "17" gives 17 × 86,400,000 = 1,468,800,000 ms. A
        // lowercase s or a non-numeric rest makes Long.parseLong throw NumberFormatException out
        // of the constructor.
        if (maxDurationSinceLastLoginAsDaysOrSeconds.endsWith("S")) {
            this.maxDurationSinceLastLogin = Long.parseLong(
                maxDurationSinceLastLoginAsDaysOrSeconds.substring(0, maxDurationSinceLastLoginAsDaysOrSeconds.length() - 1)
            ) * 1000;
            logger.debug("{} seconds is {} milliseconds", maxDurationSinceLastLoginAsDaysOrSeconds, this.maxDurationSinceLastLogin);
        } else {
            // 1000 ms * 60 s * 60 min * 24 hours * n days
            this.maxDurationSinceLastLogin = Long.parseLong(maxDurationSinceLastLoginAsDaysOrSeconds) * 1000 * 60 * 60 * 24;
            logger.debug("{} days is {} milliseconds", maxDurationSinceLastLoginAsDaysOrSeconds, this.maxDurationSinceLastLogin);
        }

        this.syncStatus = syncStatus;
        this.cleanupUsersWithoutTimestamp = cleanupUsersWithoutTimestamp;
        // Copied, so later changes to the caller's list do not alter the whitelist.
        this.groupWhitelist = new ArrayList<>(groupWhitelist);
    }


    /**
     * Disables by last login only: no groups to disable, no whitelist, no groups to keep.
     */
    public CleanupInactiveUsersFunction(@Nonnull String maxDurationSinceLastLoginAsDaysOrSeconds,
            @Nonnull AtlasUserAdapter atlasUserAdapter, @Nonnull SyncStatus syncStatus, boolean cleanupUsersWithoutTimestamp,
            @Nonnull CleanupBehaviour behaviour, boolean removeAllGroupAssignmentsOnCleanup) {
        // disableByLastLoginEnabled is passed as true, so the timestamp check is the only way a
        // user gets cleaned up.
        this(true, maxDurationSinceLastLoginAsDaysOrSeconds, Collections.emptyList(), atlasUserAdapter, syncStatus,
                cleanupUsersWithoutTimestamp, Collections.emptyList(), behaviour, removeAllGroupAssignmentsOnCleanup,
                Collections.emptyList());
    }

    /**
     * A group matches when it contains an entry as a plain substring or fully matches it as a
     * regular expression. For example, entry "admins" matches group "all-admins" by substring, and
     * "team-.*" matches "team-sales" as a pattern. An empty list never matches. An entry that is
     * not valid regex syntax throws PatternSyntaxException unless the substring test has already
     * succeeded.
     */
    private static boolean isMatchingAnyRegex(@Nonnull String grp, Collection<String> regexes) {
        return regexes
                .stream()
                .anyMatch(regex -> grp.contains(regex) || Pattern.compile(regex).matcher(grp).matches());

    }

    /**
     * Runs the inherited cleanup and records its result. A user in an invalid state does not stop
     * the run; it becomes a VALIDATION_FAILED result carrying the exception message. In both cases
     * the result is added to the status object and returned.
     */
    private Optional<AtlasUserResult> cleanup(
            @Nonnull AtlasUser atlasUser,
            boolean simulate,
            @Nonnull AtlasUserStatusObject atlasUserStatusObject
    ) {
        try {
            AtlasUserResult atlasUserResult = super.cleanupUser(atlasUser, simulate);
            atlasUserStatusObject.add(atlasUserResult);
            return Optional.of(atlasUserResult);
        } catch (InvalidAtlasUserStateException e) {
            AtlasUserResult atlasUserResult = AtlasUserResult
                    .builder(atlasUser.getReference())
                    .errorType(AtlasUserResult.ErrorType.VALIDATION_FAILED)
                    .errorString(e.getMessage())
                    .build();
            atlasUserStatusObject.add(atlasUserResult);
            return Optional.of(atlasUserResult);
        }
    }

    /**
     * Each normal return gives a present Optional whose result has also been added to the status
     * object; a non-numeric timestamp attribute makes Long.parseLong throw out of this method.
     */
    @Override
    public Optional<AtlasUserResult> apply(
            @Nonnull AtlasUser atlasUser,
            @Nonnull AtlasUserStatusObject atlasUserStatusObject,
            boolean simulate
    ) {
        final Collection<String> userGroups = atlasUser.getAttributeValues("ATTR_GROUPS");
        // This check comes first, so whitelisted members are left untouched even if they are
        // admins, already cleaned up or in a group to disable.
        if (userGroups.stream().anyMatch(grp -> isMatchingAnyRegex(grp, this.groupWhitelist))) {
            final AtlasUserResult atlasUserResult = AtlasUserResult
                    .builder(atlasUser.getReference())
                    .inputUser(atlasUser)
                    .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                    .addMessage("User is member of whitelisted group")
                    .build();
            atlasUserStatusObject.add(atlasUserResult);
            return Optional.of(atlasUserResult);
        }

        {
            // userIsAlreadyCleanedUp comes from UserCleanup. Such users are not cleaned up again.
            // When group removal is enabled, only ATTR_GROUPS is rewritten to getGroupsToRemain,
            // and the active flag is copied over unchanged.
            if (userIsAlreadyCleanedUp(atlasUser)) {
                AtlasUserResult atlasUserResult;
                if (removeAllGroupAssignmentsOnCleanup) {
                    atlasUserResult = this.atlasUserAdapter.update(
                            AtlasUser
                                    .builder()
                                    .findBy(atlasUser.getReference())
                                    .active(atlasUser.isActive())
                                    .with(
                                            "ATTR_GROUPS", getGroupsToRemain(atlasUser)
                                    )
                                    .build(),
                            null,
                            simulate
                    );
                } else {
                    atlasUserResult = AtlasUserResult
                            .builder(atlasUser.getReference())
                            .inputUser(atlasUser)
                            .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                            .build();
                }

                atlasUserStatusObject.add(atlasUserResult);
                return Optional.of(atlasUserResult);
            }
        }

        {
            // skip admins and SYSADMINS
            if (Boolean.parseBoolean(atlasUser.get("ATTR_IS_SYSADMIN").orElse("false"))
                || Boolean.parseBoolean(atlasUser.get("ATTR_IS_ADMIN").orElse("false"))) {
                // Reached only when one flag parses as true: Boolean.parseBoolean accepts only
                // "true", ignoring case, and a missing attribute defaults to "false".
                syncStatus.addMessage("Skipping admin or sysadmin <" + atlasUser.getName() + ">");

                final AtlasUserResult atlasUserResult = AtlasUserResult
                        .builder(atlasUser.getReference())
                        .inputUser(atlasUser)
                        .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                        .build();
                atlasUserStatusObject.add(atlasUserResult);
                return Optional.of(atlasUserResult);
            }
        }

        {
            if (userGroups
                    .stream()
                    .anyMatch(grp -> isMatchingAnyRegex(grp, groupsToDisable))
            ) {
                // This runs before the last-login switch, so members of a group to disable are
                // cleaned up even when disableByLastLoginEnabled is false.
                logger.warn("User {} is member of a group matching groups to disable, disabling user", atlasUser.getName());

                return cleanup(atlasUser, simulate, atlasUserStatusObject);
            }
        }

        // Past this point only the last-login rule can clean the user up.
        if (!disableByLastLoginEnabled) {
            AtlasUserResult atlasUserResult = AtlasUserResult
                    .builder(atlasUser.getReference())
                    .inputUser(atlasUser)
                    .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                    .addMessage("Disabling by last login is not enabled")
                    .build();
            atlasUserStatusObject.add(atlasUserResult);
            return Optional.of(atlasUserResult);
        }

        final long duration;
        final String usedAttribute;


        {
            // now is taken once per user in epoch milliseconds. All four candidate attributes are
            // read first, then the first present one is used in the order login.lastLoginMillis,
            // ATTR_CONFLUENCE_LAST_AUTHENTICATED, lastAuthenticated, lastAuthenticationTimestamp,
            // which differs from the order they are read in.
            final long now = new Date().getTime();
            final String lastAuthenticatedString;
            final Optional<String> loginLastLoginMillisOptional = atlasUser.get("login.lastLoginMillis");
            final Optional<String> lastAuthenticatedOptional = atlasUser.get("lastAuthenticated");
            final Optional<String> lastAuthenticationTimestampOptional = atlasUser.get(ATTRIBUTE_LAST_AUTHENTICATION_TIMESTAMP);
            final Optional<String> lastAuthConfluenceOptional = atlasUser.get("ATTR_CONFLUENCE_LAST_AUTHENTICATED");


            // Select first attribute found.

            if (loginLastLoginMillisOptional.isPresent()) {
                lastAuthenticatedString = loginLastLoginMillisOptional.get();
                usedAttribute = "login.lastLoginMillis";
            } else if (lastAuthConfluenceOptional.isPresent()) {
                lastAuthenticatedString = lastAuthConfluenceOptional.get();
                usedAttribute = "ATTR_CONFLUENCE_LAST_AUTHENTICATED";
            } else if (lastAuthenticatedOptional.isPresent()) {
                lastAuthenticatedString = lastAuthenticatedOptional.get();
                usedAttribute = "lastAuthenticated";
            } else if (lastAuthenticationTimestampOptional.isPresent()) {
                lastAuthenticatedString = lastAuthenticationTimestampOptional.get();
                usedAttribute = ATTRIBUTE_LAST_AUTHENTICATION_TIMESTAMP;
            } else {
                // With no attribute present the timestamp counts as 0, the same as an explicit
                // zero value.
                usedAttribute = null;
                lastAuthenticatedString = "0";
            }
            // The chosen attribute must hold a plain whole number of milliseconds; anything else
            // throws NumberFormatException.
            final long lastAuthenticatedMillis = Long.parseLong(lastAuthenticatedString);

            // A zero timestamp, set or defaulted, goes on only when cleanupUsersWithoutTimestamp
            // is set. The duration then equals now, the whole time since the epoch, which exceeds
            // any maximum shorter than that.
            if (lastAuthenticatedMillis == 0 && !this.cleanupUsersWithoutTimestamp) {
                syncStatus.addMessage(
                        "User <"
                        + atlasUser.getName()
                        + "> has no lastAuthenticated timestamp and "
                        + "cleanup users without timestamp is disabled. Therefore the user will not be cleaned up."
                );
                AtlasUserResult atlasUserResult = AtlasUserResult
                        .builder(atlasUser.getReference())
                        .initialUser(atlasUser)
                        .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                        .build();
                atlasUserStatusObject.add(atlasUserResult);
                return Optional.of(atlasUserResult);
            }

            // Example: with a 17-day maximum of 1,468,800,000 ms and a last login 20 days ago,
            // duration is 1,728,000,000 ms, which is greater, so the user is cleaned up below. A
            // timestamp in the future gives a negative duration and keeps the user.
            duration = now - lastAuthenticatedMillis;

            if (logger.isDebugEnabled()) {
                if (usedAttribute == null) {
                    logger.debug("User {} has no last login attribute.", atlasUser.getName());
                } else {
                    logger.debug(
                            "User {} has attribute {}={}. Time since last authenticated: {}",
                            atlasUser.getName(),
                            usedAttribute,
                            lastAuthenticatedString,
                            Duration.ofMillis(duration)
                    );
                }
            }
        }

        // Strictly greater: a duration exactly equal to the maximum keeps the user.
        if (duration > this.maxDurationSinceLastLogin) {
            logger.debug(
                    "Duration since last login for user {} is {}, disabling as this is longer than {}",
                    atlasUser.getName(),
                    duration,
                    this.maxDurationSinceLastLogin
            );

            return cleanup(atlasUser, simulate, atlasUserStatusObject);
        }

        logger.debug(
                "Duration since last login for user {} is {}, NOT disabling as this is shorter than {}",
                atlasUser.getName(),
                duration,
                this.maxDurationSinceLastLogin
        );

        AtlasUserResult atlasUserResult = AtlasUserResult
                .builder(atlasUser.getReference())
                .initialUser(atlasUser)
                .operation(AtlasUserResult.Operation.NOT_MODIFIED)
                .build();
        atlasUserStatusObject.add(atlasUserResult);
        return Optional.of(atlasUserResult);
    }
}
