// Host stand-in: a search for users.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

public class UserQuery<T> extends EntityQuery<T> {
    /**
     * Arguments pass through unchecked here, whereas Crowd's EntityQuery rejects a null
     * restriction, a negative start index, or max results neither positive nor ALL_RESULTS.
     */
    public UserQuery(Class<T> returnType, SearchRestriction searchRestriction, int startIndex, int maxResults) {
        super(returnType, EntityDescriptor.user(), searchRestriction, startIndex, maxResults);
    }
}
