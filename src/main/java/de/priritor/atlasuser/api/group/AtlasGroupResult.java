/*
 * Records how one group operation ended, built only through the two static factories. success
 * carries the operation and, optionally, the group it produced. failed always sets the operation
 * to FAILED and holds exactly one message. Readers check isSuccess, then unwrap the optional group
 * and messages.
 */
package de.priritor.atlasuser.api.group;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The outcome of one operation on a group or one of its memberships.
 */
public final class AtlasGroupResult {

    public enum Operation {
        ADDED,
        UPDATED,
        NOT_MODIFIED,
        MEMBER_ADDED,
        MEMBER_REMOVED,
        FILTERED,
        DELETED,
        FAILED
    }

    private final AtlasGroupReference reference;
    private final Operation operation;
    private final AtlasGroup resultingGroup;
    private final List<String> messages;

    private AtlasGroupResult(AtlasGroupReference reference, Operation operation, @Nullable AtlasGroup resultingGroup,
            @Nullable List<String> messages) {
        this.reference = reference;
        this.operation = operation;
        this.resultingGroup = resultingGroup;
        this.messages = messages;
    }

    /**
     * Leaves messages null, so getMessages of a successful result is always empty.
     */
    @Nonnull
    public static AtlasGroupResult success(AtlasGroupReference reference, Operation operation, @Nullable AtlasGroup resultingGroup) {
        return new AtlasGroupResult(reference, operation, resultingGroup, null);
    }

    @Nonnull
    public static AtlasGroupResult failed(AtlasGroupReference reference, String message) {
        // Wraps the single message in an immutable one-element list; the resulting group stays
        // empty.
        return new AtlasGroupResult(reference, Operation.FAILED, null, Collections.singletonList(message));
    }

    public AtlasGroupReference getReference() {
        return reference;
    }

    public Operation getOperation() {
        return operation;
    }

    /**
     * Only FAILED counts as failure, so NOT_MODIFIED and FILTERED are successes too.
     */
    public boolean isSuccess() {
        return operation != Operation.FAILED;
    }

    @Nonnull
    public Optional<AtlasGroup> getResultingGroup() {
        return Optional.ofNullable(resultingGroup);
    }

    @Nonnull
    public Optional<List<String>> getMessages() {
        return Optional.ofNullable(messages);
    }
}
