/*
 * Mutable, list-and-map backed ValidationResult. Messages go into flat lists, and children go into
 * a HashMap by key or an ArrayList by position, where index-based adds pad the list with nulls.
 * isValid and isContainsWarnings recurse through both child collections, treating null slots as
 * empty. toString pretty-prints the whole tree as JSON through Jackson, and the getters return the
 * live collections, so callers can change them.
 */
package de.priritor.revalidate.impl;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import de.priritor.revalidate.api.JsonSerializationFailedException;
import de.priritor.revalidate.api.ValidationResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

@JsonInclude(JsonInclude.Include.ALWAYS)
public class ValidationResultImpl implements ValidationResult {

    private final List<String> errors = new ArrayList<>();
    private final List<String> warnings = new ArrayList<>();
    private final Map<String, ValidationResult> childMap = new HashMap<>();
    private final List<ValidationResult> childList = new ArrayList<>();
    /**
     * Private field with no getter, so Jackson does not include it in the JSON output.
     */
    private final ObjectWriter jsonWriter = new ObjectMapper().writerWithDefaultPrettyPrinter();

    public ValidationResultImpl() {
    }

    /**
     * A null argument is skipped, so a null error message leaves this node valid.
     */
    public ValidationResultImpl(String errorMsg, String warnMsg) {
        if (errorMsg != null) {
            this.errors.add(errorMsg);
        }

        if (warnMsg != null) {
            this.warnings.add(warnMsg);
        }
    }

    @Override
    public ValidationResult add(int index, ValidationResult child) {
        // Pads with nulls until the index exists. On an empty list, add(2, c) inserts null three
        // times and then sets slot 2, giving [null, null, c]. An existing slot is overwritten. A
        // negative index skips the loop and makes set throw IndexOutOfBoundsException.
        while (index >= childList.size()) {
            childList.add(null);
        }
        childList.set(index, child);
        return this;
    }

    @Override
    public ValidationResult add(int index, String errorMessage, String warnMessage) {
        return add(index, new ValidationResultImpl(errorMessage, warnMessage));
    }

    @Override
    public ValidationResult addError(String msg) {
        this.errors.add(msg);
        return this;
    }

    @Override
    public ValidationResult addWarning(String warning) {
        this.warnings.add(warning);
        return this;
    }

    @Override
    public ValidationResult add(ValidationResult child) {
        // Appends after any padding nulls, so after add(2, c) a plain add lands at position 3.
        childList.add(child);
        return this;
    }

    @Override
    public ValidationResult add(String key, ValidationResult child) {
        // An existing key is replaced, which drops the previous child for that key.
        childMap.put(key, child);
        return this;
    }

    @Override
    public ValidationResult add(String key, String errorMessage) {
        return add(key, errorMessage, null);
    }

    @Override
    public ValidationResult add(String key, String errorMessage, String warnMessage) {
        childMap.put(key, new ValidationResultImpl(errorMessage, warnMessage));
        return this;
    }

    @Override
    @Nonnull
    public List<String> getErrors() {
        return errors;
    }

    @Override
    @Nonnull
    public List<String> getWarnings() {
        return warnings;
    }

    @Override
    @Nonnull
    public Map<String, ValidationResult> getMap() {
        return childMap;
    }

    @Override
    @Nonnull
    public List<ValidationResult> getList() {
        return childList;
    }

    @Override
    public boolean isValid() {
        // Recursive check: this node must have no errors, and every non-null child must be valid.
        // Null padding slots count as valid, so a node with only nulls and no errors is valid.
        return errors.isEmpty()
                && childMap.values()
                           .stream()
                           .allMatch(res -> res == null || res.isValid())
                && childList.stream()
                            .allMatch(res -> res == null || res.isValid());
    }

    @Override
    public boolean isContainsWarnings() {
        if (!warnings.isEmpty()) {
            return true;
        }

        // Any warning anywhere in the tree counts, even when the tree is otherwise valid.
        if (childMap.values()
                    .stream()
                    .anyMatch(res -> res != null && res.isContainsWarnings())) {
            return true;
        }

        return childList.stream()
                        .anyMatch(res -> res != null && res.isContainsWarnings());
    }

    @Override
    public String toString() {

        try {
            // Jackson reads the getters, so the output includes errors, warnings, map and list,
            // plus valid and containsWarnings from the boolean is-getters, nested for each child.
            return jsonWriter.writeValueAsString(this);

        } catch (IOException e) {

            // Wrapped in an unchecked exception because toString cannot throw a checked
            // IOException.
            throw new JsonSerializationFailedException(e);
        }
    }

}
