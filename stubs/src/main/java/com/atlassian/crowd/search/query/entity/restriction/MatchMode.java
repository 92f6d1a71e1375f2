// Host stand-in: how a term restriction compares a property with its value.
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    EXACTLY_MATCHES,
    STARTS_WITH,
    CONTAINS,
    NULL
}
