package com.priritor.atlasplugins.samlsso.idpselection;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds a selected IdP id and a message. The constructor binds the JSON properties idpId and
 * message.
 */
public class TestResult {
    public int selectedIdp;
    public String message;

    public TestResult(@JsonProperty("idpId") int idp, @JsonProperty("message") String message) {
        this.selectedIdp = idp;
        this.message = message;
    }
}
