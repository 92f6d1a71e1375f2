package de.priritor.retransform.frontend;

import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;

import java.util.List;

/** Loads target options overriding {@link AbstractAttributeMappingOptionProvider}
 * Target options are defined in "bambooAttributeMappingOptions.json" */
@BambooComponent
public class BambooAttributeMappingOptionProvider
        extends AbstractAttributeMappingOptionProvider {

    @Override
    public List<AttributeMappingOptionGroup> getSpecificOptions() {
        // Bamboo specific
        return load("bambooAttributeMappingOptions");
    }
}
