// Host stand-in: the user logged in for the request the wiki serves on this thread.
package com.atlassian.confluence.user;

import com.atlassian.sal.api.component.ComponentLocator;

import examplehost.HostCurrentRequest;

public final class AuthenticatedUserThreadLocal {
    private AuthenticatedUserThreadLocal() {
    }

    /** The logged-in user, or null. */
    public static ConfluenceUser get() {
        // Resolves the request's user name and returns null for a deactivated user, unlike
        // Confluence, which returns the user set on the thread.
        String name = HostCurrentRequest.userName();
        UserAccessor userAccessor = ComponentLocator.getComponent(UserAccessor.class);
        ConfluenceUser user = name == null || userAccessor == null ? null : userAccessor.getUserByName(name);
        return user == null || userAccessor.isDeactivated(user) ? null : user;
    }
}
