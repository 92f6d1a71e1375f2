/*
 * Holds a SCIM group as a plain attribute map that Jackson writes out through @JsonAnyGetter, so
 * each map entry becomes a top-level JSON field. The typed getters are marked @JsonIgnore so they
 * do not add a second copy of the same fields. The nested builder collects key/value pairs and
 * starts with the core group schema already set. build() turns the map into JSON, unflattens
 * dotted keys into nested objects, and parses the result back into a new map for the group.
 */
package de.priritor.usersync.builtin.scim.group;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.wnameless.json.flattener.FlattenMode;
import com.github.wnameless.json.unflattener.JsonUnflattener;
import com.unboundid.scim2.common.exceptions.ScimException;
import com.unboundid.scim2.common.exceptions.ServerErrorException;

import de.priritor.commons.util.JSONUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * SCIM core group, kept as a plain attribute map which is serialized as-is.
 */
public class ScimCoreGroup {
    /**
     * Placed as the only element of "schemas" by every new builder.
     */
    public static final String SCHEMA_CORE_GROUP = "urn:ietf:params:scim:schemas:core:2.0:Group";

    @Nonnull
    private final Map<String, Object> attributes;

    /**
     * The map is stored as given, not copied, so later changes by the caller show up in the
     * getters and in serialized output.
     */
    public ScimCoreGroup(@Nonnull Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    @Nonnull
    public static ScimCoreGroupBuilder builder() {
        return new ScimCoreGroupBuilder();
    }

    @Nullable
    @JsonIgnore
    public String getId() {
        // Returns null both when "id" is absent and when it holds a non-string, for example a
        // number.
        Object id = attributes.get("id");
        if (id instanceof String ) {
            return (String) id;
        }
        return null;
    }

    @Nullable
    @JsonIgnore
    public String getDisplayName() {
        // Same rule as getId: a missing or non-string "displayName" yields null.
        Object id = attributes.get("displayName");
        if (id instanceof String ) {
            return (String) id;
        }
        return null;
    }

    public @Nullable
    @JsonIgnore
    List<String> getMembers() {
        // Only the container type is checked; the list elements are returned as stored, without
        // checking that they are strings.
        Object id = attributes.get("members");
        if (id instanceof List) {
            //noinspection TypeMayBeWeakened
            return (List<String>) id;
        }
        return null;
    }

    @Nonnull
    @JsonAnyGetter
    public Map<String, Object> getAttributes() {
        // Returns the live map, which @JsonAnyGetter serializes entry by entry as top-level
        // properties.
        return attributes;
    }

    public static class ScimCoreGroupBuilder {

        @Nonnull
        private final Map<String, Object> attributes = new HashMap<>();

        public ScimCoreGroupBuilder() {
            // Callers can replace this value through with("schemas", ...) or drop it through
            // without("schemas").
            attributes.put("schemas", Collections.singleton(SCHEMA_CORE_GROUP));
        }

        @Nonnull
        public ScimCoreGroupBuilder with(@Nonnull String key, @Nullable Object value) {
            // A null value removes a key that already exists. For a key not yet present, the else
            // branch stores an explicit null entry instead.
            if (value == null && attributes.containsKey(key)) {
                attributes.remove(key);
            } else {
                attributes.put(key, value);
            }
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public ScimCoreGroupBuilder without(@Nonnull String key) {
            // Removing a key that is absent has no effect.
            attributes.remove(key);
            return this;
        }

        @Nonnull
        public ScimCoreGroup build() throws ScimException {
            // Keys may be written in dotted form. For example, {"name.givenName":"x"} is
            // serialized here and then unflattened to {"name":{"givenName":"x"}}. The MONGODB mode
            // chooses the dot-based key syntax.
            String flattenedJson = JSONUtil.asJson(attributes);

            // Turn dotted keys back into nested objects
            String unflattenedJson = new JsonUnflattener(flattenedJson)
                    .withFlattenMode(FlattenMode.MONGODB)
                    .unflatten();

            // A fresh ObjectMapper is created on each build call.
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> unflattenedMap;
            try {
                unflattenedMap = mapper.readValue(unflattenedJson, new TypeReference<Map<String, Object>>() {
                });
            } catch (IOException e) {
                // Any JSON read failure is rethrown as a ServerErrorException carrying the cause,
                // so the caller sees a server error rather than an IOException.
                throw new ServerErrorException("Building SCIM user failed: " + e.getMessage(), null, e);
            }

            // The group receives the newly parsed map, not the builder's own map, so later
            // with/without calls on the builder do not change a group that has already been built.
            return new ScimCoreGroup(unflattenedMap);
        }
    }
}
