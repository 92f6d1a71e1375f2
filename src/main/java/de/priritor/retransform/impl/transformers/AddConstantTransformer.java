/*
 * Step that writes a fixed list of values under a fixed key of each intermediate result; both come
 * from JSON as key and values.
 */
package de.priritor.retransform.impl.transformers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.IntermediateResult;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class AddConstantTransformer extends AbstractTransformer {
    private final String key;
    private final List<String> values;

    @JsonCreator
    public AddConstantTransformer(@JsonProperty("key") String key, @JsonProperty("values") List<String> values) {
        this.key = key;
        // The list is stored as given, not copied, so later changes to the caller's list show up
        // in this step; copy() does build its own list.
        this.values = values;
    }

    @Override
    public AbstractTransformer copy(){
        return new AddConstantTransformer(key, new ArrayList<>(values));
    }

    public String getKey(){
        return key;
    }

    public List<String> getValues(){
        return values;
    }

    @Override
    protected void actuallyTransform(IntermediateResult intermediateResult) {
        // Hands this same list instance to IntermediateResult.add.
        intermediateResult.add(key, values);
    }

    @Nonnull
    @Override
    public ValidationResult validate() {
        // Key and values are checked separately, so both errors can appear together. A null inside
        // a non-empty list, for example ["a", null], gives one error that prints the whole list.
        ValidationResult res = ValidationResult.create();
        if(key == null){
            res.addError("Key is null");
        }else if(key.isEmpty()){
            res.addError("Key is empty");
        }
        if(values == null){
            res.addError("Values is null");
        }else if(values.isEmpty()){
            res.addError("Values to add are empty");
        }else if(values.contains(null)){
            res.addError("At least one of the values is null: "+values);
        }
        return res;
    }


}
