package de.priritor.reconfigure.api;

/**
 * Gives the host application's information about its system.
 */
public interface SystemInformationApplicationProvider {

    /**
     * This interface does not promise the same instance on each call.
     */
    SystemInformationApplication getSystemInformationApplication();
}
