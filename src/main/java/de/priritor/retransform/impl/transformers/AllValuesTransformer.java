/*
 * Step that joins the values of several fields, in field order, into one list stored under a
 * result key.
 */
package de.priritor.retransform.impl.transformers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.IntermediateResult;

import java.util.ArrayList;
import java.util.List;

public class AllValuesTransformer extends AbstractTransformer {

    /**
     * Filled once in the constructor from the arguments and returned as is by validate, so
     * validation reflects only the settings given at construction.
     */
    private final ValidationResult validationResult = ValidationResult.create();

    private final List<String> fields;
    private final String key;

    @JsonCreator
    public AllValuesTransformer(@JsonProperty("fields") List<String> fields, @JsonProperty("key") String resultKey) {
        this.key = resultKey;
        // fields must not be null, because it is copied before any check; the copy keeps later
        // changes to the caller's list out of this step.
        this.fields = new ArrayList<>(fields);
        if (resultKey == null || resultKey.isEmpty()) {
            validationResult.add("key", "Key must not be null or empty");
        }
        if (fields.isEmpty()) {
            validationResult.add("fields", "Fields must not be empty");
        }
        if(fields.contains("") || fields.contains(null)){
            validationResult.add("fields", "Fields must not contain null or empty strings");
        }
    }

    @Override
    protected void actuallyTransform(IntermediateResult intermediateResult) {
        // Duplicates are kept: fields [a, b] with a=[x] and b=[x, y] give [x, x, y], which set
        // then stores under key.
        List<String> values = new ArrayList<>();
        for (String currentField : fields) {
            List<String> currentValues = intermediateResult.get(currentField);
            values.addAll(currentValues);
        }
        intermediateResult.set(key, values);
    }

    @Override
    public AbstractTransformer copy(){
        return new AllValuesTransformer(fields, key);
    }

    @Override
    public ValidationResult validate() {
        return validationResult;
    }


    public List<String> getFields() {
        return fields;
    }

    public String getKey() {
        return key;
    }
}
