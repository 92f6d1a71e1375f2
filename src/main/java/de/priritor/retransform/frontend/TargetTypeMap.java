/*
 * Stores TargetNameMap values by string key in a backing HashMap; AbstractMap derives get,
 * containsKey and iteration from entrySet, while overriding put makes the map writable.
 */
package de.priritor.retransform.frontend;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Map for target-type.
 * 
 *
 */
public class TargetTypeMap extends AbstractMap<String, AttributeMappingTemplateMap.TargetNameMap> {

  private final Map<String, AttributeMappingTemplateMap.TargetNameMap> contentMap = new HashMap<>();

  @Nonnull
  @Override
  public Set<Entry<String, AttributeMappingTemplateMap.TargetNameMap>> entrySet() {
    return contentMap.entrySet();
  }

  @Override
  public AttributeMappingTemplateMap.TargetNameMap put(final String key,
      final AttributeMappingTemplateMap.TargetNameMap value) {
    // Returns the value previously stored under the key, or null if there was none.
    return contentMap.put(key, value);
  }

  @Override
  public boolean equals(final Object other) {
    // Delegates to the backing map, so any Map with equal entries compares equal.
    return contentMap.equals(other);
  }

  @Override
  public int hashCode() {
    return contentMap.hashCode();
  }

}
