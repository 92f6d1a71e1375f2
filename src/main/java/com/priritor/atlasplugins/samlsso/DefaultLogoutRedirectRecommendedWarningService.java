package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

/**
 * On the wiki and the git server the validation warns when a logout would send users straight back
 * to the IdP; the other products use RestrictLogoutRedirectRecommendedWarningService.
 */
@ConfluenceComponent
@BitbucketComponent
public class DefaultLogoutRedirectRecommendedWarningService implements LogoutRedirectRecommendedWarningService {

    @Override
    public boolean isWarning() {
        // Always true, so on these two products the warning is never suppressed.
        return true;
    }
}
