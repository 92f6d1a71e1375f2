/*
 * Holds application-level system details as read-only values, taken from a string map by fixed key
 * names plus a separate set of cluster node names. A key missing from the map leaves its field
 * null, except for clustering, which is turned into a Boolean. The getters return the stored
 * values unchanged, and the JsonAutoDetect annotation lets Jackson pick them up for JSON output.
 */
package de.priritor.reconfigure.systeminformation;

import de.priritor.reconfigure.api.SystemInformationApplication;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class SystemInformationApplicationImpl implements SystemInformationApplication {

    private final String dbName;
    private final String dbVersion;
    private final String dbDescriptorValue;
    private final String appServer;
    private final String databaseType;
    private final String dbDescriptorLabel;
    private final String installationType;
    private final String jvmInputArguments;
    private final String dbCollation;
    private final String dbProductVersion;
    private final String dbDriverName;
    private final String dbDriverVersion;
    private final String dbURL;
    /**
     * Never null after construction; it is true only for the exact text "true".
     */
    private final Boolean clustering;
    private final String clusterNodeId;
    private final Set<String> clusterNodes;

    /**
     * The map must not be null, and a clustering key must not map to a null value, because equals
     * is then called on that value. The nodes set is stored as given and may be null.
     */
    public SystemInformationApplicationImpl(@Nonnull Map<String, String> systemInfos, Set<String> nodes) {
        // getOrDefault with a null default behaves like get, so a missing key yields null.
        this.dbName = systemInfos.getOrDefault("dbName", null);
        this.dbVersion = systemInfos.getOrDefault("dbVersion", null);
        this.dbDescriptorValue = systemInfos.getOrDefault("dbDescriptorValue", null);
        this.appServer = systemInfos.getOrDefault("appServer", null);
        this.databaseType = systemInfos.getOrDefault("databaseType", null);
        this.dbDescriptorLabel = systemInfos.getOrDefault("dbDescriptorLabel", null);
        this.installationType = systemInfos.getOrDefault("installationType", null);
        this.jvmInputArguments = systemInfos.getOrDefault("jvmInputArguments", null);
        this.dbCollation = systemInfos.getOrDefault("dbCollation", null);
        this.dbProductVersion = systemInfos.getOrDefault("dbProductVersion", null);
        this.dbDriverName = systemInfos.getOrDefault("dbDriverName", null);
        this.dbDriverVersion = systemInfos.getOrDefault("dbDriverVersion", null);
        this.dbURL = systemInfos.getOrDefault("dbURL", null);
        // A missing key falls back to "false". The comparison is case-sensitive, so "TRUE" or
        // "yes" also give false.
        this.clustering = systemInfos.getOrDefault("clustering", "false").equals("true");
        this.clusterNodeId = systemInfos.getOrDefault("clusterNodeId", null);
        this.clusterNodes = nodes;
    }

    @Override
    public String getDbName() {
        return dbName;
    }

    @Override
    public String getDbVersion() {
        return dbVersion;
    }

    @Override
    public String getDbDescriptorValue() {
        return dbDescriptorValue;
    }

    @Override
    public String getAppServer() {
        return appServer;
    }

    @Override
    public String getDatabaseType() {
        return databaseType;
    }

    @Override
    public String getDbDescriptorLabel() {
        return dbDescriptorLabel;
    }

    @Override
    public String getInstallationType() {
        return installationType;
    }

    @Override
    public String getJvmInputArguments() {
        return jvmInputArguments;
    }

    @Override
    public Boolean getClustering() {
        return clustering;
    }

    @Override
    public String getClusterNodeId() {
        return clusterNodeId;
    }

    @Override
    public Set<String> getClusterNodes() {
        // Returns the same set that was passed in, so changes the caller makes to it show up here.
        return clusterNodes;
    }

    @Override
    public String getDbCollation() {
        return dbCollation;
    }

    @Override
    public String getDbProductVersion() {
        return dbProductVersion;
    }

    @Override
    public String getDbDriverName() {
        return dbDriverName;
    }

    @Override
    public String getDbDriverVersion() {
        return dbDriverVersion;
    }

    @Override
    public String getDbURL() {
        return dbURL;
    }
}
