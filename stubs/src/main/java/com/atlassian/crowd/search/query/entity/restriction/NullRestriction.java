// Host stand-in: the condition that every entity meets.
package com.atlassian.crowd.search.query.entity.restriction;

public interface NullRestriction extends SearchRestriction {
}
