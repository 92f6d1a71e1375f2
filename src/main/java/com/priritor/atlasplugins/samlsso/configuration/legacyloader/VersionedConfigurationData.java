package com.priritor.atlasplugins.samlsso.configuration.legacyloader;

import com.priritor.samlwrapper.api.metadata.impl.MetadataInformationImpl;

/**
 * One model version of the whole configuration.
 */
public interface VersionedConfigurationData {

    /**
     * 7 for V7ConfigurationData, also when the XML has no version element.
     */
    int getVersion();

    /**
     * The same data in the next model version, null if this is the newest one.
     */
    VersionedConfigurationData migrateToNewerModelVersion();

    /**
     * May be null when the configuration holds no metadata information.
     */
    MetadataInformationImpl getMetadataInformation();

    void setMetadataInformation(MetadataInformationImpl metadataInformation);
}
