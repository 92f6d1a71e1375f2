// Host stand-in: a property by name and type.
package com.atlassian.crowd.search.query.entity.restriction;

public class PropertyImpl<T> implements Property<T> {
    private final String propertyName;
    private final Class<T> propertyType;

    /**
     * This stub has no equals, so two properties with the same name and type stay unequal, unlike
     * Crowd's PropertyImpl.
     */
    public PropertyImpl(String propertyName, Class<T> propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    @Override
    public String getPropertyName() {
        return propertyName;
    }

    @Override
    public Class<T> getPropertyType() {
        return propertyType;
    }
}
