/*
 * Stands in for an attribute transformer chain that could not be built, and keeps the reason as a
 * message. Every transform call throws TransformationFailedException, getTransformers is empty,
 * and validate reports the message as its one error. Callers can therefore find the failure either
 * by validating first or by catching the exception when the chain is used.
 */
package de.priritor.retransform.impl;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.AttributeTransformationResult;
import de.priritor.retransform.api.AttributeTransformerChain;
import de.priritor.retransform.api.AttributeTransformerChainResult;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.impl.transformers.AbstractTransformer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public class InvalidAttributeTransformerChain implements AttributeTransformerChain {
    /**
     * Reason the chain is invalid; getMessage returns it, validate uses it as the error, and the
     * StructuredData variant puts it in the exception text.
     */
    private final String message;

    public InvalidAttributeTransformerChain(String message) {
        this.message = message;
    }

    public InvalidAttributeTransformerChain(Throwable cause) {
        // Only the cause's message is kept, not the cause itself, and it can be null if the
        // throwable has no message.
        this.message = cause.getMessage();
    }

    @Override
    public AttributeTransformerChainBuilder toBuilder() {
        return AttributeTransformerChain.builder();
    }

    @Nonnull
    @Override
    public String getAttributeName() {
        return "chain is invalid" ;
    }

    @Nonnull
    @Override
    public AttributeTransformerChainResult transform(@Nonnull Map<String, List<String>> mapping) throws TransformationFailedException {
        throw new TransformationFailedException("this AttributeTransformerChain is invalid");
    }

    @Nonnull
    @Override
    public AttributeTransformationResult transform(@Nonnull StructuredData data) throws TransformationFailedException {
        // Like the map variant, but naming why the chain could not be built.
        throw new TransformationFailedException("this AttributeTransformerChain is invalid: " + message);
    }

    @Nonnull
    @Override
    public List<AbstractTransformer> getTransformers() {
        return Collections.emptyList();
    }

    public String getMessage() {
        return message;
    }

    @Nonnull
    @Override
    public ValidationResult validate() {
        return ValidationResult.create().addError(message);
    }
}
