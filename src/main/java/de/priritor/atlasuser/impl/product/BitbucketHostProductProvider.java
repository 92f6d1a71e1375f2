package de.priritor.atlasuser.impl.product;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import de.priritor.atlasuser.api.HostProductProvider;

/**
 * The git server, which has no profile attributes of its own.
 */
@BitbucketComponent
public class BitbucketHostProductProvider implements HostProductProvider {

    @Override
    public String getApplicationPrefix() {
        // The annotation registers this only in the git server. Like every prefix here, it ends
        // with a dot.
        return "BITBUCKET.";
    }
}
