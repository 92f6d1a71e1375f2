/*
 * Step that copies the values of the first listed field holding at least one value to a result
 * key, trying the fields in the given order.
 */
package de.priritor.retransform.impl.transformers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.IntermediateResult;
import de.priritor.retransform.api.TransformationFailedException;

import java.util.ArrayList;
import java.util.List;

public class SelectFirstPresentTransformer extends AbstractTransformer{

    /**
     * Built once by the constructor and returned as is by validate.
     */
    private final ValidationResult validationResult = ValidationResult.create();
    private final List<String> fields;
    private final String key;

    @JsonCreator
    public SelectFirstPresentTransformer(@JsonProperty("fields") List<String> fields, @JsonProperty("key") String resultKey) {
        this.key = resultKey;
        // fields must not be null; copying it first keeps the caller's later changes out of this
        // step.
        this.fields = new ArrayList<>(fields);
        if(resultKey == null || resultKey.isEmpty()){
            validationResult.add("key", "Key must not be null or empty");
        }
        if(fields.isEmpty()){
            validationResult.add("fields", "Fields must not be empty");
        }
        if(fields.contains("") || fields.contains(null)){
            validationResult.add("fields", "Fields must not contain null or empty strings");
        }
    }

    @Override
    protected void actuallyTransform(IntermediateResult intermediateResult) throws TransformationFailedException {
        for (String currentField : fields) {
            List<String> currentValues = intermediateResult.get(currentField);
            // Example: fields [a, b, c] with a=[] and b=[x] set key to [x] and never look at c. If
            // every field is empty, key is left as it was.
            if (!currentValues.isEmpty()) {
                // The field's own list is passed on, not a copy.
                intermediateResult.set(key, currentValues);
                return;
            }
        }
    }

    public List<String> getFields() {
        return fields;
    }

    public String getKey() {
        return key;
    }

    @Override
    public AbstractTransformer copy(){
        return new SelectFirstPresentTransformer(fields, key);
    }

    @Override
    public ValidationResult validate() {
        return validationResult;
    }

}
