/*
 * Decides whether a SAL user profile has licensed access to Confluence by looking the user up by
 * key through UserAccessor and asking ConfluenceAccessManager for that user's access status. The
 * platform version from AtlasCompatApiFactory picks which access-status call is made. A
 * NoSuchMethodError from either path is logged and treated as no access.
 */
package de.priritor.reconfigure.privilege;

import com.atlassian.confluence.security.access.ConfluenceAccessManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.user.User;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.factory.util.Version;

import javax.inject.Inject;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ApplicationPermissionChecker} for Confluence.
 * Forwards the logic to Confluence's ConfluenceAccessManager
 */
@ConfluenceComponent
public class ConfluencePermissionCheckerImpl implements ApplicationPermissionChecker {

    private static final Logger logger = LoggerFactory.getLogger(ConfluencePermissionCheckerImpl.class);

    private final UserAccessor userAccessor;
    private final ConfluenceAccessManager confluenceUserManager;
    private final AtlasCompatApiFactory atlasCompatApiFactory;

    @Inject
    public ConfluencePermissionCheckerImpl(@ConfluenceImport UserAccessor userAccessor,
                                           @ConfluenceImport ConfluenceAccessManager confluenceUserManager,
                                           AtlasCompatApiFactory atlasCompatApiFactory
    ) {
        this.userAccessor = userAccessor;
        this.confluenceUserManager = confluenceUserManager;
        this.atlasCompatApiFactory = atlasCompatApiFactory;
    }

    @Override
    public boolean canUseApplication(@Nullable UserProfile userProfile) {
        if (userProfile == null) {
            // An anonymous caller (null profile) never gets access, and no lookup is made.
            return false;
        }
        try {
            // The static type of the looked-up user decides which getUserAccessStatus overload is
            // bound when the code is compiled. On version 8.8.0 and later the ConfluenceUser
            // overload is used. For example, "8.7.2" skips this branch and uses the User overload
            // below.
            if (Version.of(atlasCompatApiFactory.getPlatformApplicationVersion()).isGreaterThanOrEqual("8.8.0")) {
                final ConfluenceUser confluenceUser = userAccessor.getUserByKey(userProfile.getUserKey());
                return confluenceUserManager.getUserAccessStatus(confluenceUser)
                        .hasLicensedAccess();
            }
            // Fallback for old confluence versions
            final User user = userAccessor.getUserByKey(userProfile.getUserKey());
            return confluenceUserManager.getUserAccessStatus(user).hasLicensedAccess();
        } catch (NoSuchMethodError e){
            logger.error("Unable to detect if user is allowed to use the application", e);
            return false;
        }
    }
}
