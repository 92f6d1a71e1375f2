// Host stand-in: the fields of a group that a query can test.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyImpl;

public final class GroupTermKeys {
    public static final Property<String> NAME = new PropertyImpl<>("name", String.class);

    private GroupTermKeys() {
    }
}
