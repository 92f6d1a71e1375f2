// Host stand-in: a search for entities of one kind: a condition, what to return (the entities or
// their names, class String) and which slice of the name-ordered result.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

public abstract class EntityQuery<T> {
    public static final int ALL_RESULTS = -1;

    private final Class<T> returnType;
    private final EntityDescriptor entityDescriptor;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;

    /**
     * Unchecked here; Crowd rejects a negative startIndex, and maxResults below one unless
     * ALL_RESULTS.
     */
    protected EntityQuery(Class<T> returnType, EntityDescriptor entityDescriptor, SearchRestriction searchRestriction,
            int startIndex, int maxResults) {
        this.returnType = returnType;
        this.entityDescriptor = entityDescriptor;
        this.searchRestriction = searchRestriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public EntityDescriptor getEntityDescriptor() {
        return entityDescriptor;
    }

    public SearchRestriction getSearchRestriction() {
        return searchRestriction;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
