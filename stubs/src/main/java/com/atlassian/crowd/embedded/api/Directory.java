// Host stand-in: a user directory of the host.
package com.atlassian.crowd.embedded.api;

import java.util.Map;
import java.util.Set;

public interface Directory {
    Long getId();

    String getName();

    String getDescription();

    DirectoryType getType();

    boolean isActive();

    Set<OperationType> getAllowedOperations();

    Map<String, String> getAttributes();

    String getValue(String key);
}
