/*
 * Looks up the Crowd user behind a SAML login by name, by email or by any other user property. It
 * walks every directory inside one transaction and stops at the first directory that yields a
 * user, whether found locally or through the remote adapter. Once a user is found, the remote
 * adapter refreshes its local data and a before-authenticate hook is published. Checked failures
 * cannot leave the transaction callback, so they are carried out in a holder and rethrown after
 * the transaction ends.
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

    private final static Logger logger = LoggerFactory.getLogger(AbstractDirectoryAdapter.class);

    /**
     * Wraps the directory search so that all lookups and the remote updates share one transaction.
     */
    private final TransactionTemplate transactionTemplate;
    private final DirectoryManager directoryManager;
    /**
     * Handles the work outside this class: remote lookups, remote updates and default group
     * assignment.
     */
    private final RemoteDirectoryAdapter remoteDirectoryAdapter;
    private final CrowdDirectoryService crowdDirectoryService;

    protected AbstractDirectoryAdapter(RemoteDirectoryAdapter remoteDirectoryAdapter, TransactionTemplate transactionTemplate, DirectoryManager directoryManager, CrowdDirectoryService crowdDirectoryService) {

        this.transactionTemplate = transactionTemplate;
        this.directoryManager = directoryManager;
        this.remoteDirectoryAdapter = remoteDirectoryAdapter;
        this.crowdDirectoryService = crowdDirectoryService;
    }



    @Override
    public Principal findUser(@Nonnull String findByAttributeName, @Nonnull String findByAttributeValue, @Nonnull AuthenticationTracker tracker, boolean fetchFromRemoteDirectory, boolean triggerUpdateOnCrowdDirectories) throws SamlAuthenticationException {
        if(logger.isDebugEnabled()) {
            logger.debug("Searching for user {}:{}", StringUtil.sanitize(findByAttributeName), StringUtil.sanitize(findByAttributeValue));
        }

        // Worked example: directory A is inactive, B throws and C finds the user. A is skipped,
        // B's failure is stored, C clears it, and C's user is returned.
        PrincipalAndExceptionHolder resultFromTransaction = transactionTemplate.execute(() -> {
            List<Directory> directories = getAllDirectories();
            Principal user = null;
            SamlAuthenticationException exceptionInTransaction = null;
            // For ATTR_NAME the searched value is already the username, so the event can fire
            // before any lookup. Other attributes fire it later with the resolved name.
            if("ATTR_NAME".equals(findByAttributeName)) {
                publishJiraBeforeUserAuthenticateEvent(findByAttributeValue);
            }
            // Directories are tried in the order findAllDirectories returns them, and the first
            // user found wins.
            searchUserLoop: for (Directory dir : directories) {
                // we don't want users from inactive directories
                if (!dir.isActive()) {
                    logger.debug("Skipping inactive directory {}", dir.getName());
                    continue;
                }
                // first, try to find the user in directory of interest
                long id = dir.getId();
                try {
                    try {
                        // findUserByName throws UserNotFoundException when the name is absent,
                        // which sends control to the remote lookup below.
                        if ("ATTR_NAME".equals(findByAttributeName)) {
                            user = this.directoryManager.findUserByName(id, findByAttributeValue);
                        } else if ("ATTR_EMAIL".equals(findByAttributeName)) {
                            // All matches are loaded so that the active-user check sees every
                            // duplicate.
                            EntityQuery<User> eq = new UserQuery<>(User.class, new TermRestriction<>(UserTermKeys.EMAIL, MatchMode.EXACTLY_MATCHES, findByAttributeValue), 0, EntityQuery.ALL_RESULTS);
                            List<User> users = this.directoryManager.searchUsers(id, eq);
                            // An empty result is turned into UserNotFoundException so that email
                            // lookups take the same remote fallback as name lookups.
                            if (users == null || users.isEmpty()) {
                                throw new UserNotFoundException("User was not found locally in directory " + dir.getName() + ".");
                            } else if (users.size() > 1) {
                                user = AbstractDirectoryAdapter.getSingleActiveUser(users,findByAttributeName,findByAttributeValue,dir.getName(),tracker);
                            } else {
                                user = users.get(0);
                            }
                        } else {
                            // This anonymous Property treats the attribute name as a String user
                            // property, so any custom attribute can be matched exactly.
                            Property<String> property = new Property<String>() {
                                @Override
                                public String getPropertyName() {
                                    return findByAttributeName;
                                }

                                @Override
                                public Class<String> getPropertyType() {
                                    return String.class;
                                }
                            };
                            TermRestriction<String> termRestriction = new TermRestriction<>(property, MatchMode.EXACTLY_MATCHES, findByAttributeValue);
                            EntityQuery<User> eq = new UserQuery<>(User.class, termRestriction, 0, EntityQuery.ALL_RESULTS);
                            List<User> users = this.directoryManager.searchUsers(id, eq);
                            if (users == null || users.isEmpty()) {
                                throw new UserNotFoundException("User was not found locally in directory " + dir.getName() + ".");
                            } else if (users.size() > 1) {
                                user = AbstractDirectoryAdapter.getSingleActiveUser( users,findByAttributeName,findByAttributeValue,dir.getName(),tracker);
                            } else {
                                user = users.get(0);
                            }
                        }

                        // the lookup did not raise an exception.We have a local user
                        logger.debug("Found user {} in directory {}", user.getName(), dir.getName());
                        this.remoteDirectoryAdapter.assignDirectoryDefaultGroups(user,dir,tracker);

                    } catch (UserNotFoundException e) {
                        // user was not found. Searching remote directories is ok
                        logger.debug("User was not found locally in {}.", dir.getName());
                        // The remote lookup may return null. In that case no user is set and the
                        // loop goes on to the next directory.
                        user = this.remoteDirectoryAdapter.findRemoteUser(
                                findByAttributeName, findByAttributeValue, dir, tracker, fetchFromRemoteDirectory, triggerUpdateOnCrowdDirectories);
                    }
                    // a user found here outweighs a failure in an earlier directory
                    if (user != null) {
                        exceptionInTransaction = null;
                    }
                } catch (SamlAuthenticationException e) {
                    // User lookup failed. This includes the case of multiple matching users in getSingleActiveUser(...)
                    tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Finding the user in directory {} failed", dir.getName(), e);
                    // remember the exception and re-throw it _out_ of the TransactionTemplate
                    exceptionInTransaction = e;
                } catch (Exception e) {
                    // some other exception, wrap it and re-throw it _out_ of the TransactionTemplate
                    tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Finding the user in directory {} failed", dir.getName(), e);
                    // Wrapping unchecked failures lets them leave the transaction the same way as
                    // SamlAuthenticationException. When several directories fail, the last failure
                    // replaces earlier ones.
                    exceptionInTransaction = new SamlAuthenticationException(e, tracker);
                }

                // we found a user in a local or remote directory. Let's update the information in the local directory
                // and continue with the authentication.
                if (user != null) {
                    try {
                        this.remoteDirectoryAdapter.updateRemoteUser(user.getName(), dir, tracker, fetchFromRemoteDirectory, triggerUpdateOnCrowdDirectories);
                    } catch (SyncRequiredException se) {
                        exceptionInTransaction = se;
                    }

                    // when searched by another attribute than the name, publish the event with the found user name
                    if(!"ATTR_NAME".equals(findByAttributeName)) {
                        publishJiraBeforeUserAuthenticateEvent(user.getName());
                    }

                    // Breaking here means later directories are never searched, even if they hold
                    // the same user.
                    break searchUserLoop;
                }
            }
            PrincipalAndExceptionHolder result = new PrincipalAndExceptionHolder();
            result.ex = exceptionInTransaction;
            result.principal = user;
            return result;
        });
        // A stored exception wins over a found principal. If no directory yields a user and
        // nothing failed, null is returned.
        if (resultFromTransaction.ex == null) {
            return resultFromTransaction.principal;
        } else {
            throw resultFromTransaction.ex;
        }
    }

    /**
     * Resolves duplicate matches by keeping only active users. For example, three matches with one
     * active return that user and log INFO. None active or two or more active log ERROR and throw.
     */
    @Nonnull
    static User getSingleActiveUser(
        final List<User> users,
        final String findByAttributeName,
        final String findByAttributeValue,
        final String directoryName,
        final AuthenticationTracker tracker) throws SamlAuthenticationException {
        // Before we fail the user login, we see if we
        // got exactly one _active_ result
        List<User> activeUsers = users.stream().filter(com.atlassian.crowd.embedded.api.User::isActive).collect(Collectors.toList());
        if(activeUsers.isEmpty()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Multiple users with " + findByAttributeName + "=" + findByAttributeValue + " found in directory " + directoryName + ", but none of them are active.");
            throw new SamlAuthenticationException("Multiple users were found for the configured primary attribute.", tracker);
        } else if(activeUsers.size() > 1) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Multiple active users with " + findByAttributeName + "=" + findByAttributeValue + " found in directory " + directoryName + ".");
            throw new SamlAuthenticationException("Multiple users were found for the configured primary attribute.", tracker);
        } else {
            // Reaching here means exactly one active user, so get(0) below cannot fail.
            tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Found multiple users with " + findByAttributeName + ", but only one is active.");
        }
        return activeUsers.get(0);
    }

    @Override
    public boolean directoryExists(long directoryId) {
        // Existence is decided only by whether findDirectoryById throws
        // DirectoryNotFoundException. The returned directory is not used.
        try {
            directoryManager.findDirectoryById(directoryId);
            return true;
        } catch (DirectoryNotFoundException e) {
            return false;
        }
    }

    @Override
    public List<Directory> getAllDirectories(){
        // Returns inactive directories as well; findUser filters them out itself.
        return crowdDirectoryService.findAllDirectories();
    }

    @Override
    public void publishJiraBeforeUserAuthenticateEvent(@Nonnull String username) {
        // no-op by default
    }

    /**
     * Lets the transaction callback return both outcomes at once, because a checked
     * SamlAuthenticationException cannot be thrown out of it directly.
     */
    private static class PrincipalAndExceptionHolder {
        public Principal principal;
        public SamlAuthenticationException ex;
    }
}
