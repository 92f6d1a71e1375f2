package de.priritor.retransform.frontend;

import java.util.List;

/**
 * Contains groups/options of available {@link de.priritor.retransform.config.Target.Type} entries for the frontend.
 * Should be application specific.
 */
public interface AttributeMappingOptionProvider {

    /** Provides the target types to the frontend */
    List<AttributeMappingOptionGroup> getOptions();
}
