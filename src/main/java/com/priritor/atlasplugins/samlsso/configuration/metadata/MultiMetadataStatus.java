/*
 * Summary of a metadata merge: its message, the changed, added and removed idpIds, and when it was
 * made, in epoch milliseconds. It can be built from JSON, from a merge result stamped with the
 * current time, or as a copy of another status. Unknown JSON properties are ignored.
 */
package com.priritor.atlasplugins.samlsso.configuration.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MultiMetadataStatus {
    private final String message;
    private final List<String> changedIds;
    private final List<String> addedIds;
    private final List<String> removedIds;
    private final long lastUpdated;

    /**
     * Each list is copied into a new ArrayList, so later changes to the source lists do not reach
     * the status; a null list makes the copy throw NullPointerException.
     */
    @JsonCreator
    public MultiMetadataStatus(@JsonProperty("message") String message, @JsonProperty("changedIds") List<String> changedIds, @JsonProperty("addedIds") List<String> addedIds, @JsonProperty("removedIds") List<String> removedIds, @JsonProperty("lastUpdated") long lastUpdated) {
        this.message = message;
        this.changedIds = new ArrayList<>(changedIds);
        this.addedIds = new ArrayList<>(addedIds);
        this.removedIds = new ArrayList<>(removedIds);
        this.lastUpdated = lastUpdated;
    }

    public MultiMetadataStatus(MultiIdPMetadataMergeResult mergeResult) {
        this(mergeResult.getMessage(), mergeResult.getChangedIds(), mergeResult.getAddedIds(), mergeResult.getRemovedIds(), Instant.now().toEpochMilli());
    }

    public MultiMetadataStatus(@Nonnull MultiMetadataStatus other) {
        this(other.getMessage(), other.getChangedIds(), other.getAddedIds(), other.getRemovedIds(), other.getLastUpdated());
    }

    public String getMessage() {
        return message;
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

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Formats lastUpdated with ISO_INSTANT, an ISO-8601 UTC timestamp ending in Z.
     */
    public String getLastUpdatedUTC() {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(lastUpdated));
    }

    /**
     * Same rule as the merge result: true when any of the three lists is non-empty.
     */
    public boolean isChanged() {
        return !changedIds.isEmpty() || !addedIds.isEmpty() || !removedIds.isEmpty();
    }

}
