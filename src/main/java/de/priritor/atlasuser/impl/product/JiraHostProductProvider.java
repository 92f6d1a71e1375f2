package de.priritor.atlasuser.impl.product;

import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import de.priritor.atlasuser.api.HostProductProvider;

/**
 * The issue tracker: profile attributes are its user properties.
 */
@JiraComponent
public class JiraHostProductProvider implements HostProductProvider {

    @Override
    public String getApplicationPrefix() {
        // The annotation registers this only in the issue tracker. Like every prefix here, it ends
        // with a dot.
        return "JIRA.PROP.";
    }
}
