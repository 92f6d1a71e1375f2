/*
 * A SCIM resource-not-found exception whose message names the group that was looked up.
 */
package de.priritor.usersync.builtin.scim.exception;

import com.unboundid.scim2.common.exceptions.ResourceNotFoundException;

public class GroupNotFoundException extends ResourceNotFoundException {

	public GroupNotFoundException(String groupname) {
		super("Group with name <" + groupname + "> not found");
	}

}
