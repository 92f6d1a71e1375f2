// Host stand-in: a permission granted for running an operation.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.util.UncheckedOperation;

public interface EscalatedSecurityContext {
    <T> T call(UncheckedOperation<T> operation);
}
