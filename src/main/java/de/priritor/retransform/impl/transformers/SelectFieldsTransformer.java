/*
 * Step that removes each key of the intermediate result that is not in a configured list, so only
 * the selected fields remain.
 */
package de.priritor.retransform.impl.transformers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.IntermediateResult;
import de.priritor.retransform.api.TransformationFailedException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class SelectFieldsTransformer extends AbstractTransformer {

    private final List<String> keys;

    @JsonCreator
    public SelectFieldsTransformer(@JsonProperty("keys") List<String> keys) {
        // The keys are copied, so later changes to the caller's list do not reach this step; a
        // null list fails here.
        this.keys = new ArrayList<>(keys);
    }

    public SelectFieldsTransformer(String... keys) {
        this(Arrays.asList(keys));
    }

    @Override
    protected void actuallyTransform(IntermediateResult intermediateResult) throws TransformationFailedException {
        for (String key : intermediateResult.keySet()) {
            // Listed keys that are absent are not added: keys [a, c] on a result holding a and b
            // leave only a.
            if (!keys.contains(key)) {
                intermediateResult.remove(key);
            }
        }
    }

    public List<String> getKeys() {
        return keys;
    }

    @Nonnull
    @Override
    public ValidationResult validate() {
        return ValidationResult.create();
    }

    @Override
    public AbstractTransformer copy(){
        return new SelectFieldsTransformer(keys);
    }


}
