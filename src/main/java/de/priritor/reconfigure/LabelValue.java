/*
 * An immutable label/value pair with an exclusive flag and a sort order. Sorting uses the order
 * first and then the label. Equality and hashing cover all four fields.
 */
package de.priritor.reconfigure;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A label/value pair, ordered by its order and then by its label
 */
public class LabelValue<T> implements Comparable<LabelValue<T>> {
    private final String label;
    private final T value;
    private final boolean exclusive;
    private final int order;

    public LabelValue(@Nonnull String label, @Nonnull T value, boolean exclusive, int order) {
        this.label = label;
        this.value = value;
        this.exclusive = exclusive;
        this.order = order;
    }

    public LabelValue(@Nonnull String label, @Nonnull T value, boolean exclusive) {
        // Integer.MAX_VALUE is the default order, so pairs built without an explicit order sort
        // after every pair that has one.
        this(label, value, exclusive, Integer.MAX_VALUE);
    }

    public LabelValue(@Nonnull String label, @Nonnull T value, int order) {
        this(label, value, false, order);
    }

    public LabelValue(@Nonnull String label, @Nonnull T value) {
        this(label, value, false, Integer.MAX_VALUE);
    }

    public String getLabel() {
        return label;
    }

    public T getValue() {
        return value;
    }

    public int getOrder() {
        return order;
    }

    public boolean isExclusive() {
        return exclusive;
    }

    @Override
    public int compareTo(LabelValue<T> o) {
        // Equal orders fall back to String.compareTo on the labels, which is case-sensitive. For
        // example, order 1 sorts before order 5, and "B" sorts before "a". Value and exclusive are
        // ignored here, so compareTo can return 0 for pairs that equals reports as different.
        if (this.getOrder() == o.getOrder()) {
            return this.getLabel().compareTo(o.getLabel());
        } else if (this.getOrder() > o.getOrder()) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        LabelValue<?> that = (LabelValue<?>) o;
        // Unlike compareTo, this includes value and exclusive, so sorted sets and hash sets can
        // disagree on duplicates.
        return exclusive == that.exclusive
                && order == that.order
                && label.equals(that.label)
                && value.equals(that.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, value, exclusive, order);
    }
}
