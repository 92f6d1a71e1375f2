/*
 * Holds the outcome of a SAML login: name id, identity provider, session index, relay state and a
 * structured attribute set. Jackson builds instances through the annotated constructor. That
 * constructor parses the attribute JSON into StructuredData and also stores the name id as a
 * one-element ATTR_NAMEID attribute, so attribute lookups reach it like any other value. All
 * fields are final and set only there.
 */
package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.priritor.samlwrapper.api.LoginInformation;

import de.priritor.commons.data.StructuredData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImmutableLoginInformation implements LoginInformation {

  /**
   * NON_NULL leaves nameId and sessionIndex out of serialised JSON when they are null, while idp
   * and relayState are written even when null.
   */
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private final String nameId;
  private final String idp;
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private final String sessionIndex;
  private final String relayState;
  private final StructuredData attributes;

  /**
   * The name id, if present, is also stored as attribute ATTR_NAMEID
   */
  @JsonCreator
  public ImmutableLoginInformation(@JsonProperty("nameId") String nameId,
      @JsonProperty("attributesAsString") JsonNode attributes, @JsonProperty("idp") String idp,
      @JsonProperty("relayState") String relayState, @JsonProperty("sessionIndex") String sessionIndex) {
    this.nameId = nameId;
    this.sessionIndex = sessionIndex;
    this.idp = idp;
    this.relayState = relayState;
    // Attributes arrive under the JSON key attributesAsString as a node and are rendered back to
    // text for StructuredData.parseJson; a missing node gives an empty attribute set.
    if (attributes != null) {
      this.attributes = StructuredData.parseJson(attributes.toString());
    } else {
      this.attributes = StructuredData.create();
    }
    if (nameId != null) {
      this.attributes.put("ATTR_NAMEID", Collections.singletonList(nameId));
    }

  }

  @Override
  public String getNameId() {
    return this.nameId;
  }

  @Override
  public String getIdp() {
    return this.idp;
  }

  @Override
  public String getSessionIndex() {
    return this.sessionIndex;
  }

  @Override
  public String getRelayState() {
    return this.relayState;
  }

  @Override
  public StructuredData getAttributes() {
    return this.attributes;
  }

  public List<String> getAttributeValues(String key) {
    // A missing key yields a new empty list, so callers need no null check.
    StructuredData values = this.attributes.asMap().get(key);
    if (values == null) {
      return new ArrayList<>();
    }
    return values.asStringList();
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("NameId: ").append(this.nameId).append("\n");
    sb.append("IdP: ").append(this.idp).append("\n");
    sb.append("SessionIndex: ").append(this.sessionIndex).append("\n");
    sb.append("RelayState: ").append(this.relayState).append("\n");
    sb.append("Attributes: \n");
    for (String key : this.attributes.asMap().keySet()) {
      sb.append("  ").append(key).append(": ");
      // Every value is followed by a pipe, so an attribute KEY with values a and b prints as "
      // KEY: a|b|".
      for (String value : this.attributes.asMap().get(key).asStringList()) {
        sb.append(value).append("|");
      }
      sb.append("\n");
    }
    return sb.toString();
  }
}
