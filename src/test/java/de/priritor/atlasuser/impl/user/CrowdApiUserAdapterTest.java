/*
 * Runs the user adapter against host fakes that share one store. The tests cover creating and
 * updating users, looking them up across directories, simulating updates, moving users between
 * directories, syncing groups, renaming, and stamping each sync run. Each test gets a fresh store
 * with the built-in first directory and a second directory named Synced. Results are checked both
 * through the adapter's result objects and by reading the store directly.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter.CopyBehaviour;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.CrowdApiDirectoryAdapter;
import examplehost.HostCrowdDirectoryService;
import examplehost.HostDirectoryManager;
import examplehost.HostUserManager;
import examplehost.HostUserStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrowdApiUserAdapterTest {
    private HostUserStore store;
    private CrowdApiDirectoryAdapter directories;
    private CrowdApiUserAdapter adapter;
    /**
     * Id of the store's first directory, which comes ahead of synced in directory order.
     */
    private long internal;
    /**
     * Id of the directory created in wire(). The jdoe fixture lives here.
     */
    private long synced;

    /**
     * Runs before each test, so no users, groups or directories carry over between tests.
     */
    @BeforeEach
    void wire() throws Exception {
        store = new HostUserStore("admin", "admin");
        directories = new CrowdApiDirectoryAdapter(new HostCrowdDirectoryService(store));
        adapter = new CrowdApiUserAdapter(new HostDirectoryManager(store), directories, new HostUserManager(store));
        internal = store.getDirectories().get(0).id;
        synced = directories.create(AtlasUserDirectory.builder().name("Synced").description("from a connector").build()).getId();
    }

    /**
     * Copies the user's groups into a TreeSet, so the comparisons with expected sets do not depend
     * on the order the store returns.
     */
    private Set<String> groupsInStore(long directoryId, String user) {
        return new TreeSet<>(store.getGroupsOfUser(directoryId, user, false));
    }

    /**
     * Builds jdoe looked up by email in the synced directory, with exactly the given groups.
     * ATTR_IS_CREATE_GROUPS is set so that groups missing from the store are created instead of
     * skipped.
     */
    private AtlasUser jdoe(String... groups) {
        return AtlasUser.builder().findBy("ATTR_EMAIL", "jdoe@example.com").in(synced)
                .with("ATTR_NAME", "jdoe").with("ATTR_FULLNAME", "Jane Doe")
                .with("ATTR_GROUPS", Arrays.asList(groups)).with("ATTR_IS_CREATE_GROUPS", true)
                .build();
    }

    @Test
    void createsFindsUpdatesSimulatesAndMovesUsersInTheHostDirectory() {
        assertEquals(AtlasUserResult.Operation.ADDED, adapter.createOrUpdate(jdoe("devs"), CopyBehaviour.NONE).getOperation());
        assertEquals("Jane Doe", store.getUser(synced, "jdoe").get().displayName);
        // The devs group did not exist before. It was created because ATTR_IS_CREATE_GROUPS is
        // set.
        assertEquals(Collections.singleton("devs"), groupsInStore(synced, "jdoe"));

        // The email differs in case from the stored one, and -1 searches all directories, yet the
        // user is still found.
        AtlasUserResult found = adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_EMAIL", "JDOE@example.com", -1L));
        assertEquals("jdoe", found.getResultingUser().get().getName());

        // Asking for ops alone moves jdoe from devs to ops. The diff names the groups attribute by
        // its JSON pointer path.
        AtlasUserResult updated = adapter.createOrUpdate(jdoe("ops"), CopyBehaviour.NONE);
        assertEquals(AtlasUserResult.Operation.UPDATED, updated.getOperation());
        assertEquals(Collections.singleton("ops"), groupsInStore(synced, "jdoe"));
        assertTrue(updated.getDiff().get().toString().contains("/attributes/ATTR_GROUPS"));

        AtlasUser rename = AtlasUser.builder().findBy(found.getResultingUser().get().getReference())
                .with("ATTR_FULLNAME", "Jane Roe").with("ATTR_GROUPS", Collections.emptyList()).build();
        // With the last argument true, the result shows the changed full name, but the store keeps
        // the old name and the ops group. The empty group list was not applied either.
        AtlasUserResult simulated = adapter.update(rename, null, true);
        assertEquals(AtlasUserResult.Operation.UPDATED, simulated.getOperation());
        assertEquals("Jane Roe", simulated.getResultingUser().get().get("ATTR_FULLNAME").get());
        assertEquals("Jane Doe", store.getUser(synced, "jdoe").get().displayName);
        assertEquals(Collections.singleton("ops"), groupsInStore(synced, "jdoe"));

        AtlasUser toInternal = AtlasUser.builder().findBy("ATTR_EMAIL", "jdoe@example.com").in(internal).build();
        // MOVE creates the user in the target directory and deletes it in its old one. The
        // deletion comes back as a nested result.
        AtlasUserResult moved = adapter.createOrUpdate(toInternal, CopyBehaviour.MOVE);
        assertEquals(AtlasUserResult.Operation.ADDED, moved.getOperation());
        assertEquals(AtlasUserResult.Operation.DELETED, moved.getRemoveInOtherResult().get().getOperation());
        assertFalse(store.getUser(synced, "jdoe").isPresent());
        // The display name comes from the synced user, because the move request itself set no full
        // name.
        assertEquals("Jane Doe", store.getUser(internal, "jdoe").get().displayName);
    }

    @Test
    void aLookupMustFindExactlyOneUser() {
        // Sets up two users sharing one email in synced, and a user named a in both directories.
        store.addUser(synced, "a", "A", "same@example.com", null);
        store.addUser(synced, "b", "B", "same@example.com", null);
        store.addUser(internal, "a", "A", "a@example.com", null);

        // Two matches inside the one directory searched give NOT_UNIQUE rather than picking one of
        // them.
        AtlasUserResult twoInOneDirectory = adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_EMAIL", "same@example.com", synced));
        assertEquals(AtlasUserResult.ErrorType.NOT_UNIQUE, twoInOneDirectory.getErrorType());
        assertFalse(twoInOneDirectory.isSuccess());
        // all directories: the first directory in order that holds the name wins; any directory: both count
        assertEquals(internal, adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", "a", -1L))
                .getResultingUser().get().getReference().getDirectoryId());
        assertEquals(AtlasUserResult.ErrorType.NOT_UNIQUE,
                adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", "a", -3L)).getErrorType());
        // A reference that matches nobody is reported as not found rather than as an error type.
        assertTrue(adapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME", "nobody", -1L)).isNotFound());
    }

    @Test
    void groupsNotAskedForAreRemovedUnlessKept() {
        // Starting groups for the tests below: a, b and keep-x.
        adapter.createOrUpdate(jdoe("a", "b", "keep-x"), CopyBehaviour.NONE);

        // b is removed because it was not asked for and does not match keep-.*. keep-x survives
        // because it matches the keep pattern.
        adapter.update(AtlasUser.builder().from(jdoe("a")).with("ATTR_GROUPS_TO_KEEP", "keep-.*").build());
        assertEquals(new TreeSet<>(Arrays.asList("a", "keep-x")), groupsInStore(synced, "jdoe"));

        // With ATTR_IS_KEEP_GROUPS set, nothing is removed, so c is only added to a and keep-x.
        adapter.update(AtlasUser.builder().from(jdoe("c")).with("ATTR_IS_KEEP_GROUPS", true).build());
        assertEquals(new TreeSet<>(Arrays.asList("a", "c", "keep-x")), groupsInStore(synced, "jdoe"));

        // Neither keep option is set here, so c and keep-x are removed. The group new does not
        // exist and creation is off, so it is not added. The first message names it.
        AtlasUserResult withoutCreating = adapter.update(AtlasUser.builder().from(jdoe("a", "new")).with("ATTR_IS_CREATE_GROUPS", false).build());
        assertEquals(Collections.singleton("a"), groupsInStore(synced, "jdoe"));
        assertTrue(withoutCreating.getMessages().get().get(0).contains("new"));
    }

    @Test
    void renamingKeepsTheUserAndRefusesANameTakenInALowerDirectory() throws Exception {
        adapter.createOrUpdate(jdoe("devs"), CopyBehaviour.NONE);
        // The externalId is captured to show that a rename keeps the same user record.
        String id = store.getUser(synced, "jdoe").get().externalId;
        AtlasUserReference byEmail = AtlasUserReference.create("ATTR_EMAIL", "jdoe@example.com", synced);

        // ATTR_NEW_NAME renames the user found by email. The external id and the group memberships
        // carry over to the new name.
        AtlasUserResult renamed = adapter.update(AtlasUser.builder().findBy(byEmail).with("ATTR_NEW_NAME", "jane").build());
        assertEquals(AtlasUserResult.Operation.UPDATED, renamed.getOperation());
        assertEquals(id, store.getUser(synced, "jane").get().externalId);
        assertEquals(Collections.singleton("devs"), groupsInStore(synced, "jane"));

        directories.create(AtlasUserDirectory.builder().name("Lower").build());
        // Index 2 is the third directory after internal and synced, so Lower comes after synced in
        // directory order.
        long lower = store.getDirectories().get(2).id;
        store.addUser(lower, "taken", "Taken", "taken@example.com", null);
        // The new name already exists in a directory further down the order, so validation fails
        // and jdoe stays named jane.
        AtlasUserResult refused = adapter.update(AtlasUser.builder().findBy(byEmail).with("ATTR_NEW_NAME", "taken").build());
        assertEquals(AtlasUserResult.ErrorType.VALIDATION_FAILED, refused.getErrorType());
        assertTrue(store.getUser(synced, "jane").isPresent());
    }

    @Test
    void everySyncedUserCarriesTheRunsTimestamp() {
        // The run timestamp 1000 is stored on the user as the string "1000" under
        // ATLAS_USER_TIMESTAMP.
        adapter.createOrUpdate(jdoe("devs"), CopyBehaviour.NONE, 1000L, null);
        assertEquals(Collections.singleton("1000"), store.getUser(synced, "jdoe").get().attributes.get("ATLAS_USER_TIMESTAMP"));

        // Nothing else changed, so the operation is NOT_MODIFIED, yet the timestamp is still
        // rewritten to 2000.
        AtlasUserResult unchanged = adapter.createOrUpdate(jdoe("devs"), CopyBehaviour.NONE, 2000L, null);
        assertEquals(AtlasUserResult.Operation.NOT_MODIFIED, unchanged.getOperation());
        assertEquals(Collections.singleton("2000"), store.getUser(synced, "jdoe").get().attributes.get("ATLAS_USER_TIMESTAMP"));

        // When simulating, the timestamp appears only on the result, under the simulate key. The
        // store keeps 2000 and never receives the simulate key.
        AtlasUserResult simulated = adapter.update(jdoe("devs"), 3000L, null, true);
        assertEquals("3000", simulated.getResultingUser().get().get("ATLAS_USER_SIMULATE_TIMESTAMP").get());
        assertEquals(Collections.singleton("2000"), store.getUser(synced, "jdoe").get().attributes.get("ATLAS_USER_TIMESTAMP"));
        assertFalse(store.getUser(synced, "jdoe").get().attributes.containsKey("ATLAS_USER_SIMULATE_TIMESTAMP"));
    }
}
