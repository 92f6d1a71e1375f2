/*
 * Synchronises users from the directory API over OAuth. doSync either pages through every user, or
 * first resolves the required groups, gathers their member ids and then syncs only users whose id
 * is in that set. Every request URL comes from getUrlBase, and each listing follows nextPageToken
 * until a response carries none. Before a user record reaches the SyncFunction,
 * addGroupInformation queries that user's groups and writes the GROUPS and groupEmailAddresses
 * attributes into the same record. findUser serves single-user lookups and first refreshes the
 * stored access token when isAccessTokenInValid reports it missing or expired.
 */
package de.priritor.usersync.builtin.gsuite;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.ListStructuredData;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.RequiredGroupChecker;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.spi.AbstractOAuthAuthorizationCodeConnector;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GSuiteConnector extends AbstractOAuthAuthorizationCodeConnector<GSuiteConnectorConfiguration> {

  /**
   * Attribute name that holds the user id; the configuration uses it both as the target of the id
   * mapping and as the default find-by attribute.
   */
  public static final String GSUITE_ATTRIBUTE_ID = "gsuite_ID";

  private static final Logger logger = LoggerFactory.getLogger(GSuiteConnector.class);

  private static final String SUSPENDED = "suspended";
  private static final String GROUPS = "groups";
  private static final String NEXTPAGETOKEN = "nextPageToken";
  private static final String USERS = "users";
  /**
   * Connector storage key whose value isAccessTokenInValid parses as epoch milliseconds.
   */
  private static final String CONNECTOR_STORAGE_KEY_ACCESS_TOKEN_EXPIRY_DATE = "ACCESS_TOKEN_EXPIRY_DATE";
  private static final String DOMAIN = "domain";
  private static final String CUSTOMER = "customer";
  /**
   * Attribute that addGroupInformation fills with the email addresses of the user's groups.
   */
  private static final String ATTRIBUTE_GROUP_EMAIL = "groupEmailAddresses";

  GSuiteConnector(@Nonnull final ConnectorService connectorService, @Nonnull final AtlasUserAdapter atlasUserAdapter,
      @Nonnull final GSuiteConnectorConfiguration configuration, final boolean newConnector, final long lastUpdated)
      throws ConfigurationFailedException {

    // The last argument is the resource path of the attribute mapping template for this connector
    // type.
    super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated,
        "/data/usersyncAttributeMappingTemplates/GSuiteConnector.json");
  }

  /**
   * Attribute names offered for mapping; GROUPS and groupEmailAddresses are the two attributes
   * that addGroupInformation writes. The list is unmodifiable, so getConnectorAttributes can hand
   * it out directly.
   */
  private static final List<String> CONNECTOR_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList("orgUnitPath",
      "kind", SUSPENDED, "name.givenName", "name.familyName", "name.fullName", "primaryEmail", "id", "GROUPS",
      ATTRIBUTE_GROUP_EMAIL
  ));

  @Override
  protected void doSync(@Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade) {
    // we need to read members of each group on whitelist
    if (configuration.getRequiredConnectorGroups().isEmpty()) {
      // An empty required-group list means no filter: syncUsers gets null, which lets every listed
      // user through.
      syncStatusFacade.add("No required groups are configured, fetching all users", SyncStatusFacade.LogLevel.INFO,
          logger);

      // No whitelist, so set it to null
      syncUsers(null, syncFunction, syncStatusFacade);
    } else {
      try {
        // Only ids of groups accepted by the RequiredGroupChecker are kept. A failed group fetch
        // is reported through syncStatusFacade and yields an empty set, which then acts below as a
        // whitelist that matches no user.
        final Set<String> requiredGroupIds = fetchRequiredConnectorGroups(getRequiredGroupChecker(), syncStatusFacade)
            .stream().map(ConnectorGroup::getId).collect(Collectors.toSet());
        syncStatusFacade.add("Loading members of " + requiredGroupIds.size() + " groups",
            SyncStatusFacade.LogLevel.INFO, logger);
        // A user who belongs to several required groups counts once, because member ids are
        // collected into a set.
        final Set<String> memberIds = readMemberIds(requiredGroupIds);
        syncStatusFacade.add("Found " + memberIds.size() + " members of required groups",
            SyncStatusFacade.LogLevel.INFO, logger);
        syncUsers(memberIds, syncFunction, syncStatusFacade);
      } catch (GeneralSyncException | RequestFailedException e) {
        // A RequestFailedException from readMemberIds ends the sync before any user is passed on.
        syncStatusFacade.fail("Reading required group data failed", e, logger);
      }
    }
  }

  @Override
  public Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull final RequiredGroupChecker requiredGroupChecker,
      @Nonnull final SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
    // Accepted groups from all pages; they are discarded if any later page fails.
    final Set<ConnectorGroup> requiredConnectorGroups = new HashSet<>();
    String nextPageToken = null;
    do {
      final HttpUrl.Builder urlBuilder = getUrlBase(true, true, nextPageToken).addPathSegment(GROUPS);
      final String urlString = urlBuilder.build().toString();
      if (logger.isDebugEnabled()) {
        logger.debug("Fetching requiredConnectorGroups with URL {}", urlString);
      }
      final ResponseWrapper responseWrapper = performGetRequest(urlString);
      // A failed page ends the lookup with an empty set, even when earlier pages already yielded
      // accepted groups.
      if (!responseWrapper.isSuccess()) {
        syncStatusFacade.fail("Fetching requiredConnectorGroups failed", responseWrapper.getCode(),
            responseWrapper.getMessage(), responseWrapper.getBody(), logger);
        return Collections.emptySet();
      }
      final StructuredData responseData = responseWrapper.getParsedJson();
      // The token is read before the groups are processed; null ends the do-while after this page.
      nextPageToken = responseData.findString(NEXTPAGETOKEN);

      final StructuredData groupData = responseData.find(GROUPS);
      if (groupData != null && groupData.isList()) {
        final ListStructuredData groupDataList = groupData.asList();
        for (final StructuredData currentGroup : groupDataList) {
          final String id = currentGroup.findString("id");
          final String name = currentGroup.findString("name");
          // The whole group record is passed along with its id and name.
          final ConnectorGroup connectorGroup = new ConnectorGroup(id, name, currentGroup);
          if (requiredGroupChecker.isRequiredGroup(connectorGroup)) {
            requiredConnectorGroups.add(connectorGroup);
          }
        }
      } else {
        // A missing or non-list groups entry is handled like a failed request, so the lookup also
        // ends here with an empty set.
        syncStatusFacade.fail("Group response is no list or empty response", logger);
        logger.warn("Unexpected group-data {}", groupData);
        return Collections.emptySet();
      }
    } while (nextPageToken != null);
    return requiredConnectorGroups;
  }

  /**
   * Collects the ids of all members of the given groups, following each group's own pages. An
   * empty groupIds set gives an empty result without any request.
   */
  public Set<String> readMemberIds(final Set<String> groupIds) throws RequestFailedException {
    final Set<String> memberIds = new HashSet<>();
    for (final String groupId : groupIds) {
      // Each group starts on its first page, where getUrlBase sends maxResults instead of a
      // pageToken.
      String nextPageToken = null; // new token for each group
      do {
        // Domain and customer are left out because the group id in the path selects the listing;
        // includeDerivedMembership=true is sent on every page.
        final HttpUrl.Builder urlBuilder = getUrlBase(false, true, nextPageToken)
            .addPathSegment(GROUPS).addPathSegment(groupId).addPathSegment("members")
            .addQueryParameter("includeDerivedMembership", "true");

        final ResponseWrapper responseWrapper = performGetRequest(urlBuilder.build().toString());
        if (!responseWrapper.isSuccess()) {
          // The first failing page throws, and the ids already collected for all groups are lost.
          throw new RequestFailedException("Fetching members failed for group " + groupId, responseWrapper.getCode(),
              responseWrapper.getMessage());
        }
        StructuredData responseData = responseWrapper.getParsedJson();
        nextPageToken = responseData.findString(NEXTPAGETOKEN);
        // Gathers the id of every entry under members into one list; a page without members yields
        // nothing and is skipped by the check below.
        final StructuredData foundIds = responseData.find("members.collect{it.id}");
        if (foundIds != null && foundIds.isList()) {
          memberIds.addAll(foundIds.asStringList());
        }
      } while (nextPageToken != null);
    }

    return memberIds;
  }

  /**
   * Pages through the user listing and passes each accepted user record, enriched with group data,
   * to syncFunction. A null idWhitelist accepts every user; an empty one accepts none.
   */
  protected void syncUsers(@Nullable final Collection<String> idWhitelist, @Nonnull final SyncFunction syncFunction,
      @Nonnull final SyncStatusFacade syncStatusFacade) {
    String nextPageToken = null;
    do {
      final HttpUrl.Builder urlBuilder = getUrlBase(true, true, nextPageToken).addPathSegment(USERS);

      final String urlString = urlBuilder.build().toString();
      if (logger.isDebugEnabled()) {
        logger.debug("Fetching users with URL {}", urlString);
      }
      final ResponseWrapper responseWrapper = performGetRequest(urlString);
      if (logger.isDebugEnabled()) {
        // The body is logged before the success check, so error responses appear in the debug log
        // too.
        logger.debug("Received Body: {}", JSONUtil.asJson(responseWrapper.getBody()));
      }

      if (!responseWrapper.isSuccess()) {
        syncStatusFacade.fail("Fetching users failed, unexpected response: " + responseWrapper.getCode() + ": "
            + responseWrapper.getMessage(), logger);
        // Users from earlier pages have already been synced; returning only stops further pages.
        return; // Without nextPageToken to gracefully abort loop
      }
      final StructuredData responseData = responseWrapper.getParsedJson();
      nextPageToken = responseData.findString(NEXTPAGETOKEN);

      final StructuredData foundUsers = responseData.find(USERS);
      if (foundUsers != null && foundUsers.isList()) {
        for (final StructuredData currentUserData : foundUsers.asList()) {
          final String userIdentifier = currentUserData.findString("id");
          // A record without an id can be neither whitelisted nor queried for groups, so it is
          // reported as a partial failure and skipped.
          if (userIdentifier == null) {
            syncStatusFacade.failPartially("No id found for user", logger);
            continue;
          }

          // Only add user if we don't have a whitelist or if user is included in whitelist
          if (idWhitelist == null || idWhitelist.contains(userIdentifier)) {
            try {
              // This runs before accept so the record handed on already contains GROUPS and
              // groupEmailAddresses. If the group fetch fails, that user is not synced, but the
              // remaining users continue.
              addGroupInformation(currentUserData);
              syncFunction.accept(currentUserData.asMap());
            } catch (RequestFailedException e) {
              syncStatusFacade.failPartially("Fetching groups for " + userIdentifier + " failed", e, logger);
            }
          }
        }
      }
    } while (nextPageToken != null);
  }

  @Nonnull
  @Override
  protected FindUserResult findUser(@Nonnull final String identifier, final MapStructuredData additionalData) {
    // A refresh happens only when the stored token is missing, lacks an expiry or has expired. A
    // failed refresh returns a failed result before any request is sent.
    if (isAccessTokenInValid()) {
      try {
        refreshAccessToken();
      } catch (final AccessTokenException e) {
        return FindUserResult.failed("Refreshing Access Token failed, maybe re-authorization is necessary.");
      }
    }
    // No scoping or paging parameters are added. The identifier becomes one path segment, and
    // HttpUrl percent-encodes characters such as '/' inside it.
    final HttpUrl url = getUrlBase(false, false, null).addPathSegment(USERS).addPathSegment(identifier).build();

    final ResponseWrapper responseWrapper = performGetRequest(url.toString());
    // This is checked before isSuccess so that a missing user is reported as not found rather than
    // as a failure.
    if (responseWrapper.isNotFound()) {
      return FindUserResult.notFound();
    }
    if (!responseWrapper.isSuccess()) {
      return FindUserResult.failed(responseWrapper.getMessage());
    }
    try {
      final StructuredData responseData = responseWrapper.getParsedJson();
      addGroupInformation(responseData);

      // GROUPS holds the group names that addGroupInformation just stored; these names are what
      // the required-group match compares against.
      final StructuredData groupData = responseData.asMap().get("GROUPS");
      if (groupData != null) {
        if (configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync()
            || matchesRequiredConnectorGroups(configuration.getRequiredConnectorGroups(), groupData.asStringList())) {
          return FindUserResult.found(responseData);
        } else {
          return FindUserResult.preFiltered(responseData);
        }
      } else {
        return FindUserResult.failed("GROUPS has no value");
      }
    } catch (RequestFailedException e) {
      // Group-fetch failures, including a record without an id, become a failed result instead of
      // an exception.
      return FindUserResult.failed(e);
    }
  }

  /**
   * Queries every group of the user named by its id and stores the group names under GROUPS and
   * the email addresses under groupEmailAddresses in userData itself. Both values are written only
   * after all pages succeed, so on any exception userData is left unchanged. The sets drop
   * duplicates across pages.
   */
  public void addGroupInformation(@Nonnull final StructuredData userData) throws RequestFailedException {
    final Set<String> groupNames = new HashSet<>();
    final Set<String> groupEmailAddresses = new HashSet<>();

    final String userKey = userData.findString("id");
    if (userKey == null) {
      throw new RequestFailedException("No id-attribute found");
    }
    String nextPageToken = null;
    do { // Extract all pages
      // Lists groups by userKey without domain or customer, paged like the other listings.
      final HttpUrl.Builder urlBuilder = getUrlBase(false, true, nextPageToken).addPathSegment(GROUPS)
          .addQueryParameter("userKey", userKey);
      final ResponseWrapper response = performGetRequest(urlBuilder.build().toString());
      if (!response.isSuccess()) {
        throw new RequestFailedException("Fetching groups for " + userKey + " failed", response.getCode(),
            response.getMessage());
      }
      final StructuredData responseData = response.getParsedJson();

      // Names and emails are collected separately, so a group without an email still contributes
      // its name.
      final StructuredData foundGroupNames = responseData.find("groups.collect{it.name}");
      if (foundGroupNames != null && foundGroupNames.isList()) {
        groupNames.addAll(foundGroupNames.asStringList());
      }

      final StructuredData foundEmails = responseData.find("groups.collect{it.email}");
      if (foundEmails != null && foundEmails.isList()) {
        groupEmailAddresses.addAll(foundEmails.asStringList());
      }

      nextPageToken = responseData.findString(NEXTPAGETOKEN);
    } while (nextPageToken != null);
    userData.put("GROUPS", groupNames);
    userData.put(ATTRIBUTE_GROUP_EMAIL, groupEmailAddresses);
  }

  /**
   * Builds the base URL of the directory API, optionally with domain/customer and paging parameters.
   */
  private HttpUrl.Builder getUrlBase(final boolean includeDomainOrCustomer, final boolean includePagination,
      @Nullable final String nextPageToken) {
      final HttpUrl.Builder urlBuilder = new HttpUrl.Builder().scheme("https").host("www.googleapis.com")
          .addPathSegment("admin").addPathSegment("directory").addPathSegment("v1");
      // Domain and customer are each added only when set and non-empty, and both may be sent
      // together. With the default customer id and no domain, only customer=my_customer is added.
      if (includeDomainOrCustomer) { // Add customer or domain if it is necessary and given
        if (configuration.getDomain() != null && !configuration.getDomain().isEmpty()) {
          urlBuilder.addQueryParameter(DOMAIN, configuration.getDomain());
        }
        if (configuration.getCustomerId() != null && !configuration.getCustomerId().isEmpty()) {
          urlBuilder.addQueryParameter(CUSTOMER, configuration.getCustomerId());
        }
      }
      if (includePagination) {
        // With batchSize 100, the first page requests maxResults=100 and every following page
        // sends only pageToken.
        if (nextPageToken == null) {
          urlBuilder.addQueryParameter("maxResults", String.valueOf(configuration.getBatchSize()));
        } else {
          urlBuilder.addQueryParameter("pageToken", nextPageToken);
        }
      }
      return urlBuilder;
    }

  @Override
  @Nonnull
  public String getTokenUrl() {
    return "https://www.googleapis.com/oauth2/v4/token";
  }

  @Nonnull
  @Override
  public Optional<String> getScope() {
    // Two scopes joined by a space, as an OAuth scope parameter expects.
    return Optional.of("https://www.googleapis.com/auth/admin.directory.user.readonly"
        + " https://www.googleapis.com/auth/admin.directory.group.readonly");
  }

  @Nonnull
  @Override
  public String getAuthorizeUrl() {
    return "https://accounts.google.com/o/oauth2/v2/auth";
  }

  @Nonnull
  @Override
  public Class<GSuiteConnectorConfiguration> getConfigurationClass() {
    return GSuiteConnectorConfiguration.class;
  }

  @Override
  @Nonnull
  public String getTypeDisplayName() {
    return GSuiteConnectorFactory.NAME;
  }

  @Override
  public List<String> getConnectorAttributes() {
    return CONNECTOR_ATTRIBUTES;
  }

  @Override
  public boolean isAllowCustomConnectorAttributes() {
    return true;
  }

  /**
   * @return true if the Access Token is invalid (not saved or expired), false otherwise.
   */
  protected boolean isAccessTokenInValid() {
    // A missing token and a missing expiry both count as invalid.
    if (!getConnectorStorageValue("ACCESS_TOKEN").isPresent()) {
      return true;
    }
    if (!getConnectorStorageValue(CONNECTOR_STORAGE_KEY_ACCESS_TOKEN_EXPIRY_DATE).isPresent()) {
      return true;
    }
    // The expiry is stored as epoch milliseconds; a stored value that is not a number makes
    // parseLong throw NumberFormatException.
    final long accessTokenExpirationDate = Long
        .parseLong(getConnectorStorageValue(CONNECTOR_STORAGE_KEY_ACCESS_TOKEN_EXPIRY_DATE).orElse("0"));
    // Access Token is expired unless the expiration date is after the current time
    if (accessTokenExpirationDate > 0) {
      final Instant instant = Instant.ofEpochMilli(accessTokenExpirationDate);
      return !instant.isAfter(Instant.now());
    } else {
      return true;
    }
  }

  @Override
  public boolean isCanFetchRequiredConnectorGroups() {
    return true;
  }
}
