package com.priritor.samlwrapper.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonRawValue;

import de.priritor.commons.data.StructuredData;

/**
 * Who the IdP says logged in: NameID, the IdP, the session index, the relay state it sent back, and
 * the attributes (attribute name to list of values).
 */
public interface LoginInformation {

    String getNameId();

    String getIdp();

    String getSessionIndex();

    String getRelayState();

    /**
     * Left out of JSON; getAttributesAsString stands in for it.
     */
    @JsonIgnore
    StructuredData getAttributes();

    /**
     * The attributes as JSON, written into JSON as they are, under the name the stored form is read
     * back with.
     */
    @JsonRawValue
    default String getAttributesAsString() {
        StructuredData attributes = getAttributes();
        // Null when there are no attributes, so the JSON holds null rather than an empty string.
        return attributes == null ? null : attributes.toString();
    }
}
