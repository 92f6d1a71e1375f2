package de.priritor.usersync.api;

import de.priritor.commons.data.StructuredData;
import de.priritor.usersync.api.exception.UserFindFailedException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result of looking up one user through a connector. Instances come only from the static
 * factories.
 */
public class FindUserResult {
    private final StructuredData attributesFromConnector;

    /**
     * If a user search failed, an exception may be added for diagnostical purpose
     */
    private final Exception exception;

    private final SyncSingleUserResult.Status status;

    /**
     * Creates a FindUserResult in status FILTERED
     * @param attributesFromConnector
     * @return
     */
    public static FindUserResult filtered(final StructuredData attributesFromConnector) {
        // Filtered, pre-filtered and found results keep the connector attributes. Failed,
        // not-found and not-unique results get an empty StructuredData instead.
        return new FindUserResult(SyncSingleUserResult.Status.FILTERED, attributesFromConnector, null);
    }
    
    /**
     * Creates a FindUserResult in status PREFILTERED
     * @param attributesFromConnector
     * @return
     */
    public static FindUserResult preFiltered(final StructuredData attributesFromConnector) {
        return new FindUserResult(SyncSingleUserResult.Status.PREFILTERED, attributesFromConnector, null);
    }

    /**
     * Creates a FindUserResult in status FOUND
     * @param attributesFromConnector
     * @return
     */
    public static FindUserResult found(final StructuredData attributesFromConnector) {
        return new FindUserResult(SyncSingleUserResult.Status.FOUND, attributesFromConnector, null);
    }

    /**
     * Creates a FindUserResult in status FAILED
     * @param ex The exception that caused the failure
     * @return
     */
    public static FindUserResult failed(Exception ex) {
        // The exception is stored as given and may be null.
        return new FindUserResult(SyncSingleUserResult.Status.FAILED, null, ex);
    }
    
    /**
     * A null message is still wrapped in a UserFindFailedException, so getException is never null
     * for this overload.
     */
    public static FindUserResult failed(@Nullable String message) {
        return new FindUserResult(SyncSingleUserResult.Status.FAILED, null, new UserFindFailedException(message));
    }

    /**
     * Creates a FindUserResult in status NOT_FOUND
     * @return
     */
    public static FindUserResult notFound() {
        return new FindUserResult(SyncSingleUserResult.Status.NOT_FOUND, null, null);
    }

    /**
     * Creates a FindUserResult in status NOT_UNIQUE
     * @return
     */
    public static FindUserResult notUnique() {
        return new FindUserResult(SyncSingleUserResult.Status.NOT_UNIQUE, null, null);
    }

    private FindUserResult(@Nonnull SyncSingleUserResult.Status status,
                          @Nullable StructuredData attributesFromConnector,
                          @Nullable Exception exception) {
        this.status = status;
        
        // Null attributes are swapped for an empty StructuredData, which keeps the @Nonnull
        // promise of getAttributesFromConnector.
        if (attributesFromConnector == null)
            this.attributesFromConnector = StructuredData.create();
        else
            this.attributesFromConnector = attributesFromConnector;
        
        this.exception = exception;
    }

    @Nonnull
    public StructuredData getAttributesFromConnector() {
        return attributesFromConnector;
    }
   
    @Nullable
    public Exception getException() {
        return this.exception;
    }

    public SyncSingleUserResult.Status getStatus() {
        return this.status;
    }
}
