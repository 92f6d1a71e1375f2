/*
 * Carries either a page of groups with the overall total, made by found, or a failure made by
 * failed that holds the exception. isSuccess tells the two apart by whether an exception is
 * present.
 */
package de.priritor.atlasuser.api.group;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One page of the groups of a directory, with the number of all groups; or the exception that
 * stopped the search.
 */
public final class GroupSearchResult {

    private final List<AtlasGroup> groups;
    private final int totalGroupCount;
    private final Exception exception;

    private GroupSearchResult(List<AtlasGroup> groups, int totalGroupCount, @Nullable Exception exception) {
        this.groups = groups;
        this.totalGroupCount = totalGroupCount;
        this.exception = exception;
    }

    @Nonnull
    public static GroupSearchResult found(List<AtlasGroup> groups, int totalGroupCount) {
        // The list is stored as passed, not copied.
        return new GroupSearchResult(groups, totalGroupCount, null);
    }

    @Nonnull
    public static GroupSearchResult failed(Exception exception) {
        // A failure has no groups and a total of 0, so a caller that ignores isSuccess sees an
        // empty result rather than an error.
        return new GroupSearchResult(Collections.emptyList(), 0, exception);
    }

    @Nonnull
    public List<AtlasGroup> getGroups() {
        return groups;
    }

    public int getTotalGroupCount() {
        return totalGroupCount;
    }

    public boolean isSuccess() {
        return exception == null;
    }

    /**
     * Left out of JSON output, so a serialized failure shows only the success flag, the empty list
     * and the zero count.
     */
    @JsonIgnore
    @Nullable
    public Exception getException() {
        return exception;
    }
}
