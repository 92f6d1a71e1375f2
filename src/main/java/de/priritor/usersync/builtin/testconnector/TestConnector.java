/*
 * Simulates a user directory by feeding a fixed list of user records to the sync machinery. At
 * construction the list is either parsed from the configured test data or generated. A generated
 * list is written to the shared home at the start of each full sync so it can be reused. doSync
 * walks the list, passes on each record whose groups fit the required connector groups, and pads
 * each step to a minimum duration. findUser serves single-user syncs by searching the same list
 * with a Groovy query.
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
import de.priritor.usersync.api.exception.ConfigurationFailedException;
import de.priritor.usersync.spi.AbstractConnector;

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

/*
 * This connector simulates the processing of an amount of users.
 *
 * Behavior:
 * -> the connector uses the configured test data, or generates the configured number of testusers
 * -> the syncfunction will be called for each of the testusers
 */
@JsonAutoDetect
public class TestConnector extends AbstractConnector<TestConnectorConfiguration> {
    private static final Logger logger = LoggerFactory.getLogger(TestConnector.class);
    private final SharedHomeProvider sharedHomeProvider;
    /**
     * An identifier equal to this value makes findUser throw a StructuredDataException with
     * RUNTIME_EXCEPTION_MESSAGE instead of searching.
     */
    public static final String TRIGGER_RUNTIME_EXCEPTION = "RIP";
    public static final String RUNTIME_EXCEPTION_MESSAGE = "So Long, and Thanks for All the Fish";
    /**
     * Assigned only by loadTestData during construction; doSync and findUser both read it.
     */
    private ListStructuredData testUsers;
    /**
     * True only when the list was generated, which makes each doSync write it to a file.
     */
    private boolean createdNewTestUsers = false;

    TestConnector(ConnectorService connectorService, AtlasUserAdapter atlasUserAdapter, TestConnectorConfiguration configuration, SharedHomeProvider sharedHomeProvider, boolean newConnector, long lastUpdated) throws ConfigurationFailedException {
        super(
                connectorService,
                atlasUserAdapter,
                configuration,
                newConnector,
                lastUpdated,
                "/data/usersyncAttributeMappingTemplates/TestConnector.json"
        );
        this.sharedHomeProvider = sharedHomeProvider;
        // Loads the user list once, so every sync of this instance works on the same records.
        loadTestData();
    }

    private void loadTestData() {
        CancelHandle ch = CancelHandle.create();
        // A missing or empty test-data string, or one that is "null" after trimming (for example "
        // null "), leads to generating users from count, groupCount and emailDomain.
        if (configuration.getTestData() == null || configuration.getTestData().isEmpty() || configuration.getTestData().trim().equals("null")) {
            // no test-data configured -> generate it
            testUsers = TestUserCreator.createFakeUsers(configuration.getCount(), configuration.getGroupCount(), configuration.getEmailDomain(), ch);
            createdNewTestUsers = true;
            logger.info("Created new testdata");
        } else {
            // test-data already exists -> just load it
            StructuredData users = StructuredData.parseJson(configuration.getTestData());
            // Configured data may be a JSON array of users or a single user object; an object such
            // as {"USERID":"a"} is wrapped into a one-element list so the rest of the class can
            // iterate it.
            if (users.isList()) {
                testUsers = users.asList();
            } else {
                testUsers = StructuredData.create(Collections.singletonList(users)).asList();
            }
            createdNewTestUsers = false;
        }
    }

    @Override
    public void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        if (createdNewTestUsers) {
            try {
                // The file name includes the sync status id, so each sync writes its own file; id
                // 42 gives testusers42.json in the shared home.
                File outfile = new File(sharedHomeProvider.getSharedHome(), "testusers" + syncStatusFacade.getId() + ".json");
                ObjectMapper om = new ObjectMapper();
                om.writerWithDefaultPrettyPrinter().writeValue(outfile, testUsers);
                syncStatusFacade.add("Wrote testusers to " + outfile.getAbsolutePath(), SyncStatusFacade.LogLevel.INFO, logger);
                syncStatusFacade.setResultFilePath(outfile.getAbsolutePath());
            } catch (IOException e) {
                // A write failure is only logged to the status; the sync still goes on to process
                // the users.
                syncStatusFacade.add("Writing users to the home-directory failed", e, SyncStatusFacade.LogLevel.ERROR, logger);
            }
        }
        int processedUsers = 0;
        for (StructuredData userAttributes : testUsers) {
            // Checked before each user, so a cancel request stops the loop between users.
            syncStatusFacade.checkCancel();
            Instant start = Instant.now();
            List<String> groups = Collections.emptyList();
            // GROUPS counts only when it is a list; a missing or scalar value leaves the user with
            // no groups for the filter below.
            StructuredData groupData = userAttributes.findOrEmpty("GROUPS");
            if (groupData.isList()) {
                groups = userAttributes.findOrEmpty("GROUPS").asStringList();
            }
            // With no required groups every user is passed on; otherwise only users that
            // matchesRequiredConnectorGroups accepts.
            if (configuration.getRequiredConnectorGroups().isEmpty() || matchesRequiredConnectorGroups(configuration.getRequiredConnectorGroups(), groups)) {
                syncFunction.accept(Objects.requireNonNull(userAttributes.asMap()));
            }
            Instant end = Instant.now();
            long duration = Duration.between(start, end).toMillis();
            // Pads each user to at least minimalTimePerUser milliseconds: with 50 configured and
            // 20 spent, the thread sleeps 30; a user that takes longer adds no sleep.
            if (duration < configuration.getMinimalTimePerUser()) {
                try {
                    Thread.sleep(configuration.getMinimalTimePerUser() - duration);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before checking for a cancel, so the
                    // interruption is not lost if the sync continues.
                    Thread.currentThread().interrupt();
                    // cancel request might have been set
                    syncStatusFacade.checkCancel();
                }
            }
            // The counter is tested before it is incremented, so memory is tracked at the first
            // user (label 0), then at the 101st (label 100), and so on.
            if (processedUsers % 100 == 0) {
                trackMemoryUsage(syncStatusFacade, "after processing " + processedUsers + " users");
            }
            ++processedUsers;
        }
    }

    @Override
    @Nonnull
    protected FindUserResult findUser(@Nonnull final String identifier, MapStructuredData additionalData) {
        if (Objects.equals(identifier, TRIGGER_RUNTIME_EXCEPTION)) {
            throw new StructuredDataException(RUNTIME_EXCEPTION_MESSAGE);
        }

        // For example, a"b becomes a\"b and $x becomes \$x, so the value can neither end the
        // string literal nor start an interpolation.
        String escapedIdentifier = escapeForGroovyString(identifier);
        // The identifier is escaped because it is placed in a Groovy query; it matches on the
        // first USERID or Unique_ID value, whether the value is a list (configured test data) or a
        // single string (generated users).
        StructuredData foundData = testUsers.findOrEmpty("findAll{ [it?.USERID].flatten()[0] == \"" + escapedIdentifier + "\" || [it?.Unique_ID].flatten()[0] == \"" + escapedIdentifier + "\" }");
        // A query result that is not a list is treated as no match.
        if (!foundData.isList()) {
            return FindUserResult.notFound();
        }
        ListStructuredData found = foundData.asList();
        if (found.isEmpty()) {
            return FindUserResult.notFound();
        }
        // Two or more records with the same identifier make the result not unique rather than
        // picking one.
        if (found.size() > 1) {
            return FindUserResult.notUnique();
        }
        MapStructuredData foundUser = found.get(0).asMap();

        // the user may not have any group information
        StructuredData actualGroupData = foundUser.get("GROUPS");
        // A user without GROUPS counts as having no groups.
        List<String> actualGroups = (actualGroupData == null ? Collections.emptyList() : actualGroupData.asStringList());

        // When the configuration ignores required groups for single syncs, any uniquely found user
        // is returned as found; otherwise a user whose groups do not match comes back as
        // pre-filtered, still carrying its data.
        if (configuration.isIgnoreRequiredConnectorGroupsOnSingleUserSync()
                || matchesRequiredConnectorGroups(configuration.getRequiredConnectorGroups(), actualGroups)) {
            return FindUserResult.found(foundUser);
        } else {
            return FindUserResult.preFiltered(foundUser);
        }
    }

    // escapes a value for use inside a double-quoted Groovy string literal
    private static String escapeForGroovyString(String value) {
        // Backslashes are doubled first; doing it later would also double the backslashes added
        // before quotes and dollar signs.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$");
    }

    @Override
    @Nonnull
    public String getTypeDisplayName() {
        return "Testconnector";
    }

    @Override
    public List<String> getConnectorAttributes() {
        // The four configured attribute names plus ATTRIB1 to ATTRIB3 and GROUPS;
        // isAllowCustomConnectorAttributes returns true alongside this list.
        return Arrays.asList(
                TestConnectorConfigurationImpl.ATT_UID,
                TestConnectorConfigurationImpl.ATT_USERID,
                TestConnectorConfigurationImpl.ATT_FULLNAME,
                TestConnectorConfigurationImpl.ATT_EMAIL,
                "ATTRIB1",
                "ATTRIB2",
                "ATTRIB3",
                "GROUPS"
        );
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
    @Nonnull
    public Class<TestConnectorConfiguration> getConfigurationClass() {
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
        String identifierString = identifier.getIdentifier();
        // Only blank input such as "   " is rejected; whether the identifier exists is left to
        // findUser.
        if (identifierString.trim().isEmpty()) {
            result.addError("Enter a non-empty value");
        }
        return result;
    }
}
