// Host stand-in: the users, groups and memberships of each of the host's directories.
package com.atlassian.crowd.manager.directory;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.DirectoryPermissionException;
import com.atlassian.crowd.exception.GroupNotFoundException;
import com.atlassian.crowd.exception.InvalidGroupException;
import com.atlassian.crowd.exception.MembershipNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserAlreadyExistsException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.model.group.Group;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.group.GroupWithAttributes;
import com.atlassian.crowd.model.user.User;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.crowd.model.user.UserWithAttributes;
import com.atlassian.crowd.search.query.entity.EntityQuery;
import com.atlassian.crowd.search.query.membership.MembershipQuery;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface DirectoryManager {
    List<Directory> findAllDirectories();

    Directory findDirectoryById(long directoryId) throws DirectoryNotFoundException;

    User findUserByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    UserWithAttributes findUserWithAttributesByName(long directoryId, String userName)
            throws DirectoryNotFoundException, UserNotFoundException, OperationFailedException;

    /** Users (return type User) or user names (String) that meet the query, in name order. */
    <T> List<T> searchUsers(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;

    /** Adds the user without a password (it logs in elsewhere, e.g. through single sign-on). */
    User addUser(long directoryId, UserTemplate user) throws DirectoryNotFoundException, DirectoryPermissionException,
            UserAlreadyExistsException, OperationFailedException;

    /** Sets active flag, e-mail, display and first/last name of the user of that name. */
    User updateUser(long directoryId, UserTemplate user) throws DirectoryNotFoundException, DirectoryPermissionException,
            UserNotFoundException, OperationFailedException;

    User renameUser(long directoryId, String oldName, String newName) throws DirectoryNotFoundException,
            DirectoryPermissionException, UserNotFoundException, UserAlreadyExistsException, OperationFailedException;

    /** Sets the given attributes (others stay). */
    void storeUserAttributes(long directoryId, String userName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, DirectoryPermissionException, UserNotFoundException, OperationFailedException;

    void removeUserAttributes(long directoryId, String userName, String attributeName)
            throws DirectoryNotFoundException, DirectoryPermissionException, UserNotFoundException, OperationFailedException;

    void removeUser(long directoryId, String userName)
            throws DirectoryNotFoundException, DirectoryPermissionException, UserNotFoundException, OperationFailedException;

    Group findGroupByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    GroupWithAttributes findGroupWithAttributesByName(long directoryId, String groupName)
            throws DirectoryNotFoundException, GroupNotFoundException, OperationFailedException;

    /** Groups (return type Group) or group names (String) that meet the query, in name order. */
    <T> List<T> searchGroups(long directoryId, EntityQuery<T> query) throws DirectoryNotFoundException, OperationFailedException;

    Group addGroup(long directoryId, GroupTemplate group) throws DirectoryNotFoundException, DirectoryPermissionException,
            InvalidGroupException, OperationFailedException;

    void storeGroupAttributes(long directoryId, String groupName, Map<String, Set<String>> attributes)
            throws DirectoryNotFoundException, DirectoryPermissionException, GroupNotFoundException, OperationFailedException;

    void removeGroupAttributes(long directoryId, String groupName, String attributeName)
            throws DirectoryNotFoundException, DirectoryPermissionException, GroupNotFoundException, OperationFailedException;

    void removeGroup(long directoryId, String groupName)
            throws DirectoryNotFoundException, DirectoryPermissionException, GroupNotFoundException, OperationFailedException;

    void addUserToGroup(long directoryId, String userName, String groupName) throws DirectoryNotFoundException,
            DirectoryPermissionException, UserNotFoundException, GroupNotFoundException, OperationFailedException;

    void removeUserFromGroup(long directoryId, String userName, String groupName) throws DirectoryNotFoundException,
            DirectoryPermissionException, UserNotFoundException, GroupNotFoundException, MembershipNotFoundException,
            OperationFailedException;

    void addGroupToGroup(long directoryId, String childGroup, String parentGroup) throws DirectoryNotFoundException,
            DirectoryPermissionException, GroupNotFoundException, InvalidGroupException, OperationFailedException;

    void removeGroupFromGroup(long directoryId, String childGroup, String parentGroup) throws DirectoryNotFoundException,
            DirectoryPermissionException, GroupNotFoundException, MembershipNotFoundException, OperationFailedException;

    /** The direct members or direct parents that the query asks for, in name order. */
    <T> List<T> searchDirectGroupRelationships(long directoryId, MembershipQuery<T> query)
            throws DirectoryNotFoundException, OperationFailedException;
}
