/*
 * SCIM core group attribute names as string constants; the private constructor prevents
 * instantiation of this holder.
 */
package de.priritor.usersync.builtin.scim.group;

public class ScimCoreGroupKeys {

	public static final String ID = "id";
	public static final String EXTERNAL_ID = "externalId";
	public static final String DISPLAYNAME = "displayName";
	public static final String MEMBERS = "members";
	public static final String SCHEMAS = "schemas";

	private ScimCoreGroupKeys() {
	}

}
