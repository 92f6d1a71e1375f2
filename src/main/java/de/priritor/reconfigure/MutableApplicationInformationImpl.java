package de.priritor.reconfigure;

import de.priritor.reconfigure.api.MutableApplicationInformation;

/**
 * Snapshot of the application information that can change while the application runs.
 */
public class MutableApplicationInformationImpl implements MutableApplicationInformation {
    /**
     * Fixed at construction. A later change of read-only mode shows only in a new instance.
     */
    private final boolean readOnlyMode;

    public MutableApplicationInformationImpl(final boolean readOnlyMode) {
        this.readOnlyMode = readOnlyMode;
    }

    @Override
    public boolean isReadOnlyMode() {
        return readOnlyMode;
    }
}
