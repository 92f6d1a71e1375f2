// Host stand-in: a property of an entity a query can test: a field or a custom attribute.
package com.atlassian.crowd.search.query.entity.restriction;

public interface Property<T> {
    String getPropertyName();

    Class<T> getPropertyType();
}
