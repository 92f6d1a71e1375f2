package de.priritor.retransform.frontend;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Base functionality intended for subclasses that provide additional {@link de.priritor.retransform.config.Target.Type} options */
public abstract class AbstractAttributeMappingOptionProvider implements AttributeMappingOptionProvider {

    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public List<AttributeMappingOptionGroup> getOptions() {
        // Default options +  those specific to this application
        List<AttributeMappingOptionGroup> optionGroups = load("generalAttributeMappingOptions");
        // This call requires load() to return a mutable list, which it does also for an empty resource.
        optionGroups.addAll(getSpecificOptions());
        return optionGroups;
    }

    public abstract List<AttributeMappingOptionGroup> getSpecificOptions();

    protected List<AttributeMappingOptionGroup> load(String name) {
        final String json = ResourceLoader.load("data/attributeMappingOptions/" + name + ".json");
        // A missing or empty resource gives an empty list (mutable, as callers add to it) instead of an error.
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            return objectMapper.readValue(json, new TypeReference<List<AttributeMappingOptionGroup>>(){});
        } catch (IOException e) {
            // Malformed JSON is rethrown as an unchecked exception carrying the parser message.
            throw new ResourceLoader.LoadingFailedException("Failed to load AttributeMappingGroups: " + e.getMessage(), e);
        }
    }
}
