/*
 * Registered for Jira, Bamboo and Fecru hosts; it never reports the logout-redirect warning.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

@JiraComponent
@BambooComponent
@FecruComponent
public class RestrictLogoutRedirectRecommendedWarningService implements LogoutRedirectRecommendedWarningService {
    @Override
    public boolean isWarning() {
       return false;
    }
}
