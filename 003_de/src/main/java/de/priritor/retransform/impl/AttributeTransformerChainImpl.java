package de.priritor.retransform.impl;

import de.priritor.retransform.api.AttributeTransformer;
import de.priritor.retransform.api.AttributeTransformerChain;
import de.priritor.retransform.api.AttributeTransformerChainResult;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.api.TransformerProtocol;
import de.priritor.revalidate.api.ValidationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Ordered chain of transformers that produce the values of one target attribute.
 */
public class AttributeTransformerChainImpl implements AttributeTransformerChain {

    private final List<AttributeTransformer> transformers;
    private final String attributeName;

    public AttributeTransformerChainImpl(@Nonnull List<AttributeTransformer> transformers, @Nonnull String attributeName) {
        this.transformers = transformers;
        this.attributeName = attributeName;
    }

    /**
     * Copy constructor: each transformer is copied, so changing the copy leaves the source chain
     * untouched.
     */
    public AttributeTransformerChainImpl(AttributeTransformerChain other) {
        this.attributeName = other.getAttributeName();
        this.transformers = other.getTransformers().stream().map(AttributeTransformer::copy).collect(Collectors.toList());
    }


    @Override
    @Nonnull
    public AttributeTransformerChainBuilder toBuilder() {
        // The builder receives the same transformer instances, not copies.
        AttributeTransformerChainBuilder ret = AttributeTransformerChain.builder();
        ret.attributeName(attributeName);
        for (AttributeTransformer transformer : transformers) {
            ret.add(transformer);
        }
        return ret;
    }

    @Override
    @Nonnull
    public String getAttributeName() {
        return attributeName;
    }

    @Override
    @Nonnull
    public List<AttributeTransformer> getTransformers() {
        return transformers;
    }

    @Nonnull
    @Override
    public AttributeTransformerChainResult transform(@Nonnull Map<String, List<String>> mapping) throws TransformationFailedException {
        long chainStart = System.currentTimeMillis();
        // A deep snapshot of the input, taken before any transformer runs, so the result can
        // report the original values.
        Map<String, List<String>> initialValues = new HashMap<>();
        mapping.forEach((k, v) -> initialValues.put(k, new ArrayList<>(v)));
        List<TransformerProtocol> transformerProtocols = new ArrayList<>();
        IntermediateResultImpl intermediateResult = new IntermediateResultImpl(mapping);
        for (AttributeTransformer transformer : transformers) {
            // One protocol per transformer, named after its simple class name, records the changes
            // it makes.
            TransformerProtocolImpl transformerProtocol = new TransformerProtocolImpl(transformer.getClass().getSimpleName());
            transformerProtocols.add(transformerProtocol);
            // Must be set before transform, so each modification is logged against the transformer
            // that made it.
            intermediateResult.setTransformerProtocol(transformerProtocol);
            long transformerStart = System.currentTimeMillis();
            transformer.transform(intermediateResult);
            transformerProtocol.setDuration(System.currentTimeMillis() - transformerStart);
            // Dropping stops the chain at once; later transformers neither run nor get protocols.
            if (intermediateResult.isDrop()) {
                return new ImmutableAttributeTransformerChainResult(getAttributeName(), intermediateResult.getResult(attributeName), true, transformerProtocols, System.currentTimeMillis() - chainStart, initialValues);
            }
        }

        return new ImmutableAttributeTransformerChainResult(getAttributeName(), intermediateResult.getResult(attributeName), false, transformerProtocols, System.currentTimeMillis() - chainStart, initialValues);
    }

    @Nonnull
    @Override
    public ValidationResult validate() {
        ValidationResult result = ValidationResult.create();
        // The validation results of all transformers are merged into one.
        transformers.forEach(transformer -> result.add(transformer.validate()));
        return result;
    }
}
