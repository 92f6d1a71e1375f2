package de.priritor.atlasuser.impl.user.communardo;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Named;

/**
 * The fields of the Communardo user profile add-on (id and name), which attribute mappings can
 * target as {@code COMMUNARDO_UP.<id>}. The host has no such add-on installed, so there are none.
 */
@Named
public class CommunardoUserProfileAdapter {

    /**
     * A TreeMap, so fields are ordered by id. Nothing here adds to it, so it stays empty.
     */
    private final Map<Integer, String> availableAttributes = new TreeMap<>();

    public Map<Integer, String> getAvailableAttributes() {
        return Collections.unmodifiableMap(availableAttributes);
    }
}
