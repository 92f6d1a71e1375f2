/*
 * Binds one page of a Graph group listing: the nextLink used for paging and the value array of
 * groups. getValidGroups narrows the page to groups that first pass AzureGroup.isValid and are
 * then allowed by the configuration, so the type check only runs on well-formed entries.
 */
package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AzureGroupResult {
    /**
     * If present, this is the URL to fetch the next page of group data from.
     */
    @Nullable
    private final String nextPageUrl;
    @Nonnull
    private final List<AzureGroup> groups;


    @JsonCreator
    AzureGroupResult(
            @JsonProperty("@odata.nextLink") @Nullable String nextPageUrl,
            @JsonProperty("value") List<AzureGroup> groups
    ) {
        this.nextPageUrl = nextPageUrl;
        // A missing or null value array becomes an empty list, so getGroups and getValidGroups
        // never see null.
        this.groups = groups != null ? groups : new ArrayList<>();
    }


    @Nullable
    String getNextPageUrl() {
        return nextPageUrl;
    }

    @Nonnull
    public List<AzureGroup> getValidGroups(AzureConnectorConfiguration configuration) {
        return groups
                .stream()
                .filter(AzureGroup::isValid)
                .filter(group -> group.isGroupAllowed(configuration))
                .collect(Collectors.toList());
    }

    public List<AzureGroup> getGroups() {
        return groups;
    }
}
