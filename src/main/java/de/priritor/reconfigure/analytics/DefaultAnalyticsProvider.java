/*
 * Builds the anonymous analytics of the configuration from the host's server id, the plugin family
 * and the stored consent. The two fingerprints are independent hashes and can be read on their
 * own. getAnalyticsPayload first settles the effective consent level, then decides whether
 * collection is allowed. It reads the fingerprints and the analytics data only after that check
 * passes.
 */
package de.priritor.reconfigure.analytics;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.license.LicenseHandler;

import de.priritor.reconfigure.api.AnalyticsProvider;
import de.priritor.reconfigure.api.ApplicationInformationProvider;
import de.priritor.reconfigure.api.ConfigurationLoadFailedException;
import de.priritor.reconfigure.api.ConfigurationService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;

/**
 * {@link AnalyticsProvider} over the {@link ConfigurationService}: the fingerprints are SHA-256 hashes of the host's
 * server id (and the plugin family), and a payload is only made for a consent level that allows analytics: opt-in, or
 * the system default where the host allows collecting analytics.
 */
@Named
public class DefaultAnalyticsProvider implements AnalyticsProvider {

    private final ConfigurationService<?> configurationService;
    private final ApplicationInformationProvider applicationInformationProvider;
    private final LicenseHandler licenseHandler;

    @Inject
    public DefaultAnalyticsProvider(final ConfigurationService<?> configurationService,
                                    final ApplicationInformationProvider applicationInformationProvider,
                                    @ComponentImport final LicenseHandler licenseHandler) {
        this.configurationService = configurationService;
        this.applicationInformationProvider = applicationInformationProvider;
        this.licenseHandler = licenseHandler;
    }

    @Override
    public String getInstanceFingerprint() {
        return sha256(licenseHandler.getServerId());
    }

    @Override
    public String getAppInstanceFingerprint() {
        // The colon keeps server id and family apart, so server id "A" with family "B" hashes the
        // text "A:B". Another family on the same host gives another fingerprint.
        return sha256(licenseHandler.getServerId() + ":" + configurationService.getPluginFamily());
    }

    @Override
    public Optional<ConfigAnalyticsPayload> getAnalyticsPayload(final Integer previewConsentLevel)
            throws ConfigurationLoadFailedException {
        // A non-null preview wins, and the stored level is then not read at all, so the admin page
        // can show the payload of another level.
        final int consentLevel = previewConsentLevel != null
                ? previewConsentLevel : configurationService.getAnalyticsConsentLevel();
        final boolean canCollectAnalytics = applicationInformationProvider.canCollectAnalytics();
        // A level at or above opt-in passes whatever the host says. The use-system level passes
        // only when the host permits collecting. Any other value gives an empty result.
        final boolean allowed = consentLevel >= ConfigurationService.ANALYTICS_CONSENT_LEVEL_OPT_IN
                || (consentLevel == ConfigurationService.ANALYTICS_CONSENT_LEVEL_USE_SYSTEM && canCollectAnalytics);
        if (!allowed) {
            return Optional.empty();
        }
        // The effective level also picks the analytics data, so a preview level changes the data
        // too. canCollectAnalytics is recorded as read above, even where opt-in made it
        // irrelevant.
        return Optional.of(new ConfigAnalyticsPayload(consentLevel, canCollectAnalytics, getInstanceFingerprint(),
                getAppInstanceFingerprint(), configurationService.getPluginFamily(),
                configurationService.getAnalyticsData(consentLevel)));
    }

    /**
     * String.valueOf turns a null server id into the text "null", so it still hashes instead of
     * throwing. The 32-byte digest becomes 64 lowercase hex characters.
     */
    private static String sha256(final String value) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(String.valueOf(value).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is not expected. It is rethrown
            // unchecked, and callers need no handling.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
