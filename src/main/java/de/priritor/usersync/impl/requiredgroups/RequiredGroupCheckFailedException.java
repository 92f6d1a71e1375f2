/*
 * Unchecked exception for a failed required-group check. The cause-taking constructor copies the
 * cause's message so it shows at the top level.
 */
package de.priritor.usersync.impl.requiredgroups;

import javax.annotation.Nonnull;

public class RequiredGroupCheckFailedException extends RuntimeException {

    public RequiredGroupCheckFailedException(@Nonnull Exception cause) {
        super(cause.getMessage(), cause);
    }

    public RequiredGroupCheckFailedException(@Nonnull String message) {
        super(message);
    }
}
