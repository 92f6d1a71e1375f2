/*
 * Value holder for the support information. Both parts are passed in at construction and returned
 * as given, and the plugin set is not copied.
 */
package de.priritor.reconfigure.systeminformation;

import de.priritor.reconfigure.api.SystemInformation;

import java.util.Set;

/**
 * The user-installed plugins and the Tomcat server.
 */
public class SystemInformationImpl implements SystemInformation {
    private final Set<String> plugins;
    /**
     * May be null when the Tomcat server could not be read, as SystemInformation allows.
     */
    private final TomcatServerInformation tomcatServerInformation;

    public SystemInformationImpl(final Set<String> plugins, final TomcatServerInformation tomcatServerInformation) {
        this.plugins = plugins;
        this.tomcatServerInformation = tomcatServerInformation;
    }

    @Override
    public Set<String> getPlugins() {
        return plugins;
    }

    @Override
    public TomcatServerInformation getTomcatServerInformation() {
        return tomcatServerInformation;
    }
}
