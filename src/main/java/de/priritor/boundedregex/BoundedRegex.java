/*
 * Keeps the old package name working by delegating matching to the superclass and turning the
 * superclass timeout exception into this package's exception type.
 */
package de.priritor.boundedregex;

import java.util.regex.Pattern;

/**
 * The old name of {@link de.priritor.commons.util.boundedregex.BoundedRegex}; it throws the old
 * {@link TimeoutExceededException}.
 */
public class BoundedRegex extends de.priritor.commons.util.boundedregex.BoundedRegex {

    private BoundedRegex() {
    }

    public static boolean matches(String regex, String value, long timeoutInMilliseconds) throws TimeoutExceededException {
        // The pattern is compiled on every call, so an invalid regex throws PatternSyntaxException
        // before matching is delegated.
        return matches(Pattern.compile(regex), value, timeoutInMilliseconds);
    }

    public static boolean matches(Pattern pattern, String value, long timeoutInMilliseconds) throws TimeoutExceededException {
        try {
            return de.priritor.commons.util.boundedregex.BoundedRegex.matches(pattern, value, timeoutInMilliseconds);
        } catch (de.priritor.commons.util.boundedregex.TimeoutExceededException e) {
            // Only the message is carried over to the old exception.
            throw new TimeoutExceededException(e.getMessage());
        }
    }
}
