package de.priritor.retransform.frontend;

import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;

import java.util.List;

/** Loads target options overriding {@link AbstractAttributeMappingOptionProvider}
 * Target options are defined in "bitbucketAttributeMappingOptions.json" */
@BitbucketComponent
public class BitbucketAttributeMappingOptionProvider
        extends AbstractAttributeMappingOptionProvider {

    @Override
    public List<AttributeMappingOptionGroup> getSpecificOptions() {
        // Bitbucket specific
        return load("bitbucketAttributeMappingOptions");
    }
}
