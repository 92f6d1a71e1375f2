package de.priritor.usersync.builtin.scim.user;

/**
 * Commonly used or reserved keys for SCIM-Core-Users.
 */
public class ScimCoreUserKeys {

    // List of schemas the User conforms to
    public static final String SCHEMAS = "schemas";

    // A Boolean value indicating the User's administrative status
    public static final String ACTIVE = "active";

    /**
     * Same key as used in ScimCoreUser.getFlatAttributes().
     */
    public static final String USERNAME = "userName";

    public static final String EXTERNAL_ID = "externalId";

    /**
     * Read by ScimCoreUser.getId().
     */
    public static final String ID = "id";

    public static final String DISPLAYNAME = "displayName";

    // List of User groups
    public static final String GROUPS = "groups";

    /**
     * Holds only constants.
     */
    private ScimCoreUserKeys() {
        // prevents instantiation
    }
}
