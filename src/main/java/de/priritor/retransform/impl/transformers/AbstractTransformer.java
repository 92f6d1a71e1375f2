/*
 * Base type of every chain step, read from JSON polymorphically by the "type" names listed below.
 * Callers invoke transform, which validates the step first and only then passes the
 * IntermediateResult to the subclass's actuallyTransform. A subclass reached through transform can
 * therefore rely on a configuration that passed validation. copy gives a separate step with the
 * same settings, so a chain can be duplicated.
 */
package de.priritor.retransform.impl.transformers;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonSubTypes.Type;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import de.priritor.commons.validate.api.Validatable;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.IntermediateResult;
import de.priritor.retransform.api.TransformationFailedException;
import de.priritor.retransform.api.TransformerInvalidException;
import de.priritor.retransform.impl.transformers.fieldcombine.FieldCombineTransformer;
import de.priritor.retransform.impl.transformers.groovy.GroovyTransformer;
import de.priritor.retransform.impl.transformers.regex.RegexAndReplaceTransformer;

/**
 * One step of an {@link de.priritor.retransform.api.AttributeTransformerChain}: it reads and changes the attributes of
 * an {@link IntermediateResult}.
 * The "type" property selects the concrete subclass on deserialization; renaming a name below
 * breaks reading stored configurations that use it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @Type(value = GroovyTransformer.class, name = "GROOVY"),
        @Type(value = AddConstantTransformer.class, name = "ADD_CONSTANT"),
        @Type(value = RegexAndReplaceTransformer.class, name = "REGEX_AND_REPLACEMENT"),
        @Type(value = FieldCombineTransformer.class, name = "FIELD_COMBINE"),
        @Type(value = ToLowerCaseTransformer.class, name = "TO_LOWERCASE"),
        @Type(value = SplitTransformer.class, name = "SPLIT"),
        @Type(value = SelectFieldsTransformer.class, name = "SELECT"),
        @Type(value = FilterTransformer.class, name = "FILTER"),
        @Type(value = DropIfNoneMatchesTransformer.class, name = "DROP_IF_NONE_MATCHES"),
        @Type(value = SelectFirstPresentTransformer.class, name = "FIRST"),
        @Type(value = AllValuesTransformer.class, name = "ALL_VALUES")

})

@JsonPropertyOrder({ "type" })

public abstract class AbstractTransformer implements Validatable {
    // Validation runs on every call, not once. A step whose validate() is not valid throws
    // TransformerInvalidException carrying the full ValidationResult, and the intermediate result
    // is left untouched.
    public void transform(IntermediateResult intermediateResult) throws TransformationFailedException {
        ValidationResult res = validate();
        if (!res.isValid()) {
            throw new TransformerInvalidException(res);
        }
        actuallyTransform(intermediateResult);
    }

    // Changes the shared IntermediateResult in place; transform calls it only after validation
    // passed.
    protected abstract void actuallyTransform(IntermediateResult intermediateResult) throws TransformationFailedException;

    // Returns a new step with equal settings; each subclass here that has list settings gives the
    // copy its own list.
    public abstract AbstractTransformer copy();
}
