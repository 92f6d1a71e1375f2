/*
 * Holds the entries of a user search as name and directory pairs and turns them into users only
 * when they are read. Entries are added with addAll and ordered with sort(), both package-private,
 * before callers page or iterate. Each read calls AtlasUserAdapter.readFirstUniqueUser for the
 * entry's name in its directory. retrievePage and iterator() give an empty Optional for a user
 * that fails to read, while coreAttributesIterator throws. The cancelled flag is only recorded
 * here, for callers to check.
 */
package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AtlasUserRuntimeException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserSearchResultImpl implements UserSearchResult {

    private static final Logger logger   = LoggerFactory.getLogger(UserSearchResultImpl.class);

    private final        AtlasUserAdapter atlasUserAdapter;

    /**
     * Not synchronized. addAll and sort change it in place, and the ArrayList iterators over it
     * throw ConcurrentModificationException if it changes while they run.
     */
    private List<UserSearchResultEntry> entries;

    /**
     * Both comparators are created once and shared by all instances; sort() picks one according to
     * sortBy.
     */
    private static final UserSearchResultEntry.UserSearchResultEntryComparator descendingComparator = new UserSearchResultEntry.UserSearchResultEntryComparator(false);

    private static final UserSearchResultEntry.UserSearchResultEntryComparator ascendingComparator = new UserSearchResultEntry.UserSearchResultEntryComparator(true);

                 private boolean            cancelled = false;

    private final SortBy             sortBy;

    UserSearchResultImpl(final AtlasUserAdapter atlasUserAdapter, final SortBy sortBy) {
        this.atlasUserAdapter = atlasUserAdapter;
        this.entries = new ArrayList<>();
        this.sortBy = sortBy;
    }

    /**
     * A null collection is ignored. Duplicates are kept, and new entries go to the end until
     * sort() is called again.
     */
    void addAll(final Collection<UserSearchResultEntry> otherEntries) {
        if (otherEntries != null) {
            this.entries.addAll(otherEntries);
        }
    }

    @Nonnull
    @Override
    public List<Optional<AtlasUser>> retrievePage(final int startIndex, final int pageSize)
            throws AtlasUserOperationFailedException {
        // A start past the end gives an empty page. A start equal to size() passes this check and
        // yields an empty sublist. A negative start is not checked and makes subList throw.
        if (size() < startIndex) {
            return Collections.emptyList();
        }

        int endIndex;
        // The end is clipped to size(). For example, with 25 entries, start 20 and page size 10,
        // the page covers indices 20 to 24, which is five users.
        if (startIndex + pageSize > size()) {
            endIndex = size();
        } else {
            endIndex = startIndex + pageSize;
        }

        List<UserSearchResultEntry> entriesForPage = entries.subList(startIndex, endIndex);
        UserSearchResultIterator resultIterator = new UserSearchResultIterator(entriesForPage.iterator(), atlasUserAdapter);
        List<Optional<AtlasUser>> result = new ArrayList<>();
        // Every user on the page is read eagerly. A user that cannot be read is an empty entry.
        while (resultIterator.hasNext()) {
            result.add(resultIterator.next());
        }
        return result;
    }

    /**
     * Sorts in place; the direction is fixed by the sortBy given at construction.
     */
    void sort() {
        if (sortBy.isAscending()) {
            entries.sort(ascendingComparator);
        } else {
            entries.sort(descendingComparator);
        }
    }

    @Override
    public int size() {
        return entries.size();
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Nonnull
    @Override
    public Iterator<Optional<AtlasUser>> iterator() {
        // Lazy: each next() performs one read, so going through the whole iterator reads every
        // user once.
        return new UserSearchResultIterator(entries.iterator(),
                                            atlasUserAdapter);
    }

    /**
     * The core attributes of each user, read without custom attributes; first values only.
     */
    @Nonnull
    @Override
    public Iterator<Map<String, String>> coreAttributesIterator() {
        Iterator<UserSearchResultEntry> entryIterator = entries.iterator();
        return new Iterator<Map<String, String>>() {
            @Override
            public boolean hasNext() {
                return entryIterator.hasNext();
            }

            @Override
            public Map<String, String> next() {
                UserSearchResultEntry entry = entryIterator.next();
                // Reads with an empty list as the second argument, unlike
                // UserSearchResultIterator, which uses the one-argument overload.
                AtlasUserResult readResult = atlasUserAdapter.readFirstUniqueUser(
                        AtlasUserReference.create("ATTR_NAME", entry.getUsername(), entry.getDirectoryId()), Collections.emptyList());
                // A failed read throws here and ends the iteration instead of yielding an empty
                // element.
                AtlasUser user = readResult.getResultingUser()
                        .orElseThrow(() -> new AtlasUserRuntimeException("Reading user " + entry.getUsername() + " failed"));
                // Group memberships and attributes with no value are left out of the map.
                return user.getAttributeKeys().stream()
                        .filter(key -> !key.equals("ATTR_GROUPS") && user.get(key).isPresent())
                        .collect(Collectors.toMap(key -> key, key -> user.get(key).get()));
            }
        };
    }

    /**
     * The type is public but the constructor is private, so instances come only from the enclosing
     * class.
     */
    public static class UserSearchResultIterator implements Iterator<Optional<AtlasUser>> {

        private final Iterator<UserSearchResultEntry> searchResultEntryIterator;
        private final AtlasUserAdapter                atlasUserAdapter;

        private UserSearchResultIterator(
                Iterator<UserSearchResultEntry> searchResultEntryIterator,
                AtlasUserAdapter atlasUserAdapter) {
            this.searchResultEntryIterator = searchResultEntryIterator;
            this.atlasUserAdapter = atlasUserAdapter;
        }

        @Override
        public boolean hasNext() {
            return searchResultEntryIterator.hasNext();
        }

        @Override
        public Optional<AtlasUser> next() {
            UserSearchResultEntry currentEntry = searchResultEntryIterator.next();
            AtlasUserResult readResult =
                atlasUserAdapter.readFirstUniqueUser(AtlasUserReference.create("ATTR_NAME",
                                                                               currentEntry.getUsername(),
                                                                               currentEntry.getDirectoryId()));
            // A user that cannot be read (e.g. deleted since the search) gives an empty entry.
            if (readResult.isSuccess()) {
                return readResult.getResultingUser();
            } else {
                // The failed result is logged as JSON, because the entry carries nothing of it.
                if (logger.isErrorEnabled()) {
                    logger.error("Reading user failed: {}", Utils.asJson(readResult));
                }
                return Optional.empty();
            }
        }
    }
}
