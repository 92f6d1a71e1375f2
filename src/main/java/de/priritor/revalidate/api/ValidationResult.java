/*
 * Tree of validation messages in which each node holds its own errors and warnings plus children,
 * either keyed in a map or positioned in a list. The mutators return the node itself so calls can
 * be chained. Validity and the presence of warnings are meant to cover the whole tree.
 */
package de.priritor.revalidate.api;

import de.priritor.revalidate.impl.ValidationResultImpl;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Wrapper for validation messages. Can be nested. Supports `Map`, `List`, and flat usage with `addError` and
 * `addWarning`
 */
public interface ValidationResult {

    static ValidationResult create() {
        return new ValidationResultImpl();
    }

    /**
     * Creates a leaf with one error and one warning message.
     */
    static ValidationResult create(String errorMsg, String warnMsg) {
        return new ValidationResultImpl(errorMsg, warnMsg);
    }

    /**
     * Places a child at a list position rather than appending it to the end.
     */
    ValidationResult add(int index, ValidationResult child);

    ValidationResult add(int index, String errorMessage, String warnMessage);

    ValidationResult addError(String msg);

    ValidationResult addWarning(String warning);

    ValidationResult add(ValidationResult child);

    ValidationResult add(String key, ValidationResult child);

    ValidationResult add(String key, String errorMessage, String warnMessage);

    ValidationResult add(String key, String errorMessage);

    @Nonnull
    List<String> getErrors();

    @Nonnull
    List<String> getWarnings();

    @Nonnull
    Map<String, ValidationResult> getMap();

    @Nonnull
    List<ValidationResult> getList();


    boolean isValid();

    boolean isContainsWarnings();

}
