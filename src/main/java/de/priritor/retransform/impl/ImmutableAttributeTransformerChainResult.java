/*
 * Result of running a chain over an attribute map: the final values of one attribute, the drop
 * flag, the per-transformer protocols, the total duration and the input values. The initial map is
 * deep-copied on construction, and getList wraps the values in an unmodifiable view, while the
 * protocol list and the initial map are returned as held. When serialized by Jackson,
 * attributeName, initial and transformerProtocols come first.
 */
package de.priritor.retransform.impl;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import de.priritor.retransform.api.AttributeTransformerChainResult;
import de.priritor.retransform.api.TransformerProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

@JsonPropertyOrder({"attributeName", "initial", "transformerProtocols"})
public class ImmutableAttributeTransformerChainResult implements AttributeTransformerChainResult {

    private final String attributeName;
    private final List<String> resultList;
    private final boolean drop;
    private final List<TransformerProtocol> transformerProtocols;
    private final long duration;
    private final Map<String, List<String>> initial = new HashMap<>();

    public ImmutableAttributeTransformerChainResult(String attributeName, List<String> resultList, boolean drop, List<TransformerProtocol> transformerProtocols, long duration, Map<String, List<String>> initialValues) {
        this.attributeName = attributeName;
        this.resultList = resultList;
        this.drop = drop;
        this.transformerProtocols = transformerProtocols;
        this.duration = duration;
        // A null map leaves initial empty.
        if (initialValues != null) {
            initialValues.forEach((k,v) -> initial.put(k, new ArrayList<>(v)));
        }
    }

    @Override
    public boolean isDrop() {
        return drop;
    }

    @Override
    @Nullable
    public String getFirst() {
        // A missing and an empty result both give null; for example, null and [] both return null,
        // and ["x","y"] returns "x".
        if (resultList == null || resultList.isEmpty()) {
            return null;
        }
        return resultList.get(0);
    }

    @Override
    @Nullable
    public List<String> getList() {
        return resultList == null ? null : Collections.unmodifiableList(resultList);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public List<TransformerProtocol> getTransformerProtocols() {
        return transformerProtocols;
    }

    @Override
    public String getAttributeName() {
        return attributeName;
    }

    @Override
    public Map<String, List<String>> getInitial() {
        return initial;
    }
}
