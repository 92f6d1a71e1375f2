/*
 * Immutable value object bound from JSON through its annotated constructor. It holds two flags and
 * three nullable settings about required connector groups. Getters return the stored values
 * unchanged, and the list is kept as passed rather than copied, so it may be null.
 */
package de.priritor.usersync.rest.entities;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

public class PreviewRequiredGroupsEntity {
    private final boolean useRequiredConnectorGroupsGroovy;
    private final boolean useRequiredConnectorGroupsServerFilter;
    @Nullable private final List<String> requiredConnectorGroups;
    @Nullable private final String requiredConnectorGroupsServerFilter;
    @Nullable private final String requiredConnectorGroupsGroovy;

    /**
     * Nothing is validated here, so any combination of flags and settings is accepted, including
     * both flags true or a flag with its matching setting null.
     */
    public PreviewRequiredGroupsEntity(
        @JsonProperty("useRequiredConnectorGroupsGroovy") boolean useRequiredConnectorGroupsGroovy,
        @JsonProperty("useRequiredConnectorGroupsServerFilter") boolean useRequiredConnectorGroupsServerFilter,
        @Nullable @JsonProperty("requiredConnectorGroups") List<String> requiredConnectorGroups,
        @Nullable @JsonProperty("requiredConnectorGroupsServerFilter") String requiredConnectorGroupsServerFilter,
        @Nullable @JsonProperty("requiredConnectorGroupsGroovy") String requiredConnectorGroupsGroovy) {
        this.useRequiredConnectorGroupsGroovy = useRequiredConnectorGroupsGroovy;
        this.useRequiredConnectorGroupsServerFilter = useRequiredConnectorGroupsServerFilter;
        this.requiredConnectorGroups = requiredConnectorGroups;
        this.requiredConnectorGroupsServerFilter = requiredConnectorGroupsServerFilter;
        this.requiredConnectorGroupsGroovy = requiredConnectorGroupsGroovy;
    }

    public boolean isUseRequiredConnectorGroupsGroovy() {
        return useRequiredConnectorGroupsGroovy;
    }

    public boolean isUseRequiredConnectorGroupsServerFilter() {
        return useRequiredConnectorGroupsServerFilter;
    }

    @Nullable
    public List<String> getRequiredConnectorGroups() {
        return requiredConnectorGroups;
    }

    @Nullable
    public String getRequiredConnectorGroupsServerFilter() {
        return requiredConnectorGroupsServerFilter;
    }

    @Nullable
    public String getRequiredConnectorGroupsGroovy() {
        return requiredConnectorGroupsGroovy;
    }
}
