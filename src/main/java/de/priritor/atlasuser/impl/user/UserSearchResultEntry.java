package de.priritor.atlasuser.impl.user;

import java.util.Comparator;

/**
 * One user a search found, by name and directory; the user itself is read when it is needed.
 */
public class UserSearchResultEntry {

    private final String username;
    private final long directoryId;

    public UserSearchResultEntry(String username, long directoryId) {
        this.username = username;
        this.directoryId = directoryId;
    }

    public String getUsername() {
        return username;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    /**
     * By user name (case-insensitive), then directory id.
     */
    public static class UserSearchResultEntryComparator implements Comparator<UserSearchResultEntry> {

        private final boolean ascending;

        public UserSearchResultEntryComparator(boolean ascending) {
            this.ascending = ascending;
        }

        @Override
        public int compare(UserSearchResultEntry a, UserSearchResultEntry b) {
            // Names that differ only in case fall through to the directory id, so "JDoe" in 1
            // sorts before "jdoe" in 2.
            int result = a.username.compareToIgnoreCase(b.username);
            if (result == 0) {
                result = Long.compare(a.directoryId, b.directoryId);
            }
            // Descending negates the whole result, so the directory tie-break is reversed too.
            return ascending ? result : -result;
        }
    }
}
