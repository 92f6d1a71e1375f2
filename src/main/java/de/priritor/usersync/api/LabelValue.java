package de.priritor.usersync.api;

/**
 * A label shown to the user and the value it stands for, for example a connector's name and its
 * unique id, or a directory's name and its id.
 */
public class LabelValue<L, V> {
    /**
     * Both fields are final, but either may be null, since nothing here checks them.
     */
    private final L label;
    private final V value;

    public LabelValue(L label, V value) {
        this.label = label;
        this.value = value;
    }

    public L getLabel() {
        return label;
    }

    public V getValue() {
        return value;
    }
}
