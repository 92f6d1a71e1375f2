package de.priritor.usersync.builtin.azure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One page of a Graph group listing: the "value" array plus the link to the next page.
 */
public class AzureGroupResult {

    @Nullable
    private final String nextPageUrl;

    @Nonnull
    private final List<AzureGroup> groups;

    @JsonCreator
    AzureGroupResult(@JsonProperty("@odata.nextLink") @Nullable String nextPageUrl, @JsonProperty("value") List<AzureGroup> groups) {
        this.nextPageUrl = nextPageUrl;
        // A response without "value" yields an empty list, so callers never see null groups.
        this.groups = groups != null ? groups : new ArrayList<>();
    }

    /**
     * @return Link to get the next page, or <code>null</code> if this was the last page.
     */
    @Nullable
    String getNextPageUrl() {
        return nextPageUrl;
    }

    /**
     * @return Fetched groups that are valid and whose type is allowed by the configuration
     */
    @Nonnull
    public List<AzureGroup> getValidGroups(AzureConnectorConfiguration configuration) {
        // Validity is checked first, so only valid groups reach the type check and its skip log.
        // Returns a new list; the stored groups stay unfiltered.
        return groups.stream().filter(AzureGroup::isValid).filter(group -> group.isGroupAllowed(configuration)).collect(Collectors.toList());
    }

    public List<AzureGroup> getGroups() {
        return groups;
    }
}
