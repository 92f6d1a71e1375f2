package de.priritor.retransform.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The result of one {@link AttributeTransformer}: the values of the attribute, or a drop. {@link #isDrop()} means the
 * attribute is left out (not set), {@link #isDropAll()} that the whole user is dropped.
 */
public class AttributeTransformationResult {

    private final List<String> values;
    private final boolean drop;
    private final boolean dropAll;
    private final String message;

    private AttributeTransformationResult(List<String> values, boolean drop, boolean dropAll, String message) {
        // Copied into an unmodifiable list, so neither the caller's list nor users of getValues
        // can change it. Null becomes an empty list.
        this.values = values == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(values));
        // The flags are stored independently; nothing here prevents both being set, or values
        // being present alongside a drop.
        this.drop = drop;
        this.dropAll = dropAll;
        this.message = message;
    }

    /**
     * @param values the values; null counts as none
     * @param drop the attribute is left out
     * @param dropAll the whole user is dropped
     * @param message why, or null
     */
    @JsonCreator
    public static AttributeTransformationResult create(@JsonProperty("values") @Nullable List<String> values,
                                                       @JsonProperty("drop") boolean drop,
                                                       @JsonProperty("dropAll") boolean dropAll,
                                                       @JsonProperty("message") @Nullable String message) {
        return new AttributeTransformationResult(values, drop, dropAll, message);
    }

    @Nonnull
    public List<String> getValues() {
        return values;
    }

    /**
     * The first value, or null if there is none.
     */
    @JsonIgnore
    @Nullable
    public String getFirstValue() {
        // Also null when the first value is itself null, because the copy keeps null elements.
        return values.isEmpty() ? null : values.get(0);
    }

    public boolean isDrop() {
        return drop;
    }

    public boolean isDropAll() {
        return dropAll;
    }

    /**
     * Kept out of JSON, like getFirstValue, so no derived "empty" property is written alongside
     * values.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Nullable
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // The message part appears only when a message is set, e.g. "values=[a], drop=false,
        // dropAll=false".
        return "values=" + values + ", drop=" + drop + ", dropAll=" + dropAll + (message == null ? "" : ", message=" + message);
    }
}
