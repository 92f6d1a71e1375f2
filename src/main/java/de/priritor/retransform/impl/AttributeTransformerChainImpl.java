/*
 * Runs an ordered list of transformers over one shared IntermediateResultImpl to compute the
 * values of a single target attribute. An attribute map yields a result with timings,
 * per-transformer protocols and a snapshot of the input; StructuredData may instead be read
 * through path expressions. run() stops at the first transformer that sets the drop flag. The copy
 * constructor copies each transformer, and validate() gathers the transformers' own results.
 */
package de.priritor.retransform.impl;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.data.StructuredDataException;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformerChain;
import de.priritor.retransform.api.AttributeTransformerChainResult;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.api.TransformerProtocol;
import de.priritor.retransform.impl.transformers.AbstractTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AttributeTransformerChainImpl implements AttributeTransformerChain {

    private final List<AbstractTransformer> transformers;
    private final String attributeName;
    /**
     * How {@link #transform(StructuredData)} reads attributes from its input, see {@link IntermediateResultImpl}.
     */
    private final boolean handleValuesAsExpressions;
    /**
     * Handed to IntermediateResultImpl for resolving expressions; null when the two-argument
     * constructor is used.
     */
    private final String defaultTopLevelKey;

    public AttributeTransformerChainImpl(@Nonnull List<AbstractTransformer> transformers, @Nonnull String attributeName) {
        this(transformers, attributeName, false, null);
    }

    public AttributeTransformerChainImpl(@Nonnull List<AbstractTransformer> transformers, @Nonnull String attributeName,
                                         boolean handleValuesAsExpressions, @Nullable String defaultTopLevelKey) {
        this.transformers = transformers;
        this.attributeName = attributeName;
        this.handleValuesAsExpressions = handleValuesAsExpressions;
        this.defaultTopLevelKey = defaultTopLevelKey;
    }

    public AttributeTransformerChainImpl(AttributeTransformerChain other) {
        this.attributeName = other.getAttributeName();
        this.transformers = other.getTransformers().stream().map(AbstractTransformer::copy).collect(Collectors.toList());
        // The expression settings can only be taken from another AttributeTransformerChainImpl;
        // any other implementation gives false and null.
        this.handleValuesAsExpressions = other instanceof AttributeTransformerChainImpl && ((AttributeTransformerChainImpl) other).handleValuesAsExpressions;
        this.defaultTopLevelKey = other instanceof AttributeTransformerChainImpl ? ((AttributeTransformerChainImpl) other).defaultTopLevelKey : null;
    }


    @Override
    @Nonnull
    public AttributeTransformerChainBuilder toBuilder() {
        // The builder receives the same transformer instances, whereas the copy constructor copies
        // each one.
        AttributeTransformerChainBuilder ret = AttributeTransformerChain.builder();
        ret.attributeName(attributeName).handleValuesAsExpressions(handleValuesAsExpressions).defaultTopLevelKey(defaultTopLevelKey);
        for (AbstractTransformer transformer : transformers) {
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
    public List<AbstractTransformer> getTransformers() {
        return transformers;
    }

    @Nonnull
    @Override
    public AttributeTransformerChainResult transform(@Nonnull Map<String, List<String>> mapping) throws TransformationFailedException {
        long chainStart = System.currentTimeMillis();
        // Snapshot of the input lists, reported as the result's initial values before any
        // transformer changes them.
        Map<String, List<String>> initialValues = new HashMap<>();
        mapping.forEach((k, v) -> initialValues.put(k, new ArrayList<>(v)));
        List<TransformerProtocol> transformerProtocols = new ArrayList<>();
        IntermediateResultImpl intermediateResult = run(new IntermediateResultImpl(mapping), transformerProtocols);
        // The result is read even after a drop, and the drop flag is passed along with it; the
        // duration spans the whole chain in milliseconds.
        return new ImmutableAttributeTransformerChainResult(getAttributeName(), intermediateResult.getResult(attributeName), intermediateResult.isDrop(), transformerProtocols, System.currentTimeMillis() - chainStart, initialValues);
    }

    /**
     * Runs the chain over the input data. A drop of the intermediate result (e.g. no value matched the required ones)
     * drops the whole user; an attribute that is absent at the end is dropped (left out).
     */
    @Nonnull
    @Override
    public AttributeTransformationResult transform(@Nonnull StructuredData data) throws TransformationFailedException {
        List<TransformerProtocol> transformerProtocols = new ArrayList<>();
        IntermediateResultImpl intermediateResult = new IntermediateResultImpl(data, handleValuesAsExpressions, defaultTopLevelKey);
        try {
            // With expressions an attribute is read from the data only when asked for; the chain's
            // own attribute is read in first, so steps that work on all present keys (e.g. lower
            // case) see it, as they see every attribute without expressions.
            intermediateResult.get(attributeName);
            run(intermediateResult, transformerProtocols);
        } catch (StructuredDataException e) {
            // an expression that cannot be evaluated
            throw new TransformationFailedException(e);
        }
        if (intermediateResult.isDrop()) {
            // Never empty here: drop starts false and only a transformer can set it, and run()
            // breaks right after that transformer. For example, with A, B and C where B drops, the
            // protocols are A and B, and the message names B's recorded type.
            String droppedBy = transformerProtocols.get(transformerProtocols.size() - 1).getTransformerType();
            return AttributeTransformationResult.create(null, true, true, "User was dropped by " + droppedBy + " of " + attributeName);
        }
        List<String> values = intermediateResult.getResult(attributeName);
        // A null list means the attribute is absent, so it is flagged to be left out, while an
        // empty list is a present attribute with no values.
        return AttributeTransformationResult.create(values, values == null, false, null);
    }

    private IntermediateResultImpl run(IntermediateResultImpl intermediateResult, List<TransformerProtocol> transformerProtocols) throws TransformationFailedException {
        for (AbstractTransformer transformer : transformers) {
            // Each step gets its own protocol, so the changes made through the intermediate result
            // are recorded per transformer.
            TransformerProtocolImpl transformerProtocol = new TransformerProtocolImpl(transformer.getClass().getSimpleName());
            transformerProtocols.add(transformerProtocol);
            intermediateResult.setTransformerProtocol(transformerProtocol);
            long transformerStart = System.currentTimeMillis();
            transformer.transform(intermediateResult);
            // Set only when the transformer returns normally.
            transformerProtocol.setDuration(System.currentTimeMillis() - transformerStart);
            // Transformers after the one that dropped never run.
            if (intermediateResult.isDrop()) {
                break;
            }
        }
        return intermediateResult;
    }

    @Nonnull
    @Override
    public ValidationResult validate() {
        ValidationResult result = ValidationResult.create();
        // The validation results of all transformers are listed by their position in the chain.
        for (int i = 0; i < transformers.size(); i++) {
            result.add(i, transformers.get(i).validate());
        }
        return result;
    }
}
