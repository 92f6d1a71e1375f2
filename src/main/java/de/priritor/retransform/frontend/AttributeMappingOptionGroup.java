/*
 * Holds one labelled group of attribute-mapping options for the frontend, built by Jackson from
 * JSON fields "groupLabel" and "options". Each option pairs a display label with a Target. The
 * group keeps its own option list and only exposes a read-only view of it.
 */
package de.priritor.retransform.frontend;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.retransform.config.Target;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttributeMappingOptionGroup {

    private final String groupLabel;
    private final List<AttributeMappingOption> options;

    @JsonCreator
    public AttributeMappingOptionGroup(@JsonProperty("groupLabel") String groupLabel,
                                       @JsonProperty("options") List<AttributeMappingOption> options) {
        this.groupLabel = groupLabel;
        // Copies the incoming list, so later changes to the caller's list do not reach the group.
        // A missing "options" field (null) makes this copy throw.
        this.options = new ArrayList<>(options);
    }

    public String getGroupLabel() {
        return groupLabel;
    }

    public List<AttributeMappingOption> getOptions() {
        // Returns a read-only view; attempts to add or remove through it throw
        // UnsupportedOperationException.
        return Collections.unmodifiableList(options);
    }

    public static class AttributeMappingOption {

        private final String label;
        private final Target value;

        @JsonCreator
        public AttributeMappingOption(@JsonProperty("label") String label,
                                      @JsonProperty("value") Target value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public Target getValue() {
            return value;
        }
    }
}
