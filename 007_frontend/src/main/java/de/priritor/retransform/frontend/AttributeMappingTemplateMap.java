/*
 * Holds the outermost level of a three-level preset lookup: an IdP or connector type maps to a
 * TargetTypeMap, which maps a target type to a TargetNameMap, which maps a target name to its list
 * of AttributeMappingTemplate presets. Each level keeps its entries in a private HashMap and
 * exposes them through entrySet, so AbstractMap derives get, size and iteration from that set.
 */
package de.priritor.retransform.frontend;

import jakarta.annotation.Nonnull;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AttributeMappingTemplateMap extends AbstractMap<String, TargetTypeMap> {
    
    private final Map<String, TargetTypeMap> contentMap = new HashMap<>();
    
    @Nonnull
    @Override
    public Set<Entry<String, TargetTypeMap>> entrySet() {
        return contentMap.entrySet();
    }
    
    @Override
    public TargetTypeMap put(final String key, final TargetTypeMap value) {
        return contentMap.put(key, value);
    }
    
    @Override
    public boolean equals(final Object other) {
        // Equality and hash code are those of the backing HashMap, so an instance equals any Map
        // with the same entries.
        return contentMap.equals(other);
    }
    
    @Override
    public int hashCode() {
        return contentMap.hashCode();
    }
    
    public static class TargetNameMap extends AbstractMap<String, List<AttributeMappingTemplate>> {
        
        private final Map<String, List<AttributeMappingTemplate>> contentMap = new HashMap<>();
        
        @Nonnull
        @Override
        public Set<Entry<String, List<AttributeMappingTemplate>>> entrySet() {
            return contentMap.entrySet();
        }
        
        @Override
        public List<AttributeMappingTemplate> put(final String key, final List<AttributeMappingTemplate> value) {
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
}
