/*
 * Step that lower-cases every value of every key in the intermediate result; it has no settings.
 */
package de.priritor.retransform.impl.transformers;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.IntermediateResult;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class ToLowerCaseTransformer extends AbstractTransformer {

    @Override
    protected void actuallyTransform(IntermediateResult intermediateResult) {
        for (String key : intermediateResult.keySet()) {
            // String.toLowerCase() uses the default locale, so the result can depend on the JVM's
            // locale; ["ABC", "Ä"] becomes [abc, ä].
            List<String> lowerCaseList = intermediateResult.get(key)
                    .stream().map(String::toLowerCase)
                    .collect(Collectors.toList());
            intermediateResult.set(key, lowerCaseList);
        }
    }

    @Override
    public AbstractTransformer copy(){
        return new ToLowerCaseTransformer();
    }

    @Nonnull
    @Override
    public ValidationResult validate() {
        return ValidationResult.create();
    }

}
