package com.priritor.atlasplugins.samlsso.userauth;

import com.atlassian.crowd.embedded.api.Directory;
import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.exception.SamlAuthenticationException;

import java.security.Principal;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface DirectoryAdapter {
    /**
     * Shared constant of every implementation; it is not read by the code here.
     */
    final int MAX_GROUPS = 0;

    /**
     * Find a user based on an attribute.
     * @param findByAttributeName	Name of attribute
     * @param findByAttributeValue	Value of attribute
     * @param tracker               AuthenticationTracker to record all events
     * @param fetchFromRemoteDirectory If true, once successfully found, do sync attributes
     * @param triggerUpdateOnCrowdDirectories if true, for Crowd directories - check backing store
     * @return java.security.Principal (which is a user)
     * @throws SamlAuthenticationException if finding the user fails
     */
    @Nullable
    Principal findUser(@Nonnull String findByAttributeName, @Nonnull String findByAttributeValue, @Nonnull AuthenticationTracker tracker, boolean fetchFromRemoteDirectory, boolean triggerUpdateOnCrowdDirectories) throws SamlAuthenticationException;
    
    /**
     * Get a list of group names
     * @return List<String>
     */
    @Nonnull public List<String> getGroupNames();
    
    /**
     * Check if a group exists
     */
    public boolean groupExists(String groupName);

    /**
     * Check entity existence (not active, just exists).
     * @param directoryId id of the directory
     * @return true if the directory exists
     */
    public boolean directoryExists(long directoryId);

    /**
     * Return all directories.
     * @return all directories
     */
    public List<Directory> getAllDirectories();
}
