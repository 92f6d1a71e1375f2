/*
 * A mutable node of the validation tree that keeps its own errors and warnings, keyed children and
 * indexed children in four collections. Every add method changes this node and returns it, so
 * calls can be chained. isValid and isContainsWarnings walk the whole subtree recursively and skip
 * null children. removeEmptyChildren prunes the tree bottom-up. The protected copy constructor
 * shares the collections instead of copying them, so a wrapper and the result it wraps stay one
 * tree.
 */
package de.priritor.commons.validate.impl;

import com.fasterxml.jackson.annotation.JsonInclude;

import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.validate.api.ValidationMessage;
import de.priritor.commons.validate.api.ValidationResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Every property is written to JSON even when empty, so empty lists and maps appear as well as
 * isValid and isContainsWarnings.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
public class ValidationResultImpl implements ValidationResult {

    /**
     * The getters return these collections as they are, not copies, so a caller that changes a
     * returned list or map changes this node.
     */
    private final List<ValidationMessage> errors;
    private final List<ValidationMessage> warnings;
    private final Map<String, ValidationResult> childMap;
    private final List<ValidationResult> childList;

    public ValidationResultImpl() {
        this(new ArrayList<>(), new ArrayList<>(), new HashMap<>(), new ArrayList<>());
    }

    /**
     * Null messages are skipped, so new ValidationResultImpl(null, null) is an empty node that
     * removeEmptyChildren would later drop.
     */
    public ValidationResultImpl(ValidationMessage error, ValidationMessage warning) {
        this();
        if (error != null) {
            errors.add(error);
        }
        if (warning != null) {
            warnings.add(warning);
        }
    }

    /**
     * Shares the messages and children of the other result.
     */
    protected ValidationResultImpl(ValidationResult other) {
        // If other is a ValidationResultImpl, its getters return its live collections, so later
        // adds through either object show up in both.
        this(other.getErrors(), other.getWarnings(), other.getMap(), other.getList());
    }

    private ValidationResultImpl(List<ValidationMessage> errors, List<ValidationMessage> warnings,
            Map<String, ValidationResult> childMap, List<ValidationResult> childList) {
        this.errors = errors;
        this.warnings = warnings;
        this.childMap = childMap;
        this.childList = childList;
    }

    /**
     * Pads with nulls up to the index, so add(3, r) on an empty list gives [null, null, null, r].
     */
    @Override
    public ValidationResult add(int index, ValidationResult child) {
        // Pads only when the index is at or past the end. For a list of size 2, add(1, r) replaces
        // the entry without padding. A negative index skips the loop and makes set throw
        // IndexOutOfBoundsException.
        while (index >= childList.size()) {
            childList.add(null);
        }
        childList.set(index, child);
        return this;
    }

    @Override
    public ValidationResult add(String key, ValidationResult child) {
        // A HashMap holds the children, so keys are not kept in the order they were added.
        childMap.put(key, child);
        return this;
    }

    @Override
    public ValidationResult add(String key, String errorMessage) {
        return add(key, errorMessage, null);
    }

    @Override
    public ValidationResult add(String key, String errorMessage, String warnMessage) {
        // A string is wrapped as a ValidationMessage only when it is non-null.
        return add(key, errorMessage == null ? null : ValidationMessage.create(errorMessage),
                warnMessage == null ? null : ValidationMessage.create(warnMessage));
    }

    @Override
    public ValidationResult add(String key, ValidationMessage error, ValidationMessage warning) {
        // This always creates a new child node, even when both messages are null. That new node
        // replaces any earlier child under the key, together with that child's subtree.
        return add(key, new ValidationResultImpl(error, warning));
    }

    @Override
    public ValidationResult addError(String message) {
        return addError(ValidationMessage.create(message));
    }

    @Override
    public ValidationResult addError(ValidationMessage message) {
        errors.add(message);
        return this;
    }

    @Override
    public ValidationResult addWarning(String message) {
        return addWarning(ValidationMessage.create(message));
    }

    @Override
    public ValidationResult addWarning(ValidationMessage message) {
        warnings.add(message);
        return this;
    }

    @Override
    @Nonnull
    public List<ValidationMessage> getErrors() {
        return errors;
    }

    @Override
    @Nonnull
    public List<ValidationMessage> getWarnings() {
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
        // Stops at the first error it finds. Null children count as valid, and so do warnings.
        return errors.isEmpty()
                && childMap.values().stream().allMatch(child -> child == null || child.isValid())
                && childList.stream().allMatch(child -> child == null || child.isValid());
    }

    @Override
    public boolean isContainsWarnings() {
        // Stops at the first warning it finds anywhere in the subtree.
        return !warnings.isEmpty()
                || childMap.values().stream().anyMatch(child -> child != null && child.isContainsWarnings())
                || childList.stream().anyMatch(child -> child != null && child.isContainsWarnings());
    }

    @Override
    public ValidationResult removeEmptyChildren() {
        // Each child is pruned before it is tested. A child whose only content is empty
        // grandchildren therefore becomes empty itself and is removed here. Removing through
        // values() deletes the whole map entry.
        childMap.values().removeIf(child -> child == null || isEmpty(child.removeEmptyChildren()));
        for (int i = 0; i < childList.size(); i++) {
            ValidationResult child = childList.get(i);
            // The slot is set to null instead of being removed, so later children keep their
            // indexes.
            if (child != null && isEmpty(child.removeEmptyChildren())) {
                childList.set(i, null);
            }
        }
        // Cuts trailing nulls, so [null, r, null, null] becomes [null, r]. A list that held only
        // nulls becomes empty, which lets the parent treat this node as empty.
        while (!childList.isEmpty() && childList.get(childList.size() - 1) == null) {
            childList.remove(childList.size() - 1);
        }
        return this;
    }

    private static boolean isEmpty(ValidationResult result) {
        // Because && binds tighter than ||, this is true for null or when all four collections are
        // empty.
        return result == null || result.getErrors().isEmpty() && result.getWarnings().isEmpty()
                && result.getMap().isEmpty() && result.getList().isEmpty();
    }

    /**
     * JSON
     */
    @Override
    public String toString() {
        // Serialised through JSONUtil, so the output has the same fields as the JSON form.
        return JSONUtil.asJson(this);
    }
}
