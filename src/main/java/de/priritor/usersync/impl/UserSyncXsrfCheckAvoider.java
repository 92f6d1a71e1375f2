/*
 * Declares one method, avoidXsrfCheck, taking no arguments and returning nothing.
 */
package de.priritor.usersync.impl;

public interface UserSyncXsrfCheckAvoider {
    void avoidXsrfCheck();
}
