package de.priritor.commons.task.api;

/**
 * A long-running piece of work that can be asked to stop.
 */
public interface Task {

    /**
     * The life of a task; the names are stored, so they must not change.
     */
    enum Status {
        NEW, RUNNING, CANCELLING, CANCELLED, DONE, DEAD
    }

    /**
     * Asks the task to stop; the task itself decides when it does.
     */
    void cancel();

    /**
     * Lets the task's own work see a cancel request and stop where it chooses.
     */
    boolean isCancelled();
}
