/*
 * Reads users and groups from a Keycloak realm through its admin REST endpoints, using the
 * inherited OAuth client-credentials flow, and hands each user to the sync as a map. A full sync
 * takes one of two paths. It either pages through every user, or, when required groups are
 * configured, first walks the realm's group tree to collect matching groups and then pages through
 * each group's members. Paged requests pass first and max, and each loop stops when a page returns
 * a count other than the batch size. Each user's group memberships are fetched and stored as names
 * under the GROUPS key. findUser applies the same enrichment to a single lookup by id or username.
 */
package de.priritor.usersync.builtin.keycloak;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.data.StructuredDataException;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.commons.util.JSONUtil;
import de.priritor.commons.util.StringUtil;
import de.priritor.usersync.api.ConnectorGroup;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.RequiredGroupChecker;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.GeneralSyncException;
import de.priritor.usersync.api.exception.UserRelatedSyncException;
import de.priritor.usersync.spi.AbstractOAuthClientCredentialsConnector;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeycloakConnector extends AbstractOAuthClientCredentialsConnector<KeycloakConnectorConfiguration>
{
    private static final Logger logger = LoggerFactory.getLogger(KeycloakConnector.class);
    public static final String KEYCLOAK_ATTRIBUTE_ID = "id";
    static final String KEYCLOAK_ATTRIBUTE_ENABLED = "enabled";
    static final String KEYCLOAK_ATTRIBUTE_USERNAME = "username";
    static final String KEYCLOAK_ATTRIBUTE_FIRSTNAME = "firstName";
    static final String KEYCLOAK_ATTRIBUTE_LASTNAME = "lastName";
    static final String KEYCLOAK_ATTRIBUTE_EMAIL = "email";
    private static final String PATH_SEGMENT_USERS = "users";
    private static final String PATH_SEGMENT_GROUPS = "groups";
    private static final String PATH_SEGMENT_MEMBERS = "members";
    private static final String QUERY_PARAMETER_FIRST = "first";
    private static final String QUERY_PARAMETER_MAX = "max";
    private static final String MESSAGE_INVALID_BASE_URL = "Invalid base url, please check your settings";
    /**
     * Attribute names the connector offers for mapping. GROUPS is not a Keycloak user field but
     * the key under which fetchUsersPage and findUser store each user's group names.
     */
    private static final List<String> CONNECTOR_ATTRIBUTES = Collections.unmodifiableList(
        Arrays.asList(
            KEYCLOAK_ATTRIBUTE_ID,
            KEYCLOAK_ATTRIBUTE_USERNAME,
            KEYCLOAK_ATTRIBUTE_ENABLED,
            KEYCLOAK_ATTRIBUTE_FIRSTNAME,
            KEYCLOAK_ATTRIBUTE_LASTNAME,
            KEYCLOAK_ATTRIBUTE_EMAIL,
            "GROUPS"));

    /**
     * Creates a connector.
     *
     * @param connectorService    the access interface for service features
     * @param atlasUserAdapter    the Atlassian User Adapter
     * @param configuration       the connector configuration
     * @param newConnector        whether the connector is the connector as described in the configuration or a new connector instance created during a test operation
     * @param lastUpdated         the last update time of the connector
     * @throws ConfigurationFailedException when the passed configuration is wrong or not valid
     */
    protected KeycloakConnector( @Nonnull ConnectorService connectorService, @Nonnull AtlasUserAdapter atlasUserAdapter, @Nonnull KeycloakConnectorConfiguration configuration, boolean newConnector, long lastUpdated ) throws ConfigurationFailedException
    {
        super( connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/KeycloakConnector.json" );
    }

    @Override
    protected void doSync( @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade )
    {
        try
        {
            // With no configured required groups and no Groovy group rule, every user of the realm
            // is synced. Otherwise only members of groups accepted by the required-group checker
            // are synced.
            if ( configuration.getRequiredConnectorGroups().isEmpty() && !configuration.isUseRequiredConnectorGroupsGroovy() )
            {
                fetchAllUsers( syncFunction, syncStatusFacade );
            }
            else
            {
                fetchUsersFromRequiredGroups( syncFunction, syncStatusFacade );
            }
        }
        catch ( GeneralSyncException e )
        {
            // A GeneralSyncException from either path, such as the invalid-base-URL error from
            // getUrlBuilderForRealm, ends the sync as failed instead of escaping doSync.
            syncStatusFacade.fail( e.getMessage(), e, logger );
        }
    }

    /**
     * Pages through the realm's top-level groups and tests each group, and recursively its inline
     * subGroups, against the checker. Every match is collected into one set, which is returned
     * even when empty.
     */
    @Override
    @Nonnull
    public Set<ConnectorGroup> fetchRequiredConnectorGroups( @Nonnull RequiredGroupChecker requiredGroupChecker, @Nonnull SyncStatusFacade syncStatusFacade ) throws GeneralSyncException
    {
        syncStatusFacade.add( "Started processing required groups, please wait...", null, SyncStatusFacade.LogLevel.DEBUG, logger );
        int totalGroupCount = 0;
        int pageGroupCount;
        Set<ConnectorGroup> requiredConnectorGroups = new HashSet<>();
        do
        {
            syncStatusFacade.checkCancel();
            // The offset is the number of top-level groups counted so far, so a batch size of 100
            // requests first=0, then first=100, and so on.
            HttpUrl url = getUrlBuilderForRealm()
                .addPathSegment( PATH_SEGMENT_GROUPS )
                .addQueryParameter( QUERY_PARAMETER_FIRST, String.valueOf( totalGroupCount ) )
                .addQueryParameter( QUERY_PARAMETER_MAX, String.valueOf( configuration.getBatchSize() ) )
                .build();
            ResponseWrapper responseWrapper = performGetRequest( url.toString() );
            if ( !responseWrapper.isSuccess() )
            {
                throw new RequiredGroupChecker.RequiredGroupCheckFailedException( "Fetching required groups failed: " + responseWrapper.getCode() + ": " + responseWrapper.getMessage() );
            }
            StructuredData groups = responseWrapper.getParsedJson();
            if ( !groups.isList() )
            {
                throw new RequiredGroupChecker.RequiredGroupCheckFailedException( "Group result is no list" );
            }
            // Only top-level groups count toward the page size, so subgroups returned inline never
            // make a page look full. For example, with batch size 100, pages of 100 and 40 groups
            // lead to requests at 0 and 100, and the loop stops after the second.
            pageGroupCount = parseRequiredGroups( groups, requiredGroupChecker, requiredConnectorGroups );
            totalGroupCount += pageGroupCount;
            // Progress is reported only when the running total is a multiple of 100. That happens
            // after every page with batch size 100, but only every fifth page with batch size 20.
            // An empty first page also triggers it, with a total of 0.
            if ( totalGroupCount % 100 == 0 )
            {
                syncStatusFacade.setStatusMessage( "Processed " + totalGroupCount + " groups, please wait..." );
            }
        }
        while ( pageGroupCount == configuration.getBatchSize() );
        syncStatusFacade.add( "Finished processing " + totalGroupCount + " groups.", null, SyncStatusFacade.LogLevel.DEBUG, logger );
        return requiredConnectorGroups;
    }

    /**
     * Adds matches to the caller's set while recursing. The return value is only the length of
     * this level's list. Null or non-list input, such as a group without subGroups, returns 0 and
     * changes nothing.
     */
    private static int parseRequiredGroups( @Nullable StructuredData groups, @Nonnull RequiredGroupChecker requiredGroupChecker, @Nonnull Set<ConnectorGroup> matchingGroups )
    {
        if ( groups == null || !groups.isList() )
        {
            return 0;
        }
        List<StructuredData> groupsList = groups.asList();
        for ( StructuredData group : groupsList )
        {
            String id = group.findString( KeycloakConnector.KEYCLOAK_ATTRIBUTE_ID );
            // The name falls back to an empty string, while the id is passed on as found and may
            // be null.
            String groupName = group.findString( "name", "" );
            ConnectorGroup connectorGroup = new ConnectorGroup( id, groupName, group );
            if ( requiredGroupChecker.isRequiredGroup( connectorGroup ) )
            {
                matchingGroups.add( connectorGroup );
            }
            StructuredData subGroups = group.find( "subGroups" );
            parseRequiredGroups( subGroups, requiredGroupChecker, matchingGroups );
        }
        return groupsList.size();
    }

    /**
     * Returns early with a debug message when no group matches, so no user request is made in that
     * case.
     */
    private void fetchUsersFromRequiredGroups( @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade ) throws GeneralSyncException
    {
        Set<ConnectorGroup> requiredConnectorGroups = fetchRequiredConnectorGroups( getRequiredGroupChecker(), syncStatusFacade );
        if ( requiredConnectorGroups.isEmpty() )
        {
            syncStatusFacade.add( "No matching required groups found. No users will be synced.", null, SyncStatusFacade.LogLevel.DEBUG, logger );
            return;
        }

        // Built only for the log message; groups without a name are left out of the joined list.
        String namesOfRequiredGroups = requiredConnectorGroups.stream()
            .map( ConnectorGroup::getName )
            .filter( Objects::nonNull )
            .collect( Collectors.joining( ", " ) );
        syncStatusFacade.add( "Fetch users of " + requiredConnectorGroups.size() + " required groups: " + namesOfRequiredGroups, null, SyncStatusFacade.LogLevel.DEBUG, logger );
        // Shared across all required groups, so a user who belongs to two of them is synced with
        // the first group and skipped in the second.
        Set<String> seenUserIdentifiers = new HashSet<>();
        for ( ConnectorGroup requiredGroup : requiredConnectorGroups )
        {
            int fetchedUserCountPage;
            int fetchedUserCountTotal = 0;
            do
            {
                syncStatusFacade.checkCancel();
                HttpUrl url = getUrlBuilderForRealm()
                    .addPathSegment( PATH_SEGMENT_GROUPS )
                    .addPathSegment( requiredGroup.getId() )
                    .addPathSegment( PATH_SEGMENT_MEMBERS )
                    .addQueryParameter( QUERY_PARAMETER_FIRST, String.valueOf( fetchedUserCountTotal ) )
                    .addQueryParameter( QUERY_PARAMETER_MAX, String.valueOf( configuration.getBatchSize() ) )
                    .build();
                // A failed page returns -1, which differs from any positive batch size and so ends
                // this group's loop.
                fetchedUserCountPage = fetchUsersPage( syncFunction, syncStatusFacade, url.toString(), seenUserIdentifiers );
                fetchedUserCountTotal += fetchedUserCountPage;
            }
            while ( fetchedUserCountPage == configuration.getBatchSize() );
        }
    }

    /**
     * Pages through all users of the realm. Each page gets its own fresh seen-id set, so duplicate
     * ids are skipped only within a single page.
     */
    private void fetchAllUsers( @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade ) throws GeneralSyncException
    {
        syncStatusFacade.add( "Fetching users", SyncStatusFacade.LogLevel.DEBUG, logger );
        int fetchedUserCountPage;
        int fetchedUserCountTotal = 0;
        do
        {
            syncStatusFacade.checkCancel();
            HttpUrl url = getUrlBuilderForRealm()
                .addPathSegment( PATH_SEGMENT_USERS )
                .addQueryParameter( QUERY_PARAMETER_FIRST, String.valueOf( fetchedUserCountTotal ) )
                .addQueryParameter( QUERY_PARAMETER_MAX, String.valueOf( configuration.getBatchSize() ) )
                .build();
            fetchedUserCountPage = fetchUsersPage( syncFunction, syncStatusFacade, url.toString(), new HashSet<>() );
            fetchedUserCountTotal += fetchedUserCountPage;
        }
        while ( fetchedUserCountPage == configuration.getBatchSize() );
    }

    /**
     * Fetches one page of users, adds each user's group names and passes the user map to
     * syncFunction. It returns the full list length, including skipped entries, so the caller's
     * offset moves by the whole page. On an HTTP failure the sync is marked failed and -1 is
     * returned.
     */
    private int fetchUsersPage( @Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade, @Nonnull String url, @Nonnull Set<String> seenUserIdentifiers ) throws GeneralSyncException
    {
        ResponseWrapper responseWrapper = performGetRequest( url );
        if ( !responseWrapper.isSuccess() )
        {
            syncStatusFacade.fail( "Fetching users failed", responseWrapper.getCode(), responseWrapper.getMessage(), responseWrapper.getBody(), logger );
            return -1;
        }
        StructuredData responseData = responseWrapper.getParsedJson();
        List<StructuredData> userList = responseData.asList();
        for ( StructuredData userData : userList )
        {
            syncStatusFacade.checkCancel();
            String userid = userData.findString( KEYCLOAK_ATTRIBUTE_ID );
            if ( userid == null )
            {
                // The skip message is added only when debug logging is on for this class's logger.
                if ( logger.isDebugEnabled() )
                {
                    syncStatusFacade.add( "Skipping user with empty id", SyncStatusFacade.LogLevel.DEBUG, logger );
                }
                continue;
            }

            if ( seenUserIdentifiers.contains( userid ) )
            {
                logger.debug( "Skipping already seen user {}", userid );
                continue;
            }
            // The id is recorded before the group lookup, so a user whose groups fail is not
            // retried when met again in another required group.
            seenUserIdentifiers.add( userid );
            try
            {
                MapStructuredData userMap = userData.asMap();
                Set<ConnectorGroup> groups = fetchGroupsForUser( userid, syncStatusFacade );
                userMap.put( "GROUPS", extractGroupNamesFromGroup( groups ) );
                syncFunction.accept( userMap );
            }
            catch ( UserRelatedSyncException e )
            {
                // A failed group lookup affects only this user. It is logged with the raw user
                // attributes, the sync is marked partially failed, and the loop goes on. A
                // GeneralSyncException is not caught here and propagates out of the method.
                logger.error( "Fetching groups for user {} failed, user attributes: {}", userid, JSONUtil.asJson( userData ), e );
                syncStatusFacade.failPartially( "Fetching groups for user " + userid + "failed", e, logger );
            }
        }
        return userList.size();
    }

    /**
     * Collects every group of one user page by page, using the number of groups gathered so far as
     * the next offset. For example, with batch size 100, pages of 100 and 12 use offsets 0 and 100
     * and give 112 groups.
     */
    @Nonnull
    private Set<ConnectorGroup> fetchGroupsForUser( @Nonnull String identifier, @Nonnull SyncStatusFacade syncStatusFacade ) throws GeneralSyncException, UserRelatedSyncException
    {
        Set<ConnectorGroup> allGroups = new HashSet<>();
        int fetchedGroupsCount;
        do
        {
            syncStatusFacade.checkCancel();
            Set<ConnectorGroup> groupsPage = fetchGroupsForUserPage( identifier, allGroups.size() );
            fetchedGroupsCount = groupsPage.size();
            allGroups.addAll( groupsPage );
        }
        while ( fetchedGroupsCount == configuration.getBatchSize() );
        return allGroups;
    }

    /**
     * A non-success response throws UserRelatedSyncException, so during a sync only this user is
     * affected. Each group keeps its full JSON as its attributes, which extractGroupNamesFromGroup
     * later reads for name or path.
     */
    @Nonnull
    private Set<ConnectorGroup> fetchGroupsForUserPage( @Nonnull String identifier, int offset ) throws GeneralSyncException, UserRelatedSyncException
    {
        HttpUrl url = getUrlBuilderForRealm()
            .addPathSegment( PATH_SEGMENT_USERS )
            .addPathSegment( identifier )
            .addPathSegment( PATH_SEGMENT_GROUPS )
            .addQueryParameter( QUERY_PARAMETER_FIRST, String.valueOf( offset ) )
            .addQueryParameter( QUERY_PARAMETER_MAX, String.valueOf( configuration.getBatchSize() ) )
            .build();
        ResponseWrapper responseWrapper = performGetRequest( url.toString() );
        if ( !responseWrapper.isSuccess() )
        {
            throw new UserRelatedSyncException( "Fetching groups failed for user <" + identifier + "> " + responseWrapper.getMessage() );
        }
        return responseWrapper.getParsedJson().asList().stream()
            .map( group -> {
                String id = group.findString( KeycloakConnector.KEYCLOAK_ATTRIBUTE_ID );
                String name = group.findString( "name" );
                return new ConnectorGroup( id, name, group );
            } )
            .collect( Collectors.toSet() );
    }

    /**
     * Flattens the groups into one set of names. With nested groups on, every segment of a group's
     * path is added, so the path /staff/dev gives staff and dev and the user also counts as a
     * member of the parent group. With nested groups off, only the group's own name is used. Empty
     * values are dropped and duplicates collapse in the result set.
     */
    @Nonnull
    private Set<String> extractGroupNamesFromGroup( @Nonnull Set<ConnectorGroup> groups )
    {
        return groups.stream()
            .map( ConnectorGroup::getGroupAttributes )
            .map( groupData -> {
                Set<String> groupNames = new HashSet<>();
                if ( configuration.isFetchNestedGroups() )
                {
                    String path = groupData.findString( "path" );
                    if ( !StringUtil.isNullOrEmpty( path ) )
                    {
                        // The leading slash produces an empty first segment, which the check below
                        // skips.
                        String[] pathSegments = path.split( "/" );
                        for ( String groupName : pathSegments )
                        {
                            if ( !StringUtil.isNullOrEmpty( groupName ) )
                            {
                                groupNames.add( groupName );
                            }
                        }
                    }
                }
                else
                {
                    String name = groupData.findString( "name" );
                    if ( !StringUtil.isNullOrEmpty( name ) )
                    {
                        groupNames.add( name );
                    }
                }
                return groupNames;
            } )
            .flatMap( Collection::stream )
            .collect( Collectors.toSet() );
    }

    /**
     * Builds the admin API root for the configured realm by appending admin, realms and the realm
     * name to the base URL. addPathSegment percent-encodes, so a realm containing a slash stays
     * one segment. A base URL that HttpUrl cannot parse raises GeneralSyncException.
     */
    @Nonnull
    private HttpUrl.Builder getUrlBuilderForRealm() throws GeneralSyncException
    {
        HttpUrl url = HttpUrl.parse( configuration.getBaseUrl() );
        if ( url == null )
        {
            throw new GeneralSyncException( MESSAGE_INVALID_BASE_URL );
        }
        return url.newBuilder()
            .addPathSegment( "admin" )
            .addPathSegment( "realms" )
            .addPathSegment( configuration.getRealm() );
    }

    /**
     * Looks up one user outside the paged sync. The found user gets the same GROUPS names as in a
     * full sync. It is returned as found, or as pre-filtered when required-group filtering is not
     * ignored and its groups fail the match.
     */
    @Override
    @Nonnull
    protected FindUserResult findUser( @Nonnull String identifier, @Nullable MapStructuredData additionalData )
    {
        try
        {
            // A token that cannot be refreshed ends the lookup with a failed result carrying the
            // exception, before any request is sent.
            refreshAccessTokenIfInvalid();
        }
        catch ( AccessTokenException e )
        {
            return FindUserResult.failed( e );
        }


        // Only lowercase hex in 8-4-4-4-12 form counts as an id. An uppercase id, for example,
        // does not match and goes to the username search instead.
        Pattern p = Pattern.compile( "\\b[0-9a-f]{8}\\b-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-\\b[0-9a-f]{12}\\b" );
        Matcher m = p.matcher( identifier );

        try
        {
            StructuredData userData;
            if ( m.matches() )
            {
                userData = findUserById( identifier );
            }
            else
            {
                userData = findUserByUsername( identifier );
            }

            if ( userData == null )
            {
                return FindUserResult.notFound();
            }
            // The id from the response, not the caller's identifier, is used for the group
            // request, which matters when the lookup was by username.
            String userIdentifier = userData.findString( KeycloakConnector.KEYCLOAK_ATTRIBUTE_ID );
            if ( userIdentifier == null )
            {
                return FindUserResult.failed( "Returned user has no attribute id" );
            }
            Set<ConnectorGroup> groups = fetchGroupsForUser( userIdentifier, SyncStatusFacade.nullFacade() );
            userData.put( "GROUPS", extractGroupNamesFromGroup( groups ) );
            if ( configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync()
                || matchesRequiredConnectorGroups( groups ) )
            {
                return FindUserResult.found( userData );
            }
            else
            {
                return FindUserResult.preFiltered( userData );
            }
        }
        catch ( GeneralSyncException | UserRelatedSyncException | StructuredDataException e )
        {
            // Request, URL and structured-data errors become a failed result holding only the
            // message.
            return FindUserResult.failed( e.getMessage() );
        }
    }

    /**
     * A 404 answer returns null, which findUser turns into a not-found result. Any other
     * non-success response throws UserRelatedSyncException.
     */
    @Nullable
    private StructuredData findUserById( @Nonnull String identifier ) throws GeneralSyncException, UserRelatedSyncException
    {
        HttpUrl url = getUrlBuilderForRealm()
            .addPathSegment( KeycloakConnector.PATH_SEGMENT_USERS )
            .addPathSegment( identifier )
            .build();
        ResponseWrapper responseWrapper = performGetRequest( url.toString() );
        if ( responseWrapper.isNotFound() )
        {
            return null;
        }
        if ( !responseWrapper.isSuccess() )
        {
            throw new UserRelatedSyncException( "Request failed: " + responseWrapper.getMessage() );
        }
        return responseWrapper.getParsedJson();
    }

    /**
     * The username query can return partial matches; a single result is taken only when its
     * username matches regardless of case, several are narrowed to the exact username, and with no
     * match null means not found.
     */
    @Nullable
    private StructuredData findUserByUsername( @Nonnull String identifier ) throws GeneralSyncException, UserRelatedSyncException
    {
        HttpUrl url = getUrlBuilderForRealm()
            .addPathSegment( KeycloakConnector.PATH_SEGMENT_USERS )
            .addQueryParameter( KeycloakConnector.KEYCLOAK_ATTRIBUTE_USERNAME, identifier )
            .build();
        ResponseWrapper responseWrapper = performGetRequest( url.toString() );
        if ( responseWrapper.isNotFound() )
        {
            return null;
        }
        if ( !responseWrapper.isSuccess() )
        {
            throw new UserRelatedSyncException( "Request failed: " + responseWrapper.getMessage() );
        }
        List<StructuredData> userList = responseWrapper.getParsedJson().asList();
        if ( userList.isEmpty() )
        {
            return null;
        }
        if ( userList.size() == 1 && identifier.equalsIgnoreCase( userList.get( 0 ).findString( KeycloakConnector.KEYCLOAK_ATTRIBUTE_USERNAME ) ) )
        {
            return userList.get( 0 );
        }
        // several users returned: pick the one whose username matches exactly
        for ( StructuredData current : userList )
        {
            // Case matters in this loop. For the identifier Alice, a result list of alice and
            // alicea returns null, whereas a single result alice would have been accepted by the
            // check above.
            if ( identifier.equals( current.findString( KeycloakConnector.KEYCLOAK_ATTRIBUTE_USERNAME ) ) )
            {
                return current;
            }
        }
        return null;
    }

    /**
     * The token endpoint is realms/{realm}/protocol/openid-connect/token, outside the admin path.
     * An unparsable base URL here throws NullPointerException from requireNonNull, unlike the
     * GeneralSyncException from getUrlBuilderForRealm.
     */
    @Override
    @Nonnull
    protected String getTokenUrl()
    {
        HttpUrl tokenUrl =
            Objects.requireNonNull( HttpUrl.parse( configuration.getBaseUrl() ) ).newBuilder()
                .addPathSegment( "realms" )
                .addPathSegment( configuration.getRealm() )
                .addPathSegments( "protocol/openid-connect/token" )
                .build();
        logger.debug( "Keycloak token URL is {}", tokenUrl );
        return tokenUrl.toString();
    }

    @Override
    @Nonnull
    protected Optional<String> getScope()
    {
        return Optional.empty();
    }

    @Override
    @Nonnull
    public Class<KeycloakConnectorConfiguration> getConfigurationClass()
    {
        return KeycloakConnectorConfiguration.class;
    }

    @Override
    @Nonnull
    public String getTypeDisplayName()
    {
        return "Keycloak";
    }

    /**
     * Returns the same unmodifiable list on every call, so callers cannot change the offered
     * attributes.
     */
    @Override
    public List<String> getConnectorAttributes()
    {
        return CONNECTOR_ATTRIBUTES;
    }

    @Override
    public boolean isAllowCustomConnectorAttributes()
    {
        return true;
    }

    @Override
    public boolean isCanUseRequiredConnectorGroupsGroovy()
    {
        return true;
    }

    @Override
    public boolean isCanFetchRequiredConnectorGroups()
    {
        return true;
    }

}
