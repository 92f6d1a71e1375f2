/*
 * Outcome of one multi-IdP metadata merge: the merged configuration, its validation result, a
 * message and the idpIds that were changed, added and removed. The message and the stored flag can
 * be set afterwards; everything else is fixed at construction. Jackson serializes it through its
 * getters, so the three counts and isChanged appear as derived properties.
 */
package com.priritor.atlasplugins.samlsso.configuration.metadata;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

import de.priritor.commons.validate.api.ValidationResult;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

@JsonAutoDetect
public class MultiIdPMetadataMergeResult {
    private String message;
    private boolean stored;
    private final ConfigurationData configurationData;
    private final ValidationResult validationResult;
    private final List<String> changedIds;
    private final List<String> addedIds;
    private final List<String> removedIds;

    /**
     * The three lists are kept as passed, not copied, and the getters return them directly.
     */
    public MultiIdPMetadataMergeResult(ConfigurationData configurationData, ValidationResult validationResult, String message, @Nonnull List<String> changedIds, @Nonnull List<String> addedIds, @Nonnull List<String> removedIds) {
        this.configurationData = configurationData;
        this.validationResult = validationResult;
        this.message = message;
        this.changedIds = changedIds;
        this.addedIds = addedIds;
        this.removedIds = removedIds;
    }

    /**
     * Result for a run that changed nothing: empty id lists, a ValidationResult from
     * ValidationResult.create(), and the given message.
     */
    public static MultiIdPMetadataMergeResult createdUnchanged(ConfigurationData configurationData, String message) {
        return new MultiIdPMetadataMergeResult(configurationData, ValidationResult.create(), message, Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Whether the merged configuration was stored; false until set.
     */
    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }

    public ConfigurationData getConfigurationData() {
        return configurationData;
    }

    public ValidationResult getValidationResult() {
        return validationResult;
    }

    /**
     * True when any IdP was added, changed or removed; a merge that only revalidates reports
     * false.
     */
    public boolean isChanged() {
        return !changedIds.isEmpty() || !addedIds.isEmpty() || !removedIds.isEmpty();
    }

    public int getChangedCount() {
        return changedIds.size();
    }

    public int getAddedCount() {
        return addedIds.size();
    }

    public int getRemovedCount() {
        return removedIds.size();
    }

    public List<String> getChangedIds() {
        return changedIds;
    }

    public List<String> getAddedIds() {
        return addedIds;
    }

    public List<String> getRemovedIds() {
        return removedIds;
    }
}
