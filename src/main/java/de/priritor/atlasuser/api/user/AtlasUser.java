package de.priritor.atlasuser.api.user;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.atlasuser.impl.user.ImmutableAtlasUser;

import java.security.Principal;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A user of the host, independent of the product: how to find it (the reference) and its attributes,
 * each a set of strings. The keys are listed in {@link AtlasUserKeys}; any other key is a custom
 * attribute of the user. An AtlasUser is also a Principal, named by its ATTR_NAME.
 */
@JsonDeserialize(as = ImmutableAtlasUser.class)
public interface AtlasUser extends Principal {

    /**
     * Starts a new user. newBuilder starts from an existing user instead.
     */
    @Nonnull
    static AtlasUserBuilder builder() {
        return new AtlasUserBuilder();
    }

    /**
     * The attribute, value and directory by which this user is found.
     */
    @Nonnull
    AtlasUserReference getReference();

    /**
     * The first value of the attribute, if it has one.
     */
    @Nonnull
    Optional<String> get(String key);

    /**
     * The values of the attribute; empty if the user does not have it.
     */
    @Nonnull
    Set<String> getAttributeValues(String key);

    /**
     * Every attribute of the user, each key with its full set of values.
     */
    @Nonnull
    Map<String, Set<String>> getAttributes();

    @Nonnull
    Set<String> getAttributeKeys();

    /**
     * The user name (ATTR_NAME), or null if the user carries none.
     */
    @Override
    String getName();

    /**
     * ATTR_ACTIVE; a user without it counts as active.
     */
    boolean isActive();

    /**
     * True if the host counts the user as an administrator or system administrator (ATTR_IS_ADMIN,
     * ATTR_IS_SYSADMIN).
     */
    boolean isAdminOrSysAdmin();

    /**
     * A builder that starts with this user's reference and attributes.
     */
    @Nonnull
    AtlasUserBuilder newBuilder();
}
