/*
 * Holds a Tomcat server's shutdown command, port and service name together with its connection
 * details, for serialisation to JSON through the getters.
 */
package de.priritor.reconfigure.systeminformation;

import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class TomcatServerInformation {
    private final String shutdown;
    /**
     * The port is kept as a string, as passed in, not parsed to a number.
     */
    private final String port;
    private final String serviceName;
    private final Set<TomcatConnectionInformation> tomcatConnectionInfo;

    public TomcatServerInformation(String shutdown, String port, String serviceName, Set<TomcatConnectionInformation> tomcatConnectionInfo) {
        this.shutdown = shutdown;
        this.port = port;
        this.serviceName = serviceName;
        // The set is stored and returned as given, not copied, so changes made through the
        // caller's reference show through the getter.
        this.tomcatConnectionInfo = tomcatConnectionInfo;
    }

    public String getShutdown() {
        return shutdown;
    }

    public String getPort() {
        return port;
    }

    public String getServiceName() {
        return serviceName;
    }

    public Set<TomcatConnectionInformation> getTomcatConnectionInfo() {
        return tomcatConnectionInfo;
    }
}
