/*
 * Immutable preset for an attribute mapping, built from JSON by Jackson through the @JsonCreator
 * constructor. Its five properties id, label, description, link and value map one to one onto
 * final fields with getters; value carries the preset's AttributeTransformationConfig. Under
 * Jackson's default settings a property missing from the JSON reaches the constructor as null.
 */
package de.priritor.retransform.frontend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.retransform.config.AttributeTransformationConfig;

public class AttributeMappingTemplate {

  private final String id;
  private final String label;
  private final String description;
  private final String link;
  private final AttributeTransformationConfig value;

  @JsonCreator
  public AttributeMappingTemplate(@JsonProperty("id") String id,
                                  @JsonProperty("label") String label,
                                  @JsonProperty("description") String description,
                                  @JsonProperty("link") String link,
                                  @JsonProperty("value") AttributeTransformationConfig value) {
    this.id = id;
    this.label = label;
    this.description = description;
    this.link = link;
    this.value = value;
  }

  /**
   * Names the preset, e.g. in analytics of which presets are in use.
   */
  public String getId() {
    return id;
  }

  public String getLabel() {
    return label;
  }

  public String getDescription() {
    return description;
  }

  public String getLink() {
    return link;
  }

  public AttributeTransformationConfig getValue() {
    return value;
  }
}
