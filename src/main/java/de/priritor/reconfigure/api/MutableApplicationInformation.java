package de.priritor.reconfigure.api;

/**
 * Information about the host application that can change while it runs.
 */
public interface MutableApplicationInformation {

    /**
     * This can change while the application runs, so each call may answer differently.
     */
    boolean isReadOnlyMode();
}
