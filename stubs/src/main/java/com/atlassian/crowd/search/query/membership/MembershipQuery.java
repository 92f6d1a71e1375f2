// Host stand-in: a search along group memberships: the members (findChildren) or the groups
// (parents) of one named user or group, returning users or groups (or their names, class String).
package com.atlassian.crowd.search.query.membership;

import com.atlassian.crowd.search.EntityDescriptor;

public class MembershipQuery<T> {
    private final Class<T> returnType;
    private final boolean findChildren;
    private final EntityDescriptor entityToMatch;
    private final String entityNameToMatch;
    private final EntityDescriptor entityToReturn;
    private final int startIndex;
    private final int maxResults;

    /**
     * The fields are stored unchecked here, while Crowd's MembershipQuery rejects null entities or
     * name, a negative start index, or max results neither positive nor ALL_RESULTS.
     */
    public MembershipQuery(Class<T> returnType, boolean findChildren, EntityDescriptor entityToMatch, String entityNameToMatch,
            EntityDescriptor entityToReturn, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.findChildren = findChildren;
        this.entityToMatch = entityToMatch;
        this.entityNameToMatch = entityNameToMatch;
        this.entityToReturn = entityToReturn;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public boolean isFindChildren() {
        return findChildren;
    }

    public EntityDescriptor getEntityToMatch() {
        return entityToMatch;
    }

    public String getEntityNameToMatch() {
        return entityNameToMatch;
    }

    public EntityDescriptor getEntityToReturn() {
        return entityToReturn;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
