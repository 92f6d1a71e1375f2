// Host stand-in: jira's static access to its components, answered from SAL's component locator.
package com.atlassian.jira.component;

import com.atlassian.sal.api.component.ComponentLocator;

public final class ComponentAccessor {
    private ComponentAccessor() {
    }

    public static <T> T getComponent(Class<T> type) {
        return ComponentLocator.getComponent(type);
    }

    public static com.atlassian.jira.security.JiraAuthenticationContext getJiraAuthenticationContext() {
        return getComponent(com.atlassian.jira.security.JiraAuthenticationContext.class);
    }
}
