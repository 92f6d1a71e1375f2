/*
 * Working state shared by a chain's transformers: a map from attribute name to values, a drop
 * flag, and the protocol of the running transformer, on which every set, add and remove is
 * recorded. In map mode all attributes are loaded up front; in expression mode a key is resolved
 * from the StructuredData on first access. settledKeys stops a key from being resolved again once
 * it was read, written or removed.
 */
package de.priritor.retransform.impl;

import de.priritor.commons.data.StructuredData;
import de.priritor.retransform.api.IntermediateResult;
import de.priritor.retransform.api.Modification;
import de.priritor.retransform.api.TransformerProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IntermediateResultImpl implements IntermediateResult {

    private boolean drop = false;
    private final Map<String, List<String>> attributeMap = new HashMap<>();
    /**
     * Placeholder until the chain sets each step's protocol; changes made before that are recorded
     * here.
     */
    private TransformerProtocol transformerProtocol = new TransformerProtocolImpl("NOT_SET_YET");
    private final StructuredData data;
    private final boolean handleValuesAsExpressions;
    private final String defaultTopLevelKey;
    /**
     * Keys that were read, written or removed; with expressions only the others are still read from the data.
     */
    private final Set<String> settledKeys = new HashSet<>();

    public IntermediateResultImpl(Map<String, List<String>> attributes) {
        this(attributes, null, false, null);
    }

    /**
     * Without expressions the attributes are the top-level entries of the data, as in an attribute map; with
     * expressions an attribute name is a path expression, read from the data when it is first asked for.
     */
    public IntermediateResultImpl(StructuredData data, boolean handleValuesAsExpressions, @Nullable String defaultTopLevelKey) {
        // In expression mode nothing is loaded up front; otherwise the data is converted by
        // Utils.toAttributes.
        this(handleValuesAsExpressions ? Collections.emptyMap() : Utils.toAttributes(data), data, handleValuesAsExpressions, defaultTopLevelKey);
    }

    private IntermediateResultImpl(Map<String, List<String>> attributes, StructuredData data, boolean handleValuesAsExpressions,
                                   String defaultTopLevelKey) {
        this.data = data;
        this.handleValuesAsExpressions = handleValuesAsExpressions;
        this.defaultTopLevelKey = defaultTopLevelKey;
        attributes.forEach((k,v) -> {
            // Keys with a null list are skipped, so they are absent rather than empty; the other
            // lists are copied.
            if (v != null) {
                attributeMap.put(k, new ArrayList<>(v));
            }
        });
    }

    /**
     * The stored values of the key; with expressions, a key not seen before is first read from the data (an
     * expression that fails throws {@link de.priritor.commons.data.StructuredDataException}).
     */
    private List<String> lookup(String key) {
        // Set.add returns false for a known key, so each key is resolved at most once: a second
        // get("a.b") reads only the map, and after remove("x") a later lookup("x") stays empty
        // instead of reading the data again.
        if (handleValuesAsExpressions && settledKeys.add(key)) {
            List<String> values = Utils.resolve(data, key, true, defaultTopLevelKey);
            if (values != null) {
                attributeMap.put(key, values);
            }
        }
        return attributeMap.get(key);
    }

    public void setTransformerProtocol(TransformerProtocol transformerProtocol) {
        this.transformerProtocol = transformerProtocol;
    }

    @Override
    public boolean isDrop() {
        return drop;
    }

    @Override
    public void setDrop(boolean drop) {
        this.drop = drop;
    }

    @Override
    public String getFirst(@Nonnull String key) {
        List<String> list = lookup(key);
        if (list == null || list.isEmpty()) {
            return null;
        } else {
            return list.get(0);
        }
    }

    @Nonnull
    @Override
    public List<String> get(@Nonnull String key) {
        List<String> list = lookup(key);
        if (list == null) {
            // An absent key yields a new empty list; the copy keeps callers from changing the
            // stored values.
            return new ArrayList<>();
        }
        return new ArrayList<>(list);
    }

    @Override
    public void set(@Nonnull String key, List<String> values) {
        // Settling without a lookup means that, in expression mode, set never reads the data for
        // this key. values must be non-null, as the ArrayList constructor needs.
        settledKeys.add(key);
        attributeMap.put(key, new ArrayList<>(values));
        transformerProtocol.add(Modification.set(key, values));
    }

    @Override
    public void setSingle(@Nonnull String key, String value) {
        List<String> list = new ArrayList<>();
        list.add(value);
        settledKeys.add(key);
        attributeMap.put(key, list);
        transformerProtocol.add(Modification.set(key, list));
    }

    @Override
    public void add(@Nonnull String key, List<String> values) {
        // The lookup comes first so that, in expression mode, add appends to the values from the
        // data instead of replacing them; for example, data ["a"] plus add("k","b") gives
        // ["a","b"].
        lookup(key);
        List<String> list = attributeMap.computeIfAbsent(key, k -> new ArrayList<>());
        list.addAll(values);
        transformerProtocol.add(Modification.add(key, values));
    }

    @Override
    public void add(@Nonnull String key, String value) {
        lookup(key);
        List<String> list = attributeMap.computeIfAbsent(key, k -> new ArrayList<>());
        list.add(value);
        transformerProtocol.add(Modification.add(key, value));
    }

    @Override
    public void remove(@Nonnull String key) {
        // Settling the key stops a later lookup from reading the removed attribute back from the
        // data.
        settledKeys.add(key);
        attributeMap.remove(key);
        transformerProtocol.add(Modification.remove(key));
    }

    @Override
    public List<String> getResult(@Nonnull String key) {
        // Unlike get, returns the stored list itself, or null when the key is absent.
        return lookup(key);
    }

    @Nonnull
    @Override
    public Set<String> keySet() {
        // Holds only keys that were loaded or written; in expression mode, paths never read are
        // missing.
        return new HashSet<>(attributeMap.keySet());
    }

    @Override
    public StructuredData getData() {
        return data;
    }

    @Override
    public String getDefaultTopLevelKey() {
        return defaultTopLevelKey;
    }
}
