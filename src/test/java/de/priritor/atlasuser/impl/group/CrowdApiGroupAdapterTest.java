/*
 * Creates two groups and a user in the store's first directory, nests one group inside the other,
 * adds the user to the inner group, then reads back the nesting, the group attributes and the
 * direct members. A single host store backs the directory manager, the Crowd directory service and
 * the user manager, so changes made through either adapter show up through the other adapter and
 * in the store itself.
 */
package de.priritor.atlasuser.impl.group;

import de.priritor.atlasuser.api.group.AtlasGroup;
import de.priritor.atlasuser.api.group.AtlasGroupReference;
import de.priritor.atlasuser.api.group.AtlasGroupResult;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.impl.CrowdApiDirectoryAdapter;
import de.priritor.atlasuser.impl.user.CrowdApiUserAdapter;
import examplehost.HostCrowdDirectoryService;
import examplehost.HostDirectoryManager;
import examplehost.HostUserManager;
import examplehost.HostUserStore;
import org.junit.jupiter.api.Test;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrowdApiGroupAdapterTest {

    @Test
    void groupsNestAndListTheirMembers() throws Exception {
        HostUserStore store = new HostUserStore("admin", "admin");
        HostDirectoryManager directoryManager = new HostDirectoryManager(store);
        CrowdApiDirectoryAdapter directories = new CrowdApiDirectoryAdapter(new HostCrowdDirectoryService(store));
        // The group adapter takes the user adapter as an argument, so the user adapter is built
        // first.
        CrowdApiUserAdapter users = new CrowdApiUserAdapter(directoryManager, directories, new HostUserManager(store));
        CrowdApiGroupAdapter groups = new CrowdApiGroupAdapter(directoryManager, users);
        // Every reference in this test points at the store's first directory.
        long dir = store.getDirectories().get(0).id;
        AtlasGroupReference parent = AtlasGroupReference.create("staff", dir);
        AtlasGroupReference child = AtlasGroupReference.create("devs", dir);
        // The externalId attribute given at creation is read back through read() further down.
        assertTrue(groups.create(AtlasGroup.builder().findBy(parent).with("externalId", "x-1").build()).isSuccess());
        groups.create(AtlasGroup.builder().findBy(child).build());
        users.create(AtlasUser.builder().findBy("ATTR_NAME", "jdoe").in(dir).build());

        assertEquals(AtlasGroupResult.Operation.MEMBER_ADDED, groups.addGroupToGroup(child, parent).getOperation());
        // Putting staff under devs, after devs was put under staff, would close a loop, and the
        // adapter rejects it.
        assertFalse(groups.addGroupToGroup(parent, child).isSuccess());
        assertEquals(AtlasGroupResult.Operation.MEMBER_ADDED,
                groups.addUserToGroup(AtlasUserReference.create("ATTR_NAME", "jdoe", dir), child).getOperation());

        assertEquals(Collections.singletonList("devs"),
                groups.getSubGroupsOf(parent).getGroups().stream().map(AtlasGroup::getGroupName).collect(Collectors.toList()));
        assertEquals("x-1", groups.read(parent).getResultingGroup().get().get("externalId").get());
        // Only the first page is read. With one member, the page holds exactly jdoe.
        List<String> members = groups.getDirectMemberships(child).retrievePage(0, 10).stream()
                .map(u -> u.get().getName()).collect(Collectors.toList());
        assertEquals(Collections.singletonList("jdoe"), members);
        // jdoe was added only to devs, yet the store reports membership in staff, because devs is
        // nested in staff.
        assertTrue(store.isUserInGroup("jdoe", "staff"));
    }
}
