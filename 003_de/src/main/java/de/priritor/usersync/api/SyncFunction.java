/*
 * Contract for one sync step per user: apply maps an AtlasUser to a non-null AtlasUserResult.
 * buildIndex prepares an index beforehand, and getTimestamp exposes a long timestamp tied to the
 * run. The adapter it works through may be absent.
 */
package de.priritor.usersync.api;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface SyncFunction extends Function<AtlasUser, AtlasUserResult> {

    @Nonnull
    @Override
    AtlasUserResult apply(@Nonnull final AtlasUser atlasUser);

    @Nullable AtlasUserAdapter getAtlasUserAdapter();

    /**
     * Two different DirectoryNotFoundException types are declared: Crowd's, which is imported, and
     * the atlasuser one, which is written fully qualified to avoid the name clash.
     */
    void buildIndex()
            throws OperationFailedException,
            DirectoryNotFoundException,
            AtlasUserOperationFailedException,
            de.priritor.atlasuser.api.exception.DirectoryNotFoundException,
            AttributeNotSearchableException,
            AttributeNotUniqueException;

    long getTimestamp();

}
