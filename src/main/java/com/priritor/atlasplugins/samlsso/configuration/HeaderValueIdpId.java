/*
 * Jackson-mapped rule that assigns a request header name and value to an IdP id. JSON is read
 * through the @JsonCreator constructor using the properties name, value and idpId, and unknown
 * properties are ignored. The no-argument constructor leaves both strings null and idpId 0, and
 * the copy constructor duplicates all three fields.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Mapping from HTTP Header, Value to IdP
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HeaderValueIdpId{

    /* e.g. "User-Agent" */
    public String name;
    /* e.g. "Some Application" */
    public String value;
    /* e.g. 12 */
    public int idpId;

    @JsonCreator
    public HeaderValueIdpId(
            @JsonProperty( value="name") String name,
            @JsonProperty(value="value") String value,
            @JsonProperty(value="idpId") int idpId) {
        this.name = name;
        this.value = value;
        this.idpId = idpId;
    }

    public HeaderValueIdpId() {
    }

    public HeaderValueIdpId(HeaderValueIdpId other) {
        this.name = other.name;
        this.value = other.value;
        this.idpId = other.idpId;
    }
}
