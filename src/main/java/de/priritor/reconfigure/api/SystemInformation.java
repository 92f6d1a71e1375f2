package de.priritor.reconfigure.api;

import de.priritor.reconfigure.systeminformation.TomcatServerInformation;

import java.util.Set;

/**
 * Information about the system the application runs on, for the support information.
 */
public interface SystemInformation {

    /** @return the user-installed plugins, one description each */
    Set<String> getPlugins();

    /** @return the Tomcat server, or null if it could not be read */
    TomcatServerInformation getTomcatServerInformation();
}
