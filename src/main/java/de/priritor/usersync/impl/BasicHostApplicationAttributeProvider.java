/*
 * Supplies a fixed mapping from internal user attribute keys to the labels shown in the UI,
 * registered as a component in Jira, Confluence, Bitbucket, Bamboo and FishEye/Crucible.
 */
package de.priritor.usersync.impl;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@BambooComponent
@FecruComponent
public class BasicHostApplicationAttributeProvider implements HostApplicationAttributeProvider {

    /**
     * Filled once in the constructor and not changed afterwards, so every view returned below
     * shows the same four entries.
     */
    private final Map<String, String> attributeMap = new HashMap<>();

    public BasicHostApplicationAttributeProvider() {
        attributeMap.put("ATTR_ID", "User ID");
        attributeMap.put("ATTR_NAME", "Username");
        attributeMap.put("ATTR_FULLNAME", "Full Name");
        attributeMap.put("ATTR_EMAIL", "Email Address");
    }

    @Override
    public Map<String, String> getHostApplicationAttributes() {
        // Returns a read-only view, not a copy, so callers cannot add or remove attributes; any
        // put on it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(attributeMap);
    }
}
