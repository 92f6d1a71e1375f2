package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * The users a search found. Only names are held; each user is read when its page is retrieved or
 * the iterator reaches it, and is empty if it can no longer be read.
 */
public interface UserSearchResult extends Iterable<Optional<AtlasUser>> {

    /**
     * A user that can no longer be read stays in the page as an empty Optional, so entries keep
     * their positions.
     */
    @Nonnull
    List<Optional<AtlasUser>> retrievePage(int startIndex, int pageSize) throws AtlasUserOperationFailedException;

    /**
     * Counts every name found, including users that may no longer be readable.
     */
    int size();

    boolean isCancelled();

    /**
     * The core attributes (ATTR_ID, ATTR_NAME, ATTR_EMAIL, ATTR_FULLNAME, ATTR_ACTIVE) of each user, read
     * without groups and custom attributes.
     */
    @Nonnull
    Iterator<Map<String, String>> coreAttributesIterator();
}
