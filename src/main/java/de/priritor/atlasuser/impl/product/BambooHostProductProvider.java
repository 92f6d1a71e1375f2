package de.priritor.atlasuser.impl.product;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import de.priritor.atlasuser.api.HostProductProvider;

/**
 * The CI server, which has no profile attributes of its own.
 */
@BambooComponent
public class BambooHostProductProvider implements HostProductProvider {

    @Override
    public String getApplicationPrefix() {
        // The annotation registers this only in the CI server. Like every prefix here, it ends
        // with a dot.
        return "BAMBOO.";
    }
}
