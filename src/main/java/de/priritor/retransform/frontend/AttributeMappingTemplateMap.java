package de.priritor.retransform.frontend;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provides templates for the target options, keyed by identity provider or connector type.
 *
 * Each value is a {@link TargetTypeMap} keyed by the target type, whose values are
 * {@link AttributeMappingTemplateMap.TargetNameMap}s keyed by the target name, each holding the list of
 * {@link AttributeMappingTemplate}s for that target.
 */
public class AttributeMappingTemplateMap extends AbstractMap<String, TargetTypeMap> {

    /**
     * All map operations go to this backing map. Overriding put makes the AbstractMap writable.
     */
    private final Map<String, TargetTypeMap> contentMap = new HashMap<>();

    @Override
    @Nonnull
    public Set<Map.Entry<String, TargetTypeMap>> entrySet() {
        return contentMap.entrySet();
    }

    @Override
    public TargetTypeMap put(String key, TargetTypeMap value) {
        return contentMap.put(key, value);
    }

    @Override
    public boolean equals(Object o) {
        // Equality is delegated to the backing map, so instances compare equal to any Map with the
        // same entries.
        return contentMap.equals(o);
    }

    @Override
    public int hashCode() {
        return contentMap.hashCode();
    }

    /**
     * Maps a target name to the templates for that name. It is a named type so it can be bound
     * from JSON.
     */
    public static class TargetNameMap extends AbstractMap<String, List<AttributeMappingTemplate>> {

        private final Map<String, List<AttributeMappingTemplate>> contentMap = new HashMap<>();

        @Override
        @Nonnull
        public Set<Entry<String, List<AttributeMappingTemplate>>> entrySet() {
            return contentMap.entrySet();
        }

        @Override
        public List<AttributeMappingTemplate> put(String key, List<AttributeMappingTemplate> value) {
            return contentMap.put(key, value);
        }

        @Override
        public boolean equals(Object o) {
            return contentMap.equals(o);
        }

        @Override
        public int hashCode() {
            return contentMap.hashCode();
        }
    }
}
