package de.priritor.atlasuser.impl;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The users of one directory by the value of one attribute (case-insensitive), as
 * {@link de.priritor.atlasuser.api.user.AtlasUserAdapter#buildIndex} reads them: a sync then finds
 * each user without searching the host. Users that the sync creates or renames are entered as it
 * goes.
 */
public class AttributeIndex {

    private final long directoryId;
    private final String attributeName;
    /**
     * Keys are the lower-cased values. The concurrent map allows reads and additions from several
     * threads.
     */
    private final Map<String, String> userNameByValue = new ConcurrentHashMap<>();

    public AttributeIndex(long directoryId, String attributeName) {
        this.directoryId = directoryId;
        this.attributeName = attributeName;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    public String getAttributeName() {
        return attributeName;
    }

    /**
     * True if the index answers lookups by this attribute in this directory.
     */
    public boolean covers(String attributeName, long directoryId) {
        // The name compares exactly and the directory id must be the same. An index of one
        // directory never covers ALL_DIRECTORIES or ANY_DIRECTORY.
        return this.directoryId == directoryId && this.attributeName.equals(attributeName);
    }

    private static String normalize(String value) {
        // Locale.ROOT makes lower-casing the same on every server locale. Under a Turkish default,
        // "I" would become a dotless i.
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * The name of the user with this value, if there is one.
     */
    public Optional<String> getUserName(String value) {
        // A null value finds nothing instead of failing in normalize.
        return value == null ? Optional.empty() : Optional.ofNullable(userNameByValue.get(normalize(value)));
    }

    /**
     * Enters the user under the value; false if another user has it already.
     */
    public boolean put(String value, String userName) {
        // The first user entered for a value keeps it, and a null value throws. Example: "Alice"
        // and then "alice" both return true; "Bob" then returns false, and the value stays with
        // "Alice".
        String other = userNameByValue.putIfAbsent(normalize(value), userName);
        return other == null || other.equalsIgnoreCase(userName);
    }

    /**
     * Points all values of a renamed user at its new name.
     */
    public void rename(String oldUserName, String newUserName) {
        // Names compare ignoring case, so renaming "alice" also moves values entered for "Alice".
        userNameByValue.replaceAll((value, userName) -> userName.equalsIgnoreCase(oldUserName) ? newUserName : userName);
    }

    public void remove(String userName) {
        // Removes every value that points at the user, whatever the case of the name.
        userNameByValue.values().removeIf(userName::equalsIgnoreCase);
    }

    public int size() {
        return userNameByValue.size();
    }
}
