/*
 * Checks that BoundedRegex matches a regex against the whole value and gives up with
 * TimeoutExceededException once its time limit runs out. It also checks that RegexAndReplacement
 * applies a list of rules where the first full match wins and its replacement is returned. An
 * invalid rule is reported with its 1-based position and its regex, both by checkValid and by
 * apply. The classes in package de.priritor.boundedregex must give the same answers.
 */
package de.priritor.commons.util.boundedregex;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BoundedRegexTest {

    @Test
    void aRunawayRegexGivesUpInTime() {
        // nested ".*" make the matcher try a number of splits that grows with the 12th power of the length
        final String value = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa!";
        final long start = System.nanoTime();
        // A limit of 100 must stop the match long before it would finish on its own.
        assertThrows(TimeoutExceededException.class, () -> BoundedRegex.matches("(.*a){12}", value, 100));
        // Dividing the nanoTime difference by 1_000_000 gives milliseconds, so the whole call must
        // return within two seconds.
        assertTrue((System.nanoTime() - start) / 1_000_000 < 2_000);
    }

    @Test
    void aMatchIsAMatchOfTheWholeValue() throws TimeoutExceededException {
        assertTrue(BoundedRegex.matches("/", "/", 1000));
        // The regex must match the whole value, so a value that only starts with "/" does not
        // match.
        assertFalse(BoundedRegex.matches("/", "/secure/Dashboard.jspa", 1000));
        assertTrue(BoundedRegex.matches("/default\\.jsp\\??.*", "/default.jsp?os_destination=x", 1000));
        // Finding "jsp" inside the value is not enough.
        assertFalse(BoundedRegex.matches("jsp", "/default.jsp", 1000));
    }

    @Test
    void theFirstRuleThatMatchesTheWholeValueWins() {
        // The rules are tried in list order, and the catch-all comes last.
        final List<RegexAndReplacement> rules = Arrays.asList(
                new RegexAndReplacement("admin", "nobody"),
                new RegexAndReplacement("(.*)@example\\.com", "$1"),
                new RegexAndReplacement(".*", "other"));

        final RegexAndReplacementResult result = RegexAndReplacement.apply("ann@example.com", rules);
        assertTrue(result.isOk() && result.isMatched());
        assertEquals("ann", result.getResult());
        // The index is 1-based, so the second rule reports 2.
        assertEquals(2, result.getIndex());

        // "admin" does not match all of "admins", so the catch-all rule answers.
        assertEquals("other", RegexAndReplacement.apply("admins", rules).getResult());
        // Without the catch-all, nothing matches "x", and the result says not matched rather than
        // failing.
        assertFalse(RegexAndReplacement.apply("x", rules.subList(0, 2)).isMatched());
    }

    @Test
    void aFailingRuleIsReportedWithItsLine() {
        // The second regex has an unclosed group and cannot compile.
        final List<RegexAndReplacement> rules = Arrays.asList(
                new RegexAndReplacement("b", "c"),
                new RegexAndReplacement("(unclosed", "x"),
                new RegexAndReplacement("a", "b"));

        // checkValid stops at the first invalid rule and reports its position and its text.
        final RegexAndReplacementResult check = RegexAndReplacement.checkValid(rules);
        assertFalse(check.isOk());
        assertEquals(2, check.getIndex());
        assertEquals("(unclosed", check.getRegex());

        // The third rule would match "a", but apply reaches the broken second rule first and fails
        // there.
        final RegexAndReplacementResult applied = RegexAndReplacement.apply("a", rules);
        assertFalse(applied.isOk());
        assertEquals(2, applied.getIndex());
        assertTrue(RegexAndReplacement.checkValid(rules.subList(2, 3)).isOk());
    }

    @Test
    void theOldPackageNamesGiveTheSameAnswers() {
        // The classes in package de.priritor.boundedregex time out and replace just like the ones
        // above.
        assertThrows(de.priritor.boundedregex.TimeoutExceededException.class,
                () -> de.priritor.boundedregex.BoundedRegex.matches("(.*a){12}", "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa!", 50));
        assertEquals("ann", de.priritor.boundedregex.RegexAndReplacement.apply("ann@example.com",
                Arrays.asList(new de.priritor.boundedregex.RegexAndReplacement("(.*)@example\\.com", "$1"))).getResult());
    }
}
