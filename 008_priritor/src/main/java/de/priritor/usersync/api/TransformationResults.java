/*
 * Holds the outcome of transforming a user's attributes: per-attribute transformer results keyed
 * by attribute name, plus a map of attribute names to their string values. Every static factory
 * funnels into the private constructor, which copies the given maps into fresh HashMaps and treats
 * null as empty. Passthrough helpers turn raw attribute maps, whose values may be scalars or
 * collections, into string lists. Drop state is derived on demand from the stored results, and
 * Jackson reads instances back through the annotated creator.
 */
package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.retransform.api.AttributeTransformationResult;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * With allowGetters, dropAll and droppedAttribute are still written from their getters but ignored
 * when reading, so the creator never has to accept them; NON_NULL omits droppedAttribute when
 * nothing drops.
 */
@JsonIgnoreProperties(value = {"drop", "dropAll", "droppedAttribute"}, allowGetters = true)
@JsonPropertyOrder("initial")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TransformationResults {

    private final Map<String, AttributeTransformationResult> attributeTransformationResults;
    private final Map<String, Collection<String>> transformedAttributes;

    // Always the empty map; it is only read through getInitial and is serialized first because of
    // the property order above.
    @SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
    private final Map<String, List<String>> initial = Collections.emptyMap();

    /**
     * Create a TransformationResults that does not drop anything
     * and does not contain any attribute.
     *
     * @return The new TransformationResults
     */
    public static TransformationResults createEmptyNonDrop() {
        // Gives the same state as create(), since the constructor turns both maps into new empty
        // HashMaps.
        return new TransformationResults(Collections.emptyMap(), Collections.emptyMap());
    }

    public static TransformationResults create() {
        return new TransformationResults(null, null);
    }

    public static TransformationResults create(String key, AttributeTransformationResult transformerChainResult) {
        return create(Collections.singletonMap(key, transformerChainResult));
    }

    // transformedAttributes stays empty; the given map is copied, so later changes to it are not
    // seen here.
    public static TransformationResults create(Map<String, AttributeTransformationResult> transformerChainResults) {
        return new TransformationResults(transformerChainResults, null);
    }

    public static TransformationResults createPassthrough(@Nullable Map<String, ?> connectorAttributes,
                                                          @Nullable Map<String, ?> auxAttributes) {
        // Only when both are null is the result empty; a single null map is just skipped by
        // fillResultMap.
        if (connectorAttributes == null && auxAttributes == null) {
            return createEmptyNonDrop();
        }

        Map<String, List<String>> result = new HashMap<>();

        // Order matters: aux values are put after connector values, so on a shared key the aux
        // value wins, e.g. connector {mail=a} and aux {mail=[b, c]} give {mail=[b, c]}.
        fillResultMap(connectorAttributes, result);
        fillResultMap(auxAttributes, result);

        return new TransformationResults(null, result);
    }

    private static void fillResultMap(@Nullable Map<String, ?> dataMap,
                                      @Nonnull Map<String, List<String>> resultMap) {
        if (dataMap == null) {
            return;
        }

        for (Map.Entry<String, ?> entry : dataMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // Collections keep their element order and are converted element by element; any other
            // value becomes a one-element list, and String.valueOf turns null into "null".
            if (value instanceof Collection<?>) {
                Collection<?> valueCollection = (Collection<?>)value;
                List<String> stringValues = valueCollection
                        .stream()
                        .map(String::valueOf)
                        .collect(Collectors.toList());

                resultMap.put(key, stringValues);
            }
            else {
                resultMap.put(key, Collections.singletonList(String.valueOf(value)));
            }
        }
    }

    // Jackson calls this creator with the two JSON properties; an absent one arrives as null and
    // becomes an empty map.
    @SuppressWarnings("unused")
    @JsonCreator
    public static TransformationResults create(
            @JsonProperty("transformerChainResults")
            Map<String, AttributeTransformationResult> transformerChainResults,
            @JsonProperty("transformedAttributes")
            Map<String, List<String>> transformedAttributes
    ) {
        return new TransformationResults(transformerChainResults, transformedAttributes);
    }

    // Builds a single-attribute result from the looked-up values, passing false, false and null
    // for the remaining arguments of AttributeTransformationResult.create.
    @SuppressWarnings("unused")
    public static AttributeTransformationResult createPasstrough(@Nullable Map<String, ?> connectorAttributes,
                                                          @Nullable Map<String, ?> auxAttributes, String key) {
        List<String> values = getAttributeValueAsStringList(connectorAttributes, auxAttributes, key);
        return AttributeTransformationResult.create(values, false, false, null);
    }

    public static List<String> getAttributeValueAsStringList(@Nullable Map<String, ?> connectorAttributes,
            @Nullable Map<String, ?> auxAttributes, String key) {
        // The aux map is only consulted when the connector map is non-null and has no non-null
        // value for the key; with a null connector map the result is empty even if aux holds the
        // key.
        if (connectorAttributes != null) {
            Object valueAsObject = connectorAttributes.get(key);

            if (valueAsObject == null) {
                if (auxAttributes == null) {
                    return Collections.emptyList();
                }

                valueAsObject = auxAttributes.get(key);

                if (valueAsObject == null) {
                    return Collections.emptyList();
                }
            }

            // Example: {uid=42} gives ["42"], {groups=[a, b]} gives ["a", "b"], and an empty
            // collection gives the shared immutable empty list.
            if (valueAsObject instanceof Collection<?>) {
                Collection<?> valueAsCollection = (Collection<?>)valueAsObject;

                if (valueAsCollection.isEmpty()) {
                    return Collections.emptyList();
                }

                return valueAsCollection
                        .stream()
                        .map(String::valueOf)
                        .collect(Collectors.toList());
            }
            else {
                return Collections.singletonList(String.valueOf(valueAsObject));
            }
        }
        else {
            return Collections.emptyList();
        }
    }

    // Accepting any Collection-valued map lets passthrough lists and deserialized lists share one
    // field; both inputs are copied entry by entry into maps this object owns.
    private TransformationResults(
            @Nullable
            Map<String, AttributeTransformationResult> attributeTransformationResults,
            @Nullable
            Map<String, ? extends Collection<String>> transformedAttributes) {
        this.attributeTransformationResults = new HashMap<>();
        if (attributeTransformationResults != null) {
            attributeTransformationResults.forEach(this.attributeTransformationResults::put);
        }

        this.transformedAttributes = new HashMap<>();
        if (transformedAttributes != null) {
            this.transformedAttributes.putAll(transformedAttributes);
        }
    }

    public boolean isDropAll() {
        return getDroppedAttribute() != null;
    }

    /**
     * Returns the attribute that has caused the drop.
     * If no such attribute exists, null will be returned instead.
     *
     * @return The attribute that has caused drop or null.
     */
    @Nullable
    public String getDroppedAttribute() {
        // Scans a HashMap, so when several attributes drop all, which key is returned follows hash
        // order, not insertion order.
        return attributeTransformationResults
                .entrySet()
                .stream()
                .filter(en -> en.getValue().isDropAll())
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }

    public Map<String, List<String>> getInitial() {
        return initial;
    }

    // Returns the held map itself, not a copy, so callers that change it change this object.
    public Map<String, Collection<String>> getTransformedAttributes() {
        return transformedAttributes;
    }

    public Map<String, AttributeTransformationResult> getAttributeTransformationResults() {
        return attributeTransformationResults;
    }

    // Read-only view of one result whose properties are written in alphabetic order (drop,
    // dropAll, first, list); each getter forwards to the wrapped result at call time.
    @JsonPropertyOrder(alphabetic = true)
    static class MinimizedAttributeTransformationResult {
        private final AttributeTransformationResult result;

        public MinimizedAttributeTransformationResult(AttributeTransformationResult result) {
            this.result = result;
        }

        public boolean isDrop() {
            return result.isDrop();
        }

        public boolean isDropAll() {
            return result.isDropAll();
        }

        @Nullable
        public String getFirst() {
            return result.getFirstValue();
        }

        public List<String> getList() {
            return result.getValues();
        }
    }
}
