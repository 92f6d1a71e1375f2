/*
 * Calls the SCIM connector's methods directly on a connector created in an embedded host, without
 * going through the licence check. The tests check what each request does to the host's user
 * store. One test creates a user, adds it to a new group through a patch, finds it by filter, and
 * deletes it. The other checks that only a single equality filter on userName or externalId is
 * accepted. The host and one connector are created once and shared.
 */
package de.priritor.usersync.builtin.scim;

import com.unboundid.scim2.common.exceptions.BadRequestException;
import com.unboundid.scim2.common.filters.Filter;

import de.priritor.commons.data.StructuredData;
import de.priritor.commons.util.JSONUtil;
import de.priritor.usersync.api.ConnectorService;
import de.priritor.usersync.builtin.scim.rest.ListResponse;
import de.priritor.usersync.builtin.scim.user.ScimCoreUser;
import examplehost.ExampleHost;
import examplehost.HostUserStore;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SCIM work behind the licence check: what a client's requests do in the connector's directory.
 */
class ScimConnectorTest {
    /**
     * An empty set, passed for both attribute-selection arguments of every call below.
     */
    private static final Set<String> ALL = Collections.emptySet();
    private static ExampleHost host;
    private static ScimConnector connector;

    @BeforeAll
    static void start() throws Exception {
        host = new ExampleHost("jira");
        host.start(0);
        ConnectorService connectorService = host.getContext().getBean(ConnectorService.class);
        String uid = connectorService.create("de.priritor.usersync.builtin.scim.ScimConnector").getUniqueId();
        // The connector is used as created; its configuration supplies the directory that the
        // tests read back from the store.
        connector = connectorService.<ScimConnector, ScimConnectorConfiguration>getConnectorByUniqueId(uid).getConnector();
    }

    @AfterAll
    static void stop() throws Exception {
        host.stop();
    }

    /**
     * Round-trips a resource through JSON into a plain map, so fields such as id can be read by
     * name.
     */
    private static Map<?, ?> json(Object resource) {
        return JSONUtil.fromJson(JSONUtil.asJson(resource), Map.class);
    }

    @Test
    void aUserIsCreatedAddedToAGroupFoundByFilterAndDeleted() throws Exception {
        HostUserStore store = host.getUserStore();
        long directory = connector.getConfiguration().getDirectoryId();
        // The created user has to appear in the configured directory with the email taken from its
        // emails entry.
        ScimCoreUser created = connector.createOrUpdateUser(StructuredData.parseJson("{\"externalId\": \"e-1\", \"userName\": \"jdoe\","
                + " \"displayName\": \"Jane Doe\", \"emails\": [{\"value\": \"jdoe@example.com\", \"type\": \"work\"}], \"active\": true}"), ALL, ALL);
        String id = (String) json(created).get("id");
        assertEquals("jdoe@example.com", store.getUser(directory, "jdoe").get().email);

        connector.createDirectoryGroup(StructuredData.parseJson("{\"displayName\": \"scim-users\"}"), ALL, ALL);
        // An empty patch body plus one member entry naming the group; the next assertion expects
        // the user to end up in exactly that group.
        connector.patchUser(id, StructuredData.create(), Collections.singleton(StructuredData.parseJson("{\"value\": \"scim-users\"}")),
                Collections.emptySet(), ALL, ALL);
        assertEquals(Collections.singleton("scim-users"), store.getGroupsOfUser(directory, "jdoe", false));
        // The group resource lists the user as a member by its /Users/ reference with the SCIM id.
        assertTrue(JSONUtil.asJson(connector.getDirectoryGroup("scim-users", ALL, ALL)).contains("/Users/" + id));

        // An equality filter on userName finds exactly one user. An externalId that was never
        // created finds none, which is an empty result and not an error.
        ListResponse found = connector.getUsers(0, 0, Filter.fromString("userName eq \"jdoe\""), ALL, ALL);
        assertEquals(1, found.getResources().size());
        assertEquals(0, connector.getUsers(0, 0, Filter.fromString("externalId eq \"e-2\""), ALL, ALL).getResources().size());

        // Deleting does not remove the user from the store; the user is still found afterwards,
        // only inactive.
        connector.deleteUser(id);
        assertFalse(store.getUser(directory, "jdoe").get().active);
    }

    @Test
    void onlyASingleEqualityFilterOnUserNameOrExternalIdIsServed() throws Exception {
        // Three refused cases: an attribute other than userName or externalId, an operator other
        // than eq, and a compound or filter. Each must throw BadRequestException with SCIM type
        // invalidFilter.
        for (String filter : new String[] {"displayName eq \"Jane\"", "userName sw \"j\"", "userName eq \"a\" or userName eq \"b\""}) {
            BadRequestException refused = assertThrows(BadRequestException.class, () -> connector.getUsers(0, 0, Filter.fromString(filter), ALL, ALL));
            assertEquals("invalidFilter", refused.getScimError().getScimType());
        }
    }
}
