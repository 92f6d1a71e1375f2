/*
 * Carries the outcome of looking up one user: a status from ExternalSyncSingleUserResult, the
 * attributes a connector returned, and an exception when the lookup failed. Instances come only
 * from the static factories. Each factory fixes the status and decides which of the other two
 * fields is filled. The private constructor then swaps a null attribute set for an empty one.
 */
package de.priritor.usersync.api;

import de.priritor.commons.data.StructuredData;
import de.priritor.usersync.api.exception.UserFindFailedException;
import de.priritor.usersync.external.api.model.ExternalSyncSingleUserResult;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public class FindUserResult {

    private final StructuredData attributesFromConnector;
    private final Exception exception;
    private final ExternalSyncSingleUserResult.Status status;

    public static FindUserResult filtered(final StructuredData attributesFromConnector) {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.FILTERED, attributesFromConnector, null);
    }

    public static FindUserResult preFiltered(final StructuredData attributesFromConnector) {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.PREFILTERED, attributesFromConnector, null);
    }

    public static FindUserResult found(final StructuredData attributesFromConnector) {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.FOUND, attributesFromConnector, null);
    }

    /**
     * Only the two failed factories set an exception; every other status leaves getException
     * returning null.
     */
    public static FindUserResult failed(final Exception ex) {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.FAILED, null, ex);
    }

    /**
     * The message may be null; it is wrapped in a new UserFindFailedException, so this status
     * always carries an exception object.
     */
    public static FindUserResult failed(final @Nullable String message) {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.FAILED, null, new UserFindFailedException(message));
    }

    public static FindUserResult notFound() {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.NOT_FOUND, null, null);
    }

    public static FindUserResult notUnique() {
        return new FindUserResult(ExternalSyncSingleUserResult.Status.NOT_UNIQUE, null, null);
    }

    private FindUserResult(final @Nonnull ExternalSyncSingleUserResult.Status status, final @Nullable StructuredData attributesFromConnector, final @Nullable Exception exception) {
        this.status = status;
        // Replacing null with an empty StructuredData lets getAttributesFromConnector keep its
        // Nonnull contract for NOT_FOUND, NOT_UNIQUE and FAILED results, and for filtered,
        // preFiltered or found called with null.
        if (attributesFromConnector == null) {
            this.attributesFromConnector = StructuredData.create();
        } else {
            this.attributesFromConnector = attributesFromConnector;
        }
        this.exception = exception;
    }

    public @Nonnull
    StructuredData getAttributesFromConnector() {
        return attributesFromConnector;
    }

    public @Nullable
    Exception getException() {
        return exception;
    }

    public ExternalSyncSingleUserResult.Status getStatus() {
        return status;
    }

}
