// Host stand-in: an operation run with other permissions, that throws no checked exception.
package com.atlassian.bitbucket.util;

public interface UncheckedOperation<T> {
    T perform();
}
