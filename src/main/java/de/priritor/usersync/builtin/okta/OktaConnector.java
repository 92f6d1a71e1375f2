package de.priritor.usersync.builtin.okta;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.ListStructuredData;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.HTTPRequestFailedException;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.RequiredGroupChecker;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatus;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.rest.entities.ConnectionTestResultEntity;
import de.priritor.usersync.spi.AbstractHTTPConnector;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OktaConnector extends AbstractHTTPConnector<OktaConnectorConfiguration> {

  private static final Logger logger = LoggerFactory.getLogger(OktaConnector.class);

  public static final int HTTP_STATUS_TOO_MANY_REQUESTS = 429;

  public static final String PATH_SEGMENT_USERS = "users";
  public static final String PATH_SEGMENT_GROUPS = "groups";

  public static final String PARAMETER_LIMIT = "limit";

  public static final String OKTA_ATTRIBUTE_ID = "id";

  /**
   * Regex to match the next page url. the actual url will always be in the first group of the
   * matcher.
   */
  public static final Pattern HEADER_LINK_REGEX = Pattern.compile("<(.*)>; rel=\"next\"");

  public static final String STATUS = "status";

  public static final String STATUS_DEPROVISIONED = "DEPROVISIONED";

  private static final Random RANDOM = new SecureRandom();
  private static final List<String> CONNECTOR_ATTRIBUTES =
      Collections.unmodifiableList(
          Arrays.asList(
              "id",
              "status",
              "activated",
              "statusChanged",
              "lastLogin",
              "lastUpdated",
              "passwordChanged",
              "profile.login",
              "profile.firstName",
              "profile.lastName",
              "profile.nickName",
              "profile.displayName",
              "profile.email",
              "profile.secondEmail",
              "profile.profileUrl",
              "profile.preferredLanguage",
              "profile.userType",
              "profile.organization",
              "profile.title",
              "profile.division",
              "profile.department",
              "profile.costCenter",
              "profile.employeeNumber",
              "profile.mobilePhone",
              "profile.primaryPhone",
              "profile.streetAddress",
              "profile.city",
              "profile.state",
              "profile.zipCode",
              "profile.countryCode",
              // Contains all group names the user belongs to
              "GROUPS"));

  /**
   * Package-private, so instances are built inside this package; the last argument names the
   * classpath template used for the default attribute mapping.
   */
  OktaConnector(
      ConnectorService connectorService,
      AtlasUserAdapter atlasUserAdapter,
      OktaConnectorConfiguration configuration,
      boolean newConnector,
      long lastUpdated)
      throws ConfigurationFailedException {
    super(
        connectorService,
        atlasUserAdapter,
        configuration,
        newConnector,
        lastUpdated,
        "/data/usersyncAttributeMappingTemplates/OktaConnector.json");
  }

  // Without required groups all users are synced, otherwise only the members of the required
  // groups.
  @Override
  protected void doSync(
      @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
    // The same condition as in fetchRequiredConnectorGroups decides the mode, so a full sync never
    // has to fetch groups first.
    if (getConfiguration().getRequiredConnectorGroups().isEmpty()
        && !configuration.isUseRequiredConnectorGroupsGroovy()) {
      syncAllUsers(syncFunction, syncStatusFacade);
    } else {
      syncUsersFromRequiredGroups(syncFunction, syncStatusFacade);
    }
  }

  @Override
  @Nonnull
  public FindUserResult findUser(
      @Nonnull String identifier, MapStructuredData additionalData) {
    // A single lookup has no running sync, so a null facade is used; rate-limit waits still happen
    // but are not logged to any sync status.
    SyncStatusFacade syncStatusFacade = SyncStatusFacade.nullFacade();
    HttpUrl url = getUsersUrlBase().addPathSegment(identifier).build();
    ResponseWrapper oktaResponse = performGetRequest(url, true, syncStatusFacade);
    if (oktaResponse.isNotFound()) {
      return FindUserResult.notFound();
    }

    if (!oktaResponse.isSuccess()) {
      return FindUserResult.failed(oktaResponse.getMessage());
    }

    StructuredData userAttributes = oktaResponse.getParsedJson();
    // Deprovisioned users are reported as not found, the same as in bulk sync, where they are
    // skipped.
    if (STATUS_DEPROVISIONED.equals(userAttributes.findString(STATUS))) {
      return FindUserResult.notFound();
    }

    String userIdentifier = userAttributes.findString(OKTA_ATTRIBUTE_ID);
    if (userIdentifier == null) {
      return FindUserResult.failed(
          "userIdentifier is null, that's unexpected here.");
    }
    try {
      Set<ConnectorGroup> groupsForUser = fetchGroupsForUser(userIdentifier, syncStatusFacade);
      List<String> groupsNamesForUser =
          groupsForUser.stream()
              .map(ConnectorGroup::getName)
              .filter(Objects::nonNull)
              .collect(Collectors.toList());
      // The group list fills the virtual GROUPS attribute named in the connector attribute list;
      // groups with no name are dropped.
      userAttributes.put("GROUPS", groupsNamesForUser);

      // If we ignore required groups, or if the user is in at least one of the required
      // groups by this connector, we return the user
      // If not, we return preFiltered with the user data so that delta sync can remove a user
      // who previously matched.
      if (!configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync()
          && !matchesRequiredConnectorGroups(groupsForUser)) {
        logger.debug("Required groups don't match, returning PREFILTERED");
        return FindUserResult.preFiltered(userAttributes);
      }

      return FindUserResult.found(userAttributes);
    } catch (HTTPRequestFailedException e) {
      return FindUserResult.failed(e);
    }
  }

  /**
   * Syncs all users in the Okta directory. Deprovisioned users are not returned.
   *
   * @param syncFunction sync function to be called for each return user.
   * @param syncStatusFacade facade for SyncStatus
   */
  public void syncAllUsers(
      @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
    syncStatusFacade.add(
        "No required groups set, syncing all users.", SyncStatusFacade.LogLevel.DEBUG, logger);
    // A null next-page url marks the first request, which carries the page-size limit; later pages
    // use the Link header url as it stands.
    HttpUrl nextPageUrl = null;
    ResponseWrapper response;
    do {
      HttpUrl url;
      if (nextPageUrl == null) {
        url =
            getUsersUrlBase().addQueryParameter(PARAMETER_LIMIT, String.valueOf(configuration.getPageSize())).build();
      } else {
        logger.debug("Fetching next page of users.");
        url = nextPageUrl;
      }
      // Each page gets a fresh seen set, because the users endpoint is not expected to return a
      // user twice.
      response = syncUsersPage(url, syncFunction, syncStatusFacade, new HashSet<>());
      nextPageUrl = parseNextPageUrl(response);
      SyncStatus syncStatus = syncStatusFacade.getSyncStatus();
      if (syncStatus != null) {
        int resultCount = syncStatus.getResultCount();
        // Memory is logged only when the total result count happens to be a multiple of 100 after
        // a page; with a page size of 200 this is every page, with 30 it is only every tenth page.
        if (resultCount % 100 == 0) {
          trackMemoryUsage(syncStatusFacade, "after processing " + resultCount + " users");
        }
      }
    } while (syncStatusFacade.isRunning() && nextPageUrl != null);
  }

  /**
   * Retrieves and syncs all users belonging to any of the required groups.
   * Deprovisioned users are not returned.
   *
   * @param syncFunction sync function to be called for each return user.
   * @param syncStatusFacade facade for SyncStatus
   */
  public void syncUsersFromRequiredGroups(
      @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
    Set<String> requiredGroupIds;
    try {
      requiredGroupIds =
          fetchRequiredConnectorGroups(getRequiredGroupChecker(), syncStatusFacade).stream()
              .map(ConnectorGroup::getId)
              .collect(Collectors.toSet());
    } catch (RequiredGroupChecker.RequiredGroupCheckFailedException e) {
      // If the required groups cannot be determined, the whole sync fails, not only part of it,
      // and no users are processed.
      syncStatusFacade.fail(e, logger);
      return;
    }

    syncStatusFacade.add(
        "Syncing members of " + requiredGroupIds.size() + " groups",
        SyncStatusFacade.LogLevel.DEBUG,
        logger);
    if (!syncStatusFacade.isRunning()) {
      return;
    }
    // Shared across all groups so a user who belongs to several required groups is synced only
    // once.
    Set<String> seenUserIdentifiers = new HashSet<>();
    for (String requiredGroupId : requiredGroupIds) {
      HttpUrl nextPageUrl = null;
      ResponseWrapper response;
      do {
        HttpUrl url;
        if (nextPageUrl == null) {
          url =
              getGroupsUrlBase()
                  .addPathSegment(requiredGroupId)
                  .addPathSegment(PATH_SEGMENT_USERS)
                  .addQueryParameter(PARAMETER_LIMIT, String.valueOf(configuration.getPageSize()))
                  .build();
        } else {
          url = nextPageUrl;
        }
        response = syncUsersPage(url, syncFunction, syncStatusFacade, seenUserIdentifiers);
        nextPageUrl = parseNextPageUrl(response);
        SyncStatus syncStatus = syncStatusFacade.getSyncStatus();
        if (syncStatus != null) {
          int resultCount = syncStatus.getResultCount();
          if (resultCount % 100 == 0) {
            trackMemoryUsage(syncStatusFacade, "after processing " + resultCount + " users");
          }
        }
      } while (syncStatusFacade.isRunning() && nextPageUrl != null);
      // Checked again after the paging loop so a cancel or failure stops the outer loop and no
      // further groups are fetched.
      if (!syncStatusFacade.isRunning()) {
        return;
      }
    }
  }

  /**
   * Returns the response even when it failed or the sync stopped, so the caller can still read the
   * Link header; on failure the headers usually carry no next link and paging ends.
   */
  public ResponseWrapper syncUsersPage(
      @Nonnull HttpUrl url,
      @Nonnull SyncFunction syncFunction,
      @Nonnull SyncStatusFacade syncStatusFacade,
      @Nonnull Set<String> seenUserIdentifiers) {

    ResponseWrapper oktaResponse = performGetRequest(url, true, syncStatusFacade);

    if (!oktaResponse.isSuccess()) {
      syncStatusFacade.fail(
          "Fetching users failed",
          oktaResponse.getCode(),
          oktaResponse.getMessage(),
          oktaResponse.getBody(),
          logger);
      return oktaResponse;
    }

    for (StructuredData currentUserAttributes : oktaResponse.getParsedJson().asList()) {
      if (!syncStatusFacade.isRunning()) {
        return oktaResponse;
      }
      String userIdentifier = currentUserAttributes.findString(OKTA_ATTRIBUTE_ID);
      if (userIdentifier == null) {
        syncStatusFacade.failPartially(
            "userIdentifier is null, that's unexpected here.", logger);
        continue;
      }
      if (seenUserIdentifiers.contains(userIdentifier)) {
        logger.debug("Skipping already synced user {}", userIdentifier);
        continue;
      }
      // Marked as seen before the deprovisioned check, so a deprovisioned user is also not
      // processed again from another group.
      seenUserIdentifiers.add(userIdentifier);
      if (!STATUS_DEPROVISIONED.equals(currentUserAttributes.findString(STATUS))) {
        try {
          currentUserAttributes.put(
              "GROUPS",
              fetchGroupsForUser(userIdentifier, syncStatusFacade).stream()
                  .map(ConnectorGroup::getName)
                  .filter(Objects::nonNull)
                  .collect(Collectors.toList()));
          // A failed group lookup skips only this user, with a partial failure, and the rest of
          // the page is still synced.
          syncFunction.accept(currentUserAttributes.asMap());
        } catch (HTTPRequestFailedException e) {
          syncStatusFacade.failPartially("Fetching groups for user failed", e, logger);
        }
      }
    }
    return oktaResponse;
  }

  /**
   * Request data from the api. you can specify whether rate limit handling is enabled for this
   * request, this is to avoid recursion in rate limit handling.
   *
   * @param url url
   * @param handleRateLimit whether rate limit handling is enabled for this request
   * @return ResponseWrapper
   */
  @Nonnull
  public ResponseWrapper performGetRequest(
      @Nonnull HttpUrl url, boolean handleRateLimit, @Nonnull SyncStatusFacade syncStatusFacade) {
    // Every request carries the Authorization header; the X-Okta-Request-Id header is added to
    // error messages to help trace a call on the Okta side.
    ResponseWrapper responseWrapper =
        getHttpWrapper().get(url, Collections.singletonMap("Authorization", getAuthorizationHeaderValue()));

    String oktaRequestId = responseWrapper.getHeader("X-Okta-Request-Id");
    if (responseWrapper.getCode() == 401) {
      return responseWrapper.setErrorMessage(
          "Okta returned status 401 Unauthorized. Please check your API token. X-Okta-Request-Id: "
              + oktaRequestId);
    }

    if (responseWrapper.getCode() == 403) {
      return responseWrapper.setErrorMessage(
          "Okta returned status 403 Forbidden. You're not authorized to request this resource. X-Okta-Request-Id: "
              + oktaRequestId);
    }

    // A 429 is retried only once: the retry turns off rate-limit handling, so a second 429 ends
    // with an error and there is no endless recursion.
    if (responseWrapper.getCode() == HTTP_STATUS_TOO_MANY_REQUESTS) {
      // Waiting when rate limit handling is enabled, an error response otherwise.
      if (handleRateLimit) {
        handleRateLimit(responseWrapper, syncStatusFacade);
        // We wait and then retry the request.
        // However, if the response is still 429, we don't retry.
        return performGetRequest(url, false, syncStatusFacade);
      }

      return responseWrapper.setErrorMessage("Rate limit exceeded.");
    }

    // Successful responses are also checked, so the sync can slow down before a hard 429 when the
    // configured threshold is used up.
    if (handleRateLimit) {
      handleRateLimit(responseWrapper, syncStatusFacade);
    }
    return responseWrapper;
  }

  // Waits until the rate limit resets if the response is a 429 or the configured threshold is
  // reached. If interrupted while waiting, the sync is cancelled.
  private void handleRateLimit(
      @Nonnull ResponseWrapper response, @Nonnull SyncStatusFacade syncStatusFacade) {
    // Disabled rate limit check
    if (response.getCode() != HTTP_STATUS_TOO_MANY_REQUESTS
        && getConfiguration().getRateLimitThreshold() <= 0) {
      syncStatusFacade.add(
          "Rate limit handling disabled in connector configuration.",
          SyncStatusFacade.LogLevel.DEBUG,
          logger);
      return;
    }

    // Header X-Rate-Limit-Limit contains the maximum number of requests.
    // Header X-Rate-Limit-Remaining contains the number of requests left.
    // Header X-Rate-Limit-Reset contains the epoch second when the limit resets.
    int rateLimitLimit;
    int rateLimitRemaining;
    int rateLimitReset;

    try {
      rateLimitLimit =
          Integer.parseInt(Objects.requireNonNull(response.getHeader("X-Rate-Limit-Limit")));

      rateLimitRemaining =
          Integer.parseInt(Objects.requireNonNull(response.getHeader("X-Rate-Limit-Remaining")));

      rateLimitReset =
          Integer.parseInt(Objects.requireNonNull(response.getHeader("X-Rate-Limit-Reset")));
    } catch (NumberFormatException | NullPointerException e) {
      syncStatusFacade.add(
          "Could not parse rate limit headers, ignoring rate limiting",
          e,
          SyncStatusFacade.LogLevel.ERROR,
          logger);
      return;
    }
    // Percentage of the limit already used; for example, limit 600 and remaining 150 gives (1 -
    // 0.25) * 100 = 75.
    double rateLimitRatio = (1.0 - ((double) rateLimitRemaining / rateLimitLimit)) * 100.0;

    logger.trace(
        "X-Rate-Limit-Limit: {}, X-Rate-Limit-Remaining: {}, X-Rate-Limit-Reset: {}, Ratio: {}",
        rateLimitLimit,
        rateLimitRemaining,
        rateLimitReset,
        rateLimitRatio);

    // Waiting starts when the used percentage reaches the threshold, so a threshold of 80 lets
    // requests go on at 79.9 and waits at 80.
    if (response.getCode() != HTTP_STATUS_TOO_MANY_REQUESTS
        && rateLimitRatio < configuration.getRateLimitThreshold()) {
      logger.trace(
          "Rate limit ratio is below configured rate limit threshold, continuing without delay.");
      return;
    }

    // We wait until the rate limit resets, plus a random delay of up to 10 seconds.
    Instant rateLimitResetInstant =
        Instant.ofEpochSecond(rateLimitReset).plusMillis(RANDOM.nextInt(10000));

    syncStatusFacade.add(
        "Rate limit threshold reached, sync will resume on " + rateLimitResetInstant,
        null,
        SyncStatusFacade.LogLevel.INFO,
        logger);
    // Sleeps in one-second steps so that checkCancel is called about once a second and a cancel
    // takes effect during a long wait.
    while (Instant.now().isBefore(rateLimitResetInstant)) {
      syncStatusFacade.checkCancel();
      long secondsRemaining = Duration.between(Instant.now(), rateLimitResetInstant).toMillis() / 1000;
      logger.debug(
          "Rate limit threshold reached, waiting for {} more seconds.", secondsRemaining);

      try {
        // Sleep 1 second before checking again
        Thread.sleep(1000);
      } catch (InterruptedException e) {
        syncStatusFacade.add(
            "Interrupted during sleep, cancelling sync", SyncStatusFacade.LogLevel.WARN, logger);
        // Restores the interrupt flag for callers up the stack before cancelling the sync.
        Thread.currentThread().interrupt();
        syncStatusFacade.cancel();
        return;
      }
    }
  }

  /**
   * https against the configured Okta domain under /api/v1, unless the system property
   * usersync.okta.url (such as http://127.0.0.1:8090, for tries against a replacement) names
   * another base; each call returns a new builder, so callers can add segments without affecting
   * each other.
   */
  @Nonnull
  public HttpUrl.Builder getUrlBase() {
    return HttpUrl.get(System.getProperty("usersync.okta.url", "https://" + getConfiguration().getOktaDomain()))
        .newBuilder()
        .addPathSegment("api")
        .addPathSegment("v1");
  }

  @Nonnull
  public HttpUrl.Builder getUsersUrlBase() {
    return getUrlBase().addPathSegment(PATH_SEGMENT_USERS);
  }

  @Nonnull
  public HttpUrl.Builder getGroupsUrlBase() {
    return getUrlBase().addPathSegment(PATH_SEGMENT_GROUPS);
  }

  /** Parse Link header of the response with {@link #HEADER_LINK_REGEX} and return it as URL */
  @Nullable
  public static HttpUrl parseNextPageUrl(
      de.priritor.commons.net.ResponseWrapper response) {
    for (String linkHeader : response.getHeaders("Link")) {
      Matcher m = HEADER_LINK_REGEX.matcher(linkHeader);
      if (m.matches()) {
        return HttpUrl.parse(m.group(1));
      }
    }
    return null;
  }

  /**
   * A null url means the first page of all groups with the page-size limit; any url passed in is
   * used as it is.
   */
  @Nonnull
  public ResponseWrapper fetchGroupsPage(
      @Nullable HttpUrl fetchUrl, @Nonnull SyncStatusFacade syncStatusFacade) {
    HttpUrl url;
    if (fetchUrl == null) {
      url =
          getGroupsUrlBase()
              .addQueryParameter(PARAMETER_LIMIT, String.valueOf(configuration.getPageSize()))
              .build();
    } else {
      url = fetchUrl;
    }
    return performGetRequest(url, true, syncStatusFacade);
  }

  @Override
  public Set<ConnectorGroup> fetchRequiredConnectorGroups(
      @Nonnull RequiredGroupChecker requiredGroupChecker,
      @Nonnull SyncStatusFacade syncStatusFacade)
      throws RequiredGroupChecker.RequiredGroupCheckFailedException {
    syncStatusFacade.add("Calculating required groups...", SyncStatusFacade.LogLevel.DEBUG, logger);
    Set<ConnectorGroup> requiredConnectorGroups = new HashSet<>();
    if (getConfiguration().getRequiredConnectorGroups().isEmpty() && !configuration.isUseRequiredConnectorGroupsGroovy()) {
      syncStatusFacade.add("No required groups, returning empty list.", SyncStatusFacade.LogLevel.DEBUG, logger);
      return Collections.emptySet();
    }
    // The groups response has a Link header pointing to the next page, if there is one.
    // It looks something like that:
    // Link: <https://${okta-server/api/v1/groups?after=[ID of the last object]&limit=1000&search=type%20eq%20%22OKTA_GROUP%22>; rel="next"
    HttpUrl nextPageUrl = null;
    do {
      HttpUrl url;
      if (nextPageUrl == null) { // first page
        // Because this url is not null, fetchGroupsPage uses it unchanged, so the first group page
        // is requested without a limit parameter.
        url = getGroupsUrlBase().build();
      } else {
        url = nextPageUrl;
      }
      ResponseWrapper groupResponse = fetchGroupsPage(url, syncStatusFacade);

      if (!groupResponse.isSuccess()) {
        syncStatusFacade.fail(
            "Fetching groups failed",
            groupResponse.getCode(),
            groupResponse.getMessage(),
            groupResponse.getBody(),
            logger);
        return Collections.emptySet();
      }

      StructuredData groupData = groupResponse.getParsedJson();
      if (!groupData.isList()) {
        syncStatusFacade.fail("Group response is no list", logger);
        logger.warn("Unexpected group-data {}", groupData);
        return Collections.emptySet();
      }

      // Keep each queried group that the checker considers required.
      ListStructuredData groupDataList = groupData.asList();
      for (StructuredData currentGroup : groupDataList) {
        String id = currentGroup.findString("id");
        // Uses the null-safe profile?.name path; a group without a profile gets a null name rather
        // than causing an error.
        String name = currentGroup.findString("profile?.name");
        ConnectorGroup connectorGroup = new ConnectorGroup(id, name, currentGroup);
        if (requiredGroupChecker.isRequiredGroup(connectorGroup)) {
          requiredConnectorGroups.add(connectorGroup);
        }
      }
      nextPageUrl = parseNextPageUrl(groupResponse);
    } while (nextPageUrl != null && syncStatusFacade.isRunning());

    return requiredConnectorGroups;
  }

  // Get all groups of the user, going through all pages.
  @Nonnull
  public Set<ConnectorGroup> fetchGroupsForUser(
      @Nonnull String userIdentifier, @Nonnull SyncStatusFacade syncStatusFacade)
          throws HTTPRequestFailedException {
    Set<ConnectorGroup> groups = new HashSet<>();
    HttpUrl nextPageUrl = null;

    do {
      HttpUrl url;
      if (nextPageUrl == null) {
        url =
            getUsersUrlBase()
                .addPathSegment(userIdentifier)
                .addPathSegment(PATH_SEGMENT_GROUPS)
                .addQueryParameter(PARAMETER_LIMIT, String.valueOf(configuration.getPageSize()))
                .build();
      } else {
        url = nextPageUrl;
      }
      ResponseWrapper groupResponse = fetchGroupsPage(url, syncStatusFacade);
      if (!groupResponse.isSuccess()) {
        // Unlike the required-group fetch, a failed page throws, so callers can decide whether to
        // skip a single user or fail the lookup.
        throw new HTTPRequestFailedException(groupResponse);
      }
      groups.addAll(parseGroups(groupResponse.getParsedJson()));
      nextPageUrl = parseNextPageUrl(groupResponse);
    } while (nextPageUrl != null && syncStatusFacade.isRunning());
    return groups;
  }

  /**
   * Parse the {@link StructuredData} of a group response into a Set of {@link ConnectorGroup}s.
   *
   * @param groupData groupData
   * @return a Set of {@link ConnectorGroup}s. Returns an empty set on invalid input
   */
  @Nonnull
  private static Set<ConnectorGroup> parseGroups(@Nonnull StructuredData groupData) {
    if (groupData.isList()) {
      return groupData.asList().stream()
          .map(
              group -> {
                String id = group.findString(OKTA_ATTRIBUTE_ID);
                String name = group.findString("profile.name");
                return new ConnectorGroup(id, name, group);
              })
          .collect(Collectors.toSet());
    }
    return Collections.emptySet();
  }

  /** Fetches one user with the configured token, as the sync's first request does. */
  @Nonnull
  @Override
  public List<ConnectionTestResultEntity.EndpointResult> doConnectionTest() {
    HttpUrl url = getUsersUrlBase().addQueryParameter(PARAMETER_LIMIT, "1").build();
    ResponseWrapper response = performGetRequest(url, false, SyncStatusFacade.nullFacade());
    if (response.isSuccess()) {
      return Collections.singletonList(
          ConnectionTestResultEntity.EndpointResult.create("Fetch Users", url.toString(), true, "OK", null));
    }
    return Collections.singletonList(
        ConnectionTestResultEntity.EndpointResult.createError(
            "Fetch Users", url.toString(), false, String.valueOf(response.getCode()), response.getMessage(),
            "Please check the details below"));
  }

  @Nonnull
  @Override
  public Class<OktaConnectorConfiguration> getConfigurationClass() {
    return OktaConnectorConfiguration.class;
  }

  @Nonnull
  @Override
  public String getTypeDisplayName() {
    return "Okta";
  }

  @Nonnull
  @Override
  public List<String> getConnectorAttributes() {
    return CONNECTOR_ATTRIBUTES;
  }

  @Override
  public boolean isAllowCustomConnectorAttributes() {
    return true;
  }

  @Override
  public boolean isCanUseRequiredConnectorGroupsGroovy() {
    return true;
  }

  @Override
  public boolean isCanFetchRequiredConnectorGroups() {
    return true;
  }

  /**
   * Okta API tokens are sent with the SSWS scheme rather than Bearer.
   */
  protected String getAuthorizationHeaderValue() {
    return "SSWS " + configuration.getApiToken();
  }

}
