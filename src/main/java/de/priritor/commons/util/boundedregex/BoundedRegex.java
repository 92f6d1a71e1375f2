package de.priritor.commons.util.boundedregex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Regular expression matching with a time bound, so a runaway pattern such as "(a+)+b" cannot hold a thread: the
 * matcher reads the value through a CharSequence that gives up once the deadline has passed.
 */
public class BoundedRegex {

    protected BoundedRegex() {
    }

    /**
     * True if the pattern matches the whole value, e.g. "/" matches "/" but not "/secure/Dashboard.jspa".
     *
     * @throws java.util.regex.PatternSyntaxException if the regex is invalid
     * @throws TimeoutExceededException if matching takes longer than the timeout
     */
    public static boolean matches(String regex, @Nullable String value, long timeoutInMilliseconds) throws TimeoutExceededException {
        // The pattern is compiled on every call; pass a Pattern to compile it only once.
        return matches(Pattern.compile(regex), value, timeoutInMilliseconds);
    }

    /**
     * As {@link #matches(String, String, long)}; a null value matches nothing.
     */
    public static boolean matches(Pattern pattern, @Nullable String value, long timeoutInMilliseconds) throws TimeoutExceededException {
        if (value == null) {
            return false;
        }
        return run(pattern, value, timeoutInMilliseconds, Matcher::matches);
    }

    /**
     * Replaces the whole value if the pattern matches it all, e.g. "(.*)@example.com" with "$1" makes "ann" of
     * "ann@example.com".
     *
     * @return the replaced value, or null if the pattern does not match the whole value
     */
    @Nullable
    static String replaceWhole(Pattern pattern, String value, String replacement, long timeoutInMilliseconds) throws TimeoutExceededException {
        return run(pattern, value, timeoutInMilliseconds, matcher -> {
            if (!matcher.matches()) {
                return null;
            }
            StringBuilder result = new StringBuilder();
            // The match spans the whole value, so nothing follows it and no appendTail is needed.
            matcher.appendReplacement(result, replacement);
            return result.toString();
        });
    }

    private interface MatcherWork<R> {
        R apply(Matcher matcher);
    }

    private static <R> R run(Pattern pattern, String value, long timeoutInMilliseconds, MatcherWork<R> work) throws TimeoutExceededException {
        // The deadline is on the nanoTime clock: 2000 ms gives 2_000_000_000 ns.
        final long deadline = System.nanoTime() + timeoutInMilliseconds * 1_000_000L;
        try {
            // DeadlinePassed is unchecked, so it passes through the Matcher and the work lambda
            // and is turned into the checked exception here.
            return work.apply(pattern.matcher(new DeadlineCharSequence(value, deadline)));
        } catch (DeadlinePassed e) {
            throw new TimeoutExceededException("Matching " + pattern.pattern() + " took longer than " + timeoutInMilliseconds + " ms");
        }
    }

    private static final class DeadlinePassed extends RuntimeException {
        DeadlinePassed() {
            // With no stack trace and no suppression, throwing this stays cheap even deep in
            // backtracking.
            super(null, null, false, false);
        }
    }

    /**
     * The value, read by the matcher; it throws {@link DeadlinePassed} once the deadline has passed.
     */
    private static final class DeadlineCharSequence implements CharSequence {
        private final CharSequence value;
        private final long deadline;
        private int reads;

        DeadlineCharSequence(CharSequence value, long deadline) {
            this.value = value;
            this.deadline = deadline;
        }

        @Override
        public char charAt(int index) {
            // Looks at the clock on every 256th read only, which is often enough for a backtracking matcher.
            if ((++reads & 0xFF) == 0 && System.nanoTime() - deadline > 0) {
                throw new DeadlinePassed();
            }
            return value.charAt(index);
        }

        @Override
        public int length() {
            return value.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // The subsequence keeps the same deadline, but its read count starts again at zero.
            return new DeadlineCharSequence(value.subSequence(start, end), deadline);
        }

        @Override
        public String toString() {
            return value.toString();
        }
    }
}
