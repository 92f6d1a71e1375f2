package de.priritor.commons.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Set operations that leave their arguments unchanged.
 */
public final class SetUtil {

    private SetUtil() {
    }

    /**
     * The elements of the first set that are not in the second.
     */
    public static <T> Set<T> difference(Set<T> first, Set<T> second) {
        // The copy leaves both arguments unchanged. For example, {1,2,3} minus {2,4} is {1,3}.
        Set<T> result = new HashSet<>(first);
        result.removeAll(second);
        return result;
    }

    /**
     * The elements that are in both sets.
     */
    public static <T> Set<T> intersect(Set<T> first, Set<T> second) {
        // For example, {1,2,3} and {2,4} give {2}.
        Set<T> result = new HashSet<>(first);
        result.retainAll(second);
        return result;
    }
}
