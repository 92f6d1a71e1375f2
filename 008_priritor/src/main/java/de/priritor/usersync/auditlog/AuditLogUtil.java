/*
 * Static helpers for audit logging. One turns a list of configuration diff changes into audit
 * ChangedValue entries, dropping ignored paths and masking sensitive ones. The other decides from
 * the host platform's id and version whether the audit log API is available. Both are stateless,
 * and the class cannot be instantiated.
 */
package de.priritor.usersync.auditlog;

import com.atlassian.audit.entity.ChangedValue;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlascompat.factory.util.Version;
import de.priritor.commons.util.DiffUtil;

import jakarta.annotation.Nonnull;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditLogUtil {
  private AuditLogUtil() {}

  private static final Logger logger = LoggerFactory.getLogger(AuditLogUtil.class);

  /**
   * Lowest host versions accepted by supportsAuditLogApi; the comparisons use >=, so exactly these
   * versions qualify.
   */
  public static final Version MINIMAL_JIRA_VERSION = Version.of("8.12.0");
  public static final Version MINIMAL_CONFLUENCE_VERSION = Version.of("7.5.0");
  public static final Version MINIMAL_BITBUCKET_VERSION = Version.of("7.2.0");
  public static final String REDACTED = "<SENSIBLE_DATA_REMOVED>";
  public static final String PLATFORM_BITBUCKET = "bitbucket";

  /**
   * Entries in both path collections are regular expressions matched against the whole change path
   * through String.matches, so "/apiToken" does not match "/apiToken/x". Ignoring runs before
   * redaction, so a path in both collections is dropped. A redacted change keeps its path, but its
   * from and to values both become REDACTED.
   */
  public static List<ChangedValue> toChangedValues(
      @Nonnull List<DiffUtil.Change> changes,
      @Nonnull Collection<String> pathsToIgnore,
      @Nonnull Collection<String> pathsToRedact) {
    Stream<DiffUtil.Change> changesWithoutIgnoredPaths = changes.stream().filter(change -> pathsToIgnore.stream()
        .noneMatch(path -> change.getPath().matches(path)));
    Stream<DiffUtil.Change> changesWithRedactedData = changesWithoutIgnoredPaths.map(change -> {
      if (pathsToRedact.stream().anyMatch(path -> change.getPath().matches(path))) {
        return new DiffUtil.Change(change.getPath(), REDACTED, REDACTED);
      }
      return change;
    });
    return changesWithRedactedData
        .map(change ->
            ChangedValue.fromI18nKeys(change.getPath()).from(change.getFrom()).to(change.getTo()).build())
        .collect(Collectors.toList());
  }

  public static boolean supportsAuditLogApi(AtlasCompatApiFactory atlasCompatApiFactory) {
    String platformId = atlasCompatApiFactory.getPlatformApplicationId();

    Version version = Version.of(atlasCompatApiFactory.getPlatformApplicationVersion());

    // Any other platform id, or a version below its minimum such as jira 8.11.5, reaches the
    // warning and returns false.
    if ((platformId.equals("jira")
            && version.compareTo(MINIMAL_JIRA_VERSION) >= 0)
        || (platformId.equals("conf")
            && version.compareTo(MINIMAL_CONFLUENCE_VERSION) >= 0)
        || (platformId.equals(AuditLogUtil.PLATFORM_BITBUCKET) && version.compareTo(MINIMAL_BITBUCKET_VERSION) >= 0)) {
      logger.debug(
          "{} {} {} should support audit logging.",
          platformId,
          atlasCompatApiFactory.getPlatformApplicationDisplayName(),
          version);
      return true;
    }
    logger.warn(
        "Audit logging is not supported in {} {} {}.",
        platformId,
        atlasCompatApiFactory.getPlatformApplicationDisplayName(),
        version);
    return false;
  }
}
