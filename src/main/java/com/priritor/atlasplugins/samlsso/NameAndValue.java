/*
 * Holds a mutable name and value pair that sorts by name first, then by value, with a null value
 * placed before any non-null one.
 */
package com.priritor.atlasplugins.samlsso;

public class NameAndValue implements Comparable<NameAndValue> {

    /**
     * Returns a NULL-SAFE comparison (regarding values, names are not NULL) *
     */
    @Override
    public int compareTo(NameAndValue other) {
        // Names decide first: (j, z) sorts before (k, a). With equal names, (k, null) sorts before
        // (k, a), and two null values compare equal.
        int nameResult = name.compareTo(other.name);
        if (nameResult != 0) {
            return nameResult;
        }
        /**
         * From here on names are equal
         */
        if (value != null) {
            if (other.value != null) {
                return value.compareTo(other.value);
            } else {
                return 1;
            }
        }
        if (other.value == null) {
            return 0;
        }
        return -1;
    }

    public NameAndValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public NameAndValue(NameAndValue origin) {
        this.name = origin.name;
        this.value = origin.value;
    }

    public NameAndValue() {
    }

    @Override
    public String toString() {
        return name + " : " + value;
    }

    /**
     * Defaults to empty, so the no-arg constructor leaves a name that compareTo can use; value
     * defaults to null.
     */
    public String name = "";
    public String value;

}
