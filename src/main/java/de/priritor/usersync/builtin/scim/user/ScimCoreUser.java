/*
 * Holds a SCIM user as a map of attribute names to values, and builds one from flat keys. The
 * builder collects entries such as "name.givenName" or "emails[0].value" into a map that already
 * carries the core user schema. build() writes that map to JSON, unflattens it into nested objects
 * and arrays, and reads it back into the map the user wraps. getFlatAttributes lists the flat keys
 * the builder can take, and the map is written to JSON as the user's top-level properties.
 */
package de.priritor.usersync.builtin.scim.user;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A SCIM core user, backed by a plain map of its attributes.
 */
public class ScimCoreUser {
    public static final String SCHEMA_USER = "urn:ietf:params:scim:schemas:core:2.0:User";

    @Nonnull
    private final Map<String, Object> attributes;

    /**
     * Keeps the given map itself rather than a copy, so later changes to that map show through
     * getAttributes.
     */
    public ScimCoreUser(@Nonnull Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    // returns a list of all attributes ScimCoreUser can contain, in flattened notation
    public static List<String> getFlatAttributes() {
        // A new list is built on each call and wrapped as unmodifiable, so callers cannot alter
        // it; only the first email entry (index 0) is listed.
        List<String> attr = new ArrayList<>();
        attr.add("id");
        attr.add("active");
        attr.add("externalId");

        attr.add("userName");

        attr.add("name.formatted");
        attr.add("name.familyName");
        attr.add("name.givenName");
        attr.add("name.middleName");
        attr.add("name.honorificPrefix");

        attr.add("displayName");

        attr.add("nickName");

        attr.add("profileUrl");

        attr.add("emails[0].value");
        attr.add("emails[0].type");

        attr.add("userType");

        attr.add("title");

        attr.add("preferredLanguage");

        attr.add("locale");

        attr.add("timezone");

        return Collections.unmodifiableList(attr);
    }

    @Nonnull
    public static ScimCoreUserBuilder builder() {
        return new ScimCoreUserBuilder();
    }

    @JsonIgnore
    @Nullable
    public String getId() {
        // Yields null both when no id is set and when the id is set to a non-String such as a
        // number.
        Object id = attributes.get("id");
        if (id instanceof String) {
            return (String) id;
        }
        return null;
    }

    @Nonnull
    @JsonAnyGetter
    public Map<String, Object> getAttributes() {
        // With @JsonAnyGetter each entry is written as a top-level JSON property of the user, so a
        // map {"id":"7"} serializes to that same object; @JsonIgnore on getId keeps id from being
        // written twice.
        return attributes;
    }

    public static class ScimCoreUserBuilder {
        @Nonnull
        private final Map<String, Object> attributes = new HashMap<>();

        public ScimCoreUserBuilder() {
            // Every builder starts with the schemas attribute set to a one-element collection
            // holding the core user schema; with(SCHEMAS, ...) or without(SCHEMAS) can replace or
            // drop it.
            attributes.put(ScimCoreUserKeys.SCHEMAS, Collections.<Object>singleton(SCHEMA_USER));
        }

        @Nonnull
        public ScimCoreUserBuilder active(boolean active) {
            attributes.put(ScimCoreUserKeys.ACTIVE, active);
            return this;
        }

        // a null value removes an already present attribute
        @Nonnull
        public ScimCoreUserBuilder with(@Nonnull String key, @Nullable Object value) {
            // A null for a key that is not yet present is stored as a null entry rather than
            // skipped.
            if (value == null && attributes.containsKey(key)) {
                attributes.remove(key);
            } else {
                attributes.put(key, value);
            }
            return this;
        }

        @Nonnull
        public ScimCoreUserBuilder without(@Nonnull String key) {
            attributes.remove(key);
            return this;
        }

        // turns the flattened keys (e.g. "name.givenName", "emails[0].value") into nested structures
        @Nonnull
        public ScimCoreUser build() throws ScimException {
            String flattenedJson = JSONUtil.asJson(attributes);
            // With NORMAL mode, {"name.givenName":"Ann","emails[0].value":"v"} becomes
            // {"name":{"givenName":"Ann"},"emails":[{"value":"v"}]}.
            String unflattenedJson = new JsonUnflattener(flattenedJson)
                    .withFlattenMode(FlattenMode.NORMAL)
                    .unflatten();
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> unflattenedMap;
            try {
                unflattenedMap = mapper.readValue(unflattenedJson, new TypeReference<Map<String, Object>>() {
                });
            } catch (IOException e) {
                // A failure to read the unflattened JSON back is reported as a SCIM server error
                // that carries the cause.
                throw new ServerErrorException("Building SCIM user failed: " + e.getMessage(), null, e);
            }
            return new ScimCoreUser(unflattenedMap);
        }

    }
}
