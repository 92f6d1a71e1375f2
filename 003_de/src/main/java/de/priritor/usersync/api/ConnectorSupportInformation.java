/*
 * Immutable snapshot of one connector for support output, serialized to JSON by Jackson through
 * its getters. It holds the configuration JSON, whether it was sanitized, the class, availability,
 * last update time and last sync status. It records its own creation time and shows both times as
 * epoch milliseconds and as formatted strings.
 */
package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonRawValue;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nullable;

/**
 * ALWAYS keeps null properties, such as a missing lastSyncStatus, in the output as null.
 */
@JsonInclude(JsonInclude.Include.ALWAYS)
@JsonAutoDetect
public class ConnectorSupportInformation {

    private final int id;
    private final String configurationJson;
    private final String connectorClass;
    private final boolean connectorAvailable;
    private final long lastUpdated;
    private final long generated;
    private final boolean sanitized;
    private final SyncStatus lastSyncStatus;

    /**
     * Second-precision pattern with an ISO zone offset (X), rendered in the JVM default time zone.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");

    public ConnectorSupportInformation(int id, String configurationJson, boolean sanitized, String connectorClass,
            boolean connectorAvailable, long lastUpdated, @Nullable SyncStatus syncStatus) {
        this.id = id;
        this.configurationJson = configurationJson;
        this.sanitized = sanitized;
        this.connectorClass = connectorClass;
        this.connectorAvailable = connectorAvailable;
        this.lastUpdated = lastUpdated;
        // Set once at construction, so it marks when the snapshot was taken rather than when it
        // was serialized.
        this.generated = System.currentTimeMillis();
        this.lastSyncStatus = syncStatus;
    }

    public int getId() {
        return id;
    }

    /**
     * Embedded verbatim into the JSON output without quoting, so the string must already be valid
     * JSON.
     */
    @JsonRawValue
    public String getConfigurationJson() {
        return configurationJson;
    }

    public String getConnectorClass() {
        return connectorClass;
    }

    public boolean isConnectorAvailable() {
        return connectorAvailable;
    }

    public boolean isSanitized() {
        return sanitized;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public String getLastUpdatedDateString() {
        return dateFormat.format(new Date(lastUpdated));
    }

    public long getGenerated() {
        return generated;
    }

    public String getGeneratedDateString() {
        return dateFormat.format(new Date(generated));
    }

    public SyncStatus getLastSyncStatus() {
        return lastSyncStatus;
    }
}
