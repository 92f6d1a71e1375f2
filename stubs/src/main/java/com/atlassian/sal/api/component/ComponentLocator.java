// Host stand-in: static lookup of a host component; the example host sets the lookup it answers from.
package com.atlassian.sal.api.component;

import java.util.function.Function;

public abstract class ComponentLocator {
    private static Function<Class<?>, Object> lookup = type -> null;

    public static void setLookup(Function<Class<?>, Object> componentLookup) {
        lookup = componentLookup;
    }

    public static <T> T getComponent(Class<T> type) {
        return type.cast(lookup.apply(type));
    }
}
