/*
 * Collects the settings of an attribute transformer chain through fluent setters that each return
 * the builder, and build() turns them into an AttributeTransformerChainImpl. Transformers keep the
 * order of the add calls, which is the order the chain runs them in. Unset flags stay false and
 * unset strings stay null.
 */
package de.priritor.retransform.impl;

import de.priritor.retransform.api.AttributeTransformerChain;
import de.priritor.retransform.impl.transformers.AbstractTransformer;

import java.util.ArrayList;
import java.util.List;

public class AttributeTransformerChainBuilder {

    private final List<AbstractTransformer> transformers = new ArrayList<>();
    private String attributeName;
    private boolean handleValuesAsExpressions;
    private String defaultTopLevelKey;

    public String getAttributeName() {
        return attributeName;
    }

    public AttributeTransformerChainBuilder add(AbstractTransformer attributeTransformer) {
        transformers.add(attributeTransformer);
        return this;
    }

    public AttributeTransformerChainBuilder attributeName(String attributeName) {
        this.attributeName = attributeName;
        return this;
    }

    /**
     * Whether the chain reads attribute names from its input data as path expressions, see
     * {@link IntermediateResultImpl}.
     */
    public AttributeTransformerChainBuilder handleValuesAsExpressions(boolean handleValuesAsExpressions) {
        this.handleValuesAsExpressions = handleValuesAsExpressions;
        return this;
    }

    public AttributeTransformerChainBuilder defaultTopLevelKey(String defaultTopLevelKey) {
        this.defaultTopLevelKey = defaultTopLevelKey;
        return this;
    }

    public AttributeTransformerChain build() {
        // attributeName may stay null only for a chain without transformers; for example, build()
        // on a fresh builder succeeds, but after one add without attributeName it throws.
        if (attributeName == null && !transformers.isEmpty()) {
            throw new IllegalStateException("attributeName must not be null");
        }
        return new AttributeTransformerChainImpl(transformers, attributeName, handleValuesAsExpressions, defaultTopLevelKey);

    }
}
