package com.priritor.atlasplugins.samlsso;

import de.priritor.commons.util.boundedregex.BoundedRegex;
import de.priritor.commons.util.boundedregex.TimeoutExceededException;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MatchingUtils {

    private MatchingUtils() {
    }

    public static final Logger logger = LoggerFactory.getLogger(MatchingUtils.class);

    /**
     * Returns true if in map for given key one of the given values matches, or if key exists within map and no filtervalue is present
     */
    public static boolean containsMatch(Map<String, String> map, Iterable<NameAndValue> namesAndValues, long timeoutInMilliseconds) throws TimeoutExceededException {
        for (NameAndValue nameAndValue : namesAndValues) {
            if (map.keySet().contains(nameAndValue.name)) {
                String mapValue = map.get(nameAndValue.name);
                if (nameAndValue.value == null || nameAndValue.value.trim().isEmpty()) {
                    logger.debug("Name matched {} matched with no pattern and value {}", nameAndValue.name, mapValue);
                    return true;
                }
                if (BoundedRegex.matches(nameAndValue.value, mapValue, timeoutInMilliseconds)) {
                    logger.debug("Name {} matched with pattern {} and value {}", nameAndValue.name, nameAndValue.value, mapValue);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * From a list of values and a list of regex-patterns return true if one of the values matches to a pattern and no exception occurred.
     * Uses BoundedRegex class for matching, so a runaway regex is stopped once the timeout is exceeded.
     *
     * @return true if match successful
     * @throws TimeoutExceededException if match takes too long
     */
    public static boolean containsMatch(Iterable<String> values, Iterable<String> regexes, long timeoutInMilliseconds) throws TimeoutExceededException {
        // Null or empty values and patterns are skipped, so empty inputs give false.
        try {
            for (String value : values) {
                if (value == null || value.isEmpty()) {
                    continue;
                }
                for (String regex : regexes) {
                    if (regex == null || regex.isEmpty()) {
                        continue;
                    }
                    if (BoundedRegex.matches(regex, value, timeoutInMilliseconds)) {
                        logger.debug("Value {} matches pattern {}", value, regex);
                        return true;
                    }
                }
            }
        } catch (TimeoutExceededException e) {
          // Timeouts are rethrown so callers can tell a runaway pattern from a plain non-match.
          throw e;  
        } catch (Exception e) {
            logger.error("Exception occured while checking for match, returning false", e);
            return false;
        }
        return false;
    }

}
