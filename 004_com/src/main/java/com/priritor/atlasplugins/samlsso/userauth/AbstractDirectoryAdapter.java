/*
 * Resolves a login's attribute name and value to a user by walking the configured directories in
 * order inside one SAL transaction. Each active directory is first searched locally, either by
 * user name, by email or by an arbitrary attribute, and on a local miss the remote directory
 * adapter is asked instead. The first directory that yields a user gets that user's default groups
 * assigned (when found locally), the user is updated through the remote adapter, and the search
 * stops. Failures per directory are logged to the tracker and remembered, so the last one is
 * rethrown only if no later directory produced a user.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.util.StringUtil;

import java.security.Principal;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDirectoryAdapter implements DirectoryAdapter {
    private static final Logger logger = LoggerFactory.getLogger(AbstractDirectoryAdapter.class);
    private final TransactionTemplate transactionTemplate;
    private final DirectoryManager directoryManager;
    /**
     * Collaborator for the remote side: default group assignment, remote lookup on a local miss,
     * and the update of a found user.
     */
    private final RemoteDirectoryAdapter remoteDirectoryAdapter;
    private final CrowdDirectoryService crowdDirectoryService;

    protected AbstractDirectoryAdapter(final RemoteDirectoryAdapter remoteDirectoryAdapter, final TransactionTemplate transactionTemplate, final DirectoryManager directoryManager, final CrowdDirectoryService crowdDirectoryService) {
        this.transactionTemplate = transactionTemplate;
        this.directoryManager = directoryManager;
        this.remoteDirectoryAdapter = remoteDirectoryAdapter;
        this.crowdDirectoryService = crowdDirectoryService;
    }

    /**
     * Searches the active directories in order for the user with the requested attribute.
     *
     * If a directory does not hold the user locally, the remote directory adapter is asked to look the user up
     * in that directory. Once a user is found, it is updated from the remote directory and the search stops.
     *
     * @param findByAttributeName       The attribute to find the user by
     * @param findByAttributeValue      The value of the attribute
     * @param tracker                   record of the login
     * @param fetchFromRemoteDirectory  Whether to synchronise the user from remote directories
     * @param triggerUpdateOnCrowdDirectories Whether to synchronise crowd directory users
     * @return the found principal
     * @throws SamlAuthenticationException if a problem occurs during the search
     */
    @Override
    public Principal findUser(@Nonnull final String findByAttributeName, @Nonnull final String findByAttributeValue, @Nonnull final AuthenticationTracker tracker, final boolean fetchFromRemoteDirectory, final boolean triggerUpdateOnCrowdDirectories) throws SamlAuthenticationException {
        // The guard avoids sanitising both strings when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Searching for user {}:{}", StringUtil.sanitize(findByAttributeName), StringUtil.sanitize(findByAttributeValue));
        }

        // wrapping this block in transaction, since we work with directories
        final PrincipalAndExceptionHolder resultFromTransaction = transactionTemplate.execute(() -> {
            // Directories are tried in the order this list returns them, so that order decides
            // which directory wins when several hold a match.
            final List<Directory> directories = getAllDirectories();
            // Declared outside the loop; it is still null at the start of each pass because the
            // loop breaks as soon as it becomes non-null.
            Principal user = null;
            SamlAuthenticationException exceptionInTransaction = null;

            for (final Directory dir : directories) {
                // Inactive directories are neither searched locally nor handed to the remote
                // lookup.
                if (!dir.isActive()) {
                    logger.debug("Skipping inactive directory {}", dir.getName());
                    continue;
                }

                final long id = dir.getId();
                try {
                    // The inner try only catches a local miss so it can fall through to the remote
                    // lookup; every other failure reaches the outer catches.
                    try {
                        // Only the exact keys "ATTR_NAME" and "ATTR_EMAIL" get dedicated lookups;
                        // any other attribute name is queried as a custom property below.
                        if ("ATTR_NAME".equals(findByAttributeName)) {
                            user = directoryManager.findUserByName(id, findByAttributeValue);
                        } else if ("ATTR_EMAIL".equals(findByAttributeName)) {
                            // All matches are loaded so that the active-user check sees every
                            // duplicate.
                            final EntityQuery<User> eq = (EntityQuery<User>) new UserQuery(User.class, new TermRestriction(UserTermKeys.EMAIL, MatchMode.EXACTLY_MATCHES, findByAttributeValue), 0, EntityQuery.ALL_RESULTS);
                            // A result that is null and an empty result are both turned into a
                            // local miss.
                            final List<User> users = directoryManager.searchUsers(id, eq);

                            if ((users == null) || users.isEmpty()) {
                                throw new UserNotFoundException("User was not found locally in directory " + dir.getName() + ".");
                            }

                            // With duplicates, the user is accepted only if exactly one of them is
                            // active; otherwise a SamlAuthenticationException is raised.
                            if (users.size() > 1) {
                                user = getSingleActiveUser(users, findByAttributeName, findByAttributeValue, dir.getName(), tracker);
                            } else {
                                user = users.get(0);
                            }
                        } else {
                            // The raw attribute name becomes the queried property name, so the
                            // search matches whatever key the caller passed, compared exactly
                            // against the value.
                            final Property<String> property = new Property<String>() {
                                @Override
                                public String getPropertyName() {
                                    return findByAttributeName;
                                }

                                @Override
                                public Class<String> getPropertyType() {
                                    return String.class;
                                }
                            };
                            final TermRestriction<String> termRestriction = new TermRestriction<>(property, MatchMode.EXACTLY_MATCHES, findByAttributeValue);
                            final EntityQuery<User> eq = (EntityQuery<User>) new UserQuery(User.class, termRestriction, 0, EntityQuery.ALL_RESULTS);
                            final List<User> users = directoryManager.searchUsers(id, eq);

                            if ((users == null) || users.isEmpty()) {
                                throw new UserNotFoundException("User was not found locally in directory " + dir.getName() + ".");
                            }

                            if (users.size() > 1) {
                                user = getSingleActiveUser(users, findByAttributeName, findByAttributeValue, dir.getName(), tracker);
                            } else {
                                user = users.get(0);
                            }
                        }

                        logger.debug("Found user {} in directory {}", user.getName(), dir.getName());
                        // Only users found locally reach this call; users returned by the remote
                        // lookup skip it.
                        remoteDirectoryAdapter.assignDirectoryDefaultGroups(user, dir, tracker);
                    } catch (final UserNotFoundException e) {
                        // User was not found locally in this directory, so fall back to the remote lookup
                        logger.debug("User was not found locally in {}.", dir.getName());
                        // May return null, which leaves the user unset and sends the loop on to
                        // the next directory.
                        user = remoteDirectoryAdapter.findRemoteUser(findByAttributeName, findByAttributeValue, dir, tracker, fetchFromRemoteDirectory, triggerUpdateOnCrowdDirectories);
                    }
                    // a user found here outweighs a failure in an earlier directory
                    if (user != null) {
                        // Clears a failure remembered from an earlier directory. A failure raised
                        // in this same directory after the user was set (for example by group
                        // assignment) is recorded in the catch below and is not cleared.
                        exceptionInTransaction = null;
                    }
                } catch (final SamlAuthenticationException e) {
                    tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Finding the user in directory {} failed", dir.getName(), e);
                    exceptionInTransaction = e;
                } catch (final Exception e) {
                    tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Finding the user in directory {} failed", dir.getName(), e);
                    // Unchecked failures are wrapped so that only SamlAuthenticationException
                    // leaves findUser.
                    exceptionInTransaction = new SamlAuthenticationException(e, tracker);
                }
                // No user here, whether from a miss or a failure, means the next directory is
                // tried.
                if (user == null) {
                    continue;
                }
                try {
                    // A SyncRequiredException is kept as the outcome, so the caller gets that
                    // exception instead of the principal, although the user was found.
                    remoteDirectoryAdapter.updateRemoteUser(user.getName(), dir, tracker, fetchFromRemoteDirectory, triggerUpdateOnCrowdDirectories);
                } catch (SyncRequiredException se) {
                    exceptionInTransaction = se;
                }
                // The first directory that yields a user ends the search even if the update step
                // failed.
                break;
            }
            // use holder to carry along user and the exception out of the transaction
            final PrincipalAndExceptionHolder result = new PrincipalAndExceptionHolder();
            // The exception is carried out as a value instead of being thrown inside the callback,
            // then rethrown once the transaction has returned.
            result.ex = exceptionInTransaction;
            result.principal = user;

            return result;
        });

        // Carry on with the problem we might have had inside the transaction
        if (resultFromTransaction.ex == null) {
            // Null when no directory produced a user and no failure was recorded.
            return resultFromTransaction.principal;
        } else {
            throw resultFromTransaction.ex;
        }
    }

    /**
     * Chooses among duplicates matching one attribute value: e.g. three matches with one active
     * returns that one; zero or two active raise an error.
     */
    @Nonnull
    static User getSingleActiveUser (final List<User> users, final String findByAttributeName, final String findByAttributeValue, final String directoryName, final AuthenticationTracker tracker) throws SamlAuthenticationException {
        final List<User> activeUsers = users.stream()
            .filter(com.atlassian.crowd.embedded.api.User::isActive)
            .collect(Collectors.toList());

        // The detailed reason goes to the tracker, while the exception carries the same generic
        // message for both error cases.
        if (activeUsers.isEmpty()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Multiple users with " + findByAttributeName + "=" + findByAttributeValue + " found in directory " + directoryName + ", but none of them are active.");
            throw new SamlAuthenticationException("Multiple users were found for the configured primary attribute.", tracker);
        }

        if (activeUsers.size() > 1) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Multiple active users with " + findByAttributeName + "=" + findByAttributeValue + " found in directory " + directoryName + ".");
            throw new SamlAuthenticationException("Multiple users were found for the configured primary attribute.", tracker);
        }

        // Recorded at INFO so the duplicate is visible in the login record even though the login
        // proceeds.
        tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Found multiple users with " + findByAttributeName + ", but only one is active.");

        return activeUsers.get(0);
    }

    /**
     * Existence is tested by whether the lookup throws DirectoryNotFoundException; the returned
     * directory is ignored and its active flag is not checked.
     */
    @Override
    public boolean directoryExists(final long directoryId){
        try{
            directoryManager.findDirectoryById(directoryId);
            return true;
        } catch (DirectoryNotFoundException e){
            return false;
        }
    }

    /**
     * Returns every directory the Crowd service knows, active or not; findUser filters out
     * inactive ones itself.
     */
    @Override
    public List<Directory> getAllDirectories() {
        return crowdDirectoryService.findAllDirectories();
    }


    /**
     * Helper class that holds the principal plus the exception.
     */
    private static class PrincipalAndExceptionHolder {
        /**
         * Both fields are filled once at the end of the transaction callback and read only after
         * it returns.
         */
        public java.security.Principal principal;
        public SamlAuthenticationException ex;
    }
}
