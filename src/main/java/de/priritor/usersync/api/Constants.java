/*
 * Holds shared constants: attribute and map keys, a cron expression, a placeholder string,
 * configuration defaults and a suffix for directories of removed connectors.
 */
package de.priritor.usersync.api;

public final class Constants {

    public static final String REMOVED = "<<SENSITIVE DATA REMOVED>>";
    /**
     * 2 AM each day
     */
    public static final String CRON_DAILY_2AM = "0 0 2 * * ?";

    /**
     * Directory attribute key
     */
    public static final String DIRECTORY_ATTRIBUTE_CREATED_BY_CONNECTOR = "CREATED_BY_CONNECTOR";

    public static final String CONNECTOR_ATTRIBUTE_GROUPS = "GROUPS";
    public static final String CONNECTOR_ATTRIBUTE_GROUP_IDS = "GROUP_IDS";
    public static final String CONNECTOR_ATTRIBUTE_GROUP_ON_PREMISES_SAM_ACCOUNT_NAMES = "GROUP_ON_PREMISES_SAM_ACCOUNT_NAMES";

    public static final String CONNECTOR_ATTRIBUTE_AVATAR_BASE64 = "AVATAR_BASE64";

    /**
     * Linchpin attribute map keys
     */
    public static final String ATTRIBUTE_MAP_KEY_CONNECTOR = "con";
    public static final String ATTRIBUTE_MAP_KEY_SAML = "saml";
    public static final String ATTRIBUTE_MAP_KEY_EXISTING = "existing";
    /**
     * Aliases the connector key, so the default top-level key is con.
     */
    public static final String DEFAULT_TOP_LEVEL_KEY = ATTRIBUTE_MAP_KEY_CONNECTOR;

    public static final String CONFIG_KEY_UNIQUE_ID = "uniqueId";

    public static final String CONNECTOR_NAME = "name";

    public static final int CURRENT_CONFIG_VERSION = 2;
    public static final int DEFAULT_RESULTS_TO_KEEP = 5;

    public static final long MAX_AGE_FOR_LEGACY_SYNC_STATUS = 604800;

    /**
     * Because of the leading space, appending the suffix to Main gives Main (connector removed).
     */
    public static final String DIRECTORY_SUFFIX_FOR_DELETED_CONNECTORS = " (connector removed)";

    /**
     * Private and empty so the class cannot be instantiated and only its static fields are used.
     */
    private Constants() {
    }

}
