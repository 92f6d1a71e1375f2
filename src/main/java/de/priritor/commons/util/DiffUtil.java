package de.priritor.commons.util;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * What changed between two versions of an object, compared as JSON trees.
 */
public final class DiffUtil {

    private DiffUtil() {
    }

    /**
     * One changed value. The path is a JSON pointer such as "/clientSecret" or "/idpConfigurations/0/name"; a value is
     * the text of a string, number or boolean, the JSON of an object or array, and null where there is none.
     */
    public static class Change {
        private final String path;
        private final String from;
        private final String to;

        public Change(String path, @Nullable String from, @Nullable String to) {
            this.path = path;
            this.from = from;
            this.to = to;
        }

        public String getPath() {
            return path;
        }

        @Nullable
        public String getFrom() {
            return from;
        }

        @Nullable
        public String getTo() {
            return to;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Change && Objects.equals(path, ((Change) o).path) && Objects.equals(from, ((Change) o).from)
                    && Objects.equals(to, ((Change) o).to);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, from, to);
        }

        @Override
        public String toString() {
            return path + ": " + from + " -> " + to;
        }
    }

    /**
     * Objects are compared member by member and arrays index by index, down to the values that differ; a member that
     * is only on one side, or that changes its kind, is one change with its whole value. A string is read as JSON, any
     * other object as the JSON it is written as.
     *
     * @throws JSONUtil.JsonDeserializationFailedException if a string is no JSON
     */
    public static List<Change> diff(@Nullable Object oldObject, @Nullable Object newObject) {
        List<Change> changes = new ArrayList<>();
        // The root path is "", so a change of the whole value has path "" and members start at
        // "/name".
        diff("", asTree(oldObject), asTree(newObject), changes);
        return changes;
    }

    /**
     * A String is parsed, not serialized, so "{\"a\":1}" compares as an object with member a, not
     * as one JSON string.
     */
    private static JsonNode asTree(@Nullable Object object) {
        return object instanceof String ? JSONUtil.asJsonNode((String) object) : JSONUtil.asJsonNode(object);
    }

    private static void diff(String path, @Nullable JsonNode oldNode, @Nullable JsonNode newNode, List<Change> changes) {
        if (oldNode != null && newNode != null && oldNode.isObject() && newNode.isObject()) {
            // Old names come first, then names only in the new object, so the order of the changes
            // is stable.
            Set<String> names = new LinkedHashSet<>();
            oldNode.fieldNames().forEachRemaining(names::add);
            newNode.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                // JSON Pointer escaping: "~" is replaced first, so "a~/b" becomes "a~0~1b" and the
                // "~" of the new "~1" is not escaped again.
                diff(path + "/" + name.replace("~", "~0").replace("/", "~1"), oldNode.get(name), newNode.get(name), changes);
            }
        } else if (oldNode != null && newNode != null && oldNode.isArray() && newNode.isArray()) {
            // Past the end of the shorter array, get gives null on that side, so an appended item
            // shows as null -> value.
            for (int i = 0; i < Math.max(oldNode.size(), newNode.size()); i++) {
                diff(path + "/" + i, oldNode.get(i), newNode.get(i), changes);
            }
        } else if (!Objects.equals(oldNode, newNode) && !(asText(oldNode) == null && asText(newNode) == null)) {
            changes.add(new Change(path, asText(oldNode), asText(newNode)));
        }
    }

    @Nullable
    private static String asText(@Nullable JsonNode node) {
        if (node == null || node.isNull() || node.isMissingNode()) {
            return null;
        }
        // The number 5 gives "5" and the string "x" gives x without quotes; objects and arrays
        // give compact JSON.
        return node.isValueNode() ? node.asText() : node.toString();
    }
}
