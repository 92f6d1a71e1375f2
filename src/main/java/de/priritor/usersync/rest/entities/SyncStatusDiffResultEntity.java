/*
 * Response model for the sync status diff endpoint. The constructor normalizes every null or empty
 * input, so serialized output always carries arrays, a string message and an error type. Annotated
 * getters fix the JSON names; newValue, for example, is written as "new". DiffEntry describes one
 * changed attribute, and its equals and hashCode cover all ten fields so stream distinct can merge
 * identical entries.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.CollectionUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.util.KeyValue;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SyncStatusDiffResultEntity {
    // one entry per changed attribute
    private final List<DiffEntry> diff;

    // user attributes as key-value pairs for display
    private final List<KeyValue> resultingUser;
    private final List<KeyValue> initialUser;
    private final List<KeyValue> inputUser;

    // provides a simple human-readable message generated from the result
    private final String messages;
    private final AtlasUserResult.ErrorType errorType;

    public SyncStatusDiffResultEntity(@Nullable List<DiffEntry> diff,
                                      @Nullable List<KeyValue> resultingUser,
                                      @Nullable List<KeyValue> initialUser,
                                      @Nullable List<KeyValue> inputUser,
                                      @Nullable String messages,
                                      @Nullable AtlasUserResult.ErrorType errorType) {
        // A null or empty list becomes a shared immutable empty list, so "diff" is serialized as
        // [] and never as null. The same rule holds for the three user lists below.
        if (CollectionUtil.isNullOrEmpty(diff)) {
            this.diff = Collections.emptyList();
        } else {
            this.diff = diff;
        }

        if (CollectionUtil.isNullOrEmpty(resultingUser)) {
            this.resultingUser = Collections.emptyList();
        } else {
            this.resultingUser = resultingUser;
        }

        if (CollectionUtil.isNullOrEmpty(initialUser)) {
            this.initialUser = Collections.emptyList();
        } else {
            this.initialUser = initialUser;
        }

        if (CollectionUtil.isNullOrEmpty(inputUser)) {
            this.inputUser = Collections.emptyList();
        } else {
            this.inputUser = inputUser;
        }

        // Null and empty messages both become "", so "messages" is always a string in the JSON.
        if (StringUtil.isNullOrEmpty(messages)) {
            this.messages = "";
        } else {
            this.messages = messages;
        }

        // A missing error type defaults to NONE, matching what the caller sends when no user
        // result exists.
        if (errorType != null) {
            this.errorType = errorType;
        } else {
            this.errorType = AtlasUserResult.ErrorType.NONE;
        }
    }

    @JsonProperty("diff")
    @Nonnull
    public List<DiffEntry> getDiff() {
        return diff;
    }

    @JsonProperty("resultingUser")
    @Nonnull
    public List<KeyValue> getResultingUser() {
        return resultingUser;
    }

    @JsonProperty("initialUser")
    @Nonnull
    public List<KeyValue> getInitialUser() {
        return initialUser;
    }

    @JsonProperty("inputUser")
    @Nonnull
    public List<KeyValue> getInputUser() {
        return inputUser;
    }

    @JsonProperty("messages")
    public String getMessages() {
        return messages;
    }

    @JsonProperty("errorType")
    public AtlasUserResult.ErrorType getErrorType() {
        return errorType;
    }

    /**
     * One row of the diff table: the attribute's UI name, the old and new cell text, the op and
     * style, plus the per-category value lists and the download text.
     */
    public static class DiffEntry {
        private final String key;
        private final String old;
        private final String newValue;
        private final String operation;
        private final String style;

        /**
         * True when either side had more than one value. This is also the condition under which
         * the op was replaced by a set-based one.
         */
        private final boolean isMultiValue;
        private final String addedValues;
        private final String removedValues;
        private final String unchangedValues;
        /**
         * Preformatted text with Added, Removed and Unchanged sections, listing the values without
         * truncation.
         */
        private final String downloadResults;

        public DiffEntry(@Nonnull String key, @Nonnull String old, @Nonnull String newValue,
                         @Nonnull String operation, @Nonnull String style, boolean isMultiValue,
                         @Nonnull String addedValues, @Nonnull String removedValues, @Nonnull String unchangedValues, @Nonnull String downloadResults) {
            this.key = key;
            this.old = old;
            this.newValue = newValue;
            this.operation = operation;
            this.style = style;
            this.isMultiValue = isMultiValue;
            this.addedValues = addedValues;
            this.removedValues = removedValues;
            this.unchangedValues = unchangedValues;
            this.downloadResults = downloadResults;
        }

        @JsonProperty("key")
        @Nonnull
        public String getKey() {
            return key;
        }

        @JsonProperty("old")
        @Nonnull
        public String getOld() {
            return old;
        }

        /**
         * Serialized under the JSON name "new", although the field and getter use newValue.
         */
        @JsonProperty("new")
        @Nonnull
        public String getNewValue() {
            return newValue;
        }

        @JsonProperty("op")
        @Nonnull
        public String getOperation() {
            return operation;
        }

        @JsonProperty("style")
        @Nonnull
        public String getStyle() {
            return style;
        }

        @JsonProperty("isMultiValue")
        public boolean isMultiValue() {
            return isMultiValue;
        }

        @JsonProperty("addedValues")
        @Nonnull
        public String getAddedValues() {
            return addedValues;
        }

        @JsonProperty("removedValues")
        @Nonnull
        public String getRemovedValues() {
            return removedValues;
        }

        @JsonProperty("unchangedValues")
        @Nonnull
        public String getUnchangedValues() {
            return unchangedValues;
        }

        @JsonProperty("downloadResults")
        @Nonnull
        public String getDownloadResults() {
            return downloadResults;
        }

        /**
         * Two entries are equal only if all ten fields match, including downloadResults. Entries
         * for the same attribute with different values therefore both survive distinct.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DiffEntry diffEntry = (DiffEntry) o;
            return isMultiValue == diffEntry.isMultiValue
                    && Objects.equals(key, diffEntry.key)
                    && Objects.equals(old, diffEntry.old)
                    && Objects.equals(newValue, diffEntry.newValue)
                    && Objects.equals(operation, diffEntry.operation)
                    && Objects.equals(style, diffEntry.style)
                    && Objects.equals(addedValues, diffEntry.addedValues)
                    && Objects.equals(removedValues, diffEntry.removedValues)
                    && Objects.equals(unchangedValues, diffEntry.unchangedValues)
                    && Objects.equals(downloadResults, diffEntry.downloadResults);
        }

        @Override
        public int hashCode() {
            // Hashes the same ten fields that equals compares, which keeps the two consistent for
            // distinct and hash-based collections.
            return Objects.hash(key, old, newValue, operation, style, isMultiValue, addedValues, removedValues, unchangedValues, downloadResults);
        }
    }
}
