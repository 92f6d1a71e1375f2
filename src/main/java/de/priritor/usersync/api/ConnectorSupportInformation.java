/*
 * Immutable snapshot of one connector's diagnostic data, which Jackson serializes through its
 * public getters. The creation time is taken in the constructor, and both timestamps are also
 * offered as formatted strings.
 */
package de.priritor.usersync.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonRawValue;

import jakarta.annotation.Nullable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

@JsonAutoDetect
public class ConnectorSupportInformation {

    private final String uniqueId;

    private final String configurationJson;
    private final String connectorClass;
    private final boolean connectorAvailable;
    private final long lastUpdated;
    private final long generated;
    private final boolean sanitized;

    private final SyncStatus lastSyncStatus;

    /**
     * The pattern ends in X, an ISO 8601 zone offset in the JVM's default time zone; under UTC,
     * timestamp 0 formats as 1970-01-01T00:00:00Z.
     */
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX");

    public ConnectorSupportInformation(final String uniqueId, final String configurationJson, final boolean sanitized, final String connectorClass, final boolean connectorAvailable,
            final long lastUpdated, final @Nullable SyncStatus syncStatus) {

        this.uniqueId = uniqueId;
        this.configurationJson = configurationJson;
        this.sanitized = sanitized;
        this.connectorClass = connectorClass;
        this.connectorAvailable = connectorAvailable;
        this.lastUpdated = lastUpdated;

        // Recorded at construction, so it marks when this snapshot was built, not when the
        // connector last changed.
        this.generated = System.currentTimeMillis();

        lastSyncStatus = syncStatus;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * The stored string is written into the JSON output as-is instead of as a quoted string, so it
     * must already be valid JSON.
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
