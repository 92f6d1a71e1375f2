/*
 * Declares the directory operations the SSO code relies on: resolving a user id for an identity
 * provider with optional creation and permission checks, listing and checking groups and
 * directories, and publishing a pre-authentication event.
 */
package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.embedded.api.Directory;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;

import java.security.Principal;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface DirectoryAdapter {

    public static final int MAX_GROUPS = 0;

    /**
     * A null return means no principal was produced, while failures surface as
     * SamlAuthenticationException.
     */
    @Nullable
    Principal findUser(@Nonnull String userId, @Nonnull String idpId, @Nonnull AuthenticationTracker tracker, boolean allowCreate,
            boolean checkPermissions) throws SamlAuthenticationException;

    @Nonnull
    List<String> getGroupNames();

    boolean groupExists(String groupName);

    boolean directoryExists(long directoryId);

    List<Directory> getAllDirectories();

    void publishJiraBeforeUserAuthenticateEvent(@Nonnull final String userName);

}
