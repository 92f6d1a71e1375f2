/*
 * SCIM core user attribute names as string constants. The private constructor prevents
 * instantiation of this holder.
 */
package de.priritor.usersync.builtin.scim.user;

public class ScimCoreUserKeys {

	public static final String ID = "id";
	public static final String EXTERNAL_ID = "externalId";
	public static final String DISPLAYNAME = "displayName";
	public static final String GROUPS = "groups";

	public static final String USERNAME = "userName";
	public static final String ACTIVE = "active";
	public static final String SCHEMAS = "schemas";

	/**
	 * These keys join the complex attribute name and its sub-attribute with '#', e.g. name and
	 * familyName.
	 */
	public static final String FAMILY_NAME = "name#familyName";
	public static final String GIVEN_NAME = "name#givenName";
	public static final String FORMATTED_NAME = "name#formatted";

	private ScimCoreUserKeys() {
	}

}
