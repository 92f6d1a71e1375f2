package de.priritor.retransform.api;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.impl.AttributeTransformerChainBuilder;
import de.priritor.retransform.impl.AttributeTransformerChainDeserializer;
import de.priritor.retransform.impl.AttributeTransformerChainImpl;
import de.priritor.retransform.impl.transformers.AbstractTransformer;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An {@link AttributeTransformerChain} is a list of {@link AbstractTransformer}s. They are applied in the order of the
 * List. Each {@link AbstractTransformer} may read/modify a set of attributes to give an {@link IntermediateResult}.
 * After the last {@link AbstractTransformer}, the Attributes are converted into an {@link AttributeTransformerChainResult},
 * or, as an {@link AttributeTransformer}, into an {@link AttributeTransformationResult}.
 *
 */
@JsonDeserialize( using = AttributeTransformerChainDeserializer.class )
public interface AttributeTransformerChain extends AttributeTransformer {
    /***
     * Construct a {@link AttributeTransformerChainImpl AttributeTransformerChainImpl instance}
     * @param transformers the List of {@link AbstractTransformer}s
     * @param attributeName the name of the attribute
     */
    @JsonCreator
    public static AttributeTransformerChain create( @JsonProperty( "transformers" ) List<AbstractTransformer> transformers, @JsonProperty( "attributeName" ) String attributeName ) {
        // The JSON creator and plain construction both end up here, so the transformer list and
        // attribute name pass through unchanged to the implementation.
        return new AttributeTransformerChainImpl( transformers, attributeName );
    }

    /**
     * The name of the Attribute which is transformed.
     */
    @Nonnull
    public String getAttributeName();

    /**
     * Run the transformation and return the Result. The {@link AbstractTransformer}s in the chain are run and then
     * the {@link IntermediateResult} is converted into an {@link AttributeTransformerChainResult}.
     * @param attributes Map attributeName to List of Strings (the current attributes)
     */
    @Nonnull
    public AttributeTransformerChainResult transform( @Nonnull Map<String, List<String>> attributes ) throws TransformationFailedException;

    /**
     * The List of {@link AbstractTransformer}s in the chain
     */
    @Nonnull
    public List<AbstractTransformer> getTransformers();

    /**
     * returns a Builder which contains the same values
     */
    public AttributeTransformerChainBuilder toBuilder();

    /**
     * validates the {@link AttributeTransformerChain}.
     */
    @Nonnull
    ValidationResult validate();

    /**
     * creates a deep copy of an {@link AttributeTransformerChain}.
     */
    @Nullable
    static AttributeTransformerChain copy( @Nullable AttributeTransformerChain other ) {
        // A null chain copies to null instead of throwing, which lets optional config fields be
        // copied without a guard.
        if ( other == null ) {
            return null;
        }
        // Delegates to the copying constructor of the implementation; the result is always that
        // implementation type, whatever type the argument was.
        return new AttributeTransformerChainImpl( other );
    }

    /**
     * static method to construct a builder
     */
    static AttributeTransformerChainBuilder builder() {
        return new AttributeTransformerChainBuilder();
    }
}
