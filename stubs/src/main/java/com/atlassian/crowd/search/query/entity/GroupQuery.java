// Host stand-in: a search for groups.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.search.EntityDescriptor;
import com.atlassian.crowd.search.query.entity.restriction.SearchRestriction;

public class GroupQuery<T> extends EntityQuery<T> {
    /**
     * Unlike Crowd's GroupQuery, this one takes no group type and checks no arguments.
     */
    public GroupQuery(Class<T> returnType, SearchRestriction searchRestriction, int startIndex, int maxResults) {
        super(returnType, EntityDescriptor.group(), searchRestriction, startIndex, maxResults);
    }
}
