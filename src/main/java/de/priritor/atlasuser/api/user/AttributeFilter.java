package de.priritor.atlasuser.api.user;

import java.util.Set;

/**
 * One condition of a {@link SearchFilter} on a user's attribute.
 */
public final class AttributeFilter {

    private final String key;
    private final String value;

    private AttributeFilter(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Users that do not have the attribute.
     */
    public static AttributeFilter notPresent(String key) {
        // A null value is what marks a not-present filter in matches.
        return new AttributeFilter(key, null);
    }

    /**
     * Users having the value in the attribute (case-insensitive).
     */
    public static AttributeFilter equalTo(String value, String key) {
        // Note the argument order: the value comes before the key.
        return new AttributeFilter(key, value);
    }

    public String getKey() {
        return key;
    }

    public boolean matches(AtlasUser atlasUser) {
        Set<String> values = atlasUser.getAttributeValues(key);
        // An attribute with an empty set counts as absent. Otherwise one matching value is enough,
        // for example "Sales" matches a user holding {"sales", "hr"}.
        return value == null ? values.isEmpty() : values.stream().anyMatch(value::equalsIgnoreCase);
    }
}
