/*
 * Carries the merged configuration and its validation result, plus a message and a stored flag
 * that the constructor leaves at null and false for callers to set.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import de.priritor.revalidate.api.ValidationResult;

@JsonAutoDetect
public class MetadataMergeResult {

    public MetadataMergeResult(ConfigurationData configurationData, ValidationResult validationResult) {
        this.configurationData = configurationData;
        this.validationResult = validationResult;
    }

    public String message = null;
    public boolean stored = false;
    public ConfigurationData configurationData;
    public ValidationResult validationResult;
}
