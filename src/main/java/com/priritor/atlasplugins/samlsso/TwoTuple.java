/*
 * Holds two comparable values in public fields. Tuples sort by v1, then by v2, with null ordered
 * before any non-null value at each step. The Jackson-annotated constructor lets JSON objects with
 * "v1" and "v2" properties become tuples. Equality compares both fields null-safely.
 */
package com.priritor.atlasplugins.samlsso;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TwoTuple<V1 extends Comparable, V2 extends Comparable> implements Comparable<TwoTuple> {

    public V1 v1;
    public V2 v2;

    public TwoTuple(@JsonProperty("v1") V1 v1, @JsonProperty("v2") V2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    /**
     * Copies the two references, so mutable values are shared with the source tuple.
     */
    public TwoTuple(TwoTuple<V1, V2> other) {
        this.v1 = other.v1;
        this.v2 = other.v2;
    }

    @Override
    public int compareTo(TwoTuple other) {
        int nameResult;
        if (v1 == null) {
            // When both v1 values are null the order is decided by v2.
            if (other.v1 == null) {
                nameResult = 0;
            } else {
                nameResult = -1;
            }
        } else if (other.v1 == null) {
            nameResult = 1;
        } else {
            // Example: ("a", 2) against ("a", 1) ties here at 0, so the v2 comparison decides and
            // returns a positive result.
            nameResult = v1.compareTo(other.v1);
        }
        if(nameResult == 0) {
            if (v2 != null) {
                if (other.v2 != null) {
                    return v2.compareTo(other.v2);
                } else {
                    return 1;
                }
            } else {
                if (other.v2 == null) {
                    return 0;
                }
                return -1;
            }
        } else {
            return nameResult;
        }
    }

    @Override
    public String toString() {
        // Null parts print as empty text, so (null, "x") renders as " : x".
        return (v1 == null ? "" : v1.toString()) + " : " + (v2 == null ? "" : v2.toString());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TwoTuple)) return false;

        TwoTuple<?, ?> that = (TwoTuple<?, ?>) o;

        if (v1 != null ? !v1.equals(that.v1) : that.v1 != null) return false;
        return v2 != null ? v2.equals(that.v2) : that.v2 == null;
    }

    @Override
    public int hashCode() {
        int result = v1 != null ? v1.hashCode() : 0;
        result = 31 * result + (v1 != null ? v1.hashCode() : 0);
        return result;
    }

}
