package de.priritor.atlasuser.impl.product;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import de.priritor.atlasuser.api.HostProductProvider;

/**
 * The code-review tool, which has no profile attributes of its own.
 */
@FecruComponent
public class FecruHostProductProvider implements HostProductProvider {

    @Override
    public String getApplicationPrefix() {
        // The annotation registers this only in the code-review tool. Like every prefix here, it
        // ends with a dot.
        return "FECRU.";
    }
}
