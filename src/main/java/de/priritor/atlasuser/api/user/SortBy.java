package de.priritor.atlasuser.api.user;

/**
 * The order of a search result.
 */
public final class SortBy {

    private final boolean ascending;

    /**
     * Only name() creates instances, so every SortBy is ascending.
     */
    private SortBy(boolean ascending) {
        this.ascending = ascending;
    }

    /**
     * By user name, then directory, ascending.
     */
    public static SortBy name() {
        return new SortBy(true);
    }

    public boolean isAscending() {
        return ascending;
    }
}
