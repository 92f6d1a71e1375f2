/*
 * Collects a directory id and attribute filters through chained calls, then build freezes them
 * into an anonymous SearchFilter. The builder keeps its state after build, so it can be extended
 * and built again.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AttributeFilter;
import de.priritor.atlasuser.api.user.SearchFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds a {@link SearchFilter}; without a directory it searches all directories.
 */
public class SearchFilterBuilder {

    private long directoryId = AtlasUserReference.ALL_DIRECTORIES;
    private final List<AttributeFilter> attributeFilters = new ArrayList<>();

    public SearchFilterBuilder directoryId(long directoryId) {
        this.directoryId = directoryId;
        return this;
    }

    public SearchFilterBuilder attributeFilters(AttributeFilter... filters) {
        // Filters accumulate across calls in the order given, and nothing removes them.
        attributeFilters.addAll(Arrays.asList(filters));
        return this;
    }

    public SearchFilter build() {
        // The values are copied into locals so that later calls on the builder do not change a
        // filter already built. The list is a snapshot wrapped read-only.
        long directory = directoryId;
        List<AttributeFilter> filters = Collections.unmodifiableList(new ArrayList<>(attributeFilters));
        return new SearchFilter() {
            @Override
            public long getDirectoryId() {
                return directory;
            }

            @Override
            public List<AttributeFilter> getAttributeFilters() {
                return filters;
            }
        };
    }
}
