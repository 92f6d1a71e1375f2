package de.priritor.retransform.api;

import de.priritor.commons.data.StructuredData;

/**
 * Produces the values of one target attribute from the input data (e.g. the keys "con", "saml", "existing",
 * "identifier", "aux" of a sync or login). Made by
 * {@link de.priritor.retransform.config.AttributeTransformationConfigTranslator}.
 */
public interface AttributeTransformer {
    /**
     * Transform the input data into the values of the attribute.
     * 
     * @param toTransform the input data; it is not changed
     * @throws TransformationFailedException
     */
    public AttributeTransformationResult transform( StructuredData toTransform ) throws TransformationFailedException;
}
