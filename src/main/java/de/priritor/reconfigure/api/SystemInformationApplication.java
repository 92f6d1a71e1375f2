package de.priritor.reconfigure.api;

import java.util.Set;

/**
 * Information that only the host application knows about its system: database, application server, JVM and cluster.
 */
public interface SystemInformationApplication {

    String getDbName();

    String getDbVersion();

    String getDbDescriptorValue();

    String getAppServer();

    String getDatabaseType();

    String getDbDescriptorLabel();

    String getInstallationType();

    String getJvmInputArguments();

    /**
     * A boxed Boolean, so a caller that unboxes it must handle null.
     */
    Boolean getClustering();

    String getClusterNodeId();

    /**
     * A set, so each cluster node appears at most once.
     */
    Set<String> getClusterNodes();

    String getDbCollation();

    String getDbProductVersion();

    String getDbDriverName();

    String getDbDriverVersion();

    String getDbURL();
}
