/*
 * Pairs a key with a value for JSON binding; unknown properties are ignored on reading.
 */
package com.priritor.atlasplugins.samlsso.configuration.oauth;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One extra request parameter or header of an OAuth2/OIDC IdP.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class KeyValue {

    public String key;

    public String value;

    /**
     * A no-argument constructor, so Jackson can create the object and then set the public fields.
     */
    public KeyValue() {
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
