/*
 * Immutable request object that Jackson builds from JSON. It holds the metadata URL, a metadata
 * certificate, the ignoreCertificate flag, the configuration to merge into and whether to store
 * the outcome. Unknown JSON properties are ignored.
 */
package com.priritor.atlasplugins.samlsso.configuration.metadata;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.priritor.atlasplugins.samlsso.configuration.ConfigurationData;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataMergeInformation {
    private final String metadataURL;
    private final boolean ignoreCertificate;
    private final ConfigurationData configurationData;
    private final String metadataCertificate;
    private final boolean store;

    /**
     * Jackson passes each JSON property of the same name. Absent properties arrive as null for the
     * strings and the configuration, and as false for the booleans.
     */
    @JsonCreator
    public MetadataMergeInformation(@JsonProperty("metadataURL") String metadataURL, @JsonProperty("ignoreCertificate") boolean ignoreCertificate, @JsonProperty("configurationData") ConfigurationData configurationData, @JsonProperty("metadataCertificate") String metadataCertificate, @JsonProperty("store") boolean store) {
        this.metadataURL = metadataURL;
        this.ignoreCertificate = ignoreCertificate;
        this.configurationData = configurationData;
        this.metadataCertificate = metadataCertificate;
        this.store = store;
    }

    public String getMetadataURL() {
        return metadataURL;
    }

    public boolean isIgnoreCertificate() {
        return ignoreCertificate;
    }

    public ConfigurationData getConfigurationData() {
        return configurationData;
    }

    public String getMetadataCertificate() {
        return metadataCertificate;
    }

    /**
     * Whether the merged configuration is to be stored; false when the request leaves it out.
     */
    public boolean isStore() {
        return store;
    }
}
