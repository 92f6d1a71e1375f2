package de.priritor.atlasuser.api.user;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The attribute keys the layer gives a meaning. Core keys are the host's own user fields; control
 * keys tell an update what to do and are never stored; read-only keys are filled when a user is read.
 * Any other key is a custom attribute stored with the user.
 */
public final class AtlasUserKeys {

    /**
     * Each constant's value is the key itself, as used in attribute maps and in diff paths like
     * /attributes/ATTR_EMAIL/0. Changing a value changes the data format.
     */
    public static final String ATTR_NAME = "ATTR_NAME";
    public static final String ATTR_EMAIL = "ATTR_EMAIL";
    public static final String ATTR_FULLNAME = "ATTR_FULLNAME";
    public static final String ATTR_ACTIVE = "ATTR_ACTIVE";
    public static final String ATTR_GROUPS = "ATTR_GROUPS";
    /** The host's stable id of the user (read-only). */
    public static final String ATTR_ID = "ATTR_ID";
    /** The key the host product knows the user by (read-only). */
    public static final String ATTR_USER_KEY = "ATTR_USER_KEY";
    /**
     * Read-only: filled when a user is read. isAdminOrSysAdmin is based on these two.
     */
    public static final String ATTR_IS_ADMIN = "ATTR_IS_ADMIN";
    public static final String ATTR_IS_SYSADMIN = "ATTR_IS_SYSADMIN";

    /** Rename the user to this name. */
    public static final String ATTR_NEW_NAME = "ATTR_NEW_NAME";
    /** Groups (regular expressions) that an update never removes. */
    public static final String ATTR_GROUPS_TO_KEEP = "ATTR_GROUPS_TO_KEEP";
    /** "true": an update adds the groups of ATTR_GROUPS and removes none. */
    public static final String ATTR_IS_KEEP_GROUPS = "ATTR_IS_KEEP_GROUPS";
    /** "true": groups of ATTR_GROUPS that do not exist are created; otherwise they are left out. */
    public static final String ATTR_IS_CREATE_GROUPS = "ATTR_IS_CREATE_GROUPS";
    /** "true": an update does not change ATTR_ACTIVE. */
    public static final String ATTR_IS_IGNORE_ACTIVE_ON_UPDATE = "ATTR_IS_IGNORE_ACTIVE_ON_UPDATE";
    /** Groups added to a user when it is created. */
    public static final String ATTR_DEFAULT_GROUPS = "ATTR_DEFAULT_GROUPS";
    /** A profile picture (base64) for the product's avatar; not stored with the user. */
    public static final String ATTR_PROFILE_PICTURE_DATA = "ATTR_PROFILE_PICTURE_DATA";

    /**
     * Neither timestamp key is in the core, read-only or control sets, so both count as custom
     * attributes. A simulated result carries the second key, so simulating never replaces the
     * first.
     */
    public static final String ATLAS_USER_TIMESTAMP = "ATLAS_USER_TIMESTAMP";
    public static final String ATLAS_USER_SIMULATE_TIMESTAMP = "ATLAS_USER_SIMULATE_TIMESTAMP";

    /** The host's own fields of a user. */
    public static final Set<String> CORE_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ATTR_NAME, ATTR_EMAIL, ATTR_FULLNAME, ATTR_ACTIVE, ATTR_GROUPS)));

    /** Filled when a user is read; an update ignores them. */
    public static final Set<String> READ_ONLY_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ATTR_ID, ATTR_USER_KEY, ATTR_IS_ADMIN, ATTR_IS_SYSADMIN)));

    /** Instructions to an update, never stored with the user. */
    public static final Set<String> CONTROL_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            ATTR_NEW_NAME, ATTR_GROUPS_TO_KEEP, ATTR_IS_KEEP_GROUPS, ATTR_IS_CREATE_GROUPS,
            ATTR_IS_IGNORE_ACTIVE_ON_UPDATE, ATTR_DEFAULT_GROUPS, ATTR_PROFILE_PICTURE_DATA)));

    /**
     * Filled only in the static block below and only read afterwards. The LinkedHashMap keeps
     * labels in the order they are put.
     */
    private static final Map<String, String> NAMES_FOR_UI = new LinkedHashMap<>();

    static {
        NAMES_FOR_UI.put(ATTR_ID, "User ID");
        NAMES_FOR_UI.put(ATTR_NAME, "Username");
        NAMES_FOR_UI.put(ATTR_FULLNAME, "Full Name");
        NAMES_FOR_UI.put(ATTR_EMAIL, "Email Address");
        NAMES_FOR_UI.put(ATTR_ACTIVE, "Active");
        NAMES_FOR_UI.put(ATTR_GROUPS, "Groups");
        NAMES_FOR_UI.put(ATTR_USER_KEY, "User Key");
        NAMES_FOR_UI.put(ATTR_IS_ADMIN, "Administrator");
        NAMES_FOR_UI.put(ATTR_IS_SYSADMIN, "System Administrator");
        NAMES_FOR_UI.put(ATLAS_USER_TIMESTAMP, "Last Synchronized");
    }

    private AtlasUserKeys() {
    }

    /**
     * The label of a key in the UI; a custom attribute is shown by its own key.
     */
    public static String getNameForUi(String key) {
        // Keys without a label, such as the control keys and ATLAS_USER_SIMULATE_TIMESTAMP, show
        // as the raw key. A null key gives null.
        return NAMES_FOR_UI.getOrDefault(key, key);
    }
}
