package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.embedded.api.Directory;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;

import java.security.Principal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Access to users held in a remote directory, used during SAML SSO lookup and update.
 */
public interface RemoteDirectoryAdapter {

    /**
     * fetches a user from the given remote directory for use in SAML SSO
     * @param attributeName find by this attribute name
     * @param attributeValue the value to search for
     * @param directory the directory to search in
     * @return the Principal found or null if not found
     */
    @Nullable
    Principal findRemoteUser(
            @Nonnull String attributeName,
            @Nonnull String attributeValue,
            @Nonnull Directory directory,
            @Nonnull AuthenticationTracker tracker,
            boolean fetchFromRemoteDirectory,
            boolean triggerUpdateOnCrowdDirectories
    ) throws SyncRequiredException;

    /**
     * updates a single user in a remote directory
     */
    void updateRemoteUser(
            @Nonnull String username,
            @Nonnull Directory directory,
            @Nonnull AuthenticationTracker tracker,
            boolean ignoreActiveOnUpdate,
            boolean enableUserReactivation
    ) throws SyncRequiredException;

    /**
     * Adds the given principal to the default groups of the given directory.
     */
    void assignDirectoryDefaultGroups(
            @Nonnull Principal principal,
            @Nonnull Directory directory,
            @Nonnull AuthenticationTracker tracker
    );

    /**
     * Asks Crowd to update the named user from the given directory.
     */
    void triggerUpdateInCrowd(@Nonnull String username, @Nonnull Directory directory);
}
