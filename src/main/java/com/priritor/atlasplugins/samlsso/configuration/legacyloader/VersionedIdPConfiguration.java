package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

/**
 * One model version of an IdP configuration.
 */
public interface VersionedIdPConfiguration {

    /**
     * The same IdP in the next model version.
     */
    VersionedIdPConfiguration migrateToNewerModelVersion();
}
