/*
 * Contract for read-only detection; the default implementation always answers false.
 */
package com.priritor.atlasplugins.samlsso;

public interface ReadOnlyModeDetector {
    boolean isReadOnlyMode();
}
