/*
 * Request body that pairs a list of regex replacements with a sample value. Jackson builds it
 * through the annotated constructor from the two named properties, and a property that is absent
 * arrives as null.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.commons.util.boundedregex.RegexAndReplacement;

import java.util.List;

@JsonAutoDetect
public class TransformationsAndTestValue {
	public List<RegexAndReplacement> transformations;
	public String testValue;

	@JsonCreator
	public TransformationsAndTestValue( @JsonProperty("transformations") List<RegexAndReplacement> transformations, @JsonProperty("testValue") String testValue ) {
		this.transformations = transformations;
		this.testValue = testValue;
	}
}
