package de.priritor.atlasuser.api;

import de.priritor.atlasuser.impl.SimpleCancelHandle;

/**
 * Lets the caller of a long operation (a search) cancel it; the operation asks before each step.
 */
public interface CancelHandle {

    /**
     * Each call returns a new SimpleCancelHandle, so handles are never shared between operations.
     */
    static CancelHandle create() {
        return new SimpleCancelHandle();
    }

    boolean isCancelled();

    void cancel();
}
