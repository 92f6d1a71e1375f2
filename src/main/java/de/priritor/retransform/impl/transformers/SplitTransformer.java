/*
 * Step that splits each value under one key by a separator and stores all the pieces, in order, as
 * the list under another key. The source values are not removed.
 */
package de.priritor.retransform.impl.transformers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.IntermediateResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class SplitTransformer extends AbstractTransformer {
    private final String key;
    private final String separator;
    private final String resultKey;

    @JsonCreator
    public SplitTransformer(@JsonProperty("separator") @Nonnull String separator, @JsonProperty("key") @Nonnull String key, @JsonProperty("resultKey") @Nonnull String resultKey) {
        this.separator = separator;
        this.key = key;
        this.resultKey = resultKey;
    }

    public String getKey() {
        return key;
    }

    public String getSeparator() {
        return separator;
    }

    public String getResultKey() {
        return resultKey;
    }

    @Override
    public AbstractTransformer copy(){
        return new SplitTransformer(separator, key, resultKey);
    }

    @Override
    protected void actuallyTransform(IntermediateResult intermediateResult) {
        List<String> sourceList = intermediateResult.get(key);

        List<String> splittedList = new ArrayList<>();

        for (String value : sourceList) {
            // String.split treats the separator as a regular expression and drops trailing empty
            // pieces: "a.b" with separator "." gives no pieces at all, while "a,,b," with ","
            // gives [a, , b].
            splittedList.addAll(Arrays.asList(value.split(separator)));
        }
        intermediateResult.set(resultKey, splittedList);
    }

    @Nonnull
    @Override
    public ValidationResult validate() {
        ValidationResult res = ValidationResult.create();
        // Each of the three settings is checked only for being empty, and each empty one adds its
        // own error.
        if (separator.isEmpty()) {
            res.addError("separator is empty");
        }
        if (key.isEmpty()) {
            res.addError("key is empty");
        }
        if (resultKey.isEmpty()) {
            res.addError("resultKey is emtpy");
        }
        return res;
    }
}
