/*
 * Holds per-attribute transformation results and, separately, transformed attribute values as
 * string collections, and decides from the former whether the whole user is to be dropped.
 * Factories either wrap ready results or build passthrough values straight from connector and
 * auxiliary attribute maps, flattening every value to strings via valueOf. The private constructor
 * copies both maps into fresh HashMaps. A null argument therefore becomes an empty map, and later
 * changes to the caller's map don't reach the instance.
 */
package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.commons.data.StructuredData;
import de.priritor.retransform.api.AttributeTransformationResult;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * drop, dropAll and droppedAttribute are written to JSON but ignored when reading, because they
 * are computed from the transformation results. "initial" is written first.
 */
@JsonIgnoreProperties(value = {"drop", "dropAll", "droppedAttribute"}, allowGetters = true)
@JsonPropertyOrder(value = "initial")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TransformationResults {

    private final Map<String, AttributeTransformationResult> attributeTransformationResults;

    private final Map<String, Collection<String>> transformedAttributes;

    // Always the same empty map; nothing assigns it.
    private final Map<String, List<String>> initial = Collections.emptyMap();

    // No results means isDropAll is false, hence non-drop. create() ends in the same state,
    // because the constructor turns nulls into empty maps.
    public static TransformationResults createEmptyNonDrop() {
        return new TransformationResults(Collections.emptyMap(), Collections.emptyMap());
    }

    public static TransformationResults create() {
        return new TransformationResults(null, null);
    }

    public static TransformationResults create(String key, AttributeTransformationResult transformerChainResult) {
        return create(Collections.singletonMap(key, transformerChainResult));
    }

    public static TransformationResults create(Map<String, AttributeTransformationResult> transformerChainResults) {
        return new TransformationResults(transformerChainResults, null);
    }

    // Flattens both maps into string lists, connector first, so on a shared key the auxiliary
    // value wins. For example, connector {"dept": "A"} with auxiliary {"dept": ["B", "C"]} gives
    // dept ["B", "C"].
    public static TransformationResults createPassthrough(@Nullable Map<String, ?> connectorAttributes, @Nullable Map<String, ?> auxAttributes) {
        if (connectorAttributes == null && auxAttributes == null) {
            return createEmptyNonDrop();
        }

        Map<String, List<String>> result = new HashMap<>();
        fillResultMap(connectorAttributes, result);
        fillResultMap(auxAttributes, result);

        return new TransformationResults(null, result);
    }

    private static void fillResultMap(@Nullable Map<String, ?> dataMap, @Nonnull Map<String, List<String>> resultMap) {
        if (dataMap == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : dataMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            // A collection keeps one string per element. Any other value, null included, becomes a
            // one-element list, so a null value turns into ["null"].
            if (value instanceof Collection) {
                Collection<?> valueCollection = (Collection) value;
                List<String> stringValues = valueCollection.stream().map(TransformationResults::valueOf).collect(Collectors.toList());
                resultMap.put(key, stringValues);
            } else {
                resultMap.put(key, Collections.singletonList(valueOf(value)));
            }

        }
    }


    @JsonCreator
    public static TransformationResults create(@JsonProperty("transformerChainResults") Map<String, AttributeTransformationResult> transformerChainResults,
                                               @JsonProperty("transformedAttributes") Map<String, List<String>> transformedAttributes) {
        return new TransformationResults(transformerChainResults, transformedAttributes);
    }

    // Wraps one attribute's values, looked up as in getAttributeValueAsStringList, in a result
    // whose two flags are false.
    public static AttributeTransformationResult createPasstrough(@Nullable Map<String, ?> connectorAttributes, @Nullable Map<String, ?> auxAttributes, String key) {
        List<String> values = getAttributeValueAsStringList(connectorAttributes, auxAttributes, key);
        return AttributeTransformationResult.create(values, false, false, null);
    }

    // Unlike createPassthrough, the connector value takes precedence here. The auxiliary map is
    // consulted only when the connector has no non-null value for the key. If connectorAttributes
    // is null, the result is empty even when the auxiliary map holds the key. For example,
    // connector {} with auxiliary {"dept": ["X"]} gives ["X"].
    public static List<String> getAttributeValueAsStringList(@Nullable Map<String, ?> connectorAttributes, @Nullable Map<String, ?> auxAttributes, String key) {
        if (connectorAttributes != null) {
            Object valueAsObject = connectorAttributes.get(key);
            if (valueAsObject == null) {
                //If the value is not set, we fall back to auxiliary attributes
                if (auxAttributes == null) {
                    return Collections.emptyList();
                }
                valueAsObject = auxAttributes.get(key);
                if (valueAsObject == null) {
                    return Collections.emptyList();
                }
            }

            if (valueAsObject instanceof Collection) {
                Collection<?> valueAsCollection = (Collection) valueAsObject;
                // An empty collection yields Collections.emptyList(), which is immutable.
                if (valueAsCollection.isEmpty()) {
                    return Collections.emptyList();
                }
                return valueAsCollection.stream().map(TransformationResults::valueOf).collect(Collectors.toList());
            } else {
                return Collections.singletonList(valueOf(valueAsObject));
            }
        }
        return Collections.emptyList();
    }

    // The values of a connector's StructuredData are StructuredData themselves: their text is the plain value, not its
    // JSON. Any other value becomes its String.valueOf.
    private static String valueOf(Object value) {
        return value instanceof StructuredData ? ((StructuredData) value).asString() : String.valueOf(value);
    }

    // transformedAttributes accepts any map with Collection values, so both the List-valued maps
    // from the factories and those from the JSON creator fit.
    private TransformationResults(@Nullable Map<String, AttributeTransformationResult> attributeTransformationResults,
                                  @Nullable Map<String, ? extends Collection<String>> transformedAttributes) {
        this.attributeTransformationResults = new HashMap<>();
        if (attributeTransformationResults != null) {
            attributeTransformationResults.forEach(this.attributeTransformationResults::put);
        }

        this.transformedAttributes = new HashMap<>(); //TODO Guava Multimap
        if (transformedAttributes != null) {
            this.transformedAttributes.putAll(transformedAttributes);
        }

    }

    // True as soon as any attribute's result is dropAll.
    public boolean isDropAll() {
        return getDroppedAttribute() != null;
    }

    // Returns the key of the first dropAll result the HashMap iteration reaches. With several such
    // attributes, which one is returned is not fixed.
    @Nullable
    public String getDroppedAttribute() {
        return attributeTransformationResults.entrySet().stream().
                filter(en -> en.getValue().isDropAll()).
                map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public Map<String, List<String>> getInitial() {
        return initial;
    }

    public Map<String, Collection<String>> getTransformedAttributes() {
        return transformedAttributes;
    }

    public Map<String, AttributeTransformationResult> getAttributeTransformationResults() {
        return attributeTransformationResults;
    }

    // Exposes only the drop flags, the first value and the value list of a result, with JSON
    // properties in alphabetical order: drop, dropAll, first, list.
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
