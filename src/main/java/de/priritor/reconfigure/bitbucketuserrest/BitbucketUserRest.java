/*
 * Looks up a Bitbucket user by numeric id through the host's user service. It copies id, name,
 * display name and email into a result object.
 */
package de.priritor.reconfigure.bitbucketuserrest;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import javax.inject.Inject;

/**
 * {@link UserRest} over bitbucket's user service.
 */
@BitbucketComponent
public class BitbucketUserRest implements UserRest {

    private final UserService userService;

    @Inject
    public BitbucketUserRest(@BitbucketImport final UserService userService) {
        this.userService = userService;
    }

    @Override
    public BitbucketRestResult getUserById(final int id, final boolean includeInactive) {
        final ApplicationUser user = userService.getUserById(id, includeInactive);
        // The service's null for an unknown id is passed on as null, as the interface permits, and
        // no empty result is built.
        return user == null ? null
                : new BitbucketRestResult(user.getId(), user.getName(), user.getDisplayName(), user.getEmailAddress());
    }
}
