package de.priritor.atlasuser.impl.user;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Profile pictures of users (ATTR_PROFILE_PICTURE_DATA, base64): the image types the host takes.
 */
public final class ProfilePictureAdapter {

    /**
     * The set is read-only, so callers cannot add types. Lookup is exact and case-sensitive, so
     * "image/JPEG" is not in it.
     */
    public static final Set<String> SUPPORTED_MIME_TYPES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "image/jpeg", "image/png", "image/gif")));

    private ProfilePictureAdapter() {
    }
}
