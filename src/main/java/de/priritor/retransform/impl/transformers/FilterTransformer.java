/*
 * Step that keeps or removes the values under one key, depending on whether they match any of a
 * list of regular expressions. With whitelist true only the matching values survive; with
 * whitelist false the matching values are removed. Patterns are compiled once in the constructor,
 * with compile errors recorded per index in the validation result. Each match check goes through
 * BoundedRegex with a time limit, and the filtered list is written back under the same key.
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

public class FilterTransformer extends AbstractTransformer {
    public static final long TIMEOUT = 2000;
    /**
     * When the JSON leaves it out, it is false, since the parameter is a primitive boolean.
     */
    private final boolean whitelist;
    private final String key;
    private final List<String> filters;
    /**
     * Holds only the compiled patterns; with an empty list no value counts as matched.
     */
    private final List<Pattern> filterPatterns;
    private final ValidationResult validationResult;

    @JsonCreator
    public FilterTransformer(@Nonnull @JsonProperty("key") String key, @Nonnull @JsonProperty("filters") List<String> filters,
                             @JsonProperty("whitelist") boolean whitelist) {
        this.key = key;
        this.filters = filters;
        this.filterPatterns = new ArrayList<>();
        this.whitelist = whitelist;
        ValidationResult filterResult = ValidationResult.create();
        for (int i = 0; i < this.filters.size(); i++) {
            try {
                Pattern pattern = Pattern.compile(this.filters.get(i));
                this.filterPatterns.add(pattern);
            } catch (PatternSyntaxException e) {
                filterResult.add(i, ValidationResult.create(ValidationMessage.create(e.getMessage()), null));
            }
        }
        validationResult = ValidationResult.create();
        validationResult.add("filters", filterResult);
    }

    @Override
    protected void actuallyTransform(IntermediateResult intermediateResult) throws TransformationFailedException {
        List<String> currentValues = intermediateResult.get(key);

        List<String> resultingValues;

        // Whitelist example: values [A1, b, A2] with filter A.* give [A1, A2]. With no filters,
        // nothing survives.
        if (whitelist) {
            resultingValues = new ArrayList<>();
            for (String currentValue : currentValues) {
                if (anyMatched(currentValue, filterPatterns)) {
                    resultingValues.add(currentValue);
                }
            }
        } else {
            // Starts from a full copy and takes the matches out. remove drops one equal element
            // for each matching occurrence, so [x, y, x] with filter x ends as [y], with the
            // remaining order kept.
            resultingValues = new ArrayList<>(currentValues);
            for (String currentValue : currentValues) {
                if (anyMatched(currentValue, filterPatterns)) {
                    resultingValues.remove(currentValue);
                }
            }
        }
        intermediateResult.set(key, resultingValues);
    }

    /**
     * A timeout on any pattern aborts the step with TransformationFailedException rather than
     * counting the value as unmatched.
     */
    private boolean anyMatched(String value, List<Pattern> patterns) throws TransformationFailedException {
        for (Pattern currentPattern : patterns) {
            try {
                if (BoundedRegex.matches(currentPattern, value, TIMEOUT)) {
                    return true;
                }
            } catch (TimeoutExceededException e) {
                throw new TransformationFailedException(e);
            }
        }
        return false;
    }


    public String getKey() {
        return key;
    }

    public List<String> getFilters() {
        return filters;
    }

    public boolean isWhitelist() {
        return whitelist;
    }

    @Override
    public AbstractTransformer copy() {
        return new FilterTransformer(key, new ArrayList<>(filters), whitelist);
    }

    @Override
    public ValidationResult validate() {
        return validationResult;
    }

}
