/*
 * Gathers system information from two sources: the user-installed plugins reported by the plugin
 * framework, and the Tomcat server, service and connector settings read through JMX. Each plugin
 * becomes one descriptive string in a set. The Tomcat part reads from the first registered MBean
 * server, after choosing between the Tomcat and Catalina JMX domains. Any failure while reading it
 * is logged and leaves the server information null, while the plugin list is still returned.
 */
package de.priritor.reconfigure.systeminformation;

import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.metadata.PluginMetadataManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.FecruComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.reconfigure.api.SystemInformation;
import de.priritor.reconfigure.api.SystemInformationProvider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation for SystemInformationProvider returning
 * information on the installed plugins and tomcat server.
 */
@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@BambooComponent
@FecruComponent
public class DefaultSystemInformationProvider implements SystemInformationProvider {

    private final PluginAccessor pluginAccessor;
    private final PluginMetadataManager pluginMetadataManager;
    /**
     * These are the JMX domain names, tried in this order by getTomcatDomian.
     */
    private static final String TOMCAT_EMBED_DOMAIN = "Tomcat";
    private static final String TOMCAT_DOMAIN = "Catalina";

    private static final Logger logger = LoggerFactory.getLogger(DefaultSystemInformationProvider.class);

    @Inject
    public DefaultSystemInformationProvider(@ComponentImport PluginMetadataManager pluginMetadataManager,
                                            @ComponentImport PluginAccessor pluginAccessor) {
        this.pluginMetadataManager = pluginMetadataManager;
        this.pluginAccessor = pluginAccessor;
    }

    @Override
    public SystemInformation getSystemInformation() {

        Set<String> plugins = new HashSet<>();
        // Only plugins that the metadata manager reports as user-installed are listed. Each
        // becomes a string such as "Name: N, State: S, Key: K, Vendor: V". A set is used, so two
        // plugins with identical text collapse into one entry.
        pluginAccessor.getPlugins().forEach(plugin -> {
            if (pluginMetadataManager.isUserInstalled(plugin)) {
                plugins.add("Name: " + plugin.getName() + ", " + "State: " + plugin.getPluginState().name() + ", " + "Key: " + plugin.getKey() + ", "
                        + "Vendor: " + plugin.getPluginInformation().getVendorName());
            }
        });

        TomcatServerInformation tomcatServerInfo = null;
        // A null agent id asks for every registered MBean server. Only the first one is used, and
        // with none the server information stays null.
        List<MBeanServer> mBeanServers = MBeanServerFactory
                .findMBeanServer(null);
        if (!mBeanServers.isEmpty()) {
            MBeanServer mBeanServer = mBeanServers.get(0);
            String domain = getTomcatDomian(mBeanServer);
            try {
                // Builds a name of the form domain:type=Server, e.g. Catalina:type=Server.
                ObjectName server = new ObjectName(domain, "type", "Server");
                String shutdown = "";
                // Each attribute is read once for the null check and again for its value; a null
                // keeps the empty-string default.
                if (mBeanServer.getAttribute(server, "shutdown") != null) {
                    shutdown = mBeanServer.getAttribute(server, "shutdown")
                        .toString();
                }

                String serverPort = "";
                if (mBeanServer.getAttribute(server, "port") != null) {
                    serverPort = mBeanServer.getAttribute(server, "port")
                        .toString();
                }

                ObjectName service = new ObjectName(domain, "type", "Service");

                String serviceName = "";
                if (mBeanServer.getAttribute(service, "name") != null) {
                    serviceName = mBeanServer.getAttribute(service, "name")
                        .toString();
                }

                // If this cast or the loop below throws, the outer catch drops all server
                // information, not just the connector list.
                ObjectName objNames[] = (ObjectName[]) mBeanServer.getAttribute(service, "connectorNames");
                Set<TomcatConnectionInformation> tomcatConnectionInfo = new HashSet<>();

                for (ObjectName on : objNames) {
                    Map<String, String> attributeMap = new HashMap<>();

                    List<String> attributes = Arrays.asList("protocol", "port", "domain", "executorName", "redirectPort",
                            "proxyName", "proxyPort", "SSLEnabled", "URIEncoding", "connectionTimeout",
                            "relaxedPathChars", "relaxedQueryChars", "scheme", "allowTrace", "asyncTimeout",
                            "discardFacades", "enableLookups", "encodedSolidusHandling", "parseBodyMethods", "secure",
                            "useBodyEncodingForURI");

                    // Each connector attribute is read on its own. An unreadable or null attribute
                    // is simply left out of the map instead of dropping the whole connector.
                    attributes.forEach(att -> {
                        try {
                            if (mBeanServer.getAttribute(on, att) != null) {
                                attributeMap.put(att, mBeanServer.getAttribute(on, att).toString());
                            }
                        } catch(Exception e) {
                            // Skip attributes the bean server cannot provide for this connector.
                        }
                    });

                    tomcatConnectionInfo.add(new TomcatConnectionInformation(attributeMap));
                }

                tomcatServerInfo = new TomcatServerInformation(shutdown, serverPort, serviceName,
                        tomcatConnectionInfo);
            } catch (Exception e) {
                // This is also reached when the chosen domain lacks these beans, and
                // tomcatServerInfo is then still null.
                logger.error("Error reading tomcat server information: ", e);
            }
        }

        return new SystemInformationImpl(plugins, tomcatServerInfo) {
        };
    }

    /**
     * Probes for connectorNames on Tomcat:type=Service. If that read throws for any reason, the
     * Catalina domain is assumed without a further check.
     */
    private String getTomcatDomian(MBeanServer mBeanServer) {
        try {
            mBeanServer.getAttribute(new ObjectName(TOMCAT_EMBED_DOMAIN, "type", "Service"), "connectorNames");
            return TOMCAT_EMBED_DOMAIN;
        } catch (Exception e) {
            return TOMCAT_DOMAIN;
        }
    }
}
