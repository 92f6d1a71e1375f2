/*
 * Holds one user-facing text and an optional link in final fields. Instances come only from the
 * two create factories, because the constructor is private. Equality, hash code and toString all
 * use both parts, so two messages with the same text but different links are distinct.
 */
package de.priritor.commons.validate.api;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One error or warning for the user, optionally with a link that tells more.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ValidationMessage {

    private final String message;
    /**
     * Null when the one-argument create was used; the NON_NULL annotation then leaves it out of
     * the JSON.
     */
    private final String link;

    private ValidationMessage(String message, String link) {
        this.message = message;
        this.link = link;
    }

    @Nonnull
    public static ValidationMessage create(@Nonnull String message) {
        return new ValidationMessage(message, null);
    }

    @Nonnull
    public static ValidationMessage create(@Nonnull String message, @Nullable String link) {
        return new ValidationMessage(message, link);
    }

    @Nonnull
    public String getMessage() {
        return message;
    }

    @Nullable
    public String getLink() {
        return link;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals treats two null links as equal, so two text-only messages with the same
        // text compare equal.
        return o instanceof ValidationMessage && Objects.equals(message, ((ValidationMessage) o).message)
                && Objects.equals(link, ((ValidationMessage) o).link);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal messages hash alike.
        return Objects.hash(message, link);
    }

    @Override
    public String toString() {
        // A text-only message prints as its bare text; with a link it prints as "text (link)".
        return link == null ? message : message + " (" + link + ")";
    }
}
