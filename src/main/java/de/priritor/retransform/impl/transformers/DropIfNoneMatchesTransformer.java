/*
 * Step that marks an intermediate result to be dropped unless at least one value under a key
 * matches one of a list of regular expressions. Patterns are compiled once in the constructor. A
 * bad pattern is not thrown but recorded by its index under "filters" in the validation result,
 * and transform's validation check keeps the step from running when validate reports it invalid.
 * Each match check goes through BoundedRegex with a time limit.
 */
package de.priritor.retransform.impl.transformers;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.retransform.api.IntermediateResult;
import de.priritor.retransform.api.TransformationFailedException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;

public class DropIfNoneMatchesTransformer extends AbstractTransformer {
    /**
     * Limit passed to BoundedRegex for each single value-and-pattern check; going over it fails
     * the whole transformation instead of deciding whether to drop.
     */
    public static final long TIMEOUT = 2000;
    private final String key;
    private final List<String> filters;
    /**
     * Holds only the patterns that compiled, so its indices can differ from those of filters once
     * a pattern fails.
     */
    private final List<Pattern> filterPatterns;
    private final ValidationResult validationResult;

    @JsonCreator
    public DropIfNoneMatchesTransformer(@Nonnull @JsonProperty("key") String key, @Nonnull @JsonProperty("filters") List<String> filters) {
        this.key = key;
        this.filters = filters;
        filterPatterns = new ArrayList<>();

        ValidationResult filterResult = ValidationResult.create();
        for (int i = 0; i < this.filters.size(); i++) {
            try {
                Pattern pattern = Pattern.compile(this.filters.get(i));
                filterPatterns.add(pattern);
            } catch (PatternSyntaxException e) {
                // Example: filters ["a+", "("] leave one compiled pattern and an error at index 1.
                filterResult.add(i, ValidationResult.create(ValidationMessage.create(e.getMessage()), null));
            }
        }

        validationResult = ValidationResult.create();
        validationResult.add("filters", filterResult);
    }


    @Override
    protected void actuallyTransform(IntermediateResult intermediateResult) throws TransformationFailedException {
        List<String> valueList = intermediateResult.get(key);
        for (String value : valueList) {
            for (Pattern currentPattern : filterPatterns) {
                try {
                    if (BoundedRegex.matches(currentPattern, value, TIMEOUT)) {
                        // The first match keeps the result. Nothing here resets the drop flag, so
                        // a drop set by an earlier step stays; an empty value list or an empty
                        // pattern list leads to a drop.
                        return;
                    }
                } catch (TimeoutExceededException e) {
                    throw new TransformationFailedException(e);
                }
            }

        }
        // no value matched any filter
        intermediateResult.setDrop(true);
    }

    public String getKey() {
        return key;
    }

    public List<String> getFilters() {
        return filters;
    }

    @Override
    public AbstractTransformer copy() {
        return new DropIfNoneMatchesTransformer(key, new ArrayList<>(filters));
    }

    @Override
    public ValidationResult validate() {
        return validationResult;
    }

}
