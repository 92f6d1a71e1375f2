/*
 * Pairs two values of any types, set once by the constructor and read back through left() and
 * right().
 */
package de.priritor.commons.util;

/**
 * Two values that belong together.
 */
public class Tuple<L, R> {

    private final L left;
    private final R right;

    /**
     * Neither value is checked for null.
     */
    public Tuple(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L left() {
        return left;
    }

    public R right() {
        return right;
    }
}
