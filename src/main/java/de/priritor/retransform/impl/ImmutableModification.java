/*
 * Value object for one recorded change to an attribute: its type, key and values. A null value
 * list is stored as an empty list. The caller's list is kept rather than copied, and getValues
 * returns a fresh unmodifiable view of it on each call.
 */
package de.priritor.retransform.impl;

import de.priritor.retransform.api.Modification;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class ImmutableModification implements Modification {

    private final Type type;
    private final String key;
    private final List<String> values;

    public ImmutableModification(Modification.Type type, String key, @Nullable List<String> values) {
        this.type = type;
        this.key = key;
        if (values == null) {
            this.values = Collections.emptyList();
        } else {
            this.values = values;
        }
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public List<String> getValues() {
        return Collections.unmodifiableList(values);
    }

}
