package de.priritor.usersync.builtin.gsuite;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.impl.user.ProfilePictureAdapter;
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
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.spi.AbstractOAuthAuthorizationCodeConnector;

import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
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

/**
 * Connector that reads users and groups from the Google Admin Directory API over OAuth and hands
 * each user's attribute map to the sync function. Group names are stored under "GROUPS" and
 * profile photos under "photo".
 */
public class GSuiteConnector extends AbstractOAuthAuthorizationCodeConnector<GSuiteConnectorConfiguration> {
    public static final String GSUITE_ATTRIBUTE_ID = "gsuite_ID";

    private static final Logger logger = LoggerFactory.getLogger(GSuiteConnector.class);
    private static final String SUSPENDED = "suspended";
    private static final String GROUPS = "groups";
    private static final String NEXTPAGETOKEN = "nextPageToken";
    private static final String USERS = "users";

    private static final String CONNECTOR_STORAGE_KEY_ACCESS_TOKEN_EXPIRY_DATE = "ACCESS_TOKEN_EXPIRY_DATE";
    private static final String DOMAIN = "domain";
    private static final String CUSTOMER = "customer";
    /**
     * System property with one base URL (such as http://127.0.0.1:8090) for Google's consent, token and directory
     * endpoints, for tries against a replacement; unset, Google's own hosts are used.
     */
    static final String PROPERTY_GOOGLE_URL = "usersync.gsuite.url";
    private static final String ATTRIBUTE_GROUP_EMAIL = "groupEmailAddresses";
    public static final String PROFILE_PICTURE_ATTRIBUTE_ETAG = "etag";
    public static final String PROFILE_PICTURE_ATTRIBUTE_PHOTO_DATA = "photoData";

    GSuiteConnector(@Nonnull ConnectorService connectorService,
                    @Nonnull AtlasUserAdapter atlasUserAdapter,
                    @Nonnull GSuiteConnectorConfiguration configuration,
                    boolean newConnector,
                    long lastUpdated) throws ConfigurationFailedException {
        super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/GSuiteConnector.json");
    }

    // this contains all interesting attributes
    private final static List<String> CONNECTOR_ATTRIBUTES = Collections.unmodifiableList(Arrays.asList("orgUnitPath",
            "kind",
            "suspended",
            "name.givenName",
            "name.familyName",
            "name.fullName",
            "primaryEmail",
            "id",
            "photo.etag", // needed for profile pictures
            "photo.photoData", // needed for profile pictures
            "GROUPS",
            "groupEmailAddresses"));

    /**
     * Fetches users, filters them by required groups and adds the user data to the syncFunction.
     * <p>
     * This specials checks whether the connector is configured with required Connector Groups.
     * If not, all available users are fetched and added to the syncFunction.
     * If at least one required group is configured, the members of the required groups are fetched
     * and only those users are added to the sync function.
     */
    @Override
    protected void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        // An empty required-group set means no filtering. The null whitelist passed here makes
        // syncUsers accept every user.
        if (configuration.getRequiredConnectorGroups().isEmpty()) {
            syncStatusFacade.add("No required groups are configured, fetching all users", SyncStatusFacade.LogLevel.INFO, logger);
            syncUsers(null, syncFunction, syncStatusFacade);
        } else {
            try {
                // Only the ids of the required groups are kept, because membership is later
                // matched by id and not by name.
                Set<String> requiredGroupIds = this.fetchRequiredConnectorGroups(getRequiredGroupChecker(), syncStatusFacade).stream().map(ConnectorGroup::getId).collect(Collectors.toSet());

                syncStatusFacade.add("Loading members of " + requiredGroupIds.size() + " groups", SyncStatusFacade.LogLevel.INFO, logger);

                // Any failed member request throws RequestFailedException and aborts the whole
                // sync through the catch below. No partial user set is synced in that case.
                Set<String> memberIds = readMemberIds(requiredGroupIds);

                syncStatusFacade.add("Found " + memberIds.size() + " members of required groups", SyncStatusFacade.LogLevel.INFO, logger);

                syncUsers(memberIds, syncFunction, syncStatusFacade);
            } catch (GeneralSyncException | RequestFailedException e) {
                syncStatusFacade.fail("Reading required group data failed", e, logger);
            }
        }
    }

    /**
     * Fetches all groups from {@code GSuite} and returns those the given checker considers required.
     */
    @Override
    public Set<ConnectorGroup> fetchRequiredConnectorGroups(@Nonnull RequiredGroupChecker requiredGroupChecker, @Nonnull SyncStatusFacade syncStatusFacade) throws GeneralSyncException {
        final Set<ConnectorGroup> requiredConnectorGroups = new HashSet<>();
        String nextPageToken = null;
        // Pages are followed until the response carries no nextPageToken. The first request sends
        // maxResults and later requests send only pageToken.
        do {
            HttpUrl.Builder urlBuilder = getUrlBase(true, true, nextPageToken).addPathSegment(GROUPS);

            String urlString = urlBuilder.build().toString();

            if (logger.isDebugEnabled()) logger.debug("Fetching requiredConnectorGroups with URL {}", urlString);

            ResponseWrapper responseWrapper = performGetRequest(urlString);

            // A failed page discards the groups already collected and returns an empty set instead
            // of a partial one.
            if (!responseWrapper.isSuccess()) {
                syncStatusFacade.fail("Fetching requiredConnectorGroups failed", responseWrapper.getCode(), responseWrapper.getMessage(), responseWrapper.getBody(), logger);
                return Collections.emptySet();
            }

            StructuredData responseData = responseWrapper.getParsedJson();

            nextPageToken = responseData.findString(NEXTPAGETOKEN);

            StructuredData groupData = responseData.find(GROUPS);

            // A response without a "groups" list ends the whole fetch as a failure, even when
            // earlier pages succeeded.
            if (groupData == null || !groupData.isList()) {
                syncStatusFacade.fail("Group response is no list or empty response", logger);
                logger.warn("Unexpected group-data {}", groupData);
                return Collections.emptySet();
            }

            ListStructuredData groupDataList = groupData.asList();
            for (StructuredData currentGroup : groupDataList) {
                String id = currentGroup.findString("id");
                String name = currentGroup.findString("name");
                // The raw group data is kept on the ConnectorGroup so the checker can use any
                // field, not only id and name.
                ConnectorGroup connectorGroup = new ConnectorGroup(id, name, currentGroup);
                if (requiredGroupChecker.isRequiredGroup(connectorGroup)) {
                    requiredConnectorGroups.add(connectorGroup);
                }
            }
        } while (nextPageToken != null);

        return requiredConnectorGroups;
    }

    /**
     * Collects the ids of the members of every given group, across all pages. Duplicates across
     * groups collapse in the set, and an empty input yields an empty set.
     */
    public Set<String> readMemberIds(Set<String> groupIds) throws RequestFailedException {
        final Set<String> memberIds = new HashSet<>();
        for (String groupId : groupIds) {
            String nextPageToken = null;
            do {
                // Domain and customer are left out here because the group id alone identifies the
                // group.
                HttpUrl.Builder urlBuilder = getUrlBase(false, true, nextPageToken)
                        .addPathSegment(GROUPS)
                        .addPathSegment(groupId)
                        .addPathSegment("members")
                        .addQueryParameter("includeDerivedMembership", "true");

                ResponseWrapper responseWrapper = performGetRequest(urlBuilder.build().toString());

                if (!responseWrapper.isSuccess()) {
                    throw new RequestFailedException("Fetching members failed for group " + groupId, responseWrapper.getCode(), responseWrapper.getMessage());
                }

                StructuredData responseData = responseWrapper.getParsedJson();
                nextPageToken = responseData.findString(NEXTPAGETOKEN);

                StructuredData foundIds = responseData.find("members.collect{it.id}");
                // A page with no "members" list adds nothing and does not end the loop. Only a
                // missing nextPageToken does.
                if (foundIds != null && foundIds.isList()) {
                    memberIds.addAll(foundIds.asStringList());
                }
            } while (nextPageToken != null);
        }

        return memberIds;
    }

    /**
     * Fetches all users from GSuite and applies the given SyncFunction.
     * <p>
     * If a whitelist of GSuite-IDs is not provided or if the users GSuite-ID
     * is on the whitelist, the user is passed to the syncfunction.
     *
     * @param idWhitelist a Collection of IDs of users who are to be synced (this can be {@code null} to sync all users)
     * @param syncFunction the function which should be applied
     */
    protected void syncUsers(@Nullable final Collection<String> idWhitelist, @Nonnull final SyncFunction syncFunction, @Nonnull final SyncStatusFacade syncStatusFacade) {
        String nextPageToken = null;
        do {
            HttpUrl.Builder urlBuilder = getUrlBase(true, true, nextPageToken).addPathSegment(USERS);

            String urlString = urlBuilder.build().toString();

            if (logger.isDebugEnabled()) logger.debug("Fetching users with URL {}", urlString);

            ResponseWrapper responseWrapper = performGetRequest(urlString);


            if (logger.isDebugEnabled())
                logger.debug("Received Body: {}", JSONUtil.asJson(responseWrapper.getBody()));

            // A failed page stops the sync, but users from earlier pages have already been passed
            // to syncFunction.
            if (!responseWrapper.isSuccess()) {
                syncStatusFacade.fail("Fetching users failed, unexpected response: " + responseWrapper.getCode() + ": " + responseWrapper.getMessage(), logger);
                return;
            }

            StructuredData responseData = responseWrapper.getParsedJson();

            nextPageToken = responseData.findString(NEXTPAGETOKEN);

            // find 'users'

            StructuredData foundUsers = responseData.find(USERS);
            if (foundUsers != null && foundUsers.isList()) {
                for (StructuredData userAttributes : foundUsers.asList()) {
                    String userIdentifier = userAttributes.findString("id");

                    // A user without an id cannot be matched against the whitelist or used for the
                    // group lookup, so it is skipped with a partial failure.
                    if (userIdentifier == null) {
                        syncStatusFacade.failPartially("No id found for user", logger);
                        continue;
                    }

                    // The whitelist is checked only after the id check, so users filtered out this
                    // way cost no extra group or photo requests.
                    if (idWhitelist != null && !idWhitelist.contains(userIdentifier)) continue;

                    // Group and photo data must be added before accept, because accept receives
                    // the enriched attribute map. A failure here skips only this user.
                    try {
                        addGroupInformation(userAttributes);
                        addProfilePictureAttributes(userAttributes, syncStatusFacade);
                        syncFunction.accept(userAttributes.asMap());
                    } catch (RequestFailedException | UserRelatedSyncException e) {
                        syncStatusFacade.failPartially("Fetching groups for " + userIdentifier + " failed", e, logger);
                    }
                }
            }
        } while (nextPageToken != null);
    }

    @Nonnull
    @Override
    protected FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
        SyncStatusFacade syncStatusFacade = SyncStatusFacade.nullFacade();

        // Unlike doSync, a single-user lookup may run outside a sync run, so the token is checked
        // and refreshed here first.
        if (isAccessTokenInValid()) {
            try {
                refreshAccessToken();
            } catch (AccessTokenException e) {
                return FindUserResult.failed("Refreshing Access Token failed, maybe re-authorization is necessary.");
            }
        }

        // Without pagination or domain parameters, identifier goes straight into the path, so both
        // a user id and a primary email address work here.
        HttpUrl url = getUrlBase(false, false, null).addPathSegment(USERS).addPathSegment(identifier).build();

        ResponseWrapper responseWrapper = performGetRequest(url.toString());

        // A 404 is checked before the general success check so that "not found" stays distinct
        // from "failed".
        if (responseWrapper.isNotFound()) {
            return FindUserResult.notFound();
        }

        if (!responseWrapper.isSuccess()) {
            return FindUserResult.failed(responseWrapper.getMessage());
        }

        try {
            StructuredData userAttributes = responseWrapper.getParsedJson();

            addGroupInformation(userAttributes);

            addProfilePictureAttributes(userAttributes, syncStatusFacade);

            // addGroupInformation always sets "GROUPS", so a null here means the attribute map did
            // not keep the value.
            StructuredData groupData = userAttributes.asMap().get("GROUPS");

            if (groupData != null) {
                // Required groups are compared against the user's group names, and the check is
                // skipped when the configuration ignores it for single-user sync. A user outside
                // the required groups is still returned, but marked pre-filtered.
                if (!configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync() && !matchesRequiredConnectorGroups(configuration.getRequiredConnectorGroups(), groupData.asStringList())) {
                    return FindUserResult.preFiltered(userAttributes);
                }

                return FindUserResult.found(userAttributes);
            } else {
                return FindUserResult.failed("GROUPS has no value");
            }
        } catch (RequestFailedException | UserRelatedSyncException e) {
            return FindUserResult.failed(e);
        }
    }

    /**
     * Performs a second request to load all the groups the given user is a member of.
     * <p>
     * The group names are added to the {@code userAttributes} as a Set<String> as value for the Key {@code "GROUPS"},
     * the email addresses of the groups are added as a Set<String> under  {@link GSuiteConnector#ATTRIBUTE_GROUP_EMAIL}.
     *
     * @param userAttributes the userAttributes of a user from GSuite
     * @throws RequestFailedException when a request to {@code GSuite} failed
     */
    public void addGroupInformation(@Nonnull StructuredData userAttributes) throws RequestFailedException {
        final Set<String> groupNames = new HashSet<>();
        final Set<String> groupEmailAddresses = new HashSet<>();

        String userKey = userAttributes.findString("id");

        // The id is required because it is sent as the userKey parameter of the group lookup.
        if (userKey == null) {
            throw new RequestFailedException("No id-attribute found");
        }

        String nextPageToken = null;
        do {
            // The domain or customer is left out because userKey already limits the result to one
            // user's groups.
            HttpUrl.Builder urlBuilder = getUrlBase(false, true, nextPageToken)
                    .addPathSegment("groups")
                    .addQueryParameter("userKey", userKey);

            ResponseWrapper response = performGetRequest(urlBuilder.build().toString());

            if (!response.isSuccess()) {
                throw new RequestFailedException("Fetching groups for " + userKey + " failed", response.getCode(), response.getMessage());
            }

            StructuredData responseData = response.getParsedJson();

            StructuredData foundGroupNames = responseData.find("groups.collect{it.name}");
            if (foundGroupNames != null && foundGroupNames.isList()) {
                groupNames.addAll(foundGroupNames.asStringList());
            }

            StructuredData foundEmails = responseData.find("groups.collect{it.email}");
            if (foundEmails != null && foundEmails.isList()) {
                groupEmailAddresses.addAll(foundEmails.asStringList());
            }

            nextPageToken = responseData.findString(NEXTPAGETOKEN);

        } while (nextPageToken != null);

        // These values overwrite any "GROUPS" or groupEmailAddresses values the user data already
        // had. A user in no group gets empty sets, not absent keys.
        userAttributes.put("GROUPS", groupNames);
        userAttributes.put(ATTRIBUTE_GROUP_EMAIL, groupEmailAddresses);
    }

    /**
     * Fetches profile pictures if enabled, configures suitable name and etag as attributes.
     * When the existing filename eqals the filename-scheme, the real picture creation is skipped.
     *
     * @param userAttributes The structured data for this user
     * @throws UserRelatedSyncException if the user sync has to be aborted
     */
    private void addProfilePictureAttributes(@Nonnull StructuredData userAttributes, @Nonnull SyncStatusFacade syncStatusFacade) throws UserRelatedSyncException {
        // When the feature is disabled, no "photo" attribute is set at all.
        if(!configuration.isFetchProfilePicture()) return;

        StructuredData photoAttributes = StructuredData.create();
        String userKey = userAttributes.findString("id");

        if(userKey == null) {
            if (logger.isDebugEnabled()) logger.debug("Skipping user without id: {}", JSONUtil.asJson(userAttributes));

            throw new UserRelatedSyncException("Skipping user with empty id");
        }

        // This builder is turned into a string without build(). The request uses whatever text
        // that call returns.
        String url = getUrlBase(false, false, null)
                .addPathSegment(USERS)
                .addPathSegment(userKey)
                .addPathSegment("photos")
                .addPathSegment("thumbnail")
                .toString();
        ResponseWrapper response = performGetRequest(url);

        // A missing photo sets empty etag and photo data, so the user's stored picture data is
        // replaced with empty values.
        if (response.getCode() == 404) {
            logger.debug("No profile picture found for user {}", userKey);
            photoAttributes.put(PROFILE_PICTURE_ATTRIBUTE_ETAG, "");
            photoAttributes.put(PROFILE_PICTURE_ATTRIBUTE_PHOTO_DATA, "");
            userAttributes.put("photo", photoAttributes);
            return;
        }

        if (!response.isSuccess()) {
            syncStatusFacade.failPartially("Could not fetch profile picture for user " + userKey, logger);
            return;
        }

        photoAttributes = response.getParsedJson();
        String mimeType = photoAttributes.findString("mimeType");

        // An unsupported type keeps the response data but blanks the etag. The photo data is left
        // as returned.
        if (!ProfilePictureAdapter.SUPPORTED_MIME_TYPES.contains(mimeType)) {
            syncStatusFacade.failPartially("MIME type " + mimeType + " of profile picture not supported.", logger);
            photoAttributes.put(PROFILE_PICTURE_ATTRIBUTE_ETAG, "");
            userAttributes.put("photo", photoAttributes);
            return;
        }


        String etag = photoAttributes.findString(PROFILE_PICTURE_ATTRIBUTE_ETAG);

        // the stored filename contains no non-alphanumeric letters, so they are removed from the etag for the comparison

        String assignedProfilePictureFilename = getAttributeValueFromUser(GSUITE_ATTRIBUTE_ID, userKey, "ATTR_PROFILE_PICTURE_FILENAME");

        // The comparison strips non-alphanumeric characters from the etag. For example, an etag
        // "\"a-b1\"" is compared as "ab1". A match returns without setting "photo", so the
        // existing picture is kept.
        if (assignedProfilePictureFilename != null && etag != null && assignedProfilePictureFilename.contains(etag.replaceAll("[^a-zA-Z0-9]", ""))) {
            logger.debug("Profile picture is already assigned to the user, so the attributes are not added to the user, etag: {}, existingFilename: {}", etag, assignedProfilePictureFilename);
            return;
        }

        String photoData = photoAttributes.findString(PROFILE_PICTURE_ATTRIBUTE_PHOTO_DATA);

        // url decode first, then base64
        final String avatarBase64 = Base64.getEncoder().encodeToString(Base64.getUrlDecoder().decode(photoData));

        photoAttributes.put(PROFILE_PICTURE_ATTRIBUTE_PHOTO_DATA, avatarBase64);
        userAttributes.put("photo", photoAttributes);
    }

    /**
     * Returns a HttpUrlBuilder with scheme, host and base path set, optionally the domain (see {@link GSuiteConnectorConfiguration#getDomain()})
     * and customer (see {@link GSuiteConnectorConfiguration#getCustomerId()}) as query-parameters and the pagination parameters.
     * <p>
     * The scheme, host and query-parameter is set here, to prevent code duplication, more specific setting can be performed
     * afterwards, for example setting the path, additional query parameters, etc...
     *
     * @param includeDomainOrCustomer determines whether the configured domain and customer are added as query-parameters to the urlBuilder
     * @param includePagination determines whether {@code maxResults} or {@code pageToken} is added as query-parameter
     * @param nextPageToken token for the next page; if {@code null}, {@code maxResults} (the batchSize) is added instead of {@code pageToken}
     * @return a configured HttpUrlBuilder
     */
    private HttpUrl.Builder getUrlBase(boolean includeDomainOrCustomer, boolean includePagination, @Nullable String nextPageToken) {
        // All requests go to Admin Directory API v1. Callers append the resource path segments
        // after this base.
        HttpUrl.Builder urlBuilder = HttpUrl.get(System.getProperty(PROPERTY_GOOGLE_URL, "https://www.googleapis.com")).newBuilder()
                .addPathSegment("admin")
                .addPathSegment("directory")
                .addPathSegment("v1");

        if (includeDomainOrCustomer) {
            // Null and empty values are both treated as unset, so neither sends the parameter.
            if(configuration.getDomain() != null && !configuration.getDomain().isEmpty()) {
                urlBuilder.addQueryParameter(DOMAIN, configuration.getDomain());
            }
            if(configuration.getCustomerId() != null && !configuration.getCustomerId().isEmpty()) {
                urlBuilder.addQueryParameter(CUSTOMER, configuration.getCustomerId());
            }
        }

        if (includePagination) {
            // The batch size is sent only on the first page. Later pages send only pageToken.
            if(nextPageToken == null) {
                urlBuilder.addQueryParameter("maxResults", String.valueOf(configuration.getBatchSize()));
            } else {
                urlBuilder.addQueryParameter("pageToken", nextPageToken);
            }
        }

        return urlBuilder;
    }

    @Nonnull @Override public String getTokenUrl() {
        return System.getProperty(PROPERTY_GOOGLE_URL, "https://www.googleapis.com") + "/oauth2/v4/token";
    }

    @Nonnull @Override public Optional<String> getScope() {
        // Two scopes are joined by a space: user access plus read-only group access.
        return Optional.of("https://www.googleapis.com/auth/admin.directory.user.readonly https://www.googleapis.com/auth/admin.directory.group.readonly");
    }

    @Nonnull @Override public String getAuthorizeUrl() {
        return System.getProperty(PROPERTY_GOOGLE_URL, "https://accounts.google.com") + "/o/oauth2/v2/auth";
    }

    @Nonnull @Override public Class<GSuiteConnectorConfiguration> getConfigurationClass() {
        return GSuiteConnectorConfiguration.class;
    }

    @Nonnull @Override public String getTypeDisplayName() {
        return "Google Cloud Identity";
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
     * The token counts as invalid if the token or its expiry is missing, if the expiry is not
     * positive, or if the expiry (epoch milliseconds) is not after now. A non-numeric stored
     * expiry makes parseLong throw NumberFormatException.
     */
    protected boolean isAccessTokenInValid() {
        if (!getConnectorStorageValue("ACCESS_TOKEN").isPresent()) {
            return true;
        }
        if (!getConnectorStorageValue(CONNECTOR_STORAGE_KEY_ACCESS_TOKEN_EXPIRY_DATE).isPresent()) {
            return true;
        }
        long accessTokenExpirationDate = Long.parseLong(getConnectorStorageValue(CONNECTOR_STORAGE_KEY_ACCESS_TOKEN_EXPIRY_DATE).orElse("0"));
        if (accessTokenExpirationDate > 0){
            Instant instant = Instant.ofEpochMilli(accessTokenExpirationDate);
            if (!instant.isAfter(Instant.now())){
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public boolean isCanFetchRequiredConnectorGroups() {
        return true;
    }
}
