/*
 * Decides where the browser goes after SAML login by checking a requested redirect target and
 * falling back to a default relative URL when the target fails a check. getRedirectURL drops empty
 * entries from the illegal-string list and prefixes root-relative paths with the relative base
 * URL. Unless the base URL check is skipped, it then rejects the target if it contains an illegal
 * string, cannot be resolved against the request base URL, points to another host, has an illegal
 * resolved path or carries userinfo, recording each rejection on the tracker.
 * adjustOsDestinationIfNecessary is a separate helper that puts a leading slash on plain relative
 * paths.
 */
package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import de.priritor.commons.util.StringUtil;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class to check and calculate redirect targets
 */
public class RedirectChecker {
    private RedirectChecker() {
    }

    private final static String ILLEGAL_URL_END = ".js";

    private static final Logger logger = LoggerFactory.getLogger(RedirectChecker.class);

    /**
     * Calculate the redirect url
     */
    @Nonnull
    public static String getRedirectURL(@Nonnull List<String> illegalStrings, boolean isSkipBaseUrlCheck,
                                        @Nonnull String baseUrlForRequest,
                                        @Nonnull String relativeBaseUrl,
                                        @Nullable String redirectTarget,
                                        @Nonnull String defaultRelativeRedirectUrl,
                                        @Nonnull AuthenticationTracker tracker) {
        // Empty entries must go, because any string contains the empty string and a single empty
        // entry would reject every target.
        illegalStrings = illegalStrings.stream()
                .filter(str -> !StringUtil.isNullOrEmpty(str))
                .collect(Collectors.toList());


        // A null or blank target goes to the default without writing anything to the tracker.
        if (redirectTarget == null || redirectTarget.trim().isEmpty()) {
            logger.debug("RelayState is null or empty, setting it to {}", defaultRelativeRedirectUrl);
            return defaultRelativeRedirectUrl;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("RelayState is {}", StringUtil.sanitize(redirectTarget));
        }

        // For relativeBaseUrl "/ctx", the target "/browse/X-1" becomes "/ctx/browse/X-1"; a
        // "//host/path" target is left alone so the host comparison below still sees the host it
        // names.
        if (redirectTarget.startsWith("/") && !redirectTarget.startsWith("//")) {
            redirectTarget = relativeBaseUrl + redirectTarget;
        }

        // With the skip flag set, the target is returned after prefixing only, without the
        // illegal-string check or any of the URL checks.
        if (isSkipBaseUrlCheck) {
            return redirectTarget;
        } else if (containsIllegalCharsOrUrlEndingInRedirectTarget(illegalStrings, redirectTarget, tracker)) {
            return defaultRelativeRedirectUrl;
        }

        // check URL
        HttpUrl baseUrl = HttpUrl.parse(baseUrlForRequest);
        if (baseUrl == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Error checking redirect URL (baseUrl \"{}\" could not be resolved), redirecting to default redirect URL {}", baseUrlForRequest + redirectTarget, defaultRelativeRedirectUrl);
            return defaultRelativeRedirectUrl;
        }

        HttpUrl resolvedDestination = baseUrl.resolve(redirectTarget);
        if (resolvedDestination == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
                    "Could not resolve url to redirect to for {}{}", baseUrl, redirectTarget);

            return defaultRelativeRedirectUrl;
        }


        // Only the host is compared, so a destination with a different scheme or port on the same
        // host passes this step.
        if (!baseUrl.host().equals(resolvedDestination.host())) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
                    "Destination to redirect to does not belong to base url. Destination is {}", resolvedDestination);

            return defaultRelativeRedirectUrl;
        }

        //check again path of resolved URL
        if (containsIllegalCharsOrUrlEndingInRedirectTarget(illegalStrings, resolvedDestination.encodedPath(), tracker)) {
            return defaultRelativeRedirectUrl;
        }


        if (!resolvedDestination.username().isEmpty() || !resolvedDestination.encodedUsername().isEmpty()) {
            if (logger.isWarnEnabled()) {
                tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING,
                        "Redirect URL {} contains userinfo and is considered as invalid!", StringUtil.sanitize(redirectTarget));
            }
            return defaultRelativeRedirectUrl;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Redirect URL {} is valid", StringUtil.sanitize(redirectTarget));
        }
        // The returned value is the possibly prefixed target string, not the resolved absolute
        // URL.
        return redirectTarget;
    }

    /**
     * If the given {@code osDestination} is a plain URL (like "jira/issueList") there is no host. In this case
     * the OSDestination is relative to the running Atlassian instance, so we have to adjust the URL
     * with a leading slash.
     * Only use this if the Destination is to the same host.
     */
    @Nonnull
    public static String adjustOsDestinationIfNecessary(@Nonnull String osDestination) {
        if (!osDestination.startsWith("/") && !osDestination.startsWith("http://") && !osDestination.startsWith("https://")) {
            osDestination = "/" + osDestination;
        }
        return osDestination;
    }

    /**
     * Lower-cases with Locale.US so an entry like "%3b" also matches "%3B"; list entries therefore
     * only match when written in lower case. Returns true and logs at ERROR level when the value
     * contains any listed string, is a "/s/" path ending in ".js", or starts with "%2f%2f".
     */
    private static boolean containsIllegalCharsOrUrlEndingInRedirectTarget(List<String> illegalStrings, String toTest, AuthenticationTracker tracker) {
        toTest = toTest.toLowerCase(Locale.US);

        if (illegalStrings.stream().anyMatch(toTest::contains) ||  //check illegal strings
                (toTest.startsWith("/s/") && toTest.endsWith(ILLEGAL_URL_END)) || //check url ending illegal
                //protect against modfied atlassian urls that start with %2f%2f
                toTest.startsWith("%2f%2f")) {

            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR,
                    "The resolved url contains an illegal string: {}", toTest);
            return true;
        }


        return false;
    }
}
