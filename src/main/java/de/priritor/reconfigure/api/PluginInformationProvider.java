package de.priritor.reconfigure.api;

import javax.servlet.http.HttpServletRequest;

/**
 * This class can be used to inject plugin- and platform-specific information to the plugin information collection
 * methods.
 */
public interface PluginInformationProvider {

    /**
     * Gets the plugin information. The information is used to provide detailed information about the plugin which can
     * be really helpful when debugging issues or analyzing the ticket.
     * @param request the current request
     * @return the plugin information
     */
    PluginInformation getPluginInformation(final HttpServletRequest request);
}
