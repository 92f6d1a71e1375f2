package de.priritor.reconfigure.api;

/**
 * Information about the current user, shown in the admin page.
 */
public interface UserInformation {

    String getUserKey();

    String getUserName();

    String getUserFullName();

    String getUserEmail();

    /**
     * Timezone and locale come as plain strings; no format is fixed here.
     */
    String getUserTimezone();

    String getUserLocale();
}
