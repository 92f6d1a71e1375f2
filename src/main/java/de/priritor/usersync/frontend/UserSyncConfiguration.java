/*
 * A configuration that always reports CURRENT_VERSION, which is 2, as its version.
 */
package de.priritor.usersync.frontend;

import de.priritor.reconfigure.api.Configuration;

public class UserSyncConfiguration implements Configuration {

    public static final int CURRENT_VERSION = 2;

    @Override
    public int getVersion() {
        return CURRENT_VERSION;

    }
}
