/*
 * Jackson-bound input pairing email-domain mapping lines with a test value. The constructor starts
 * lines as an empty list, not null.
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.priritor.atlasplugins.samlsso.configuration.EmailDomainIdpId;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect
public class EmailTestData {
    public List<EmailDomainIdpId> lines;
    public String testValue;
    public EmailTestData() {
        lines = new ArrayList<>();
    }
}
