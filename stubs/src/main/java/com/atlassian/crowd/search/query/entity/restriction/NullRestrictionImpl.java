// Host stand-in: the condition that every entity meets.
package com.atlassian.crowd.search.query.entity.restriction;

public final class NullRestrictionImpl implements NullRestriction {
    public static final NullRestrictionImpl INSTANCE = new NullRestrictionImpl();

    private NullRestrictionImpl() {
    }
}
