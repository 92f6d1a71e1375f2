/*
 * Static helpers for audit logging. One is a version gate that decides whether the running host
 * application supports the audit API. The other turns diff changes into audit changed values,
 * dropping ignored paths and masking secret ones. No state is kept apart from the logger.
 */
package de.priritor.usersync.auditlog;

import com.atlassian.audit.entity.ChangedValue;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.factory.util.Version;
import de.priritor.commons.util.DiffUtil;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogUtil {

    private AuditLogUtil() {
    }

    private static final Logger logger = LoggerFactory.getLogger(AuditLogUtil.class);

    public static final Version MINIMAL_JIRA_VERSION = Version.of("8.12.0");
    public static final Version MINIMAL_CONFLUENCE_VERSION = Version.of("7.5.0");
    public static final Version MINIMAL_BITBUCKET_VERSION = Version.of("7.2.0");

    /**
     * Replaces both the old and the new value of any change whose path matches a redaction
     * pattern.
     */
    public static final String REDACTED = "<SENSIBLE_DATA_REMOVED>";
    public static final String PLATFORM_BITBUCKET = "bitbucket";


    /**
     * Works in one lazy stream pass. It drops changes whose path fully matches any ignore pattern
     * (String.matches), masks the remaining changes that match a redaction pattern, then builds
     * one ChangedValue per change keyed by its path. Example: with the redaction pattern
     * "/clientSecret", a change at "/clientSecret" is masked, while one at "/clientSecret/x"
     * passes unchanged because the whole path must match.
     */
    public static List<ChangedValue> toChangedValues(
            @Nonnull List<DiffUtil.Change> changes,
            @Nonnull Collection<String> pathsToIgnore,
            @Nonnull Collection<String> pathsToRedact) {
        Stream<DiffUtil.Change> changesWithoutIgnoredPaths = changes.stream()
                .filter(change -> pathsToIgnore.stream().noneMatch(path -> change.getPath().matches(path)));
        Stream<DiffUtil.Change> changesWithRedactedData = changesWithoutIgnoredPaths.map(change -> {
            if (pathsToRedact.stream().anyMatch(path -> change.getPath().matches(path)))
                return new DiffUtil.Change(change.getPath(), REDACTED, REDACTED);

            return change;
        });
        return changesWithRedactedData.map(change -> ChangedValue.fromI18nKeys(change.getPath())
                .from(change.getFrom())
                .to(change.getTo())
                .build()).collect(Collectors.toList());
    }

    public static boolean supportsAuditLogApi(AtlasCompatApiFactory atlasCompatApiFactory) {
        String platformId = atlasCompatApiFactory.getPlatformApplicationId();
        Version version = Version.of(atlasCompatApiFactory.getPlatformApplicationVersion());
        // && binds tighter than ||, so each platform id is checked only against its own minimum.
        // For example, "jira" at 8.11.0 fails and "conf" at 7.5.0 passes, and any id other than
        // the three falls through to false.
        if (platformId.equals("jira") && version.compareTo(MINIMAL_JIRA_VERSION) >= 0 ||
                platformId.equals("conf") && version.compareTo(MINIMAL_CONFLUENCE_VERSION) >= 0 ||
                platformId.equals(PLATFORM_BITBUCKET) && version.compareTo(MINIMAL_BITBUCKET_VERSION) >= 0) {
            logger.debug("{} {} {} should support audit logging.",
                    platformId,
                    atlasCompatApiFactory.getPlatformApplicationDisplayName(),
                    version);
            return true;
        }
        // Logged as a warning because the caller then falls back to discarding audit events.
        logger.warn("Audit logging is not supported in {} {} {}.",
                platformId,
                atlasCompatApiFactory.getPlatformApplicationDisplayName(),
                version);
        return false;
    }
}
