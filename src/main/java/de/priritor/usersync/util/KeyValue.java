package de.priritor.usersync.util;

/**
 * One key and its value, for lists the frontend shows in a given order.
 */
public class KeyValue {
    private final String key;
    private final String value;

    /**
     * Neither argument is checked, so null keys or values pass through.
     */
    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
