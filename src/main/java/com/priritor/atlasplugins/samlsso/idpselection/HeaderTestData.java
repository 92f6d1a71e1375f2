/*
 * Jackson-bound input holding header-value mapping lines plus a header name and value. The
 * constructor starts lines empty, not null.
 */
package com.priritor.atlasplugins.samlsso.idpselection;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.priritor.atlasplugins.samlsso.configuration.HeaderValueIdpId;

import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect
public class HeaderTestData {
    public List<HeaderValueIdpId> lines;
    public String name;
    public String value;
    public HeaderTestData() {
        lines = new ArrayList<>();
    }
}
