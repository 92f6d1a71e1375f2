/*
 * Syncs users from the OneLogin REST API, using OAuth client-credentials tokens handled by the
 * superclass. A full sync refreshes the token, reads the rate limit and stops if it is below the
 * configured minimum. It then loads group-id and role-id name maps and follows the pages of the
 * user list until no next link remains. addGroupsAndRoles() enriches each user's data with
 * resolved names and a combined GROUPS set, which decides whether the user passes the
 * required-groups filter before being handed to the sync function. findUser() resolves one user by
 * username through the same enrichment.
 */
package de.priritor.usersync.builtin.onelogin;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.net.ResponseWrapper;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.exception.AccessTokenException;
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.api.exception.RequestFailedException;
import de.priritor.usersync.spi.AbstractOAuthClientCredentialsConnector;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import okhttp3.HttpUrl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneLoginConnector extends AbstractOAuthClientCredentialsConnector<OneLoginConnectorConfiguration> {

	public static final String ONELOGIN_ATTRIBUTE_ID = "onelogin_ID";

	private static final Logger logger = LoggerFactory.getLogger(OneLoginConnector.class);

	private static final String DATA_KEY = "data";

	private static final String GROUP_ID_KEY = "group_id";
	private static final String ROLE_ID_KEY = "role_id";

	private static final String MEMBER_OF_KEY = "member_of";

	public static final String STATUS = "status";

	/**
	 * Captures the text after a leading "CN=" up to the first comma.
	 */
	private static final Pattern EXTRACT_CN_PATTERN = Pattern.compile("^CN=([^,]*).*");

	/**
	 * Includes the synthetic GROUPS key that addGroupsAndRoles writes into each user's data.
	 */
	private static final List<String> CONNECTOR_ATTRIBUTES = Collections.unmodifiableList(
			Arrays.asList("activated_at", "created_at", "email", "username", "firstname", "group_id", "id", "invalid_login_attempts",
					"invitation_sent_at", "last_login", "lastname", "locked_until", "comment", "openid_name", "locale_code", "preferred_locale_code",
					"password_changed_at", "phone", STATUS, "updated_at", "distinguished_name", "external_id", "directory_id", MEMBER_OF_KEY,
					"samaccountname", "userprincipalname", "manager_ad_id", "manager_user_id", ROLE_ID_KEY, "company", "department", "title", "state",
					"trusted_idp_id", "GROUPS"));

	OneLoginConnector(@Nonnull ConnectorService connectorService, @Nonnull AtlasUserAdapter atlasUserAdapter,
			@Nonnull OneLoginConnectorConfiguration configuration, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
		super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated,
				"/data/usersyncAttributeMappingTemplates/OneLoginConnector.json");
	}

	@Override
	@Nullable
	protected String getTokenUrl() {
		return String.format("%s/auth/oauth2/v2/token", configuration.getBaseUrl());
	}

	private void fetchUsers(@Nonnull SyncFunction syncFunction, @Nonnull String url, @Nonnull Map<String, String> groups, @Nonnull Map<String, String> roles,
			@Nonnull SyncStatusFacade syncStatusFacade) throws RequestFailedException {
		String nextPageUrl = fetchUsersPage(syncFunction, url, groups, roles, syncStatusFacade);
		// A null link ends the loop; the cancel check runs before each further page request.
		while (nextPageUrl != null) {
			syncStatusFacade.checkCancel();
			nextPageUrl = fetchUsersPage(syncFunction, nextPageUrl, groups, roles, syncStatusFacade);
		}
	}

	@Nullable
	private String fetchUsersPage(@Nonnull SyncFunction syncFunction, @Nonnull String url, @Nonnull Map<String, String> groups,
			@Nonnull Map<String, String> roles, @Nonnull SyncStatusFacade syncStatusFacade) throws RequestFailedException {
		ResponseWrapper responseWrapper = this.performGetRequest(url);
		if (!responseWrapper.isSuccess()) {
			throw new RequestFailedException("Fetching users failed", responseWrapper.getCode(), responseWrapper.getMessage());
		}

		StructuredData structuredData = responseWrapper.getParsedJson();
		// Checks the JSON status as well as the HTTP result, so an error reported in the body also
		// aborts the sync.
		checkForError(structuredData);
		List<StructuredData> userList = structuredData.asMap().get(DATA_KEY).asList();
		for (StructuredData currentUser : userList) {

			syncStatusFacade.checkCancel();

			// Mutates currentUser before it reaches syncFunction, so the added name and group keys
			// are part of the data that is synced.
			Collection<String> currentGroups = addGroupsAndRoles(currentUser, roles, groups);
			if (matchesRequiredConnectorGroups(configuration.getRequiredConnectorGroups(), currentGroups)) {
				syncFunction.accept(currentUser.asMap());
			} else {
				logger.debug("Required groups don't match, skipping user");
			}
		}

		// The safe navigation returns null when there is no pagination object, which stops
		// fetchUsers.
		String nextUrl = structuredData.findString("pagination?.next_link");
		logger.debug("Next page url is {}", nextUrl);
		return nextUrl;
	}

	/**
	 * Adds roleNames, groupNames, groupsFromMemberOf and GROUPS to the user data and returns the
	 * GROUPS set. For example, role_id [1,2] with roles {"1":"Admin"} gives roleNames ["Admin"],
	 * because ids with no name or an empty name are dropped.
	 */
	public Collection<String> addGroupsAndRoles(StructuredData currentUser, Map<String, String> roles, Map<String, String> groups) {
		final StructuredData roleData = currentUser.find(ROLE_ID_KEY);
		List<String> roleNames = Collections.emptyList();
		if (roleData != null && roleData.isList()) {
			final List<String> roleIds = roleData.asStringList();
			// The map keys are strings, so each id is converted with String.valueOf before the
			// lookup.
			roleNames = roleIds.stream().map(id -> roles.get(String.valueOf(id))).filter(str -> str != null && !str.isEmpty())
					.collect(Collectors.toList());
		}
		currentUser.put("roleNames", roleNames);

		List<String> groupNames = Collections.emptyList();
		// group_id is a single value, so it yields at most one group name; an id missing from the
		// map yields an empty list.
		String groupId = currentUser.findString(GROUP_ID_KEY);
		if (groupId != null && !groupId.isEmpty()) {
			String groupName = groups.get(groupId);
			if (groupName != null) {
				groupNames = Collections.singletonList(groupName);
			}
		}
		currentUser.put("groupNames", groupNames);

		Set<String> groupsFromMemberOf = readGroupsFromMemberOf(currentUser.findString(MEMBER_OF_KEY));
		currentUser.put("groupsFromMemberOf", groupsFromMemberOf);

		// Each configuration flag adds one source to the set, and the HashSet removes names that
		// appear in more than one source; with all flags off the set is empty.
		Set<String> groupSet = new HashSet<>();
		if (configuration.isUseGroupAsGroup()) {
			groupSet.addAll(groupNames);
		}
		if (configuration.isUseRolesAsGroup()) {
			groupSet.addAll(roleNames);
		}
		if (configuration.isUseMemberOfAsGroup()) {
			groupSet.addAll(groupsFromMemberOf);
		}
		currentUser.put("GROUPS", groupSet);
		return groupSet;
	}

	@Override
	@Nonnull
	public FindUserResult findUser(@Nonnull String identifier, MapStructuredData additionalData) {
		try {
			refreshAccessTokenIfInvalid();
		} catch (AccessTokenException e) {
			return FindUserResult.failed(e);
		}
		try {
			// Searches by the username query parameter, so the API returns a list that may hold
			// any number of users.
			HttpUrl url = getUsersUrlBase().addQueryParameter("username", identifier).build();

			ResponseWrapper responseWrapper = this.performGetRequest(url.toString());

			if (responseWrapper.isNotFound()) {
				return FindUserResult.notFound();
			}

			if (!responseWrapper.isSuccess()) {
				return FindUserResult.failed(responseWrapper.getMessage());
			}

			final StructuredData responseData = responseWrapper.getParsedJson();

			final StructuredData userListData = responseData.asMap().get(DATA_KEY);
			final List<StructuredData> usersList = userListData.asList();

			// No match gives notFound, more than one gives notUnique, and only an exact single
			// match is enriched.
			if (usersList.isEmpty()) {
				return FindUserResult.notFound();
			} else if (usersList.size() == 1) {
				// The group and role maps are fetched only for the single-match case.
				Map<String, String> groupNames = fetchGroupNames();
				Map<String, String> roleNames = fetchRoleNames();
				final StructuredData userData = usersList.get(0);
				Collection<String> currentGroups = addGroupsAndRoles(userData, roleNames, groupNames);
				// When the ignore flag is set, the required-groups filter is skipped; otherwise a
				// user who fails the filter is returned as preFiltered instead of found.
				if (configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync()
						|| matchesRequiredConnectorGroups(configuration.getRequiredConnectorGroups(), currentGroups)) {
					return FindUserResult.found(userData);
				} else {
					return FindUserResult.preFiltered(userData);
				}
			} else {
				return FindUserResult.notUnique();
			}
		} catch (RequestFailedException e) {
			return FindUserResult.failed(e);
		}
	}

	public RateLimitInformation fetchRateLimit() throws RequestFailedException {
		HttpUrl url = getUrlBase().addPathSegment("auth").addPathSegment("rate_limit").build();
		ResponseWrapper responseWrapper = this.performGetRequest(url.toString());

		if (!responseWrapper.isSuccess()) {
			throw new RequestFailedException("Fetching rate limit failed", responseWrapper.getCode(), responseWrapper.getMessage());
		}

		final StructuredData responseData = responseWrapper.getParsedJson();
		// Each header value must be present and numeric, or Integer.parseInt throws
		// NumberFormatException.
		return new RateLimitInformation(Integer.parseInt(responseData.findString("data.'X-RateLimit-Limit'")),
				Integer.parseInt(responseData.findString("data.'X-RateLimit-Remaining'")),
				Integer.parseInt(responseData.findString("data.'X-RateLimit-Reset'")));
	}

	@Nonnull
	private HttpUrl.Builder getUrlBase() throws RequestFailedException {
		HttpUrl url = HttpUrl.parse(configuration.getBaseUrl());

		// HttpUrl.parse returns null for a string it cannot parse, and this turns that into a
		// RequestFailedException.
		if (url == null) {
			throw new RequestFailedException("Invalid base URL configured: " + configuration.getBaseUrl());
		}

		return url.newBuilder();
	}

	@Nonnull
	private HttpUrl.Builder getUsersUrlBase() throws RequestFailedException {
		return getUrlBase().addPathSegments("api/1/users");
	}

	private HttpUrl.Builder getGroupsUrlBase() throws RequestFailedException {
		return getUrlBase().addPathSegments("api/1/groups");
	}

	private HttpUrl.Builder getRolesUrlBase() throws RequestFailedException {
		// The role list is requested with limit=650, and fetchRoleNames reads only that one
		// response.
		return getUrlBase().addPathSegments("api/2/roles").addQueryParameter("limit", "650");
	}

	public Set<String> readGroupsFromMemberOf(@Nullable String memberOf) {
		if (memberOf != null && !memberOf.isEmpty()) {
			// Entries that do not start with "CN=" are kept whole, because replaceAll leaves a
			// non-matching string unchanged. For example, "CN=Sales,OU=G;Admins;CN=,OU=x" gives
			// {Sales, Admins}, since the empty CN is filtered out.
			return Arrays.stream(memberOf.split(";")).filter(str -> !str.isEmpty()).map(str -> EXTRACT_CN_PATTERN.matcher(str).replaceAll("$1"))
					.filter(str -> str != null && !str.isEmpty()).collect(Collectors.toSet());
		} else {
			return Collections.emptySet();
		}
	}

	@Nonnull
	private Map<String, String> fetchGroupNames() throws RequestFailedException {
		ResponseWrapper responseWrapper = this.performGetRequest(getGroupsUrlBase().build().toString());
		if (!responseWrapper.isSuccess()) {
			throw new RequestFailedException("Fetching group names failed", responseWrapper.getCode(), responseWrapper.getMessage());
		}

		StructuredData structuredData = responseWrapper.getParsedJson();
		checkForError(structuredData);
		// Builds an id-to-name map from the data array; findOrEmpty yields an empty map when data
		// is absent.
		return structuredData.findOrEmpty("data.collectEntries{[(it.id): it.name]}").asStringMap();
	}

	@Nonnull
	private Map<String, String> fetchRoleNames() throws RequestFailedException {
		ResponseWrapper responseWrapper = this.performGetRequest(getRolesUrlBase().build().toString());
		if (!responseWrapper.isSuccess()) {
			throw new RequestFailedException("Fetching role names failed", responseWrapper.getCode(), responseWrapper.getMessage());
		}
		return responseWrapper.getParsedJson().findOrEmpty("data.collectEntries{[(it.id): it.name]}").asStringMap();
	}

	@Override
	public void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
		try {
			refreshAccessTokenIfInvalid();
		} catch (AccessTokenException e) {
			syncStatusFacade.fail("Fetching users failed", e, logger);
		}
		try {
			final RateLimitInformation rateLimitInformation = fetchRateLimit();

			syncStatusFacade.add("Rate limit is " + rateLimitInformation.getRateLimit() + " calls, remaining: "
					+ rateLimitInformation.getRateLimitRemaining() + ", reset in: " + rateLimitInformation.getRateLimitResetIn() + " seconds",
					SyncStatusFacade.LogLevel.INFO, logger);
			// A minimum of zero or less turns the check off. For example, with 40 calls remaining
			// and a minimum of 100, the sync fails before any group, role or user request is made.
			if (configuration.getMinRemainingRateLimit() > 0
					&& rateLimitInformation.getRateLimitRemaining() < configuration.getMinRemainingRateLimit()) {
				syncStatusFacade.fail("Remaining rate limit " + rateLimitInformation.getRateLimitRemaining()
						+ " is below the configured minimum remaining rate limit " + configuration.getMinRemainingRateLimit(), logger);
				return;
			}

			// Both maps are loaded once here and shared by every page of users.
			final Map<String, String> groups = fetchGroupNames();
			final Map<String, String> roles = fetchRoleNames();

			final String url = getUsersUrlBase().build().toString();
			fetchUsers(syncFunction, url, groups, roles, syncStatusFacade);
		} catch (RequestFailedException e) {
			syncStatusFacade.fail(e.getMessage(), e, logger);
		}
	}

	@Override
	@Nonnull
	protected Optional<String> getScope() {
		return Optional.empty();
	}

	@Nonnull
	@Override
	public Class<OneLoginConnectorConfiguration> getConfigurationClass() {
		return OneLoginConnectorConfiguration.class;
	}

	@Nonnull
	@Override
	public String getTypeDisplayName() {
		return "OneLogin";
	}

	@Override
	public List<String> getConnectorAttributes() {
		return CONNECTOR_ATTRIBUTES;
	}

	@Override
	public boolean isAllowCustomConnectorAttributes() {
		return true;
	}

	private void checkForError(StructuredData structuredData) throws RequestFailedException {
		// Boolean.parseBoolean treats null or any text other than "true" as false, so a response
		// without a status passes.
		final String isErrorString = structuredData.findString("status?.error");
		if (Boolean.parseBoolean(isErrorString)) {
			throw new RequestFailedException("Status indicates error: " + structuredData.findString("status"));
		}
	}

	/**
	 * Values read from the rate limit endpoint; the reset value is reported in the sync log as
	 * seconds.
	 */
	public static class RateLimitInformation {
		private final int rateLimit;
		private final int rateLimitRemaining;
		private final int rateLimitResetIn;

		public RateLimitInformation(int rateLimit, int rateLimitRemaining, int rateLimitResetIn) {
			this.rateLimit = rateLimit;
			this.rateLimitRemaining = rateLimitRemaining;
			this.rateLimitResetIn = rateLimitResetIn;
		}

		public int getRateLimit() {
			return rateLimit;
		}

		public int getRateLimitRemaining() {
			return rateLimitRemaining;
		}

		public int getRateLimitResetIn() {
			return rateLimitResetIn;
		}
	}
}
