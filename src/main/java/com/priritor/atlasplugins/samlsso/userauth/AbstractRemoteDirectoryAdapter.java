/*
 * Finds users in delegating, connector or Crowd directories by username, email or any other
 * attribute, refreshes the local copy from the authoritative source, and adds users to a
 * directory's configured default groups. findRemoteUser and the public updateRemoteUser both stop
 * early for other directory types or when remote fetching is off, and can first ask a remote Crowd
 * server over HTTP to refresh the user. After a successful find, the private updateRemoteUser
 * copies the user and assigns the default groups unconditionally; the public group method instead
 * checks the directory's sync setting and the subclass's isFirstLogin. A NoSuchMethodError from a
 * directory update becomes SyncRequiredException, which findRemoteUser rethrows while it turns
 * other failures into a null result.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.directory.DbCachingRemoteDirectory;
import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.DirectoryType;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.TermRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.io.IOException;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRemoteDirectoryAdapter implements RemoteDirectoryAdapter {
    private static final Logger logger = LoggerFactory.getLogger(AbstractRemoteDirectoryAdapter.class);
    private final DirectoryInstanceLoader directoryInstanceLoader;
    private final CrowdService crowdService;
    /**
     * One client per adapter, reused for every trigger call; connect, read and write each time out
     * after 30 seconds.
     */
    private final OkHttpClient okHttpClient;
    private static final int REQUEST_TIMEOUT = 30;

    public AbstractRemoteDirectoryAdapter(DirectoryInstanceLoader directoryInstanceLoader, CrowdService crowdService) {
        this.directoryInstanceLoader = directoryInstanceLoader;
        this.crowdService = crowdService;
        this.okHttpClient = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).build();
    }

    public Principal findRemoteUser(@Nonnull String findByAttributeName, @Nonnull String findByAttributeValue, @Nonnull Directory directory, @Nonnull AuthenticationTracker tracker, boolean fetchRemoteDirectories, boolean triggerUpdateInCrowd) throws SyncRequiredException {
        // Only DELEGATING, CONNECTOR and CROWD directories are searched; any other type returns
        // null without a tracker entry.
        if (directory.getType() != DirectoryType.DELEGATING && directory.getType() != DirectoryType.CONNECTOR && directory.getType() != DirectoryType.CROWD) {
            logger.debug("{} of type {} is not a directory type for remote search", directory.getName(), directory.getType());
            return null;
        } else if (!fetchRemoteDirectories) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "fetchRemoteDirectories is disabled, not searching in the remote directory {}", new Object[]{directory.getName()});
            return null;
        } else {
            // The trigger sends its value as a username, so for email or other attributes it is
            // skipped and only an info entry is recorded.
            if (triggerUpdateInCrowd) {
                if ("ATTR_NAME".equals(findByAttributeName)) {
                    this.triggerUpdateInCrowd(findByAttributeValue, directory);
                } else {
                    tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Trigger update in crowd is only available when using username as authentication attribute", new Object[0]);
                }
            }

            try {
                // Searches go to the authoritative directory behind the loaded instance, while the
                // copy afterwards goes through the loaded instance itself.
                RemoteDirectory remoteDirectory = this.directoryInstanceLoader.getDirectory(directory);
                RemoteDirectory authoritativeDirectory = remoteDirectory.getAuthoritativeDirectory();
                User remoteUser;
                if ("ATTR_NAME".equals(findByAttributeName)) {
                    remoteUser = authoritativeDirectory.findUserByName(findByAttributeValue);
                } else if ("ATTR_EMAIL".equals(findByAttributeName)) {
                    // All matches are loaded so that the active-user check sees every duplicate.
                    EntityQuery<User> eq = new UserQuery(User.class, new TermRestriction(UserTermKeys.EMAIL, MatchMode.EXACTLY_MATCHES, findByAttributeValue), 0, EntityQuery.ALL_RESULTS);
                    List<User> users = authoritativeDirectory.searchUsers(eq);
                    if (users.isEmpty()) {
                        throw new UserNotFoundException("Remote user with email address " + findByAttributeValue + " was not found in directory " + directory.getName() + ".");
                    }

                    // Several matches go to the shared tie-break in AbstractDirectoryAdapter, and
                    // a single match is taken as it is.
                    if (users.size() > 1) {
                        remoteUser = AbstractDirectoryAdapter.getSingleActiveUser(users, findByAttributeName, findByAttributeValue, remoteDirectory.getDescriptiveName(), tracker);
                    } else {
                        remoteUser = users.get(0);
                    }
                } else {
                    // An ad hoc string property lets any attribute name be used in an exact-match
                    // restriction; for example, name "employeeNumber" and value "4711" search for
                    // users whose employeeNumber equals "4711".
                    Property<String> property = new Property<String>() {
                        public String getPropertyName() {
                            return findByAttributeName;
                        }

                        public Class<String> getPropertyType() {
                            return String.class;
                        }
                    };
                    TermRestriction<String> termRestriction = new TermRestriction(property, MatchMode.EXACTLY_MATCHES, findByAttributeValue);
                    EntityQuery<User> eq = new UserQuery(User.class, termRestriction, 0, EntityQuery.ALL_RESULTS);
                    List<User> users = authoritativeDirectory.searchUsers(eq);
                    if (users.isEmpty()) {
                        throw new UserNotFoundException("Remote user with additionalId " + findByAttributeValue + " was not found in directory " + directory.getName() + ".");
                    }

                    if (users.size() > 1) {
                        remoteUser = AbstractDirectoryAdapter.getSingleActiveUser(users, findByAttributeName, findByAttributeValue, remoteDirectory.getDescriptiveName(), tracker);
                    } else {
                        remoteUser = users.get(0);
                    }
                }

                tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "Found user in authorative directory: {}, {} ", new Object[]{remoteUser.getDisplayName(), remoteUser.getEmailAddress()});
                // The found user's own name is passed as the userid, because for email or
                // attribute lookups findByAttributeValue is not the username.
                this.updateRemoteUser(directory, remoteDirectory, remoteUser.getName(), remoteUser, tracker);
                return remoteUser;
            } catch (UserNotFoundException e) {
                logger.debug("Remote user with <{}:{}> was not found in directory {}", new Object[]{findByAttributeName, findByAttributeValue, directory.getName()});
                return null;
            } catch (SyncRequiredException e) {
                throw e;
            } catch (Exception e) {
                // The exception is the last argument so the tracker can record it alongside the
                // message; the search still yields null.
                tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Searching user <{}:{}> in remote directory {} failed", new Object[]{findByAttributeName, findByAttributeValue, directory.getName(), e});
                return null;
            }
        }
    }

    private void updateRemoteUser(Directory directory, RemoteDirectory remoteDirectory, String userid, User remoteUser, AuthenticationTracker tracker) throws UserNotFoundException, OperationFailedException, SyncRequiredException {
        // Delegating directories are checked first and refresh by username; caching directories
        // are updated from the found user object.
        if (remoteDirectory instanceof DelegatedAuthenticationDirectory) {
            DelegatedAuthenticationDirectory delegatingDirectory = (DelegatedAuthenticationDirectory)remoteDirectory;
            delegatingDirectory.addOrUpdateLdapUser(userid);
            // Passing true assigns the default groups whatever the directory's sync setting says.
            this.assignDirectoryDefaultGroups(remoteUser, directory, tracker, true);
        } else if (remoteDirectory instanceof DbCachingRemoteDirectory) {
            DbCachingRemoteDirectory dbCachingRemoteDirectory = (DbCachingRemoteDirectory)remoteDirectory;
            if (logger.isDebugEnabled()) {
                logger.debug("Calling updateUserFromRemoteDirectory for {}", remoteDirectory);
            }

            try {
                dbCachingRemoteDirectory.updateUserFromRemoteDirectory(remoteUser);
            } catch (NoSuchMethodError e) {
                throw new SyncRequiredException(tracker);
            }

            this.assignDirectoryDefaultGroups(remoteUser, directory, tracker, true);
        } else {
            // Directories of any other class get neither a copy nor default groups.
            logger.warn("Directory {} is of unexpected class {}, not triggering user copy or something like that", remoteDirectory.getDescriptiveName(), remoteDirectory.getClass().getName());
        }

    }

    /**
     * Unlike findRemoteUser, this always treats userid as a username, triggers the Crowd update
     * without checking an attribute name, assigns no groups, and reports failures through the log
     * and tracker.
     */
    public void updateRemoteUser(@Nonnull String userid, @Nonnull Directory directory, @Nonnull AuthenticationTracker tracker, boolean fetchRemoteDirectories, boolean triggerUpdateInCrowd) {
        logger.debug("updateRemoteUser is called");

        try {
            if (directory.getType() != DirectoryType.DELEGATING && directory.getType() != DirectoryType.CONNECTOR && directory.getType() != DirectoryType.CROWD) {
                logger.debug("Not updating the remote user from directory of type {}", directory.getType());
            } else if (!fetchRemoteDirectories) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.INFO, "fetchRemoteDirectories is disabled, not updating the user from the remote directory {}", new Object[]{directory.getName()});
            } else {
                if (triggerUpdateInCrowd) {
                    this.triggerUpdateInCrowd(userid, directory);
                }

                RemoteDirectory remoteDirectory = this.directoryInstanceLoader.getDirectory(directory);
                if (remoteDirectory instanceof DelegatedAuthenticationDirectory) {
                    logger.debug("This is a DELEGATING directory, calling addOrUpdateLdapUser for {}", userid);
                    DelegatedAuthenticationDirectory delegatingDirectory = (DelegatedAuthenticationDirectory)remoteDirectory;
                    delegatingDirectory.addOrUpdateLdapUser(userid);
                } else {
                    // For non-delegating directories the user is read from the authoritative
                    // directory and then written through the loaded instance.
                    User user = remoteDirectory.getAuthoritativeDirectory().findUserByName(userid);

                    try {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Calling updateUserFromRemoteDirectory for {}", user);
                        }

                        remoteDirectory.updateUserFromRemoteDirectory(user);
                    } catch (NoSuchMethodError e) {
                        throw new SyncRequiredException(tracker);
                    }
                }
            }
        } catch (UserNotFoundException e) {
            // A missing user is only logged as a warning and is not added to the tracker.
            logger.warn("Userid {} was not found in the remote directory", userid);
        } catch (Exception e) {
            logger.warn("updateRemoteUser failed", e);
            tracker.add(e);
        }

    }

    protected abstract boolean isFirstLogin(Principal principal);

    /**
     * Passes false, so group assignment depends on isAssignDirectoryDefaultGroups.
     */
    public void assignDirectoryDefaultGroups(@Nonnull Principal principal, @Nonnull Directory directory, @Nonnull AuthenticationTracker tracker) {
        this.assignDirectoryDefaultGroups(principal, directory, tracker, false);
    }

    private boolean isAssignDirectoryDefaultGroups(Principal principal, Directory directory) {
        // Only CONNECTOR directories qualify. A setting of "true" assigns groups on every login. A
        // missing setting or "only_when_first_created" assigns them only when isFirstLogin is
        // true. Any other value, for example "false", assigns none.
        if (!directory.getType().equals(DirectoryType.CONNECTOR)) {
            return false;
        } else {
            String syncConfig = directory.getValue("crowd.sync.group.membership.after.successful.user.auth.enabled");
            boolean add_every_login = syncConfig != null && syncConfig.equals("true");
            if (add_every_login) {
                return true;
            } else {
                boolean add_first = syncConfig == null || syncConfig.equals("only_when_first_created");
                return add_first ? this.isFirstLogin(principal) : false;
            }
        }
    }

    protected void assignDirectoryDefaultGroups(Principal principal, Directory directory, AuthenticationTracker tracker, boolean always) {
        // Internal directories never get default groups, even when always is true.
        if (directory.getType().equals(DirectoryType.INTERNAL)) {
            return;
        }

        if (!always && !this.isAssignDirectoryDefaultGroups(principal, directory)) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.DEBUG, "No need to add this user to the directory default groups", new Object[0]);
        } else {
            List<String> groupList = readAutoAddGroups(directory);

            try {
                // The user is resolved by principal name through the CrowdService, not through the
                // given directory.
                com.atlassian.crowd.embedded.api.User user = this.crowdService.getUser(principal.getName());
                if (user == null) {
                    tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "User for principal {} is null, cannot add default directory groups", new Object[]{principal.getName()});
                } else {
                    Iterator<String> groupIterator = groupList.iterator();

                    while(groupIterator.hasNext()) {
                        String groupName = groupIterator.next();
                        // Blank entries, such as the middle of "a,,b", are skipped with a warning.
                        if (groupName.trim().isEmpty()) {
                            logger.warn("groupName is empty, skipping");
                        } else {
                            logger.trace("Checking whether user is member of {}", groupName);
                            Group group = this.crowdService.getGroup(groupName);
                            // Groups that do not exist are skipped without a message, and existing
                            // members are skipped, so repeated calls add nothing twice.
                            if (group != null && !this.crowdService.isUserMemberOfGroup(user, group)) {
                                try {
                                    if (this.crowdService.addUserToGroup(user, group)) {
                                        logger.debug("added {} to group {}", user.getName(), group.getName());
                                    }
                                } catch (Exception groupException) {
                                    // A failure for one group is recorded and the loop goes on
                                    // with the next group.
                                    tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "Adding {} to group {} failed", new Object[]{user.getName(), group.getName(), groupException});
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Reached when something outside the per-group handler fails, such as the user
                // lookup; the remaining groups are then not processed.
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Adding default directory groups failed, see ExceptionInfo", new Object[0]);
                tracker.add(e);
            }
        }

    }

    /**
     * The directory's default groups, its setting autoAddGroups; empty when not set.
     */
    protected static List<String> readAutoAddGroups(Directory directory) {
        String groups = directory.getValue("autoAddGroups");
        List<String> groupList = Collections.emptyList();
        logger.debug("autoAddGroups for directory {} are {}", directory.getName(), groups);
        if (groups != null && !groups.trim().isEmpty()) {
            // A pipe takes precedence over commas: "a|b,c" gives ["a", "b,c"], while "a,b" gives
            // ["a", "b"]. Entries are not trimmed, so " b" keeps its leading space.
            if (groups.contains("|")) {
                groupList = Arrays.asList(groups.split("\\|"));
            } else {
                groupList = Arrays.asList(groups.split(","));
            }
        }
        return groupList;
    }

    public void triggerUpdateInCrowd(@NotNull String userid, @NotNull Directory directory) {
        // Only CROWD directories are triggered; for any other type the call does nothing.
        if (directory.getType() == DirectoryType.CROWD) {
            logger.debug("This is a CROWD-directory, triggering update there...");
            String crowdServerUrl = directory.getAttributes().get("crowd.server.url");
            // A trailing slash is added so that the fixed REST path is appended as a child of the
            // server base URL.
            if (!crowdServerUrl.endsWith("/")) {
                crowdServerUrl = crowdServerUrl + "/";
            }

            String triggerUrl = crowdServerUrl + "rest/de.priritor.updateuserfromremotedirectory/1.0/";
            logger.debug("URL for triggering update is {}", triggerUrl);
            MediaType textType = MediaType.parse("text/plain");
            // The username is sent as a plain-text PUT body.
            RequestBody body = RequestBody.create(textType, userid);
            Request request = (new Request.Builder()).put(body).url(triggerUrl).build();

            // Try-with-resources closes the response. 204 is the expected reply; other codes are
            // only logged as warnings, and an IOException is logged without being rethrown, so the
            // caller continues either way.
            try (Response response = this.okHttpClient.newCall(request).execute()) {
                int code = response.code();
                if (code != 204 && logger.isWarnEnabled()) {
                    logger.warn("Unexpected response code: {}, message: {}", code, response.message());
                }

                if (logger.isDebugEnabled()) {
                    logger.debug("HTTP response status is {}: {}", code, response.message());
                }
            } catch (IOException ioexception) {
                logger.warn("HTTP request to Crowd failed: ", ioexception);
            }
        }

    }
}
