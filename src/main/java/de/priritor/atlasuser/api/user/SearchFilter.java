package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.impl.user.SearchFilterBuilder;

import java.util.List;

/**
 * Which users a search returns: those of one directory (or of all, with
 * {@link AtlasUserReference#ALL_DIRECTORIES}) that pass every attribute filter.
 */
public interface SearchFilter {

    static SearchFilterBuilder builder() {
        return new SearchFilterBuilder();
    }

    /**
     * A real directory id, or ALL_DIRECTORIES to search every directory.
     */
    long getDirectoryId();

    /**
     * Combined with AND: a user must pass each filter.
     */
    List<AttributeFilter> getAttributeFilters();
}
