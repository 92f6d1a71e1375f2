package com.priritor.atlasplugins.samlsso;

import com.priritor.atlasplugins.samlsso.tracker.AuthenticationTracker;
import com.priritor.samlwrapper.api.tracker.SAMLAuthenticationTracker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates redirect targets taken from client requests so that only targets on the requesting
 * host, free of traversal sequences and userinfo, are returned.
 */
public class RedirectChecker {

    /**
     * Matched as plain substrings, ignoring case, against both the raw target and the resolved
     * encoded path.
     */
    private static final List<String> illegalStrings = Arrays.asList(";", "%3B", "..", "/\\", "%2F%2F", "%2e%2e", "%C0AE%C0AE", "%252e%252e");
    private static final String ILLEGAL_URL_END = ".js";

    private static final Logger logger = LoggerFactory.getLogger(RedirectChecker.class);

    private RedirectChecker() {

    }

    /**
     * builds a redirect url out of the parameters
     *
     * @param isSkipBaseUrlCheck          if true, will only append the given redirectURL to the relativeBaseUrl
     *                                    this should only be set to true in a nosso scenario as otherwise the authentication would be circumvented
     * @param baseUrlForRequest           the url of the client requesting the single sign on
     * @param relativeBaseUrl             the base url without the the canonicalURI
     * @param redirectURL                 the url from the client request that contains the redirect url (usually RelayState)
     * @param defaultRelativeRedirectUrl  if no valid redirectURL is present this is served instead
     * @return the redirect url, or defaultRelativeRedirectUrl if the given one is missing or invalid
     */    
    @Nonnull
    public static String getRedirectURL(boolean isSkipBaseUrlCheck, @Nonnull String baseUrlForRequest, @Nonnull String relativeBaseUrl, @Nullable String redirectURL, @Nonnull String defaultRelativeRedirectUrl, @Nonnull AuthenticationTracker tracker) {
        if (redirectURL == null || redirectURL.trim().isEmpty()) {
            logger.debug("RelayState is null or empty, setting it to {}", defaultRelativeRedirectUrl);
            return defaultRelativeRedirectUrl;
        }

        logger.debug("RelayState is {}", redirectURL);

        // A single leading slash is a path on this server, so it gets the relative base prefixed;
        // a leading "//" is scheme-relative and names another host, so it is left as is and caught
        // by the host check.
        if (redirectURL.startsWith("/") && !redirectURL.startsWith("//")) {
            redirectURL = relativeBaseUrl + redirectURL;
        }

        // Returns before any validation, so the raw or prefixed target passes through unchecked.
        if (isSkipBaseUrlCheck) {
            return redirectURL;
        }

        // Checked on the raw string first, before resolving could normalize away sequences such as
        // "..".
        if (containsIllegalCharsOrUrlEndingInRedirectTarget(redirectURL, tracker)) {
            return defaultRelativeRedirectUrl;
        }

        HttpUrl baseUrl = HttpUrl.parse(baseUrlForRequest);
        if (baseUrl == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Error checking redirect URL (baseUrl \"{}\" could not be resolved), redirecting to default redirect URL {}", baseUrlForRequest + redirectURL, defaultRelativeRedirectUrl);
            return defaultRelativeRedirectUrl;
        }

        HttpUrl resolvedRedirectUrl = baseUrl.resolve(redirectURL);

        if (resolvedRedirectUrl == null) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Could not resolve url to redirect to for {}{}", baseUrl, redirectURL);
            return defaultRelativeRedirectUrl;
        }

        // Only the host is compared, so a different scheme or port on the same host still passes.
        if (!baseUrl.host().equals(resolvedRedirectUrl.host())) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Destination to redirect to does not belong to base url. Destination is {}", resolvedRedirectUrl);
            return defaultRelativeRedirectUrl;
        }

        // Checked again on the resolved encoded path, which can differ from the raw input after
        // resolution.
        if (containsIllegalCharsOrUrlEndingInRedirectTarget(resolvedRedirectUrl.encodedPath(), tracker)) {
            return defaultRelativeRedirectUrl;
        }

        // Both the decoded and the encoded username must be empty; any userinfo in the target
        // rejects it.
        if (resolvedRedirectUrl.username().isEmpty() && resolvedRedirectUrl.encodedUsername().isEmpty()) {
            logger.debug("Redirect URL {} is valid", redirectURL);
            // The unresolved string is returned, not the resolved URL, so callers get the value as
            // given, prefixed or not.
            return redirectURL;
        }

        // The guard only skips building the sanitized string; tracker.add receives it either way
        // when warnings are on.
        if (logger.isWarnEnabled()) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.WARNING, "Redirect URL {} contains userinfo and is considered as invalid!", Utils.replacePatternBreakingCharacters(redirectURL));
        }

        return defaultRelativeRedirectUrl;
    }

    @Nonnull
    public static String adjustOsDestinationIfNecessary(@Nonnull String osDestination) {
        // Bare names gain a leading slash, so "secure/Dash" becomes "/secure/Dash"; absolute
        // http(s) URLs and paths already starting with "/" are returned unchanged.
        if (!osDestination.startsWith("/") && !osDestination.startsWith("http://") && !osDestination.startsWith("https://")) {
            osDestination = "/" + osDestination;
        }

        return osDestination;
    }

    private static boolean containsIllegalCharsOrUrlEndingInRedirectTarget(String redirectURL, AuthenticationTracker tracker) {
        // A target ending in ".js" is rejected along with the listed substrings; any match is
        // logged at ERROR level.
        String upperCaseURL = redirectURL.toUpperCase(Locale.ROOT);
        if (illegalStrings.stream().anyMatch(s -> upperCaseURL.contains(s.toUpperCase(Locale.ROOT))) || redirectURL.endsWith(ILLEGAL_URL_END)) {
            tracker.add(logger, SAMLAuthenticationTracker.Level.ERROR, "The resolved url contains an illegal string: {}", redirectURL);
            return true;
        }
        return false;
    }

}
