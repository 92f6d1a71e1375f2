package de.priritor.reconfigure.api;

/**
 * Gives information about the system the application runs on.
 */
public interface SystemInformationProvider {

    /**
     * Its Tomcat part may be null, as SystemInformation documents.
     */
    SystemInformation getSystemInformation();
}
