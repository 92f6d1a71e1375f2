/*
 * Unchecked exception that carries the task status in effect when a sync was canceled; as a
 * RuntimeException it can propagate through sync code without throws clauses.
 */
package de.priritor.usersync.api.exception;

import de.priritor.commons.task.api.Task;

import jakarta.annotation.Nonnull;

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
