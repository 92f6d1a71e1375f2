package de.priritor.retransform.impl;

import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.AttributeTransformerChain;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable builder; the transformers are applied in the order they were added.
 */
public class AttributeTransformerChainBuilder {

    private final List<AttributeTransformer> transformers = new ArrayList<>();
    private String attributeName;

    public String getAttributeName() {
        return attributeName;
    }

    public AttributeTransformerChainBuilder add(AttributeTransformer attributeTransformer) {
        transformers.add(attributeTransformer);
        return this;
    }

    public AttributeTransformerChainBuilder attributeName(String attributeName) {
        this.attributeName = attributeName;
        return this;
    }

    public AttributeTransformerChain build() {
        // An empty chain may be built without an attribute name, but a chain with transformers may
        // not.
        if (attributeName == null && !transformers.isEmpty()) {
            throw new IllegalStateException("attributeName must not be null");
        }
        return AttributeTransformerChain.create(transformers, attributeName);

    }
}
