package de.priritor.reconfigure.readonlymode;

/**
 * Tells whether the host is in read-only mode, in which configuration writes need their own privilege.
 */
public interface ReconfigureReadOnlyModeDetector {

    /**
     * The host picks the implementation through its component annotations.
     */
    boolean isReadOnlyMode();
}
