/*
 * Declares a Consumer of MapStructuredData that also exposes the AtlasUserAdapter it works with, a
 * buildIndex step, a timestamp and a LinchpinEventSender.
 */
package de.priritor.usersync.api;

import com.atlassian.crowd.exception.DirectoryNotFoundException;
import com.atlassian.crowd.exception.OperationFailedException;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.AttributeNotSearchableException;
import de.priritor.atlasuser.api.exception.AttributeNotUniqueException;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.commons.data.MapStructuredData;

import jakarta.annotation.Nonnull;

import java.util.function.Consumer;

public interface SyncFunction extends Consumer<MapStructuredData> {

    @Override
    void accept(final @Nonnull MapStructuredData data);

    @Nonnull
    AtlasUserAdapter getAtlasUserAdapter();

    /**
     * Two distinct DirectoryNotFoundException types appear, one from Crowd and one from the
     * atlasuser API, so both are fully qualified; callers must handle or declare all six checked
     * exceptions.
     */
    void buildIndex() throws OperationFailedException, com.atlassian.crowd.exception.DirectoryNotFoundException, AtlasUserOperationFailedException,
            de.priritor.atlasuser.api.exception.DirectoryNotFoundException, AttributeNotSearchableException, AttributeNotUniqueException;

    long getTimestamp();

    LinchpinEventSender getLinchpinEventSender();
}
