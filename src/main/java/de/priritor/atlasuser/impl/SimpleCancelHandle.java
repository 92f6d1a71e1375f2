package de.priritor.atlasuser.impl;

import de.priritor.atlasuser.api.CancelHandle;

/**
 * A cancel flag that any thread may set.
 */
public class SimpleCancelHandle implements CancelHandle {

    /**
     * The flag is volatile, so a cancel from one thread is seen by the next isCancelled on another
     * thread without locking.
     */
    private volatile boolean cancelled;

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void cancel() {
        cancelled = true;
    }
}
