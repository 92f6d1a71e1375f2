package de.priritor.usersync.api;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;

/**
 * Builds support snapshots of connectors, optionally with sensitive values replaced.
 */
public interface SupportInformationGenerator {

    /**
     * Generates ConnectorSupportInformation for all connectors.
     *
     * @param sanitized true if sensitive data should be removed.
     * @return a list of ConnectorSupportInformation for all connectors
     */
    @Nonnull
    List<ConnectorSupportInformation> generate(final boolean sanitized);

    /**
     * Generates ConnectorSupportInformation for the connector with the given unique id.
     *
     * @param uniqueId the unique id of the connector
     * @param sanitized true if sensitive data should be removed.
     * @return the ConnectorSupportInformation, may be null
     */
    @Nullable
    ConnectorSupportInformation generate(final String uniqueId, final boolean sanitized);

}
