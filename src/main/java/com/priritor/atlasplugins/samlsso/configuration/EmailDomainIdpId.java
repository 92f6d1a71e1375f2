/*
 * Jackson-mapped pair that assigns an email domain to an IdP id. The @JsonCreator constructor
 * binds the emailDomain and idpId properties and ignores unknown JSON properties. The copy
 * constructor duplicates both fields into a new object.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Mapping from Email Domain to IdP
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailDomainIdpId{

    /* e.g. "example.com" */
    public String emailDomain;
    /* e.g. 12 */
    public int idpId;

    @JsonCreator
    public EmailDomainIdpId(
            @JsonProperty( value="emailDomain") String emailDomain,
            @JsonProperty(value="idpId") int idpId) {
        this.emailDomain = emailDomain;
        this.idpId = idpId;
    }

    public EmailDomainIdpId() {
    }

    public EmailDomainIdpId(EmailDomainIdpId other) {
        this.emailDomain = other.emailDomain;
        this.idpId = other.idpId;
    }
}
