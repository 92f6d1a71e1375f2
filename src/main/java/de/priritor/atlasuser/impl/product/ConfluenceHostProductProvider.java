package de.priritor.atlasuser.impl.product;

import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;

import de.priritor.atlasuser.api.HostProductProvider;

/**
 * The wiki: profile attributes are its user details.
 */
@ConfluenceComponent
public class ConfluenceHostProductProvider implements HostProductProvider {

    @Override
    public String getApplicationPrefix() {
        // The annotation registers this only in the wiki. Like every prefix here, it ends with a
        // dot.
        return "CONFLUENCE.UD.";
    }
}
