/*
 * Forms the middle level of the preset lookup, mapping a target type string to the TargetNameMap
 * for that type. Entries live in a private HashMap exposed through entrySet, and AbstractMap
 * derives get from it, which AttributeMappingUtils uses to find presets by type.
 */
package de.priritor.retransform.frontend;

import jakarta.annotation.Nonnull;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class TargetTypeMap extends AbstractMap<String, AttributeMappingTemplateMap.TargetNameMap> {

    private final Map<String, AttributeMappingTemplateMap.TargetNameMap> contentMap = new HashMap<>();

    @Nonnull
    @Override
    public Set<Entry<String, AttributeMappingTemplateMap.TargetNameMap>> entrySet() {
        return contentMap.entrySet();
    }

    @Override
    public AttributeMappingTemplateMap.TargetNameMap put(final String key, final AttributeMappingTemplateMap.TargetNameMap value) {
        return contentMap.put(key, value);
    }

    @Override
    public boolean equals(final Object other) {
        return contentMap.equals(other);
    }

    @Override
    public int hashCode() {
        return contentMap.hashCode();
    }
}
