/*
 * Serves a list of test users to the sync framework, either parsed from the configured JSON test
 * data or generated when none is set. The list is loaded once in the constructor and is then
 * shared by doSync and findUser. When users were generated, each doSync first writes them as
 * pretty-printed JSON into the shared home. doSync then passes each user whose GROUPS match the
 * required connector groups to the sync function, padding every iteration to a minimal duration.
 * findUser looks up a single user by USERID or Unique_ID and reports not found, not unique, found
 * or pre-filtered.
 */
package de.priritor.usersync.builtin.testconnector;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.ListStructuredData;
import de.priritor.commons.data.MapStructuredData;
import de.priritor.commons.data.StructuredData;
import de.priritor.commons.data.StructuredDataException;
import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.FindUserResult;
import de.priritor.usersync.api.IdentifierForSingleUserSync;
import de.priritor.usersync.api.SharedHomeProvider;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.external.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

import groovy.lang.Script;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Connector with (configurable) test data.
@JsonAutoDetect
public class TestConnector extends AbstractConnector<TestConnectorConfiguration> {

	private static final Logger logger = LoggerFactory.getLogger(TestConnector.class);
	public static final String TESTCONNECTOR_ATTRIBUTE_ID = "Unique_ID";

	private final SharedHomeProvider sharedHomeProvider;

	/// if present as a "userId" during find - a runtime exception is thrown
	public static final String TRIGGER_RUNTIME_EXCEPTION = "RIP";
	/**
	 * Message of the StructuredDataException that findUser throws for the trigger identifier.
	 */
	public static final String RUNTIME_EXCEPTION_MESSAGE = "So Long, and Thanks for All the Fish";

	/**
	 * Assigned only by loadTestData; each element is read as a map from attribute name to values.
	 */
	private ListStructuredData testUsers;
	/**
	 * True only when users were generated instead of parsed, which makes doSync write them to a
	 * file.
	 */
	private boolean createdNewTestUsers = false;

	/**
	 * Compiled once and reused for every user to select that user's GROUPS value.
	 */
	private static final Script GROUPS_EXPRESSION = StructuredData.prepareFind("GROUPS");
	
	TestConnector(ConnectorService connectorService, AtlasUserAdapter atlasUserAdapter, TestConnectorConfiguration configuration, final SharedHomeProvider sharedHomeProvider,
			boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
		super(connectorService, atlasUserAdapter, configuration, newConnector, lastUpdated, "/data/usersyncAttributeMappingTemplates/TestConnector.json");
		this.sharedHomeProvider = sharedHomeProvider;
		// Loading here means doSync and findUser on this instance both see the same user list.
		loadTestData();
	}

	private void loadTestData() {
		final CancelHandle ch = CancelHandle.create();

		// Null, empty or the trimmed text "null" all count as no test data and trigger generation
		// from count, group count and email domain.
		if (configuration.getTestData() == null || configuration.getTestData().isEmpty() || configuration.getTestData().trim().equals("null")) {
			testUsers = TestUserCreator.createFakeUsers(configuration.getCount(), configuration.getGroupCount(), configuration.getEmailDomain(), ch);
			createdNewTestUsers = true;
			logger.info("Created new testdata");
		} else {
			final StructuredData users = StructuredData.parseJson(configuration.getTestData());

			if (users.isList()) {
				this.testUsers = users.asList();
			} else {
				// A single JSON object is wrapped as a one-element list, so the rest of the class
				// can always iterate a list.
				this.testUsers = StructuredData.create(Collections.singletonList(users)).asList();
			}

			this.createdNewTestUsers = false;
		}
	}

	@Override
	public void doSync(@Nonnull final SyncFunction syncFunction, final @Nonnull SyncStatusFacade syncStatusFacade) {
		if (this.createdNewTestUsers) {
			try {
				// The sync id in the name gives each run its own file, e.g. id 42 writes
				// testusers42.json in the shared home.
				final File outfile = new File(sharedHomeProvider.getSharedHome(), "testusers" + syncStatusFacade.getId() + ".json");
				final ObjectMapper om = new ObjectMapper();
				om.writerWithDefaultPrettyPrinter().writeValue(outfile, this.testUsers);
				syncStatusFacade.add("Wrote testusers to " + outfile.getAbsolutePath(), SyncStatusFacade.LogLevel.INFO, logger);
				syncStatusFacade.setResultFilePath(outfile.getAbsolutePath());
			} catch (final IOException e) {
				// A write failure is only logged; the sync still proceeds with the in-memory
				// users.
				syncStatusFacade.add("Writing users to the home-directory failed", e, SyncStatusFacade.LogLevel.ERROR, logger);
			}
		}
		
		int processedUsers = 0;
		for (final StructuredData userAttributes : testUsers) {

			// Runs before each user so a cancelled sync stops between users.
			syncStatusFacade.checkCancelAndSendHeartbeat();

			final Instant start = Instant.now();
			
			List<String> groups = Collections.emptyList();
			final StructuredData groupData = userAttributes.findOrEmpty(GROUPS_EXPRESSION);
			// A missing or non-list GROUPS value leaves the user with no groups.
			if(groupData.isList())  {
				groups = userAttributes.findOrEmpty(GROUPS_EXPRESSION).asStringList();
			}

			// An empty required-groups list disables filtering. Users that fail the filter are
			// skipped but still timed and counted.
			if (this.configuration.getRequiredConnectorGroups().isEmpty() || matchesRequiredConnectorGroups(this.configuration.getRequiredConnectorGroups(), groups)) {
				syncFunction.accept(Objects.requireNonNull(userAttributes.asMap()));
			}

			final Instant end = Instant.now();
			
			// sleep if user processing was too fast
			final long duration = Duration.between(start, end).toMillis();
			// Example: a minimal time of 50 ms and a user that took 12 ms gives a sleep of 38 ms.
			if (duration < configuration.getMinimalTimePerUser()) {
				try {
					Thread.sleep(configuration.getMinimalTimePerUser() - duration);
				} catch (final InterruptedException e) {
					// Restores the interrupt flag and then checks for cancellation instead of
					// dropping the interrupt.
					Thread.currentThread().interrupt();
					syncStatusFacade.checkCancelAndSendHeartbeat();
				}
			}
			
			// Checked before the increment, so memory is tracked on the 1st, 101st, 201st user
			// with counts 0, 100, 200.
			if((processedUsers % 100 == 0)) {
				trackMemoryUsage(syncStatusFacade, "after processing " + processedUsers + " users");
			}
			processedUsers++;
		}
	}

	@Override
	protected @Nonnull FindUserResult findUser(@Nonnull final String identifier, final MapStructuredData additionalData) {

		if (Objects.equals(identifier, TRIGGER_RUNTIME_EXCEPTION)) {
			throw new StructuredDataException(RUNTIME_EXCEPTION_MESSAGE);
		}

		// Escaping keeps the identifier inside the string literal of the generated expression.
		final String escapedIdentifier = escapeForGroovyString(identifier);
		// Only the first value of USERID or Unique_ID is compared; ?. turns a missing attribute
		// into null, so that record simply does not match.
		final Script findExpresson = StructuredData.prepareFind("findAll{ it?.USERID?.first() == \"" + escapedIdentifier + "\" || it?.Unique_ID?.first() == \"" + escapedIdentifier + "\" }");
		final StructuredData foundData = testUsers.findOrEmpty(findExpresson);
		if (!foundData.isList()) {
			return FindUserResult.notFound();
		}

		final ListStructuredData found = foundData.asList();
		if (found.isEmpty()) {
			return FindUserResult.notFound();
		}

		// Two records sharing the identifier, even one by USERID and one by Unique_ID, give
		// notUnique.
		if (found.size() > 1) {
			return FindUserResult.notUnique();
		}

		final MapStructuredData foundUser = found.get(0).asMap();

		final StructuredData actualGroupData = foundUser.get("GROUPS");
		// A user without GROUPS is matched against the required groups with an empty list.
		final List<String> actualGroups = actualGroupData == null ? Collections.emptyList() : actualGroupData.asStringList();
		
		// Unlike doSync, an empty required-groups list is not short-circuited here. A user failing
		// the group check is still returned, but as pre-filtered.
		if (this.configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync() || matchesRequiredConnectorGroups(this.configuration.getRequiredConnectorGroups(), actualGroups)) {
			return FindUserResult.found(foundUser);
		} else {
			return FindUserResult.preFiltered(foundUser);
		}
	}

	/// escapes a value so it can be embedded in a double-quoted Groovy string literal
	private static String escapeForGroovyString(final String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the escapes added afterwards are not doubled again,
		// e.g. a"b becomes a\"b and $x becomes \$x, which stops Groovy interpolation.
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$");
	}

	@Override
	public @Nonnull String getTypeDisplayName() {
		return "Testconnector";
	}

	@Override
	public @Nonnull List<String> getConnectorAttributes() {
		// The Unique_ID key and USERID are the two attributes findUser searches on.
		return Arrays.asList(TESTCONNECTOR_ATTRIBUTE_ID, "USERID", "FULLNAME", "EMAIL", "ATTRIB1", "ATTRIB2", "ATTRIB3", "GROUPS");
	}

	@Override
	public boolean isAllowCustomConnectorAttributes() {
		return true;
	}

	@Override
	public boolean isCanSyncSingleUser() {
		return true;
	}

	@Override
	public @Nonnull Class<TestConnectorConfiguration> getConfigurationClass() {
		return TestConnectorConfiguration.class;
	}

	@Override
	public boolean isCanOverrideDefaultConnectTimeoutForOkHttp() {
		return true;
	}

	@Override
	public boolean isSelectableDirectory() {
		return true;
	}

	@Override
	public ValidationResult checkIdentifierForSingleUserSync(IdentifierForSingleUserSync identifier, @Nonnull ValidationResult result) {
		final String identifierString = identifier.getIdentifier();
		// Whitespace-only identifiers are rejected too, since the value is trimmed before the
		// check.
		if (identifierString.trim().isEmpty()) {
			result.addError("Enter a non-empty value");
		}

		return result;
	}

}
