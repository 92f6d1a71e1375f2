/*
 * Holds one verified login for LoginInformation callers, with the attributes copied when built so
 * that the NameID added to them never reaches the caller's object.
 */
package com.priritor.samlwrapper.api;

import de.priritor.commons.data.StructuredData;

import java.util.Collections;

/**
 * The attributes are a copy of those given; the NameID, if there is one, is also kept as attribute
 * ATTR_NAMEID.
 */
public class LoginInformationImpl implements LoginInformation {

    private final String nameId;
    private final StructuredData attributes;
    private final String idp;
    private final String relayState;
    private final String sessionIndex;

    public LoginInformationImpl(String nameId, StructuredData attributes, String idp, String relayState, String sessionIndex) {
        this.nameId = nameId;
        this.idp = idp;
        this.relayState = relayState;
        this.sessionIndex = sessionIndex;
        // A null argument gives an empty StructuredData; otherwise the copy is made by writing the
        // attributes as JSON and parsing that back.
        this.attributes = attributes == null ? StructuredData.create() : StructuredData.parseJson(attributes.toString());
        // The NameID is added only when there is one and the attributes are a map: NameID "u1"
        // gives ATTR_NAMEID ["u1"].
        if (nameId != null && this.attributes.isMap()) {
            this.attributes.put("ATTR_NAMEID", Collections.singletonList(nameId));
        }
    }

    @Override
    public String getNameId() {
        return nameId;
    }

    @Override
    public String getIdp() {
        return idp;
    }

    @Override
    public String getSessionIndex() {
        return sessionIndex;
    }

    @Override
    public String getRelayState() {
        return relayState;
    }

    @Override
    public StructuredData getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return "NameId: " + nameId + ", IdP: " + idp + ", SessionIndex: " + sessionIndex + ", Attributes: " + attributes;
    }
}
