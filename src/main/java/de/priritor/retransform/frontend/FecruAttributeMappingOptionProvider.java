package de.priritor.retransform.frontend;

import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;

import java.util.List;

/** Loads target options overriding {@link AbstractAttributeMappingOptionProvider}
 * Target options are defined in "fecruAttributeMappingOptions.json" */
@FecruComponent
public class FecruAttributeMappingOptionProvider
        extends AbstractAttributeMappingOptionProvider {

    /**
     * Appended after the general options by getOptions(); reads
     * data/attributeMappingOptions/fecruAttributeMappingOptions.json.
     */
    @Override
    public List<AttributeMappingOptionGroup> getSpecificOptions() {
        // Fecru specific
        return load("fecruAttributeMappingOptions");
    }
}
