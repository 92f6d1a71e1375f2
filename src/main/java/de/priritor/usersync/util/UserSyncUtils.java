package de.priritor.usersync.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.Constants;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Small helpers shared by the sync, its results and the REST resources.
 */
public final class UserSyncUtils {
    /**
     * The attribute that holds a user's id in the connector's backend.
     */
    private static final String ATTR_FOREIGN_ID = "ATTR_ID";

    private UserSyncUtils() {
    }

    /**
     * A missing result counts as a failure.
     */
    public static boolean checkSuccess(@Nullable AtlasUserResult result) {
        return result != null && result.isSuccess();
    }

    /**
     * Puts the unique id into a connector configuration given as a JSON object, replacing one that
     * is there.
     */
    @Nonnull
    public static String addUniqueId(@Nonnull String configurationJson, @Nonnull String uniqueId) {
        // The cast below needs a JSON object. A top-level array or scalar fails it, and put
        // replaces an existing unique id.
        JsonNode configuration = JSONUtil.asJsonNode(configurationJson);
        ((ObjectNode) configuration).put(Constants.CONFIG_KEY_UNIQUE_ID, uniqueId);
        return JSONUtil.asJson(configuration);
    }

    /**
     * The map's entries as a list of key and value, in the map's order.
     */
    @Nonnull
    public static List<KeyValue> asKeyValueList(@Nonnull Map<String, String> map) {
        // The order is the map's iteration order: insertion order for a LinkedHashMap, none
        // defined for a HashMap.
        return map.entrySet().stream()
                .map(entry -> new KeyValue(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * The user's id in the connector's backend, or null when the user has none.
     */
    @Nullable
    public static String readForeignId(@Nonnull AtlasUser atlasUser) {
        // A user without the attribute gives null, not an empty string.
        return atlasUser.get(ATTR_FOREIGN_ID).orElse(null);
    }
}
