/*
 * Unchecked error that records the task status a sync was canceled with. The one-argument
 * constructor leaves the message null, and the status is returned exactly as given.
 */
package de.priritor.usersync.api.exception;

import de.priritor.commons.task.api.Task;

import javax.annotation.Nonnull;

public class SyncCanceledException extends RuntimeException {

    private final Task.Status status;

    public SyncCanceledException(@Nonnull Task.Status status) {
        this.status = status;
    }

    public SyncCanceledException(@Nonnull Task.Status status, @Nonnull String message) {
        super(message);
        this.status = status;
    }

    @Nonnull
    public Task.Status getStatus() {
        return status;
    }
}
