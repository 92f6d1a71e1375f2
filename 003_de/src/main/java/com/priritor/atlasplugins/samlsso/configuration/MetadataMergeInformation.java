/*
 * Holds JSON input naming a metadata URL, two flags that default to false and a configuration;
 * unknown properties are skipped.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataMergeInformation {

    public String metadataURL;
    public boolean ignoreCertificate = false;
    public boolean store = false;
    public ConfigurationData configurationData;
}
