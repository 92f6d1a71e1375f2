/*
 * Generates random fake users and pushes each through the sync function as if they came from a
 * real source. doSync builds one pool of group names, then for each of the configured number of
 * users it creates a name, email and UUID. It picks a username not yet taken in the target
 * directory, asking atlasUserAdapter for each candidate, and draws a random subset of the groups.
 * It maps those attributes onto an AtlasUser builder, adds timestamp and groups, applies the sync
 * function and reports every outcome to the status facade. All settings come from the
 * configuration held by the base class.
 */
package de.priritor.usersync.builtin.testconnector;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.github.javafaker.Faker;
import com.github.javafaker.Name;

import de.priritor.atlasuser.api.exception.InvalidAtlasUserStateException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.Utils;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.api.SyncFunction;
import de.priritor.usersync.api.SyncStatusFacade;
import de.priritor.usersync.api.ValidationResult;
import de.priritor.usersync.api.exception.TransformationFailedException;
import de.priritor.usersync.spi.AbstractConnector;
import de.priritor.usersync.transformer.AttributeTransformerFactory;

import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static de.priritor.usersync.builtin.testconnector.TestConnectorConfiguration.ATT_1;
import static de.priritor.usersync.builtin.testconnector.TestConnectorConfiguration.ATT_2;
import static de.priritor.usersync.builtin.testconnector.TestConnectorConfiguration.ATT_3;
import static de.priritor.usersync.builtin.testconnector.TestConnectorConfiguration.ATT_EMAIL;
import static de.priritor.usersync.builtin.testconnector.TestConnectorConfiguration.ATT_FULLNAME;
import static de.priritor.usersync.builtin.testconnector.TestConnectorConfiguration.ATT_GROUPS;
import static de.priritor.usersync.builtin.testconnector.TestConnectorConfiguration.ATT_UID;
import static de.priritor.usersync.builtin.testconnector.TestConnectorConfiguration.ATT_USERID;

@JsonAutoDetect
public class TestConnector extends AbstractConnector<TestConnectorConfiguration> {
    private final static Logger logger = LoggerFactory.getLogger(TestConnector.class);
    /**
     * One Faker instance serves every generated name and group name for the life of the connector.
     */
    private final Faker faker = new Faker();
    /**
     * Used only for the per-group coin flips in createFakeUser.
     */
    private final Random random = new SecureRandom();
    /**
     * Consulted only to check whether a candidate username is already taken in the directory.
     */
    private final AtlasUserAdapter atlasUserAdapter;

    /**
     * Package-private, so instances come from TestConnectorFactory.create, which supplies the
     * adapter the factory was injected with.
     */
    TestConnector(int id,
                  ConnectorService connectorService,
                  TestConnectorConfiguration configuration,
                  boolean newConnector,
                  @Nonnull AttributeTransformerFactory attributeTransformerFactory,
                  @Nonnull AtlasUserAdapter atlasUserAdapter) {
        super(id, connectorService, configuration, newConnector, attributeTransformerFactory);
        this.atlasUserAdapter = atlasUserAdapter;
    }

    /**
     * Single-user sync is not offered, which is consistent with findUser below returning null for
     * every identifier.
     */
    @Override
    public boolean isCanSyncSingleUser() {
        return false;
    }

    /**
     * Builds the pool once per doSync call, so every user in a run draws from the same names; a
     * groupCount of zero or less yields an empty pool and users without groups.
     */
    private List<String> createGroupNames() {
        List<String> ret = new ArrayList<>();
        for (int i = 0; i < configuration.getGroupCount(); i++) {
            ret.add(faker.rockBand().name());
        }

        return ret;
    }

    /**
     * Looks the name up under ATTR_NAME, the directory attribute that the default mapping fills
     * from USERID; a failed read is treated the same as "not found", so the candidate is accepted.
     */
    private boolean userExists(String userid) {
        AtlasUserResult userExistsResult = atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", userid, configuration.getDirectoryId()));
        return userExistsResult.isSuccess() && userExistsResult.getResultingUser().isPresent();
    }

    /**
     * Returns single-value lists for user id, UUID, email and full name plus a possibly empty
     * group list; no values are put under ATT_1, ATT_2 or ATT_3.
     */
    private Map<String, List<String>> createFakeUser(List<String> groupNames, SyncStatusFacade syncStatusFacade) {
        Name name = faker.name();
        String uniqueId = UUID.randomUUID().toString();
        String firstname = name.firstName();
        String lastname = name.lastName();
        // Characters such as plus, comma, backslash, angle brackets and quotes are dropped after
        // lowercasing, so a first name Ann and last name O'Brien give "ann.o'brien" and then
        // "ann.obrien".
        String initialUsername = (firstname + "." + lastname).toLowerCase()
                .replace("+", "")
                .replace(",", "")
                .replace("\\", "")
                .replace("<", "")
                .replace(">", "")
                .replace("'", "")
                .replace("\"", "");
        Map<String, List<String>> connectorAttributes = new HashMap<>();
        int suffix = 1;
        String username = initialUsername;
        // Appends 1, 2, 3 and so on to the base name until the directory reports no match: if
        // "ann.obrien" and "ann.obrien1" exist, the result is "ann.obrien2"; checkCancel runs on
        // every probe so a long search can still be stopped.
        while (userExists(username)) {
            syncStatusFacade.checkCancel();
            username = initialUsername + suffix;
            suffix++;
        }
        if (!username.equals(initialUsername)) {
            syncStatusFacade.add("Username is now " + username, SyncStatusFacade.LogLevel.DEBUG, logger);
        }
        // Built from the final deduplicated username, so the email local part always matches
        // USERID.
        String email = username + "@" + configuration.getEmailDomain();
        String fullName = firstname + " " + lastname;
        List<String> groups = new ArrayList<>();
        for (String group : groupNames) {
            // Each group is kept with probability one half, independently; with five groups a user
            // gets anywhere from none to all five.
            if (random.nextBoolean()) {
                groups.add(group);
            }
        }
        connectorAttributes.put(ATT_USERID, Collections.singletonList(username));
        connectorAttributes.put(ATT_UID, Collections.singletonList(uniqueId));
        connectorAttributes.put(ATT_EMAIL, Collections.singletonList(email));
        connectorAttributes.put(ATT_FULLNAME, Collections.singletonList(fullName));
        connectorAttributes.put(ATT_GROUPS, groups);
        return connectorAttributes;
    }

    @Nonnull
    @Override
    public Class<TestConnectorConfiguration> getConfigurationClass() {
        return TestConnectorConfiguration.class;
    }

    @Nonnull
    @Override
    public String getConfigurationFragment() {
        return readFromClasspath("testConnectorConfigurationFragment.vm");
    }

    @Override
    public void doSync(@Nonnull SyncFunction syncFunction, @Nonnull SyncStatusFacade syncStatusFacade) {
        List<String> groupNames = createGroupNames();
        // Runs exactly getCount() times; a count of zero or less creates no users, though the
        // group pool is still built.
        for (int i = 0; i < configuration.getCount(); i++) {
            syncStatusFacade.checkCancel();
            Instant start = Instant.now();
            AtlasUserBuilder atlasUserBuilder = AtlasUser.builder();
            try {
                Map<String, List<String>> userAttributes = createFakeUser(groupNames, syncStatusFacade);
                // A null from fillAttributes means the attribute mapping rejected this user, so it
                // is counted as filtered and nothing is applied.
                if (fillAttributes(atlasUserBuilder, userAttributes) == null) {
                    syncStatusFacade.addFiltered();
                } else {
                    // Stamps the user with the sync function's timestamp as a one-element string
                    // array.
                    atlasUserBuilder.with("ATLAS_USER_TIMESTAMP", new String[]{String.valueOf(syncFunction.getTimestamp())});
                    // applyGroups may also return null, which again counts the user as filtered
                    // rather than failed.
                    atlasUserBuilder = applyGroups(atlasUserBuilder, userAttributes.get(ATT_GROUPS));
                    if (atlasUserBuilder == null) {
                        syncStatusFacade.addFiltered();
                    } else {
                        AtlasUserResult result = syncFunction.apply(atlasUserBuilder.build());
                        if (logger.isInfoEnabled()) {
                            logger.debug(Utils.asJson(result));
                        }
                        syncStatusFacade.add(result);
                    }
                }
            } catch (TransformationFailedException e) {
                // A transformation error ends the whole run at once, so the remaining users are
                // neither generated nor paced.
                syncStatusFacade.fail("Transformation failed", e, logger);
                return;
            } catch (InvalidAtlasUserStateException e) {
                // An invalid user state only marks this user as failed; the loop goes on, pacing
                // included.
                syncStatusFacade.failPartially(e.getMessage(), e, logger);
            }
            Instant end = Instant.now();
            final long duration = Duration.between(start, end).toMillis();
            // Pads each iteration up to the configured milliseconds: with 500 and an iteration
            // that took 120 ms, the thread sleeps 380 ms; with 0 it never sleeps.
            if (duration < configuration.getMinimalTimePerUser()) {
                try {
                    Thread.sleep(configuration.getMinimalTimePerUser() - duration);
                } catch (final InterruptedException e) {
                    // Restores the interrupt flag before asking the facade whether the run was
                    // cancelled.
                    Thread.currentThread().interrupt();
                    syncStatusFacade.checkCancel();
                }
            }
        }
    }

    /**
     * No lookup by identifier exists for generated users, so this always answers null.
     */
    @Override
    protected @Nullable AtlasUser findUser(@Nonnull String identifier) {
        return null;
    }

    @Nonnull
    @Override
    public String getTypeDisplayName() {
        return "Testconnector";
    }

    @Nonnull
    @JsonProperty
    @Override
    public Map<String, String> getConnectorAttributes() {
        // Maps each attribute key to its display label; a fresh map is built on every call.
        Map<String, String> connectorAttributes = new HashMap<>();
        connectorAttributes.put(ATT_UID, "Unique ID");
        connectorAttributes.put(ATT_USERID, "UserId");
        connectorAttributes.put(ATT_FULLNAME, "Full Name");
        connectorAttributes.put(ATT_EMAIL, "Email Address");
        // These three keys are offered for mapping even though generated users carry no values for
        // them.
        connectorAttributes.put(ATT_1, "Attribute 1");
        connectorAttributes.put(ATT_2, "Attribute 2");
        connectorAttributes.put(ATT_3, "Attribute 3");
        connectorAttributes.put(ATT_GROUPS, "Groups");
        return connectorAttributes;
    }

    @Override
    public boolean isAllowCustomConnectorAttributes() {
        return true;
    }

    @Nonnull
    @Override
    public ValidationResult getValidationResult() {
        ValidationResult result = super.getValidationResult();
        // The email address of each user is built from this domain, so a null or empty value is
        // reported under the emailDomain property key.
        if (de.priritor.usersync.util.Utils.isNullOrEmpty(configuration.getEmailDomain())) {
            result.add("emailDomain", "Email domain must be set.", null);
        }
        return result;
    }
}
