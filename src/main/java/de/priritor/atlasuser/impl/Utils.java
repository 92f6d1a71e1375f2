package de.priritor.atlasuser.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jsonpatch.diff.JsonDiff;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.commons.util.JSONUtil;

import java.util.Collection;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nullable;

/**
 * Helpers of the user layer.
 */
public final class Utils {

    private Utils() {
    }

    public static String asJson(@Nullable Object object) {
        return JSONUtil.asJson(object);
    }

    /**
     * The JSON patch (RFC 6902) that turns the first user into the second, or null if one is missing.
     */
    @Nullable
    public static JsonNode diff(@Nullable AtlasUser from, @Nullable AtlasUser to) {
        if (from == null || to == null) {
            return null;
        }
        return JsonDiff.asJson(JSONUtil.asJsonNode(from), JSONUtil.asJsonNode(to));
    }

    /**
     * True if the value equals one of the entries (case-insensitive) or one of them, as a regular
     * expression, matches the whole value. An entry that is no valid expression only counts as a name.
     */
    public static boolean matchesAny(String value, @Nullable Collection<String> regexes) {
        // A null value or a null list never matches.
        if (value == null || regexes == null) {
            return false;
        }
        for (String regex : regexes) {
            // Plain equality is checked first, so an entry like "x+y" still matches the value
            // "x+y", which it would not do as an expression.
            if (regex.equalsIgnoreCase(value)) {
                return true;
            }
            try {
                // matches() needs the whole value, so "adm" does not match "admin" but "adm.*"
                // does. Each entry is compiled anew on every call.
                if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(value).matches()) {
                    return true;
                }
            } catch (PatternSyntaxException e) {
                // not an expression: compared as a name above
            }
        }
        return false;
    }
}
