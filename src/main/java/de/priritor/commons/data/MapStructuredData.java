/*
 * A Map<String, StructuredData> backed by a plain Map<String, Object> in the inherited value
 * field. Lookups, removal and key operations go straight to the plain map and wrap any non-null
 * result. Entry iteration and put go through an AbstractMap view, which wraps values as they are
 * read and normalizes them as they are written. The nested Deserializer reads any JSON value and
 * accepts it only when the result is a map.
 */
package de.priritor.commons.data;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A map of structured data, usable where a {@code Map<String, ?>} is expected. Reading gives views into the tree;
 * values put in are copied.
 */
@JsonDeserialize(using = MapStructuredData.Deserializer.class)
public class MapStructuredData extends StructuredData implements Map<String, StructuredData> {

    /**
     * AbstractMap derives values(), containsValue and putAll from entrySet and put, so these two
     * overrides are all the view needs. Removals through its iterators reach the plain map.
     */
    private final Map<String, StructuredData> view = new AbstractMap<String, StructuredData>() {
        @Override
        public Set<Entry<String, StructuredData>> entrySet() {
            return new AbstractSet<Entry<String, StructuredData>>() {
                @Override
                public Iterator<Entry<String, StructuredData>> iterator() {
                    final Iterator<Entry<String, Object>> plainIterator = plain().entrySet().iterator();
                    return new Iterator<Entry<String, StructuredData>>() {
                        @Override
                        public boolean hasNext() {
                            return plainIterator.hasNext();
                        }

                        @Override
                        public Entry<String, StructuredData> next() {
                            final Entry<String, Object> entry = plainIterator.next();
                            // Each entry is built fresh from the plain entry and holds the value
                            // wrapped at the moment the entry is created.
                            return new SimpleEntry<String, StructuredData>(entry.getKey(), wrap(entry.getValue())) {
                                @Override
                                public StructuredData setValue(StructuredData newValue) {
                                    // Writes the normalized value into the plain entry, so the
                                    // backing map changes. The super call keeps this entry's own
                                    // value in step and returns the previous wrapped value.
                                    entry.setValue(normalize(newValue));
                                    return super.setValue(newValue);
                                }
                            };
                        }

                        @Override
                        public void remove() {
                            plainIterator.remove();
                        }
                    };
                }

                @Override
                public int size() {
                    return plain().size();
                }
            };
        }

        @Override
        public StructuredData put(String key, StructuredData newValue) {
            // Returns the previous value wrapped, or null when the key was new or was mapped to
            // null.
            return unwrapped(plain().put(key, normalize(newValue)));
        }
    };

    /**
     * A copy of the map in plain form.
     */
    public MapStructuredData(@Nonnull Map<String, ?> map) {
        super(normalize(map));
    }

    /**
     * A view of a plain map.
     */
    MapStructuredData(@Nonnull Map<String, Object> plainMap, boolean view) {
        super(plainMap);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> plain() {
        return (Map<String, Object>) value;
    }

    @Nullable
    private static StructuredData unwrapped(@Nullable Object plainValue) {
        // A null plain value stays null instead of being wrapped, so get, put and remove report
        // both an absent key and a null value as null.
        return plainValue == null ? null : wrap(plainValue);
    }

    /**
     * @return the value of the key, or null if there is none
     */
    @Nullable
    public StructuredData get(@Nullable String key) {
        // Overload for String keys, which answers exactly as get(Object) does.
        return unwrapped(plain().get(key));
    }

    @Override
    @Nullable
    public StructuredData get(@Nullable Object key) {
        return unwrapped(plain().get(key));
    }

    @Override
    public MapStructuredData asMap() {
        return this;
    }

    @Override
    public int size() {
        return plain().size();
    }

    @Override
    public boolean containsKey(Object key) {
        return plain().containsKey(key);
    }

    @Override
    public boolean containsValue(Object candidate) {
        // Compares the candidate with each wrapped value, so the result depends on
        // StructuredData.equals.
        return view.containsValue(candidate);
    }

    @Override
    public StructuredData put(String key, StructuredData newValue) {
        return view.put(key, newValue);
    }

    @Override
    public StructuredData remove(Object key) {
        return unwrapped(plain().remove(key));
    }

    @Override
    public void putAll(@Nonnull Map<? extends String, ? extends StructuredData> map) {
        // AbstractMap.putAll calls put for each entry, so every value is normalized.
        view.putAll(map);
    }

    @Override
    public void clear() {
        plain().clear();
    }

    @Override
    @Nonnull
    public Set<String> keySet() {
        // The plain map's key set is returned, and by the Map contract it is backed by that map,
        // so removing a key from it removes the entry.
        return plain().keySet();
    }

    @Override
    @Nonnull
    public Collection<StructuredData> values() {
        // Values are read through the view's entry iterator and wrapped one by one.
        return view.values();
    }

    @Override
    @Nonnull
    public Set<Entry<String, StructuredData>> entrySet() {
        return view.entrySet();
    }

    public static class Deserializer extends JsonDeserializer<MapStructuredData> {
        @Override
        public MapStructuredData deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Reads the JSON as a generic Object, then passes it through normalize and wrap. Any
            // value for which isMap is false is rejected with StructuredDataException.
            final StructuredData data = wrap(normalize(ctxt.readValue(p, Object.class)));
            if (!data.isMap()) {
                throw new StructuredDataException("A JSON object was expected");
            }
            return data.asMap();
        }
    }
}
