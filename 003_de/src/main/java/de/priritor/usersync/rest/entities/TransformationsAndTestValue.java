/*
 * Request body pairing a list of regex and replacement entries with a test value string, built by
 * Jackson through the annotated constructor.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.usersync.api.mapping.RegexAndReplacement;

import java.util.List;

@JsonAutoDetect
public class TransformationsAndTestValue {
    public List<RegexAndReplacement> transformations;

    public String testValue;

    /**
     * Jackson binds the transformations and testValue JSON keys to these parameters; a missing key
     * passes null.
     */
    @JsonCreator
    public TransformationsAndTestValue(@JsonProperty(value = "transformations") List<RegexAndReplacement> transformations,
                                       @JsonProperty(value = "testValue") String testValue) {
        this.transformations = transformations;
        this.testValue = testValue;
    }
}
