// Host stand-in: a directory that copies users from an LDAP server when they log in.
package com.atlassian.crowd.directory;

import com.atlassian.crowd.exception.OperationFailedException;

public interface DelegatedAuthenticationDirectory extends RemoteDirectory {
    void addOrUpdateLdapUser(String name) throws OperationFailedException;
}
