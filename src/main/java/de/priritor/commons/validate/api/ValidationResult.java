package de.priritor.commons.validate.api;

import de.priritor.commons.validate.impl.ValidationResultImpl;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Errors and warnings of a validation, as a tree that follows the validated object: children by key for its fields
 * and by index for list items. Written to JSON as {errors, warnings, map, list, valid, containsWarnings}.
 */
public interface ValidationResult {

    /**
     * Empty result: valid and without warnings until something is added.
     */
    @Nonnull
    static ValidationResult create() {
        return new ValidationResultImpl();
    }

    /**
     * Either message may be null, and a null message is not recorded.
     */
    @Nonnull
    static ValidationResult create(@Nullable ValidationMessage error, @Nullable ValidationMessage warning) {
        // With both messages null, this gives the same empty, valid result as create().
        return new ValidationResultImpl(error, warning);
    }

    /**
     * Sets the child at a list position, padding any gap with null entries.
     */
    ValidationResult add(int index, ValidationResult child);

    /**
     * Sets the child of a key; a key given twice keeps the later child.
     */
    ValidationResult add(String key, ValidationResult child);

    ValidationResult add(String key, @Nullable String errorMessage);

    ValidationResult add(String key, @Nullable String errorMessage, @Nullable String warnMessage);

    ValidationResult add(String key, @Nullable ValidationMessage error, @Nullable ValidationMessage warning);

    /**
     * Adds to this node itself, not to a child.
     */
    ValidationResult addError(String message);

    ValidationResult addError(ValidationMessage message);

    ValidationResult addWarning(String message);

    ValidationResult addWarning(ValidationMessage message);

    @Nonnull
    List<ValidationMessage> getErrors();

    @Nonnull
    List<ValidationMessage> getWarnings();

    @Nonnull
    Map<String, ValidationResult> getMap();

    @Nonnull
    List<ValidationResult> getList();

    /**
     * True only when this node and every child below it have no errors; warnings do not count.
     */
    boolean isValid();

    /**
     * True if any node in the tree has a warning, even when the result is valid.
     */
    boolean isContainsWarnings();

    /**
     * Drops the children that hold no message anywhere below them: keyed children are removed, list children become
     * null (so the other indexes stay), and trailing nulls are cut.
     *
     * @return this result
     */
    ValidationResult removeEmptyChildren();
}
