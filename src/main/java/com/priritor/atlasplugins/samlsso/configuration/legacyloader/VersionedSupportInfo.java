package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

/**
 * One model version of the support information, which carries the configuration.
 */
public interface VersionedSupportInfo {

    /**
     * The version of the carried configuration, not of the support information itself.
     */
    int getConfigurationVersion();

    /**
     * The same data in the next model version, null if this is the newest one.
     */
    VersionedSupportInfo migrateToNewerModelVersion();
}
