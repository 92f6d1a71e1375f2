// Host stand-in: a condition of an entity query.
package com.atlassian.crowd.search.query.entity.restriction;

public interface SearchRestriction {
}
