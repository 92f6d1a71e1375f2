package de.priritor.retransform.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.priritor.retransform.impl.transformers.AbstractTransformer;
import de.priritor.revalidate.api.Validatable;

@JsonTypeInfo( use = JsonTypeInfo.Id.NAME, property = "type" )
@JsonSubTypes( {
    // Only AbstractTransformer is registered as a subtype here, under the type name "BASE"; JSON
    // naming any other "type" value has no mapping at this level.
    @JsonSubTypes.Type( value = AbstractTransformer.class, name = "BASE" )
} )
public interface AttributeTransformer extends Validatable {
    /**
     * Transform the intermediate Result.
     * 
     * @param toTransform
     * @throws TransformationFailedException
     */
    public void transform( IntermediateResult toTransform ) throws TransformationFailedException;

    // Callers such as the chain's copy rely on this for a deep copy, so an implementation must not
    // share mutable state with the original.
    public AttributeTransformer copy();
}
